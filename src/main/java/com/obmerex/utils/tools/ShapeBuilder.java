/*
 * Wraps one GradientDrawable, created in the constructor, behind chainable setters that each
 * forward a single value to it and return this. getShape hands back that same drawable rather than
 * a copy, so any setter called after getShape still changes the drawable already returned. The
 * Shape annotation has source retention and lists no constants, so it marks intent and nothing
 * checks its values at run time.
 */
package com.obmerex.utils.tools;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This is the class used to build the different parts of the {@link GradientDrawable}
 */
public class ShapeBuilder {
    private final GradientDrawable mGradientDrawable;

    public ShapeBuilder() {
        mGradientDrawable = new GradientDrawable();
    }

    public ShapeBuilder setShape(@Shape int shape) {
        mGradientDrawable.setShape(shape);
        return this;
    }

    public ShapeBuilder setSize(int width, int height) {
        mGradientDrawable.setSize(width, height);
        return this;
    }

    public ShapeBuilder setColor(int color) {
        mGradientDrawable.setColor(color);
        return this;
    }

    public ShapeBuilder setColor(ColorStateList colorStateList) {
        mGradientDrawable.setColor(colorStateList);
        return this;
    }

    public ShapeBuilder setColors(int... colors) {
        mGradientDrawable.setColors(colors);
        return this;
    }

    public ShapeBuilder setStroke(int width, int color) {
        mGradientDrawable.setStroke(width, color);
        return this;
    }

    public ShapeBuilder setStroke(int width, ColorStateList colorStateList) {
        mGradientDrawable.setStroke(width, colorStateList);
        return this;
    }

    public ShapeBuilder setCornerRadius(float cornerRadius) {
        mGradientDrawable.setCornerRadius(cornerRadius);
        return this;
    }

    public ShapeBuilder setCornerRadii(float[] cornerRadii) {
        mGradientDrawable.setCornerRadii(cornerRadii);
        return this;
    }

    /**
     * Returns the live field, so repeated calls return the same object, and one builder cannot
     * produce two separate drawables.
     */
    public GradientDrawable getShape() {
        return mGradientDrawable;
    }

    /**
     * Kept only in source: the annotation is dropped at compile time and has no effect on the int
     * passed to setShape.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Shape {
    }
}
