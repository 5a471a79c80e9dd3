// Stand-in for React Native's WritableNativeArray: holds what is pushed into it, in plain Java.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray {
  private final List<WritableMap> values = new ArrayList<>();

  public void pushMap(WritableMap map) {
    values.add(map);
  }

  public int size() {
    return values.size();
  }

  public WritableMap getMap(int index) {
    return values.get(index);
  }
}
