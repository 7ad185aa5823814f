// Stand-in for React Native's bridge: the base class of a native module.
package com.facebook.react.bridge;

/**
 * React Native's version extends BaseJavaModule, which adds more members.
 */
public abstract class ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() { return reactContext; }

  public abstract String getName();
}
