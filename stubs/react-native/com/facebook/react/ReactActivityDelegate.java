// Stand-in for React Native's ReactActivityDelegate: starts the application's React host.
// No JS bundle runs here, so the component name starts nothing and the root view stays empty.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
  }

  protected void onCreate(Bundle savedInstanceState) {
    ((ReactApplication) activity.getApplication()).getReactNativeHost().start();
  }
}
