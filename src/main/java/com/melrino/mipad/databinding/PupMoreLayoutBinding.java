/*
 * Binds pup_more_layout, a FrameLayout root holding seven LinearLayouts: ll_camera, ll_keyboard,
 * ll_lock_access, ll_lu_ping, ll_mouser, ll_power and ll_rotate. Both inflate paths end in bind.
 * bind resolves the seven children one by one in that order, with id tracking the current lookup,
 * and returns a binding only when all seven are found. The first absent child ends the search and
 * produces an exception naming it.
 */
package com.melrino.mipad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrino.mipad.R;

/**
 * Only holds views. Any click handling or showing of the popup content is left to callers that
 * read the public fields.
 */
public final class PupMoreLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout llCamera;

  @NonNull
  public final LinearLayout llKeyboard;

  @NonNull
  public final LinearLayout llLockAccess;

  @NonNull
  public final LinearLayout llLuPing;

  @NonNull
  public final LinearLayout llMouser;

  @NonNull
  public final LinearLayout llPower;

  @NonNull
  public final LinearLayout llRotate;

  /**
   * Private, so the seven child references are always the ones bind has already checked.
   */
  private PupMoreLayoutBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout llCamera,
      @NonNull LinearLayout llKeyboard, @NonNull LinearLayout llLockAccess,
      @NonNull LinearLayout llLuPing, @NonNull LinearLayout llMouser, @NonNull LinearLayout llPower,
      @NonNull LinearLayout llRotate) {
    this.rootView = rootView;
    this.llCamera = llCamera;
    this.llKeyboard = llKeyboard;
    this.llLockAccess = llLockAccess;
    this.llLuPing = llLuPing;
    this.llMouser = llMouser;
    this.llPower = llPower;
    this.llRotate = llRotate;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PupMoreLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is detached and has no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PupMoreLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, is used only for layout params here. The root joins parent below only
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.pup_more_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PupMoreLayoutBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    // Every check below follows the same pattern: set id, search the root's children, and break on
    // null.
    missingId: {
      id = R.id.ll_camera;
      LinearLayout llCamera = ViewBindings.findChildViewById(rootView, id);
      if (llCamera == null) {
        break missingId;
      }

      id = R.id.ll_keyboard;
      LinearLayout llKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (llKeyboard == null) {
        break missingId;
      }

      id = R.id.ll_lock_access;
      LinearLayout llLockAccess = ViewBindings.findChildViewById(rootView, id);
      if (llLockAccess == null) {
        break missingId;
      }

      // Example: if the first three children are present and ll_lu_ping is absent, the block is
      // left with id equal to R.id.ll_lu_ping. ll_mouser, ll_power and ll_rotate are then never
      // looked up, and the message names ll_lu_ping.
      id = R.id.ll_lu_ping;
      LinearLayout llLuPing = ViewBindings.findChildViewById(rootView, id);
      if (llLuPing == null) {
        break missingId;
      }

      id = R.id.ll_mouser;
      LinearLayout llMouser = ViewBindings.findChildViewById(rootView, id);
      if (llMouser == null) {
        break missingId;
      }

      id = R.id.ll_power;
      LinearLayout llPower = ViewBindings.findChildViewById(rootView, id);
      if (llPower == null) {
        break missingId;
      }

      // ll_rotate is the last lookup, so it is named only when the six before it were all found.
      id = R.id.ll_rotate;
      LinearLayout llRotate = ViewBindings.findChildViewById(rootView, id);
      if (llRotate == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeed. The root cast throws ClassCastException if
      // the root is not a FrameLayout.
      return new PupMoreLayoutBinding((FrameLayout) rootView, llCamera, llKeyboard, llLockAccess,
          llLuPing, llMouser, llPower, llRotate);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
