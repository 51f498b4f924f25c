// Stand-in for React Native's ThemedReactContext: the context views are made with, themed by the
// activity and sharing the application context's activity, listeners and event dispatcher.
package com.facebook.react.uimanager;

import android.app.Activity;
import android.content.Context;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.EventDispatcher;

public class ThemedReactContext extends ReactContext {
  private final ReactApplicationContext reactApplicationContext;

  public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
    super(base);
    this.reactApplicationContext = reactApplicationContext;
  }

  public int getSurfaceId() {
    // Fixed at 1 for every view; React Native returns the surface id given when the context was
    // made.
    return 1;
  }

  @Override
  public Activity getCurrentActivity() {
    return reactApplicationContext.getCurrentActivity();
  }

  @Override
  public EventDispatcher getEventDispatcher() {
    return reactApplicationContext.getEventDispatcher();
  }

  @Override
  public void addActivityEventListener(ActivityEventListener listener) {
    reactApplicationContext.addActivityEventListener(listener);
  }

  @Override
  public void removeActivityEventListener(ActivityEventListener listener) {
    reactApplicationContext.removeActivityEventListener(listener);
  }
}
