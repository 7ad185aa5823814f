// Stand-in for React Native's bridge type: an array that Java fills for JavaScript.
package com.facebook.react.bridge;

/**
 * React Native's version also has pushInt, pushDouble, pushBoolean, pushArray.
 */
public interface WritableArray extends ReadableArray {
  void pushNull();

  void pushString(String value);

  void pushMap(ReadableMap value);
}
