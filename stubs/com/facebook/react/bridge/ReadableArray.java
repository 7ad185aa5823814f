// Stand-in for React Native's bridge type: the read side of an array handed over from JavaScript.
package com.facebook.react.bridge;

/**
 * React Native's version also has isNull, getInt, getDouble, getBoolean, getArray, getType.
 */
public interface ReadableArray {
  int size();

  String getString(int index);

  ReadableMap getMap(int index);
}
