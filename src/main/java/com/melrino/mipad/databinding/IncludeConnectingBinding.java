/*
 * Binds include_connecting: a progress bar, a pad image and a loading text are required, and an
 * animation image is optional. Unlike the other bindings, the root is kept as a plain View, so
 * bind works for any root type and never casts it. Each required lookup throws at once when its
 * view is missing. The optional lookup never throws, and its field may stay null.
 */
package com.melrino.mipad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrino.mipad.R;

public final class IncludeConnectingBinding implements ViewBinding {
  /**
   * Stored as a plain View, so getRoot gives callers no specific layout type.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ProgressBar connectingProgressBar;

  @NonNull
  public final ImageView icPad;

  /**
   * May be null whenever the tree has no iv_animation_connecting, so callers must check it before
   * each use.
   */
  @Nullable
  public final ImageView ivAnimationConnecting;

  @NonNull
  public final TextView tvLoading;

  private IncludeConnectingBinding(@NonNull View rootView,
      @NonNull ProgressBar connectingProgressBar, @NonNull ImageView icPad,
      @Nullable ImageView ivAnimationConnecting, @NonNull TextView tvLoading) {
    this.rootView = rootView;
    this.connectingProgressBar = connectingProgressBar;
    this.icPad = icPad;
    this.ivAnimationConnecting = ivAnimationConnecting;
    this.tvLoading = tvLoading;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeConnectingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeConnectingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so that bind receives the layout's root, not the parent an attaching
    // inflate would return.
    View root = inflater.inflate(R.layout.include_connecting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeConnectingBinding bind(@NonNull View rootView) {
    final String missingId;
    // Not final, unlike in the single-view bindings, because it is reassigned before each of the
    // three required lookups.
    int id;

    // Required views throw at once on failure. If connecting_progressBar is missing, ic_pad and
    // the remaining lookups are never run.
    id = R.id.connecting_progressBar;
    ProgressBar connectingProgressBar = ViewBindings.findChildViewById(rootView, id);
    if (connectingProgressBar == null) {
      missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    id = R.id.ic_pad;
    ImageView icPad = ViewBindings.findChildViewById(rootView, id);
    if (icPad == null) {
      missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Optional view, may be null.
    ImageView ivAnimationConnecting = ViewBindings.findChildViewById(rootView,
        R.id.iv_animation_connecting);

    // The optional lookup above leaves id unchanged, and a missing animation image never throws. A
    // missing tvLoading still throws, and the message names tvLoading.
    id = R.id.tvLoading;
    TextView tvLoading = ViewBindings.findChildViewById(rootView, id);
    if (tvLoading == null) {
      missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // No cast is applied to rootView, so binding succeeds whatever the root's type, as long as the
    // three required views exist.
    return new IncludeConnectingBinding(rootView, connectingProgressBar, icPad,
        ivAnimationConnecting, tvLoading);
  }
}
