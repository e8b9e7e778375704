/*
 * Binds guid_view3, a ConstraintLayout holding one image and one title text, to typed fields.
 * inflate builds the tree and hands it to bind, which checks both children in order and throws for
 * the first one missing.
 */
package com.melrino.mipad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrino.mipad.R;

public final class GuidView3Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivGuildThree;

  @NonNull
  public final TextView title;

  /**
   * Private; the only caller is bind, once both views have been found.
   */
  private GuidView3Binding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivGuildThree,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.ivGuildThree = ivGuildThree;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GuidView3Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuidView3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached so that bind receives the ConstraintLayout, not the parent
    // that an attaching inflate would return; attachment is done by hand below.
    View root = inflater.inflate(R.layout.guid_view3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GuidView3Binding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still set for the error message.
    int id;
    // The image comes first: if iv_guild_three and title are both missing, only iv_guild_three is
    // reported.
    missingId: {
      id = R.id.iv_guild_three;
      ImageView ivGuildThree = ViewBindings.findChildViewById(rootView, id);
      if (ivGuildThree == null) {
        break missingId;
      }

      // This id appears in all three guide bindings. The search is limited to rootView, so each
      // binding gets its own title view.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Requires a ConstraintLayout root; any other type fails the cast.
      return new GuidView3Binding((ConstraintLayout) rootView, ivGuildThree, title);
    }
    // The break leaves id at the failed lookup, and that resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
