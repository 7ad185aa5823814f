package com.github.ixtevan.rntextsize;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.TypefaceSpan;

import com.facebook.react.bridge.ReactApplicationContext;

/** Applies the font specs of a measuring call to a text as spans. */
class RNTextSizeSpannedText {

  private RNTextSizeSpannedText() {
  }

  /** Spans the font size, typeface and letter spacing over the whole text and returns it. */
  static Spannable spannedFromSpecsAndText(
      ReactApplicationContext context, RNTextSizeConf conf, SpannableString text) {
    int end = text.length();
    // Inclusive on both ends, so the spans also cover text inserted at the edges.
    int flags = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
    float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
    // Converts sp to px and rounds: 14 sp at scaledDensity 3.0 gives 42 px.
    text.setSpan(new AbsoluteSizeSpan(Math.round(conf.getFontSize() * scaledDensity)), 0, end, flags);

    Typeface family = Typeface.create(conf.getFontFamily(), Typeface.NORMAL);
    // Typeface.create with a weight and an italic flag needs API 28 or later.
    text.setSpan(new TypefaceSpan(Typeface.create(family, conf.getFontWeight(), conf.isItalic())),
        0, end, flags);

    float letterSpacing = conf.getLetterSpacing();
    // No span for zero spacing, so the paint keeps its own value.
    if (letterSpacing != 0.0f) {
      // Paint takes letter spacing in ems, so spacing is divided by font size: 2 at size 20 gives
      // 0.1 em.
      text.setSpan(new LetterSpacingSpan(letterSpacing / conf.getFontSize()), 0, end, flags);
    }
    return text;
  }

  /** Letter spacing in ems; the platform has no span for it. */
  private static class LetterSpacingSpan extends MetricAffectingSpan {
    private final float ems;

    LetterSpacingSpan(float ems) {
      this.ems = ems;
    }

    /**
     * Set for both measuring and drawing, so measured widths match drawn text.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
      paint.setLetterSpacing(ems);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
      paint.setLetterSpacing(ems);
    }
  }
}
