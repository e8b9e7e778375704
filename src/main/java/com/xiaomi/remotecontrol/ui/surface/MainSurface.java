/*
 * A SurfaceView that fits a video frame into an available area while keeping its aspect ratio, and
 * records the scales that map displayed pixels to video and source pixels. setVideoSize and
 * setSourceSize must come before resetView, which divides by the video size. resetView sets the
 * layout size, the display-to-video scales, the source-to-video scales and the horizontal black
 * border. getFinalScaleX/Y combine these scales, and setMargin places the view through its
 * margins.
 */
package com.xiaomi.remotecontrol.ui.surface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.xiaomi.remotecontrol.MiApp;
import com.xiaomi.remotecontrol.util.GLog;

public class MainSurface extends SurfaceView {
  private static final String TAG = "MainSurface";
  /**
   * Source scales stay 1 until resetView. The screen scales default to 0, so the final scales are
   * 0 before the first resetView.
   */
  protected double mSourceHeightScale = 1.0f;
  protected double mSourceWidthScale = 1.0f;

  protected double mScreenWidthScale;
  protected double mScreenHeightScale;

  private double mSourceWidth = 1;
  private double mSourceHeight = 1;
  private double mVideoWidth;
  private double mVideoHeight;
  private double mWidthBlackBorder = 0;

  public MainSurface(Context context) {
    super(context);
  }

  public MainSurface(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MainSurface(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Example: video 1920 shown at 960 gives a screen scale of 2, and a 3840-wide source gives a
   * source scale of 2, so the final scale is 4.
   */
  public double getFinalScaleX() {
    return mScreenWidthScale * mSourceWidthScale;
  }

  public double getFinalScaleY() {
    return mScreenHeightScale * mSourceHeightScale;
  }

  public double getSourceWidth() {
    return mSourceWidth;
  }

  public double getSourceHeight() {
    return mSourceHeight;
  }

  public double getWidthBlackBorder() {
    return mWidthBlackBorder;
  }

  public void setSourceSize(double width, double height) {
    this.mSourceWidth = width;
    this.mSourceHeight = height;
  }

  public void setVideoSize(double width, double height){
    this.mVideoWidth = width;
    this.mVideoHeight = height;
  }

  public void setMargin(int rightMargin, int bottomMarin){
    // Requires the parent to supply MarginLayoutParams, or the cast throws.
    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)MainSurface.this.getLayoutParams();

    if(bottomMarin < MiApp.mWindowHeight){
      marginLayoutParams.rightMargin = rightMargin;
      marginLayoutParams.bottomMargin = bottomMarin;
      marginLayoutParams.topMargin = 0;
    }else{
      marginLayoutParams.rightMargin = rightMargin;
      marginLayoutParams.bottomMargin = MiApp.mWindowHeight;
      // Example: window height 2000 and bottom 2500 gives bottom 2000 and top -500, which shifts
      // the view up by the excess.
      marginLayoutParams.topMargin = -(bottomMarin - MiApp.mWindowHeight);
    }

    MainSurface.this.setLayoutParams(marginLayoutParams);
  }

  public void resetView(double originWidth, double originHeight){

    GLog.d(TAG, "updateSurfaceViewWidthHeight width=" + originWidth + " height=" + originHeight + " mVideoWidth=" + mVideoWidth + " mVideoHeight=" + mVideoHeight);

    //设置surfaceView最终尺寸
    ViewGroup.LayoutParams lp = getLayoutParams();

    double width = originWidth;
    double height = originHeight;
    // Ties fall into this first branch. Example: 1280x720 into 1920x1200 gives scaleW 1.5 and
    // scaleH 1.667, so the smaller value 1.5 yields 1920x1080.
    if (mVideoWidth <= originWidth && mVideoHeight <= originHeight) {// 两边都比较小,放大
      double scaleW = (float) originWidth / mVideoWidth;// 先求出原视频相对于view,width,height的缩放比例
      double scaleH = (float) originHeight / mVideoHeight;
      // 总会一边相同,一边不相同,找到缩放最小的值
      if (scaleW < scaleH) {
        width = (int) (mVideoWidth * scaleW);
        height = (int) (mVideoHeight * scaleW);// 乘以小的缩放比例，确保一边是相等的
      } else {
        height = (int) (mVideoHeight * scaleH);
        width = (int) (mVideoWidth * scaleH);
      }
    } else if (mVideoWidth >= originWidth && mVideoHeight <= originHeight) {// 宽比较大,高比较小
      // Height shrinks by the fraction the width overflows: 2400x1000 into 1920x1200 gives
      // (2400-1920)/2400 = 0.2, so the result is 1920x800.
      height = (int) (mVideoHeight - (mVideoWidth - originWidth) / mVideoWidth * mVideoHeight);
      width = originWidth;
    } else if (mVideoHeight >= originHeight && mVideoWidth <= originWidth) {// 高比较大,宽比较小
      // The mirror case: width shrinks by the fraction the height overflows, and the height
      // becomes originHeight.
      width = (int) (mVideoWidth - (int) ((mVideoHeight - originHeight) / mVideoHeight * mVideoWidth));
      height = originHeight;
    } else if (mVideoHeight >= originHeight && mVideoWidth >= originWidth) {// 两边都比较大，缩小
      double scaleW = (float) originWidth / mVideoWidth;// 先求出原视频相对于view,width,height的缩放比例
      double scaleH = (float) originHeight / mVideoHeight;
      // 找到缩放最小的值
      if (scaleW < scaleH) {
        width = (int) (mVideoWidth * scaleW);
        height = (int) (mVideoHeight * scaleW);// 乘以小的缩放比例，确保一边是相等的
      } else {
        height = (int) (mVideoHeight * scaleH);
        width = (int) (mVideoWidth * scaleH);
      }
    }
    // Video pixels per displayed pixel; multiplying a view distance by this gives video pixels.
    mScreenWidthScale = mVideoWidth / width;
    mScreenHeightScale = mVideoHeight / height;
    lp.width = (int) width;
    lp.height = (int) height;
    GLog.d(TAG, "updateSurfaceViewWidthHeight lp.width:" + lp.width + " lp.height:" + lp.height);

    // Half the width gap, one border per side: a width of 1440 in 1920 gives 240.
    mWidthBlackBorder = Math.abs(width - originWidth) / 2;
    GLog.d(TAG, "mWidthBlackBorder:" + mWidthBlackBorder);

    // Source pixels per video pixel; this becomes the second factor of getFinalScaleX/Y.
    mSourceWidthScale = mSourceWidth / mVideoWidth;
    mSourceHeightScale = mSourceHeight / mVideoHeight;
    setLayoutParams(lp);
    requestLayout();
  }
}
