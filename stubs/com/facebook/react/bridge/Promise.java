// Stand-in for React Native's bridge: the answer a native module gives to a JavaScript call.
package com.facebook.react.bridge;

/**
 * React Native's Promise has many more reject overloads.
 */
public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);
}
