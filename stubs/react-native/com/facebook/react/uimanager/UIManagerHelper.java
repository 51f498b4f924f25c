// Stand-in for React Native's UIManagerHelper.
package com.facebook.react.uimanager;

import android.content.Context;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.EventDispatcher;

public class UIManagerHelper {
  public static int getSurfaceId(Context context) {
    return context instanceof ThemedReactContext ? ((ThemedReactContext) context).getSurfaceId() : -1;
  }

  public static EventDispatcher getEventDispatcherForReactTag(ReactContext context, int reactTag) {
    // reactTag is ignored here; React Native picks the dispatcher by the tag's UI manager.
    return context.getEventDispatcher();
  }
}
