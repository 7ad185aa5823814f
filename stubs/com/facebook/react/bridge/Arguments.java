// Stand-in for React Native's bridge: makes the maps and arrays passed to and from JavaScript.
package com.facebook.react.bridge;

public class Arguments {
  /**
   * React Native returns a native-backed WritableNativeMap here.
   */
  public static WritableMap createMap() { return new JavaOnlyMap(); }

  public static WritableArray createArray() { return new JavaOnlyArray(); }
}
