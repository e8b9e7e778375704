/*
 * Binds the shortcut_key_multi layout, a RelativeLayout root with a HorizontalScrollView and a
 * linearButtons LinearLayout below it. inflate creates the view tree and bind wraps it, so the
 * returned binding always holds both children. When either child is absent, bind throws and names
 * it, checking the scroll view first.
 */
package com.melrino.mipad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrino.mipad.R;

/**
 * Ties one view tree to typed fields. It keeps no other state, so binding the same root twice
 * gives two instances that point at the same views.
 */
public final class ShortcutKeyMultiBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final HorizontalScrollView horizontalScrollView;

  @NonNull
  public final LinearLayout linearButtons;

  /**
   * Only bind calls this, after both lookups succeed.
   */
  private ShortcutKeyMultiBinding(@NonNull RelativeLayout rootView,
      @NonNull HorizontalScrollView horizontalScrollView, @NonNull LinearLayout linearButtons) {
    this.rootView = rootView;
    this.horizontalScrollView = horizontalScrollView;
    this.linearButtons = linearButtons;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShortcutKeyMultiBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false, so nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShortcutKeyMultiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout params come from parent when it is non-null. The root is attached only below, and
    // only if asked.
    View root = inflater.inflate(R.layout.shortcut_key_multi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShortcutKeyMultiBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    missingId: {
      id = R.id.horizontalScrollView;
      // findChildViewById returns null both when the id is absent and when the root is not a
      // ViewGroup. Either case leads to the exception.
      HorizontalScrollView horizontalScrollView = ViewBindings.findChildViewById(rootView, id);
      if (horizontalScrollView == null) {
        break missingId;
      }

      id = R.id.linearButtons;
      LinearLayout linearButtons = ViewBindings.findChildViewById(rootView, id);
      if (linearButtons == null) {
        break missingId;
      }

      // The root is cast only after both children exist, so a wrong root type surfaces as
      // ClassCastException, not as a missing id.
      return new ShortcutKeyMultiBinding((RelativeLayout) rootView, horizontalScrollView,
          linearButtons);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // At this point id holds the lookup that failed: either horizontalScrollView, or linearButtons
    // when the scroll view was found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
