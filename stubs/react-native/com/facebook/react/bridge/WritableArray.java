// Stand-in for React Native's WritableArray, with the readers of its ReadableArray.
package com.facebook.react.bridge;

public interface WritableArray {
  void pushDouble(double value);
  void pushMap(WritableMap value);

  int size();
  double getDouble(int index);
  WritableMap getMap(int index);
}
