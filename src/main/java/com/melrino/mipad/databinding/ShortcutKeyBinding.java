/*
 * Binds the shortcut_key layout, a RelativeLayout root holding a HorizontalScrollView and a
 * LinearLayout named linearButtons. inflate builds the tree and bind resolves the two children,
 * scroll view first. bind returns a binding with both children, or throws an exception naming the
 * first one it cannot find.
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

public final class ShortcutKeyBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final HorizontalScrollView horizontalScrollView;

  /**
   * Found by searching the whole subtree below the root, not only direct children, so it may sit
   * inside the scroll view.
   */
  @NonNull
  public final LinearLayout linearButtons;

  private ShortcutKeyBinding(@NonNull RelativeLayout rootView,
      @NonNull HorizontalScrollView horizontalScrollView,
      @NonNull LinearLayout linearButtons) {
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
  public static ShortcutKeyBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached, with no layout params from a container, for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShortcutKeyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent gives layout params only. A true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.shortcut_key, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShortcutKeyBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    missingId: {
      id = R.id.horizontalScrollView;
      HorizontalScrollView horizontalScrollView = ViewBindings.findChildViewById(rootView, id);
      if (horizontalScrollView == null) {
        break missingId;
      }

      // If the scroll view is absent, this lookup never runs, and the message names
      // horizontalScrollView even when linearButtons is absent too.
      id = R.id.linearButtons;
      LinearLayout linearButtons = ViewBindings.findChildViewById(rootView, id);
      if (linearButtons == null) {
        break missingId;
      }

      // The RelativeLayout cast runs last, after both children are found.
      return new ShortcutKeyBinding((RelativeLayout) rootView, horizontalScrollView, linearButtons);
    }
    // The message holds the full resource name in package:id/entry form, for example ending in
    // id/linearButtons.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
