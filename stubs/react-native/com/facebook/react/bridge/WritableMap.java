// Stand-in for React Native's WritableMap, with the readers of its ReadableMap.
package com.facebook.react.bridge;

/**
 * Offers no putNull, isNull or toHashMap, unlike React Native's.
 */
public interface WritableMap {
  void putString(String key, String value);
  void putDouble(String key, double value);
  void putInt(String key, int value);
  void putBoolean(String key, boolean value);
  void putMap(String key, WritableMap value);
  void putArray(String key, WritableArray value);

  boolean hasKey(String key);
  String getString(String key);
  double getDouble(String key);
  int getInt(String key);
  boolean getBoolean(String key);
  WritableMap getMap(String key);
  WritableArray getArray(String key);
}
