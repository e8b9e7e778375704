/*
 * View binding for the widget_mouse_layout layout. Both inflate overloads inflate without
 * attaching, optionally add the result to the parent, and then hand it to bind. bind looks up each
 * required child by ID in a fixed order and returns a binding holding the root and all seven
 * children. If any lookup fails, bind throws instead of returning a partial binding.
 */
package com.melrino.mipad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrino.mipad.R;

public final class WidgetMouseLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Same object as the root: bind casts the layout root itself to FrameLayout and passes it in
   * twice.
   */
  @NonNull
  public final FrameLayout containerView;

  @NonNull
  public final ImageView cursorBackground;

  @NonNull
  public final ImageView ivMouserLeft;

  @NonNull
  public final ImageView ivMouserRight;

  @NonNull
  public final ImageView mouserCursor;

  @NonNull
  public final ImageButton mouserCursorDown;

  @NonNull
  public final ImageButton mouserCursorUp;

  @NonNull
  public final Button mouserHint;

  private WidgetMouseLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout containerView, @NonNull ImageView cursorBackground,
      @NonNull ImageView ivMouserLeft, @NonNull ImageView ivMouserRight,
      @NonNull ImageView mouserCursor, @NonNull ImageButton mouserCursorDown,
      @NonNull ImageButton mouserCursorUp, @NonNull Button mouserHint) {
    this.rootView = rootView;
    this.containerView = containerView;
    this.cursorBackground = cursorBackground;
    this.ivMouserLeft = ivMouserLeft;
    this.ivMouserRight = ivMouserRight;
    this.mouserCursor = mouserCursor;
    this.mouserCursorDown = mouserCursorDown;
    this.mouserCursorUp = mouserCursorUp;
    this.mouserHint = mouserHint;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetMouseLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the result is detached and the caller must add getRoot() to a
    // view tree itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetMouseLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout's own root rather than the parent, so
    // bind always receives the FrameLayout; attaching is then done by hand when asked.
    View root = inflater.inflate(R.layout.widget_mouse_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetMouseLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so a break out of this labelled block
    // leaves id naming the first missing view for the exception below.
    missingId: {
      // A root that is not a FrameLayout fails here with a ClassCastException, before any child
      // lookup runs.
      FrameLayout containerView = (FrameLayout) rootView;

      id = R.id.cursor_background;
      // Searches only the root's children; the cast to ImageView is implied by the generic return
      // type and fails at assignment if the view has another type.
      ImageView cursorBackground = ViewBindings.findChildViewById(rootView, id);
      if (cursorBackground == null) {
        break missingId;
      }

      id = R.id.iv_mouser_left;
      ImageView ivMouserLeft = ViewBindings.findChildViewById(rootView, id);
      if (ivMouserLeft == null) {
        break missingId;
      }

      id = R.id.iv_mouser_right;
      ImageView ivMouserRight = ViewBindings.findChildViewById(rootView, id);
      if (ivMouserRight == null) {
        break missingId;
      }

      id = R.id.mouser_cursor;
      ImageView mouserCursor = ViewBindings.findChildViewById(rootView, id);
      if (mouserCursor == null) {
        break missingId;
      }

      id = R.id.mouser_cursor_down;
      ImageButton mouserCursorDown = ViewBindings.findChildViewById(rootView, id);
      if (mouserCursorDown == null) {
        break missingId;
      }

      id = R.id.mouser_cursor_up;
      ImageButton mouserCursorUp = ViewBindings.findChildViewById(rootView, id);
      if (mouserCursorUp == null) {
        break missingId;
      }

      id = R.id.mouser_hint;
      Button mouserHint = ViewBindings.findChildViewById(rootView, id);
      if (mouserHint == null) {
        break missingId;
      }

      // Reached only when all seven lookups found a view.
      return new WidgetMouseLayoutBinding((FrameLayout) rootView, containerView, cursorBackground,
          ivMouserLeft, ivMouserRight, mouserCursor, mouserCursorDown, mouserCursorUp, mouserHint);
    }
    // Turns the numeric ID into its full resource name for the message. If several views are
    // missing, only the first in the lookup order above is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
