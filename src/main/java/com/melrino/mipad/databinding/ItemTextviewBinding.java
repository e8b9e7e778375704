/*
 * Binds the item_textview layout, which has no root of its own: inflate puts its views straight
 * into the given parent. The parent then serves as the binding's root, and bind finds the buttons
 * TextView under it.
 */
package com.melrino.mipad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrino.mipad.R;

/**
 * The root is typed as a plain View because it is whatever container the caller passed in.
 */
public final class ItemTextviewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView buttons;

  private ItemTextviewBinding(@NonNull View rootView, @NonNull TextView buttons) {
    this.rootView = rootView;
    this.buttons = buttons;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTextviewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // This explicit check turns a null parent into an NPE with the message "parent", before the
    // inflater is called.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // This overload of inflate attaches the inflated views to parent, which is why there is no
    // attachToParent flag and why the return value is ignored.
    inflater.inflate(R.layout.item_textview, parent);
    // Binding against parent makes getRoot return the caller's container, not a view created by
    // this call.
    return bind(parent);
  }

  @NonNull
  public static ItemTextviewBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    missingId: {
      id = R.id.buttons;
      TextView buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      return new ItemTextviewBinding(rootView, buttons);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
