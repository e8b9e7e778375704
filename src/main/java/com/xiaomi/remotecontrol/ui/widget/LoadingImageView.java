/*
 * Spins the image as a loading indicator. The constructor builds one endlessly looping rotation
 * animator, and setVisibility drives it: becoming VISIBLE starts it, and INVISIBLE or GONE ends
 * it. After release() drops the animator, visibility changes no longer animate.
 */
package com.xiaomi.remotecontrol.ui.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

public class LoadingImageView extends AppCompatImageView {

    /**
     * Milliseconds per full turn.
     */
    private static final long DURATION = 1200;
    private ObjectAnimator mAnimator;

    public LoadingImageView(Context context) {
        this(context, null);
    }

    public LoadingImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Rotates from 0 to 360 degrees. With linear timing and infinite repeat, the speed stays
        // constant and each loop ends where the next begins.
        mAnimator = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f);
        mAnimator.setDuration(DURATION);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            // Null once release() has run, so visibility changes become no-ops from then on.
            if (mAnimator != null) {
                mAnimator.start();
            }
        } else {
            if (mAnimator != null) {
                // end() jumps to the final 360-degree value, which looks the same as the start, so
                // the hidden image is left upright.
                mAnimator.end();
            }
        }
    }

    public void release() {
        mAnimator.cancel();
        this.clearAnimation();
        mAnimator = null;
    }
}
