// Stand-in for React Native's Arguments: maps and arrays that hold their values in Java, where a
// caller can read them back.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Hands out plain Java collections: React Native's putMap and pushMap consume the map given, but
 * these keep a live reference, so later writes show through and reuse works.
 */
public class Arguments {
  public static WritableMap createMap() {
    return new JavaMap();
  }

  public static WritableArray createArray() {
    return new JavaArray();
  }

  private static final class JavaMap extends LinkedHashMap<String, Object> implements WritableMap {
    @Override public void putString(String key, String value) { put(key, value); }
    @Override public void putDouble(String key, double value) { put(key, value); }
    @Override public void putInt(String key, int value) { put(key, value); }
    @Override public void putBoolean(String key, boolean value) { put(key, value); }
    @Override public void putMap(String key, WritableMap value) { put(key, value); }
    @Override public void putArray(String key, WritableArray value) { put(key, value); }
    @Override public boolean hasKey(String key) { return containsKey(key); }
    @Override public String getString(String key) { return (String) get(key); }
    @Override public double getDouble(String key) { return ((Number) get(key)).doubleValue(); }
    @Override public int getInt(String key) { return ((Number) get(key)).intValue(); }
    @Override public boolean getBoolean(String key) { return (Boolean) get(key); }
    @Override public WritableMap getMap(String key) { return (WritableMap) get(key); }
    @Override public WritableArray getArray(String key) { return (WritableArray) get(key); }
  }

  private static final class JavaArray extends ArrayList<Object> implements WritableArray {
    @Override public void pushDouble(double value) { add(value); }
    @Override public void pushMap(WritableMap value) { add(value); }
    @Override public double getDouble(int index) { return ((Number) get(index)).doubleValue(); }
    @Override public WritableMap getMap(int index) { return (WritableMap) get(index); }
  }
}
