/*
 * Binds the iptv_play layout, a RelativeLayout root that holds a play_group FrameLayout and a
 * video_show SurfaceView. inflate builds the tree and bind collects the views. The mainFrame field
 * is the root itself rather than a looked-up child, so only the two children can be missing. When
 * bind returns, all three fields are filled.
 */
package com.melrino.mipad.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrino.mipad.R;

public final class IptvPlayBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Refers to the same object as rootView; bind assigns it from the root cast, not from an id
   * lookup.
   */
  @NonNull
  public final RelativeLayout mainFrame;

  @NonNull
  public final FrameLayout playGroup;

  @NonNull
  public final SurfaceView videoShow;

  private IptvPlayBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout mainFrame,
      @NonNull FrameLayout playGroup, @NonNull SurfaceView videoShow) {
    this.rootView = rootView;
    this.mainFrame = mainFrame;
    this.playGroup = playGroup;
    this.videoShow = videoShow;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IptvPlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IptvPlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.iptv_play, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IptvPlayBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    missingId: {
      // The cast happens before any lookup, so a root that is not a RelativeLayout throws
      // ClassCastException before any missing child is reported.
      RelativeLayout mainFrame = (RelativeLayout) rootView;

      id = R.id.play_group;
      FrameLayout playGroup = ViewBindings.findChildViewById(rootView, id);
      if (playGroup == null) {
        break missingId;
      }

      // The lookups run in order. If both children are absent, id still points at play_group when
      // the block is left, so only that one is named.
      id = R.id.video_show;
      SurfaceView videoShow = ViewBindings.findChildViewById(rootView, id);
      if (videoShow == null) {
        break missingId;
      }

      // rootView and mainFrame receive the same object here.
      return new IptvPlayBinding((RelativeLayout) rootView, mainFrame, playGroup, videoShow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
