/*
 * Binds pup_adjustment_layout, a FrameLayout root with a keyBroadClose EditText and three
 * LinearLayouts: ll_lock_access, ll_power and ll_rotate. inflate builds the tree and passes it to
 * bind. bind looks up the four children in order and builds the binding only when all four exist.
 * At the first absent child it throws, naming that child's id.
 */
package com.melrino.mipad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrino.mipad.R;

public final class PupAdjustmentLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Although the field is an EditText, it is found the same way as the LinearLayouts. A view with
   * this id that is not an EditText makes the assignment in bind fail with a ClassCastException.
   */
  @NonNull
  public final EditText keyBroadClose;

  @NonNull
  public final LinearLayout llLockAccess;

  @NonNull
  public final LinearLayout llPower;

  @NonNull
  public final LinearLayout llRotate;

  /**
   * Private, so every instance comes from bind with all five references non-null.
   */
  private PupAdjustmentLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull EditText keyBroadClose, @NonNull LinearLayout llLockAccess,
      @NonNull LinearLayout llPower, @NonNull LinearLayout llRotate) {
    this.rootView = rootView;
    this.keyBroadClose = keyBroadClose;
    this.llLockAccess = llLockAccess;
    this.llPower = llPower;
    this.llRotate = llRotate;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PupAdjustmentLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives a detached root with no parent layout params, which the caller must add to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PupAdjustmentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must not be null, because addView is called on it
    // afterwards.
    View root = inflater.inflate(R.layout.pup_adjustment_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PupAdjustmentLayoutBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    missingId: {
      // The lookup order keyBroadClose, ll_lock_access, ll_power, ll_rotate decides which id is
      // reported when more than one is absent.
      id = R.id.keyBroadClose;
      EditText keyBroadClose = ViewBindings.findChildViewById(rootView, id);
      if (keyBroadClose == null) {
        break missingId;
      }

      id = R.id.ll_lock_access;
      LinearLayout llLockAccess = ViewBindings.findChildViewById(rootView, id);
      if (llLockAccess == null) {
        break missingId;
      }

      id = R.id.ll_power;
      LinearLayout llPower = ViewBindings.findChildViewById(rootView, id);
      if (llPower == null) {
        break missingId;
      }

      // If ll_power and ll_rotate are both absent, the break happens at ll_power, so ll_rotate is
      // never checked.
      id = R.id.ll_rotate;
      LinearLayout llRotate = ViewBindings.findChildViewById(rootView, id);
      if (llRotate == null) {
        break missingId;
      }

      // The FrameLayout cast is done only once all four children are resolved.
      return new PupAdjustmentLayoutBinding((FrameLayout) rootView, keyBroadClose, llLockAccess,
          llPower, llRotate);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
