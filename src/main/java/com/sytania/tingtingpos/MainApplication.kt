/*
 * Supplies the React host that JS runs under; its single package builds a new WiFiDirectModule for
 * each React context it is given.
 */
package com.sytania.tingtingpos

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            listOf(ReactPackage { reactContext -> listOf(WiFiDirectModule(reactContext)) })
      }
}
