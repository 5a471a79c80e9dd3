// Stand-in for React Native's ReactApplicationContext: holds the native modules by name and the
// JS-side modules that the JS side registers.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReactApplicationContext extends ContextWrapper {
  private final Map<String, NativeModule> nativeModules = new ConcurrentHashMap<>();
  private final Map<Class<?>, JavaScriptModule> jsModules = new ConcurrentHashMap<>();

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public void addNativeModule(NativeModule module) {
    nativeModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String name) {
    return nativeModules.get(name);
  }

  public <T extends JavaScriptModule> void registerJSModule(Class<T> type, T module) {
    jsModules.put(type, module);
  }

  /**
   * Finds only modules given to registerJSModule, else throws; React Native returns a proxy onto
   * its running JS bridge.
   */
  public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
    JavaScriptModule module = jsModules.get(type);
    if (module == null) {
      throw new IllegalStateException("No JS module registered for " + type.getName());
    }
    return type.cast(module);
  }
}
