/*
 * Exposes text measuring to JavaScript under the name "RNTextSize". measure turns the specs into
 * an RNTextSizeConf and converts the width from dp to px. It measures each string on its own
 * TextMeasureThread, starting one and joining it before the next, so the shared conf is only read
 * by one thread at a time. The result maps, or nulls, are resolved as one array; an interruption
 * or an incomplete thread rejects the promise instead.
 */
package com.github.ixtevan.rntextsize;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

/** The native module that JavaScript calls to measure texts. */
public class RNTextSizeModule extends ReactContextBaseJavaModule {

  public RNTextSizeModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // JavaScript looks the module up by this name.
    return "RNTextSize";
  }

  /**
   * Measures each string of specs "text" with the font specs, at specs "width" (dp; unbounded when
   * absent) and up to specs "maxLines", and resolves the list of result maps in the same order.
   */
  @ReactMethod
  public void measure(ReadableMap specs, Promise promise) {
    ReactApplicationContext context = getReactApplicationContext();
    RNTextSizeConf conf = new RNTextSizeConf(specs);
    // For example, a width of 120 dp at density 2 becomes 240 px. With no width, the bound is
    // Integer.MAX_VALUE, about 2.147e9 as a float.
    float density = context.getResources().getDisplayMetrics().density;
    float width = specs.isNull("width") ? Integer.MAX_VALUE : (float) specs.getDouble("width") * density;
    ReadableArray texts = specs.getArray("text");
    WritableArray results = Arguments.createArray();
    // An empty text array resolves an empty list.
    for (int i = 0; i < texts.size(); i++) {
      WritableMap param = Arguments.createMap();
      // The key is the string's index, for example "0" and "1".
      param.putString("key", String.valueOf(i));
      param.putString("text", texts.getString(i));
      // maxLines is copied only when present, so an absent value leaves the key out of the param.
      if (!specs.isNull("maxLines")) {
        param.putInt("maxLines", specs.getInt("maxLines"));
      }
      TextMeasureThread thread = new TextMeasureThread(
          conf, param, context, density, width, conf.getBooleanOrTrue("includeFontPadding"));
      thread.start();
      try {
        thread.join();
      } catch (InterruptedException e) {
        // Restores the interrupt flag before rejecting, so the caller's thread can still see it.
        Thread.currentThread().interrupt();
        promise.reject("E_INTERRUPTED", e.toString());
        return;
      }
      // The first failure rejects the whole call, and results gathered so far are dropped.
      if (!thread.isComplete()) {
        promise.reject("E_MEASURE", "text " + i + " could not be measured");
        return;
      }
      // A null result is pushed as null, so each result keeps its text's position.
      if (thread.getResult() == null) {
        results.pushNull();
      } else {
        results.pushMap(thread.getResult());
      }
    }
    promise.resolve(results);
  }
}
