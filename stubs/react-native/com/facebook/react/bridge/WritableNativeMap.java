// Stand-in for React Native's WritableNativeMap: holds what is put into it, in plain Java.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
  private final Map<String, String> values = new HashMap<>();

  @Override
  public void putString(String key, String value) {
    values.put(key, value);
  }

  @Override
  public String getString(String key) {
    return values.get(key);
  }
}
