/*
 * Measures one sentence and an empty string with RNTextSizeModule for each pairing of two font
 * sizes and three widths, printing what the promise resolves or rejects. Robolectric supplies the
 * Application behind the React context.
 */
package com.github.ixtevan.rntextsize;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Plays React Native's part: calls the module's measure and prints what it resolves. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextSizeExample {

  @Test
  public void measure() {
    // GraphicsMode NATIVE makes Robolectric run the platform's real graphics code, so the text is
    // laid out with real font metrics.
    RNTextSizeModule module =
        new RNTextSizeModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
    String text = "Measured text wraps when the width gets narrow";
    for (double fontSize : new double[] {14, 20}) {
      for (double width : new double[] {400, 120, 60}) {
        WritableArray texts = Arguments.createArray();
        texts.pushString(text);
        // Measuring an empty string as the second entry shows what measure returns for zero
        // characters.
        texts.pushString("");
        WritableMap specs = Arguments.createMap();
        specs.putArray("text", texts);
        specs.putDouble("fontSize", fontSize);
        // The width is in dp, and measure scales it by the display density. Six calls are made in
        // all: 2 font sizes times 3 widths.
        specs.putDouble("width", width);
        System.out.print("fontSize " + fontSize + ", width " + width + ": ");
        // Each answer prints on the same line as its heading, because measure joins every
        // measuring thread before it resolves or rejects.
        module.measure(specs, new Promise() {
          @Override public void resolve(Object value) { System.out.println(value); }
          @Override public void reject(String code, String message) {
            System.out.println(code + " " + message);
          }
        });
      }
    }
  }
}
