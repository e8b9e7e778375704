/*
 * Binds guid_view1, a ConstraintLayout holding one image and one title text, to typed fields.
 * inflate creates the tree and passes it to bind, which requires both children and throws for the
 * first one it cannot find.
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

public final class GuidView1Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivGuildOne;

  @NonNull
  public final TextView title;

  /**
   * Private; bind is the only caller and has already checked both views are non-null.
   */
  private GuidView1Binding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivGuildOne,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.ivGuildOne = ivGuildOne;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GuidView1Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuidView1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached keeps the returned view the ConstraintLayout root. Passing true would
    // return the parent, and bind would then search the wrong tree.
    View root = inflater.inflate(R.layout.guid_view1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GuidView1Binding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still set for the error message.
    int id;
    // The image is checked before the title, so when both are missing the error names
    // iv_guild_one.
    missingId: {
      id = R.id.iv_guild_one;
      ImageView ivGuildOne = ViewBindings.findChildViewById(rootView, id);
      if (ivGuildOne == null) {
        break missingId;
      }

      // The same title id is used by guid_view2 and guid_view3. Lookup is limited to rootView, so
      // each binding gets only its own title.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Casting requires a ConstraintLayout root; any other root throws ClassCastException.
      return new GuidView1Binding((ConstraintLayout) rootView, ivGuildOne, title);
    }
    // getResourceName gives the full resource name for id, which still holds the value of the
    // lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
