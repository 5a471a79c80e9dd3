/*
 * Exposes Wi-Fi Direct peer discovery, connection setup and a line-based TCP channel to JavaScript
 * as the native module WiFiDirect. The caller runs discoverDevices first, because it stores the
 * peer list that connectToDevice searches by address. When a connection is made, its callback
 * passes the WifiP2pInfo to handleConnectionInfo, whose resolved string tells JavaScript this
 * device's role and the group owner's IP. The owner then calls startServer and the other device
 * calls connectToServer with that IP, both on port 8888. Both fill the shared socket and output
 * fields that sendMessage, listenForMessages and closeServer use.
 */
package com.sytania.tingtingpos

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket

class WiFiDirectModule(reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {
    private var manager: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null
    @Volatile private var availableDevices: MutableList<WifiP2pDevice> = mutableListOf()
    /**
     * Holds the single current TCP connection, whether startServer accepted it or connectToServer
     * opened it. A newer connection replaces it and closes the old one.
     */
    private var socket: Socket? = null
    /**
     * An autoflush writer over socket's output stream, so each println goes out at once.
     * sendMessage needs both this and socket to be set.
     */
    private var output: PrintWriter? = null
    /**
     * Only startServer sets this, and only closeServer closes it.
     */
    private var serverSocket: ServerSocket? = null

    override fun getName() = "WiFiDirect"

    init {
        manager =
                reactContext.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
        // Listener callbacks for this channel are delivered on the main looper, so the discovery
        // and connect callbacks below settle their promises on the main thread.
        channel =
                manager?.initialize(reactContext, reactContext.mainLooper, null)
        Log.d("WiFiDirectModule", "Wi-Fi Direct initialized")
    }

    private fun isWiFiEnabled(context: Context): Boolean {
        val wifiManager =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.isWifiEnabled
    }

    private fun isLocationEnabled(context: Context): Boolean {
        val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The check passes if either the GPS provider or the network provider is on.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    @ReactMethod
    fun discoverDevices(promise: Promise) {
        // The checks run in this order and only the first failure rejects. For example, a device
        // with Wi-Fi off reports WIFI_DISABLED even if location is also off.
        if (manager == null || channel == null) {
            promise.reject(
                    "INITIALIZATION_FAILED",
                    "Wi-Fi P2P Manager is not initialized"
            )
            return
        }

        if (!isWiFiEnabled(reactApplicationContext)) {
            promise.reject("WIFI_DISABLED", "Wi-Fi is disabled. Please enable it.")
            return
        }

        if (!isLocationEnabled(reactApplicationContext)) {
            promise.reject(
                    "LOCATION_DISABLED",
                    "Location services are disabled. Please enable them."
            )
            return
        }

        if (!reactApplicationContext.packageManager.hasSystemFeature(
                        PackageManager.FEATURE_WIFI_DIRECT
                )
        ) {
            promise.reject("P2P_UNSUPPORTED", "Wi-Fi Direct is not supported on this device")
            return
        }

        // onSuccess only means the scan started. The promise resolves with whatever requestPeers
        // holds at that moment, which can be an empty array if no peer has answered yet.
        manager?.discoverPeers(
                channel,
                object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        Log.d("WiFiDirectModule", "Peer discovery started successfully")
                        manager?.requestPeers(channel) { peerList ->
                            availableDevices = peerList.deviceList.toMutableList()

                            val devices = WritableNativeArray()
                            availableDevices.forEach { device ->
                                val deviceInfo = WritableNativeMap().apply {
                                    putString("deviceName", device.deviceName)
                                    putString("deviceAddress", device.deviceAddress)
                                }
                                devices.pushMap(deviceInfo)
                            }
                            promise.resolve(devices)
                        }
                    }

                    override fun onFailure(reason: Int) {
                        // Maps the platform reason code to text. Any code other than the three
                        // named here falls to the generic message, and every case rejects with
                        // DISCOVERY_FAILED.
                        val reasonString =
                                when (reason) {
                                    WifiP2pManager.P2P_UNSUPPORTED ->
                                            "Wi-Fi Direct is unsupported on this device"
                                    WifiP2pManager.ERROR -> "Wi-Fi Direct encountered an error"
                                    WifiP2pManager.BUSY -> "Wi-Fi Direct is busy"
                                    else -> "Unknown error occurred during discovery"
                                }
                        Log.e("WiFiDirectModule", "Peer discovery failed: $reasonString")
                        promise.reject("DISCOVERY_FAILED", reasonString)
                    }
                }
        )
    }

    @ReactMethod
    fun connectToDevice(deviceAddress: String, promise: Promise) {
        // Only devices from the latest discoverDevices result are matched. An address missing from
        // that list rejects with DEVICE_NOT_FOUND, even if the device is nearby.
        val device = availableDevices.find { it.deviceAddress == deviceAddress }
        if (device == null) {
            Log.e("WiFiDirectModule", "Device not found: $deviceAddress")
            promise.reject("DEVICE_NOT_FOUND", "Device not found")
            return
        }

        val config = WifiP2pConfig().apply { this.deviceAddress = device.deviceAddress }

        Log.d(
                "WiFiDirectModule",
                "Connecting to device: ${device.deviceName} (${device.deviceAddress})"
        )
        manager?.connect(
                channel,
                config,
                object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        Log.d("WiFiDirectModule", "Successfully initiated connection to device")
                        // onSuccess means the connect request was accepted, not that a group
                        // exists. Connection info is read straight away, so a group that is still
                        // forming gives groupFormed false and ends in NO_GROUP.
                        manager?.requestConnectionInfo(channel) { wifiP2pInfo ->
                            handleConnectionInfo(wifiP2pInfo, promise)
                        }
                    }

                    override fun onFailure(reason: Int) {
                        val reasonString =
                                when (reason) {
                                    WifiP2pManager.P2P_UNSUPPORTED ->
                                            "Wi-Fi Direct is unsupported on this device"
                                    WifiP2pManager.ERROR -> "Wi-Fi Direct error"
                                    WifiP2pManager.BUSY -> "Wi-Fi Direct is busy"
                                    else -> "Unknown error occurred during connection"
                                }
                        Log.e("WiFiDirectModule", "Connection failed: $reasonString")
                        promise.reject("CONNECT_FAILED", reasonString)
                    }
                }
        )
    }

    @ReactMethod
    fun connectToServer(groupOwnerIp: String, promise: Promise) {
        // A background thread is used because opening the socket blocks until the connect finishes
        // or fails.
        Thread {
            try {
                // The also block runs before the assignment, so it closes the previous connection
                // only after the new one is open. If the new connect throws, the old socket and
                // writer stay in place.
                socket = Socket(groupOwnerIp, 8888).also { socket?.close() } // Group Owner's IP address
                output = PrintWriter(socket?.getOutputStream(), true)
                promise.resolve("Connected to server")
            } catch (e: IOException) {
                promise.reject("CLIENT_ERROR", e.message)
            }
        }.start()
    }

    @ReactMethod
    fun startServer(promise: Promise) {
        Thread {
            try {
                // Listens on 8888, the same port connectToServer dials. The client must therefore
                // pass the owner IP taken from connectToDevice's result.
                serverSocket = ServerSocket(8888)

                // accept blocks this thread until a client arrives, and the promise stays pending
                // until then. As in connectToServer, the earlier socket is closed only once the
                // new one exists.
                socket = serverSocket?.accept().also { socket?.close() } // Wait for a client connection

                output = PrintWriter(socket?.getOutputStream(), true)
                promise.resolve("Server started and client connected")
            } catch (e: IOException) {
                promise.reject("SERVER_ERROR", e.message)
            }
        }.start()
    }

    @ReactMethod
    fun sendMessage(message: String, promise: Promise) {
        Thread {
            try {
                // isConnected stays true once a socket has ever connected, even after it is
                // closed, so this test alone does not prove the link is live.
                if (output != null && socket?.isConnected == true) {
                    // println ends the message with a line separator, which matches readLine on
                    // the receiving side. A message that contains a newline arrives as two
                    // messageReceived events.
                    output?.println(message)
                    // PrintWriter keeps write errors to itself; checkError shows a closed or dropped
                    // socket.
                    if (output?.checkError() == true) {
                        promise.reject("SEND_ERROR", "Message not delivered")
                    } else {
                        promise.resolve("Message sent")
                    }
                } else {
                    promise.reject("SEND_ERROR", "No connection established")
                }
            } catch (e: IOException) {
                Log.e("WiFiDirectModule-Message", "Message", e)
            }
        }.start()
    }

    @ReactMethod
    fun listenForMessages() {
        Thread {
            try {
                // Reads whichever socket is current when the thread starts, and a later connection
                // is not picked up by this loop. Calling this before a connection exists throws
                // here, and the handler only logs it.
                val inputStream = socket?.getInputStream() ?: throw IOException("No connection established")
                val reader = BufferedReader(InputStreamReader(inputStream))
                var message: String?

                while (reader.readLine().also { message = it } != null) {
                    val paramsMessage =
                            Arguments.createMap().apply { putString("message", message) }

                    reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            .emit("messageReceived", paramsMessage)
                }
            } catch (e: IOException) {
                Log.e("WiFiDirectModule", "Error reading message", e)
            }
        }.start()
    }

    @ReactMethod
    fun closeServer(promise: Promise) {
        try {
            // Closing the socket makes a blocked read in listenForMessages throw, so that loop
            // exits through its logged IOException. Closing serverSocket makes a pending accept
            // throw, so startServer rejects with SERVER_ERROR.
            socket?.close() // Close the socket
            serverSocket?.close() // Close the server socket
            promise.resolve("Server closed")
        } catch (e: IOException) {
            promise.reject("Error closing server", e)
        }
    }

    private fun handleConnectionInfo(wifiP2pInfo: WifiP2pInfo, promise: Promise) {
        // A formed group must name its owner, whose hostAddress is read next. Without a group the
        // address is null too, and that case rejects with NO_GROUP below.
        if (wifiP2pInfo.groupFormed && wifiP2pInfo.groupOwnerAddress == null) {
            promise.reject("INVALID_CONNECTION_INFO", "Group Owner address is null")
            return
        }

        val groupOwnerAddress = wifiP2pInfo.groupOwnerAddress?.hostAddress
        if (wifiP2pInfo.groupFormed) {
            if (wifiP2pInfo.isGroupOwner) {
                Log.d("WiFiDirectModule", "This device is the Group Owner with IP: $groupOwnerAddress")
                promise.resolve("GROUP_OWNER - $groupOwnerAddress")
            } else {
                Log.d(
                        "WiFiDirectModule", "This device is a Client. Group Owner IP: $groupOwnerAddress"
                )
                promise.resolve("CLIENT - $groupOwnerAddress")
            }
        } else {
            promise.reject("NO_GROUP", "Group not formed")
        }
    }
}
