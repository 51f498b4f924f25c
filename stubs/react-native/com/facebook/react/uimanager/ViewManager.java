// Stand-in for React Native's ViewManager. It plays the UI manager's part too: createView makes a
// view for a tag, and updateProperties applies a batch of props through the @ReactProp setters
// (a removed prop takes the setter's default), then calls onAfterUpdateTransaction.
package com.facebook.react.uimanager;

import android.view.View;
import com.facebook.react.uimanager.annotations.ReactProp;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View, C> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  public T createView(int reactTag, ThemedReactContext reactContext) {
    T view = createViewInstance(reactContext);
    view.setId(reactTag);
    return view;
  }

  public void updateProperties(T view, Map<String, ?> props) {
    for (Map.Entry<String, ?> prop : props.entrySet()) {
      Method setter = propSetter(prop.getKey());
      if (setter == null) continue;
      try {
        // Only reflective failures are wrapped here, as IllegalStateException; React Native
        // reports a failing setter as JSApplicationIllegalArgumentException naming the prop and
        // view manager.
        setter.invoke(this, view, propValue(setter, prop.getValue()));
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException("Cannot set prop " + prop.getKey(), error);
      }
    }
    onAfterUpdateTransaction(view);
  }

  private Method propSetter(String name) {
    for (Method method : getClass().getMethods()) {
      ReactProp prop = method.getAnnotation(ReactProp.class);
      if (prop != null && prop.name().equals(name)) return method;
    }
    return null;
  }

  private static Object propValue(Method setter, Object value) {
    ReactProp prop = setter.getAnnotation(ReactProp.class);
    Class<?> type = setter.getParameterTypes()[1];
    if (type == boolean.class) return value == null ? prop.defaultBoolean() : (Boolean) value;
    if (type == int.class) return value == null ? prop.defaultInt() : ((Number) value).intValue();
    if (type == double.class) return value == null ? prop.defaultDouble() : ((Number) value).doubleValue();
    if (type == float.class) return value == null ? prop.defaultFloat() : ((Number) value).floatValue();
    return value;
  }

  protected void onAfterUpdateTransaction(T view) {}

  public void onDropViewInstance(T view) {}

  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return null;
  }
}
