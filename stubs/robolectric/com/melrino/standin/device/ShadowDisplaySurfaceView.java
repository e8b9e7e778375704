/*
 * Stand-in for the tablet's display compositor behind SurfaceView (Robolectric's own SurfaceView holder
 * has no Surface at all): once the view is attached to a window its holder gives a valid Surface, and the
 * holder's callbacks hear surfaceCreated / surfaceChanged then, and surfaceDestroyed when the view leaves
 * the window. The media player stand-in decodes the PC's stream "into" that Surface.
 */
package com.melrino.standin.device;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView mReal;

    private final DisplayHolder mHolder = new DisplayHolder();
    private boolean mListening;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        if (!mListening) {
            mListening = true;
            mReal.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    mHolder.destroy();
                }
            });
        }
        mHolder.create(Math.max(mReal.getWidth(), 1), Math.max(mReal.getHeight(), 1));
    }

    /** The holder of one SurfaceView: its Surface is valid between attach and detach. */
    public static final class DisplayHolder extends FakeSurfaceHolder {
        private Surface mSurface = released();

        void create(int width, int height) {
            if (mSurface.isValid()) {
                return;
            }
            mSurface = new Surface(new SurfaceTexture(false));
            for (Callback cb : new ArrayList<>(getCallbacks())) {
                cb.surfaceCreated(this);
                cb.surfaceChanged(this, getRequestedFormat(), width, height);
            }
        }

        void destroy() {
            if (!mSurface.isValid()) {
                return;
            }
            for (Callback cb : new ArrayList<>(getCallbacks())) {
                cb.surfaceDestroyed(this);
            }
            mSurface.release();
        }

        @Override
        public Surface getSurface() {
            return mSurface;
        }

        private static Surface released() {
            Surface s = new Surface(new SurfaceTexture(false));
            s.release();
            return s;
        }
    }
}
