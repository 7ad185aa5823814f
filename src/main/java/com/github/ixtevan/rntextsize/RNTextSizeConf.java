package com.github.ixtevan.rntextsize;

import android.text.Layout;

import com.facebook.react.bridge.ReadableMap;

import javax.annotation.Nullable;

/**
 * Read-only view of the measuring specs that JavaScript sends; one instance is shared by all the
 * measuring threads of a call.
 */
class RNTextSizeConf {
  /** Font size, in sp, when the specs give none. */
  static final float DEFAULT_FONT_SIZE = 14.0f;

  /**
   * Held, not copied; every getter reads the map afresh on each call.
   */
  private final ReadableMap specs;

  RNTextSizeConf(ReadableMap specs) {
    this.specs = specs;
  }

  /**
   * The Layout.BREAK_STRATEGY_* value named by "textBreakStrategy"; high quality, as a TextView
   * uses, when it is absent or unknown.
   */
  int getTextBreakStrategy() {
    // An absent key becomes "", which, like any unknown name, falls to the default.
    String strategy = specs.isNull("textBreakStrategy") ? "" : specs.getString("textBreakStrategy");
    switch (strategy) {
      case "simple":
        return Layout.BREAK_STRATEGY_SIMPLE;
      case "balanced":
        return Layout.BREAK_STRATEGY_BALANCED;
      default:
        return Layout.BREAK_STRATEGY_HIGH_QUALITY;
    }
  }

  /**
   * Absent counts as true, so a flag is off only when explicitly set to false.
   */
  boolean getBooleanOrTrue(String key) {
    return specs.isNull(key) || specs.getBoolean(key);
  }

  @Nullable
  Integer getIntOrNull(String key) {
    return specs.isNull(key) ? null : specs.getInt(key);
  }

  float getFontSize() {
    // A double from JavaScript, narrowed to float.
    return specs.isNull("fontSize") ? DEFAULT_FONT_SIZE : (float) specs.getDouble("fontSize");
  }

  @Nullable
  String getFontFamily() {
    return specs.getString("fontFamily");
  }

  /** "bold", "normal" or a numeric weight such as "700"; 400 when absent. */
  int getFontWeight() {
    String weight = specs.isNull("fontWeight") ? "normal" : specs.getString("fontWeight");
    switch (weight) {
      case "bold":
        return 700;
      case "normal":
        return 400;
      default:
        // Any other string must parse as an integer; otherwise parseInt throws
        // NumberFormatException.
        return Integer.parseInt(weight);
    }
  }

  boolean isItalic() {
    // Only the exact string "italic" gives italic; anything else is upright.
    return "italic".equals(specs.getString("fontStyle"));
  }

  /** Extra space between letters, in the same unit as the font size; 0 when absent. */
  float getLetterSpacing() {
    return specs.isNull("letterSpacing") ? 0.0f : (float) specs.getDouble("letterSpacing");
  }
}
