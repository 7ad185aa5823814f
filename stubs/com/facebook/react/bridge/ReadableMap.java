// Stand-in for React Native's bridge type: the read side of a map handed over from JavaScript.
package com.facebook.react.bridge;

/**
 * React Native's version also has getType, toHashMap and keySetIterator.
 */
public interface ReadableMap {
  boolean hasKey(String name);

  boolean isNull(String name);

  String getString(String name);

  int getInt(String name);

  double getDouble(String name);

  boolean getBoolean(String name);

  ReadableArray getArray(String name);

  ReadableMap getMap(String name);
}
