/*
 * Binds login_out_layout, a LinearLayout root containing the ll_login_out LinearLayout and the
 * tvOut and tvTimeTaskOut TextViews. inflate creates the tree and bind resolves the three children
 * in a fixed order. bind stops at the first child that is absent and throws an exception naming
 * it.
 */
package com.melrino.mipad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrino.mipad.R;

public final class LoginOutLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A child container found by id under the root, distinct from the root itself.
   */
  @NonNull
  public final LinearLayout llLoginOut;

  @NonNull
  public final TextView tvOut;

  @NonNull
  public final TextView tvTimeTaskOut;

  private LoginOutLayoutBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout llLoginOut,
      @NonNull TextView tvOut, @NonNull TextView tvTimeTaskOut) {
    this.rootView = rootView;
    this.llLoginOut = llLoginOut;
    this.tvOut = tvOut;
    this.tvTimeTaskOut = tvTimeTaskOut;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginOutLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginOutLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater receives parent only to build layout params. The root is added to parent below
    // only when attachToParent is true.
    View root = inflater.inflate(R.layout.login_out_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginOutLayoutBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    missingId: {
      id = R.id.ll_login_out;
      LinearLayout llLoginOut = ViewBindings.findChildViewById(rootView, id);
      if (llLoginOut == null) {
        break missingId;
      }

      // By this point ll_login_out was found; id is reassigned before each lookup so that a break
      // reports the right name.
      id = R.id.tvOut;
      TextView tvOut = ViewBindings.findChildViewById(rootView, id);
      if (tvOut == null) {
        break missingId;
      }

      // Example: if tvOut is present but tvTimeTaskOut is absent, id equals R.id.tvTimeTaskOut
      // when the block is left, and the message names tvTimeTaskOut.
      id = R.id.tvTimeTaskOut;
      TextView tvTimeTaskOut = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeTaskOut == null) {
        break missingId;
      }

      // The root is cast last, after all three children are found.
      return new LoginOutLayoutBinding((LinearLayout) rootView, llLoginOut, tvOut, tvTimeTaskOut);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
