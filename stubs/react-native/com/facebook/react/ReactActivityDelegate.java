// Stand-in for React Native's ReactActivityDelegate: it passes the activity's life to the host
// of the ReactApplication.
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final ReactActivity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) activity.getApplication()).getReactHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    // Only starts the host; React Native's delegate also makes and shows the main component's root
    // view.
    getReactHost().start();
  }

  public void onResume() {
    getReactHost().onHostResume(activity);
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(activity);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactHost().onActivityResult(activity, requestCode, resultCode, data);
  }
}
