// Stand-in for React Native's ReactContext: the current activity, the activity event listeners
// and the dispatcher of the events that views send to JavaScript.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import com.facebook.react.uimanager.events.EventDispatcher;
import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
  private final CopyOnWriteArraySet<ActivityEventListener> activityEventListeners =
      new CopyOnWriteArraySet<>();
  private final EventDispatcher eventDispatcher = new EventDispatcher();
  private WeakReference<Activity> currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity == null ? null : currentActivity.get();
  }

  public EventDispatcher getEventDispatcher() {
    return eventDispatcher;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.remove(listener);
  }

  /**
   * Only records the activity; React Native's context also calls its lifecycle event listeners
   * here, which this stub does not have.
   */
  public void onHostResume(Activity activity) {
    currentActivity = new WeakReference<>(activity);
  }

  public void onHostDestroy(Activity activity) {
    if (getCurrentActivity() == activity) currentActivity = null;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
