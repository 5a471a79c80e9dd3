/*
 * Starts the app from its launch intent under Robolectric, and shares launchApp, which gives the
 * React context that the Wi-Fi Direct tests use.
 */
package com.sytania.tingtingpos

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Launches the app as Android does and returns its running React context. */
fun launchApp(): ReactApplicationContext {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    // currentReactContext stays null until the host is started, so !! fails here if the activity's
    // setup never started it.
    return (activity.application as ReactApplication).reactNativeHost.currentReactContext!!
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchRegistersTheWiFiDirectModule() {
        // Modules are found by their reported name, so a missing module gives null and fails this
        // check.
        assertTrue(launchApp().getNativeModule("WiFiDirect") is WiFiDirectModule)
    }
}
