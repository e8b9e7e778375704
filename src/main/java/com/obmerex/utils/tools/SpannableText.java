package com.obmerex.utils.tools;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.obmerex.utils.ContextUtils;

/**
 * Toolbox class to help user manipulate all the stuff in the {@link SpannableString}
 */
public class SpannableText extends SpannableString {
    private CharSequence source;

    public SpannableText(CharSequence source) {
        super(source);
    }

    public SpannableText setTextSize(int size) {
        setSpan(new AbsoluteSizeSpan(size));
        return this;
    }

    public SpannableText setTextSize(int size, int start, int end) {
        setSpan(new AbsoluteSizeSpan(size), start, end);
        return this;
    }

    /**
     * The true flag makes AbsoluteSizeSpan treat size as dp.
     */
    public SpannableText setTextSizeDp(int size) {
        setSpan(new AbsoluteSizeSpan(size, true));
        return this;
    }

    public SpannableText setTextSizeDp(int size, int start, int end) {
        setSpan(new AbsoluteSizeSpan(size, true), start, end);
        return this;
    }

    /**
     * AbsoluteSizeSpan has no sp mode, so sp is converted to px once, using the font scale at call
     * time.
     */
    public SpannableText setTextSizeSp(int size) {
        setSpan(new AbsoluteSizeSpan(sp2px(size)));
        return this;
    }

    public SpannableText setTextSizeSp(int size, int start, int end) {
        setSpan(new AbsoluteSizeSpan(sp2px(size)), start, end);
        return this;
    }

    /**
     * Each whole-text call adds another span; earlier spans are not removed.
     */
    public SpannableText setTextColor(int color) {
        setSpan(new ForegroundColorSpan(color));
        return this;
    }

    public SpannableText setTextColor(int color, int start, int end) {
        setSpan(new ForegroundColorSpan(color), start, end);
        return this;
    }

    public SpannableText setBackgroundColor(int color) {
        setSpan(new BackgroundColorSpan(color));
        return this;
    }

    public SpannableText setBackgroundColor(int color, int start, int end) {
        setSpan(new BackgroundColorSpan(color), start, end);
        return this;
    }

    /**
     * Sets a Span with flag of {@link Spanned#SPAN_EXCLUSIVE_EXCLUSIVE}
     *
     * @param spanObj The span need to add
     * @return the SpannableString object
     */
    public SpannableText setSpan(Object spanObj) {
        // With this flag, text inserted at either boundary is not covered by the span.
        setSpan(spanObj, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    /**
     * Sets a Span with {@link Spanned} flags
     *
     * @param spanObj The span need to add
     * @param flags   flag for this span
     * @return the SpannableString object
     */
    public SpannableText setSpan(Object spanObj, int flags) {
        // Covers the entire current text, 0 to length().
        super.setSpan(spanObj, 0, length(), flags);
        return this;
    }

    /**
     * Sets an span with start and end index
     *
     * @param what        the information object you want to add
     * @param start       start index
     * @param end         end index
     * @return the SpannableString object
     */
    public SpannableText setSpan(Object what, int start, int end) {
        // start and end are char indices with end exclusive; they must satisfy 0 <= start <= end
        // <= length().
        super.setSpan(what, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    /**
     * covert from sp to px
     *
     * @param sp size in sp.
     * @return The size in px.
     */
    private static int sp2px(float sp) {
        final float fontScale = getContext().getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before the int cast rounds to nearest: 14sp at scaledDensity 2.625 gives
        // 36.75 + 0.5 = 37.25, so 37 px.
        return (int) (sp * fontScale + 0.5f);
    }

    /**
     * The sp-based setters require ContextUtils.get() to return a context.
     */
    @SuppressWarnings("ConstantConditions")
    private static Context getContext() {
        return ContextUtils.get();
    }
}
