/*
 * Drives WiFiDirectModule as JS would, reading each call's TestPromise for its value or rejection
 * code. ShadowWifiDirectRadio supplies the peers and group each test sets and posts its answers to
 * the main looper, which discover and connect idle before reading. The socket tests use real
 * loopback sockets on port 8888; startServer returns before a client arrives, so the test connects
 * afterwards with retries.
 */
package com.sytania.tingtingpos

import android.content.Context
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** Settles as JS's promise would; reads "value" or the rejection's "code". */
class TestPromise : Promise {
    private val settled = CountDownLatch(1)
    /**
     * Volatile because the thread that settles the promise may differ from the test thread that
     * reads after the latch.
     */
    @Volatile private var result: Any? = null
    @Volatile private var code: String? = null
    @Volatile private var message: String? = null

    override fun resolve(value: Any?) { result = value; settled.countDown() }
    override fun reject(code: String, message: String?) { this.code = code; this.message = message; settled.countDown() }
    override fun reject(code: String, throwable: Throwable) { this.code = code; settled.countDown() }

    /**
     * Five seconds bounds each wait, so a promise that never settles fails the test instead of
     * hanging it.
     */
    private fun await() = assertTrue("promise never settled", settled.await(5, TimeUnit.SECONDS))
    /**
     * Also asserts there was no rejection, so value() on a rejected promise fails the test.
     */
    fun value(): Any? { await(); assertEquals(null, code); return result }
    fun code(): String? { await(); return code }
    fun message(): String? { await(); return message }
}

@RunWith(RobolectricTestRunner::class)
class WiFiDirectModuleTest {
    private val context = launchApp()
    private val module = context.getNativeModule("WiFiDirect") as WiFiDirectModule
    private val radio: ShadowWifiDirectRadio = Shadow.extract(context.getSystemService(Context.WIFI_P2P_SERVICE))
    private val peer = WifiP2pDevice().apply { deviceName = "Till 2"; deviceAddress = "02:00:00:00:00:02" }

    /**
     * The radio's posted answers run only when the main looper is idled, so both helpers idle it
     * before the promise is read.
     */
    private fun discover() = TestPromise().also { module.discoverDevices(it); shadowOf(Looper.getMainLooper()).idle() }
    private fun connect(address: String) = TestPromise().also { module.connectToDevice(address, it); shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun discoverDevicesListsPeersInRangeOnlyWhenTheDeviceCanSearch() {
        radio.setPeersInRange(peer)
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Each condition is broken alone and restored before the next, tying every rejection code
        // to one cause; the last call meets all three.
        wifi.isWifiEnabled = false
        assertEquals("WIFI_DISABLED", discover().code())
        wifi.isWifiEnabled = true
        val location = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        location.setLocationEnabled(false)
        assertEquals("LOCATION_DISABLED", discover().code())
        location.setLocationEnabled(true)
        shadowOf(context.packageManager).setSystemFeature("android.hardware.wifi.direct", false)
        assertEquals("P2P_UNSUPPORTED", discover().code())
        shadowOf(context.packageManager).setSystemFeature("android.hardware.wifi.direct", true)

        val devices = discover().value() as WritableNativeArray
        assertEquals(1, devices.size())
        assertEquals("Till 2", devices.getMap(0).getString("deviceName"))
        assertEquals("02:00:00:00:00:02", devices.getMap(0).getString("deviceAddress"))
    }

    @Test
    fun connectToDeviceReportsTheGroupOrWhyThereIsNone() {
        // An address that discoverDevices has not yet found is rejected, even the peer that later
        // comes into range.
        assertEquals("DEVICE_NOT_FOUND", connect(peer.deviceAddress).code())
        radio.setPeersInRange(peer)
        discover().value()
        // The peer is known now, but the default WifiP2pInfo has no group formed.
        assertEquals("NO_GROUP", connect(peer.deviceAddress).code())
        radio.formGroup(true, InetAddress.getByName("127.0.0.1"))
        assertEquals("GROUP_OWNER - 127.0.0.1", connect(peer.deviceAddress).value())
        radio.formGroup(false, InetAddress.getByName("127.0.0.1"))
        assertEquals("CLIENT - 127.0.0.1", connect(peer.deviceAddress).value())
        // connect stays Robolectric's, so this makes its listener report BUSY, which the module
        // rejects as CONNECT_FAILED with this message.
        radio.setNextActionFailure(WifiP2pManager.BUSY)
        val busy = connect(peer.deviceAddress)
        assertEquals("CONNECT_FAILED", busy.code())
        assertEquals("Wi-Fi Direct is busy", busy.message())
    }

    @Test
    fun serverSwapsLinesWithItsClientUntilClosed() {
        val unsent = TestPromise().also { module.sendMessage("too soon", it) }
        assertEquals("SEND_ERROR", unsent.code())
        val crashes = LinkedBlockingQueue<Throwable>()
        // Collects any thread's uncaught exception for a second, showing that listening with no
        // socket crashes nothing; the handler is reset afterwards.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        module.listenForMessages()
        assertEquals(null, crashes.poll(1, TimeUnit.SECONDS))
        Thread.setDefaultUncaughtExceptionHandler(null)
        // This promise settles only once a client connects, which connectWithRetry then does.
        val started = TestPromise().also { module.startServer(it) }
        val client = connectWithRetry()
        assertEquals("Server started and client connected", started.value())
        assertEquals("SERVER_ERROR", TestPromise().also { module.startServer(it) }.code())

        val fromServer = BufferedReader(InputStreamReader(client.getInputStream()))
        assertEquals("Message sent", TestPromise().also { module.sendMessage("Order 12 ready", it) }.value())
        assertEquals("Order 12 ready", fromServer.readLine())

        val events = LinkedBlockingQueue<Pair<String, Any?>>()
        // Registered before listening so received lines reach the queue; the stub context throws
        // for an unregistered JS module.
        context.registerJSModule(
                DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
                DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> events.add(name to data) })
        module.listenForMessages()
        PrintWriter(client.getOutputStream(), true).println("Paid 4.50")
        val (name, data) = events.poll(5, TimeUnit.SECONDS)!!
        assertEquals("messageReceived", name)
        assertEquals("Paid 4.50", (data as WritableMap).getString("message"))

        assertEquals("Server closed", TestPromise().also { module.closeServer(it) }.value())
        // Null means end of stream: closing the server also closed its connection to this client.
        assertEquals(null, fromServer.readLine())
        assertEquals("SEND_ERROR", TestPromise().also { module.sendMessage("too late", it) }.code())
        // Binding 8888 again throws if closing left the port held.
        ServerSocket(8888).close()
    }

    @Test
    fun clientConnectsOnlyToAListeningServer() {
        assertEquals("CLIENT_ERROR", TestPromise().also { module.connectToServer("127.0.0.1", it) }.code())
        ServerSocket(8888).use { server ->
            assertEquals("Connected to server", TestPromise().also { module.connectToServer("127.0.0.1", it) }.value())
            server.accept().use { assertEquals("Message sent", TestPromise().also { p -> module.sendMessage("Hi", p) }.value()) }
        }
    }

    /**
     * Tries 50 times with 100 ms pauses, about five seconds, then once more, letting that last
     * IOException fail the test.
     */
    private fun connectWithRetry(): Socket {
        repeat(50) {
            try { return Socket("127.0.0.1", 8888) } catch (e: java.io.IOException) { Thread.sleep(100) }
        }
        return Socket("127.0.0.1", 8888)
    }
}
