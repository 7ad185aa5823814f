// Stand-in for React Native's bridge: a list-backed WritableArray that needs no native library.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * React Native's JavaOnlyArray also offers int, double, boolean and nested arrays.
 */
public class JavaOnlyArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  @Override public int size() { return values.size(); }
  @Override public String getString(int index) { return (String) values.get(index); }
  @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }

  @Override public void pushNull() { values.add(null); }
  @Override public void pushString(String value) { values.add(value); }
  @Override public void pushMap(ReadableMap value) { values.add(value); }

  @Override public String toString() { return values.toString(); }
}
