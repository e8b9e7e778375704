/*
 * Binds guid_view2, a ConstraintLayout with an image and a title text, to typed fields. Both
 * inflate overloads create the tree and finish in bind, which returns a holder only when both
 * children are present.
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

public final class GuidView2Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivGuildTwo;

  @NonNull
  public final TextView title;

  /**
   * Only bind calls this, after both lookups succeed.
   */
  private GuidView2Binding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivGuildTwo,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.ivGuildTwo = ivGuildTwo;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GuidView2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuidView2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching makes inflate return the new root; attaching here would return
    // the parent instead. addView below attaches it when requested.
    View root = inflater.inflate(R.layout.guid_view2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GuidView2Binding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still set for the error message.
    int id;
    // The image is looked up first; if it is missing, the title is never searched for and the
    // message names iv_guild_two.
    missingId: {
      id = R.id.iv_guild_two;
      ImageView ivGuildTwo = ViewBindings.findChildViewById(rootView, id);
      if (ivGuildTwo == null) {
        break missingId;
      }

      // guid_view1 and guid_view3 share this id. Each binding searches only its own root, so there
      // is no clash.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast fails after both children are found.
      return new GuidView2Binding((ConstraintLayout) rootView, ivGuildTwo, title);
    }
    // id keeps the value of the lookup that returned null, so the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
