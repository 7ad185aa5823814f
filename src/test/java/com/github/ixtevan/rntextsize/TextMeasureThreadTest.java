/*
 * Robolectric tests, run with native graphics, for the text-measuring code. Most tests build a
 * spec map and a text parameter, run a TextMeasureThread on the test thread, and check the width,
 * height, line count and line info. One test goes through RNTextSizeModule.measure with a promise
 * that captures the resolved value or the rejection message. Results are compared with each other
 * rather than with fixed sizes, except in the empty-text case.
 */
package com.github.ixtevan.rntextsize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextMeasureThreadTest {
  private static final String TEXT = "The quick brown fox jumps over the lazy dog again and again";
  private final ReactApplicationContext context =
      new ReactApplicationContext(RuntimeEnvironment.getApplication());

  /**
   * A null maxLines leaves the key out. The helper asserts that the run completed and returns its
   * result, which may be null.
   */
  private ReadableMap measureRun(WritableMap specs, String text, Integer maxLines, float width) {
    WritableMap param = Arguments.createMap();
    param.putString("key", "k");
    param.putString("text", text);
    if (maxLines != null) {
      param.putInt("maxLines", maxLines);
    }
    TextMeasureThread thread =
        new TextMeasureThread(new RNTextSizeConf(specs), param, context, 2.0f, width, false);
    thread.run();
    assertTrue(thread.isComplete());
    return thread.getResult();
  }

  @Test
  public void moduleMeasuresEachTextAtTheGivenWidth() {
    WritableArray texts = Arguments.createArray();
    texts.pushString(TEXT);
    texts.pushString("");
    WritableMap specs = Arguments.createMap();
    specs.putArray("text", texts);
    // A width of 80 is narrow enough that the long sentence wraps onto more than one line.
    specs.putDouble("width", 80);
    Object[] answer = new Object[1];
    // Reading answer[0] right after the call relies on measure resolving before it returns. A
    // rejection stores a string, which makes the cast below fail.
    new RNTextSizeModule(context).measure(specs, new Promise() {
      @Override public void resolve(Object value) { answer[0] = value; }
      @Override public void reject(String code, String message) { answer[0] = message; }
    });

    ReadableArray results = (ReadableArray) answer[0];
    assertEquals(2, results.size());
    ReadableMap wrapped = results.getMap(0);
    assertEquals("0", wrapped.getString("key"));
    assertTrue(wrapped.getInt("lineCount") > 1);
    assertTrue(wrapped.getDouble("width") <= 80);
    // The empty string still gets a result, with zero lines.
    assertEquals(0, results.getMap(1).getInt("lineCount"));
  }

  @Test
  public void fontSizeSpecGrowsTheMeasuredSize() {
    WritableMap small = Arguments.createMap();
    WritableMap large = Arguments.createMap();
    // Only fontSize differs between the two maps, so the larger width and height come from the
    // font alone.
    large.putDouble("fontSize", 28);
    ReadableMap smallResult = measureRun(small, "Hello", null, 1000);
    ReadableMap largeResult = measureRun(large, "Hello", null, 1000);
    assertTrue(largeResult.getDouble("width") > smallResult.getDouble("width"));
    assertTrue(largeResult.getDouble("height") > smallResult.getDouble("height"));
  }

  @Test
  public void emptyAndNullTexts() {
    ReadableMap empty = measureRun(Arguments.createMap(), "", null, 200);
    assertEquals(0, empty.getInt("width"));
    assertEquals(0, empty.getInt("lineCount"));
    // Empty text has zero width and lines but still a height of exactly 7.0, while null text gives
    // no result.
    assertEquals(7.0, empty.getDouble("height"), 0.0);
    assertNull(measureRun(Arguments.createMap(), null, null, 200));
  }

  @Test
  public void maxLinesCutsLinesAndHeight() {
    ReadableMap all = measureRun(Arguments.createMap(), TEXT, null, 120);
    ReadableMap cut = measureRun(Arguments.createMap(), TEXT, 2, 120);
    assertTrue(all.getInt("lineCount") > 2);
    assertEquals(2, cut.getInt("lineCount"));
    assertTrue(cut.getDouble("height") < all.getDouble("height"));
    assertTrue(cut.getInt("lastLineEnd") < all.getInt("lastLineEnd"));
    // Zero, like -1, sets no limit.
    ReadableMap zero = measureRun(Arguments.createMap(), TEXT, 0, 120);
    assertEquals(all.getInt("lineCount"), zero.getInt("lineCount"));
  }

  @Test
  public void layoutWidthWithoutPreciseWidthStaysWithinTheAvailableWidth() {
    WritableMap specs = Arguments.createMap();
    specs.putBoolean("usePreciseWidth", false);
    // Right-to-left text is not boring. The available width is just wider than the text but
    // narrower than its rounded-up layout width.
    String text = "Hello \u05e9\u05dc\u05d5\u05dd";
    // The text is measured at 1000 so it fits on one line. Doubling the result gives the width in
    // the units measureRun's width takes, as the final division by 2 shows.
    float desired = (float) measureRun(Arguments.createMap(), text, null, 1000).getDouble("width") * 2;
    // This is the midpoint of desired and its ceiling. For example, desired 101.3 gives available
    // 101.65, which is wider than the text but below the rounded-up 102.
    float available = (desired + (float) Math.ceil(desired)) / 2;
    ReadableMap result = measureRun(specs, text, null, available);
    assertFalse(result.hasKey("lastLineWidth"));
    assertTrue(desired < available && available < Math.ceil(desired));
    // The result is the available width halved, not the rounded-up layout width.
    assertEquals(available / 2, result.getDouble("width"), 0.0);
  }

  @Test
  public void lineInfoPastTheLastLineIsClamped() {
    WritableMap specs = Arguments.createMap();
    specs.putInt("lineInfoForLine", 99);
    ReadableMap result = measureRun(specs, TEXT, null, 120);
    ReadableMap info = result.getMap("lineInfo");
    assertEquals(result.getInt("lineCount") - 1, info.getInt("line"));
    assertEquals(result.getInt("lastLineEnd"), info.getInt("end"));
  }
}
