package com.github.ixtevan.rntextsize;

import android.graphics.Paint;
import android.os.Build;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import javax.annotation.Nullable;

/**
 * Measures one text off the calling thread. Callers read the outcome through isComplete and
 * getResult once run has finished.
 */
class TextMeasureThread extends Thread {
  /**
   * Zero extra leading and a 1.0 multiplier make line heights come from the font metrics alone.
   */
  private static final float SPACING_ADDITION = 0.0f;
  private static final float SPACING_MULTIPLIER = 1.0f;
  private RNTextSizeConf conf;
  private ReadableMap param;
  private float density;
  private float width;
  private boolean includeFontPadding;
  private boolean complete;
  private WritableMap result;
  private ReactApplicationContext mReactContext;

  TextMeasureThread(
      RNTextSizeConf _conf,
      ReadableMap _param,
      ReactApplicationContext _mReactContext,
      float _density,
      float _width,
      boolean _includeFontPadding) {
    conf = _conf;
    param = _param;
    mReactContext = _mReactContext;
    density = _density;
    width = _width;
    includeFontPadding = _includeFontPadding;
    complete = false;
    result = null;
  }

  public void run() {
    String id = param.getString("key");
    String rawText = param.getString("text");
    // A null text ends with complete true but no result map.
    if (rawText == null) {
      complete = true;
      return;
    }
    SpannableString text = new SpannableString(rawText);
    int len = text.length();
    // -1, or any value under 1, means no line limit.
    int maxLines = param.isNull("maxLines") ? -1 : param.getInt("maxLines");


    result = Arguments.createMap();
    result.putString("key", id);

    if (len == 0) {
      result.putInt("width", 0);
      result.putDouble("height", minimalHeight(density, includeFontPadding));
      result.putInt("lastLineWidth", 0);
      result.putInt("lineCount", 0);
      result.putInt("lastLineStart", 0);
      result.putInt("lastLineEnd", 0);
      complete = true;
      return;
    }

    text = (SpannableString) RNTextSizeSpannedText.spannedFromSpecsAndText(mReactContext, conf, text);

    TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    try {

      BoringLayout.Metrics boring = BoringLayout.isBoring(text, textPaint);
      // Layout width defaults to the available width
      int tempWidth = (int)width;
      int tempEnd = -1;
      Layout layout = null;

      // Not boring: measure the desired width and let a StaticLayout do the line breaking
      if (boring == null) {

        float desiredWidth = Layout.getDesiredWidth(text, textPaint);
        // Canonical case. Less than one line
        if (desiredWidth <= width) {
          // Rounded up so the layout is never narrower than the text, e.g. 120.3 becomes 121 and
          // the last glyph does not wrap.
          tempWidth = (int) Math.ceil(desiredWidth);
        } else {
          // Maybe the string will reach its limit of lines before...
          if (maxLines > 0 && desiredWidth > width * maxLines * 2.0f) {
            // len = maxLines * width
            // desiredWidth = len
            // guess = maxLines * width * 2
            // guess len to clip based on what I know of len and the supposedLen
            // the result shall be aproximated
            tempEnd = (int) (text.length() * width * maxLines * 2.0f / desiredWidth);
          }
        }
      // Can use boring algorithm using makeLayout: only one line
      } else if (boring.width <= width) {

        layout = BoringLayout.make(text, textPaint,
          boring.width,
          Layout.Alignment.ALIGN_NORMAL,
          SPACING_MULTIPLIER, SPACING_ADDITION,
          boring, includeFontPadding);
      // Several lines, but it is boring (no ascents, descents, tabs, first chars, etc)
      } else {
        // Maybe the string will reach its limit of lines before...
        if (maxLines > 0 && boring.width > width * maxLines * 2.0f) {
          // len = maxLines * width
          // desiredWidth = len
          // guess = maxLines * width * 2
          // guess len to clip based on what I know of len and the supposedLen
          // the result shall be aproximated
          tempEnd = (int) (text.length() * width * maxLines * 2.0f / boring.width);
        }
      }

      // Fall back to a StaticLayout when no boring layout was made
      if (layout == null) {
        // For older API compat
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          // A negative tempEnd means the whole text is laid out.
          layout = StaticLayout.Builder
                  .obtain(text, 0, tempEnd < 0 ? text.length() : tempEnd, textPaint, tempWidth)
                  .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                  .setBreakStrategy(conf.getTextBreakStrategy())
                  .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
                  .setIncludePad(includeFontPadding)
                  .setLineSpacing(SPACING_ADDITION, SPACING_MULTIPLIER) // + add, * mult
                  .build();
        } else {
          layout = new StaticLayout(
                  text,
                  0,
                  tempEnd < 0 ? text.length() : tempEnd,
                  textPaint,
                  tempWidth,
                  Layout.Alignment.ALIGN_NORMAL,
                  SPACING_MULTIPLIER, // * multiply
                  SPACING_ADDITION, // + add
                  includeFontPadding);
        }
      }

      // Number of lines to take into account is minimum of maxLines and num of lines
      int numOfLines = maxLines < 1 || maxLines > layout.getLineCount() ? layout.getLineCount() : maxLines;

      // Width to take into account
      float measuredWidth = 0.0f;
      // If user wants precision, maximum width will be computed "by hand"
      if (conf.getBooleanOrTrue("usePreciseWidth")) {
        // After the loop this holds the last counted line's width, which feeds lastLineWidth.
        float lineWidth = 0.0f;
        for (int i=0; i < numOfLines ; i++) {
          lineWidth = layout.getLineMax(i);
          if (lineWidth > measuredWidth) {
            measuredWidth = lineWidth;
          }
        }
        // Width of the last measured line
        result.putDouble("lastLineWidth", lineWidth / density);
      } else {
        // This is the layout width: boring.width, the rounded desired width, or the available
        // width.
        measuredWidth = layout.getWidth();
      }

      // The reported width never exceeds the available width.
      result.putDouble("width", Math.min(measuredWidth / density, width / density));
      // Lines beyond maxLines are left out of the height.
      result.putDouble("height", layout.getLineBottom(numOfLines-1) / density);
      result.putInt("lineCount", numOfLines);
      result.putInt("lastLineStart", layout.getLineStart(numOfLines-1));
      result.putInt("lastLineEnd", layout.getLineVisibleEnd(numOfLines-1));

      // If user wants information for a given line
      Integer override = conf.getIntOrNull("lineInfoForLine");
      // Negative values are ignored and no lineInfo is added.
      if (override != null && override >= 0) {
        // A line past the counted ones is clamped to the last counted line.
        override = Math.min(override,numOfLines-1);
        WritableMap infoForLine = Arguments.createMap();
        infoForLine.putInt("line", override);
        infoForLine.putInt("start", layout.getLineStart(override));
        infoForLine.putInt("end", layout.getLineVisibleEnd(override));
        infoForLine.putDouble("bottom", layout.getLineBottom(override) / density);
        infoForLine.putDouble("width", layout.getLineMax(override) / density);
        // Store information
        result.putMap("lineInfo", infoForLine);
      }
      // COMPLETED!
      complete = true;
    } catch (Exception e) {
      // On any failure the map is dropped and complete stays false. A null text instead ends with
      // complete true.
      result = null;
    }
  }

  /**
   * Only true after run has returned normally.
   */
  public boolean isComplete() {
    return complete;
  }

  @Nullable
  public ReadableMap getResult() {
    return result;
  }

  /**
   * Fallback height reported for empty text.
   */
  private double minimalHeight(float density, boolean includeFontPadding) {
    // With density 2.0 this gives 7.0, or 8.0 with font padding.
    double value = 14.0 / density;
    return includeFontPadding ? value + 1.0 : value;
  }


}
