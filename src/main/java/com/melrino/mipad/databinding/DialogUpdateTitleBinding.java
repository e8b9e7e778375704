/*
 * Holds typed references to the eight views of dialog_update_title: a progress bar, an icon, a
 * LinearLayout found by the id newUpdate, and five text views, all under a RelativeLayout root.
 * Inflating goes through the three-argument inflate, which hands the tree to bind. bind looks up
 * each id under the root in a fixed order and builds the holder only when all eight are found. The
 * references never change once set, so a tree that is inflated again needs a new binding.
 */
package com.melrino.mipad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrino.mipad.R;

public final class DialogUpdateTitleBinding implements ViewBinding {
  /**
   * Returned by getRoot as a RelativeLayout, so callers can use its layout API without casting.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar customProgressBar;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final LinearLayout newUpdate;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvPkg;

  @NonNull
  public final TextView tvUpdate;

  @NonNull
  public final TextView tvUpdateContent;

  @NonNull
  public final TextView tvVersion;

  /**
   * Only bind calls this, after confirming each of the eight views exists, so every field is
   * non-null.
   */
  private DialogUpdateTitleBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar customProgressBar, @NonNull ImageView icon,
      @NonNull LinearLayout newUpdate, @NonNull TextView tvCancel, @NonNull TextView tvPkg,
      @NonNull TextView tvUpdate, @NonNull TextView tvUpdateContent, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.customProgressBar = customProgressBar;
    this.icon = icon;
    this.newUpdate = newUpdate;
    this.tvCancel = tvCancel;
    this.tvPkg = tvPkg;
    this.tvUpdate = tvUpdate;
    this.tvUpdateContent = tvUpdateContent;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot true would make the inflater return the parent rather than the
    // new root, and bind would then search the wrong tree. The root is therefore inflated detached
    // and added afterwards.
    View root = inflater.inflate(R.layout.dialog_update_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateTitleBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still set for the error message.
    int id;
    // The first null ends the search, so later ids are never queried. For example, if tv_pkg is
    // missing, tv_update, tv_update_content and tv_version are skipped and the error names tv_pkg.
    missingId: {
      id = R.id.customProgressBar;
      ProgressBar customProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (customProgressBar == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // This lookup returns a child LinearLayout, not the root. If the view with this id has
      // another type, the assignment throws ClassCastException rather than the missing-view
      // exception.
      id = R.id.newUpdate;
      LinearLayout newUpdate = ViewBindings.findChildViewById(rootView, id);
      if (newUpdate == null) {
        break missingId;
      }

      id = R.id.tv_cancel;
      TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tv_pkg;
      TextView tvPkg = ViewBindings.findChildViewById(rootView, id);
      if (tvPkg == null) {
        break missingId;
      }

      id = R.id.tv_update;
      TextView tvUpdate = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdate == null) {
        break missingId;
      }

      id = R.id.tv_update_content;
      TextView tvUpdateContent = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateContent == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Requires the root to be a RelativeLayout, which holds for trees from inflate only if the
      // layout's root element is one.
      return new DialogUpdateTitleBinding((RelativeLayout) rootView, customProgressBar, icon,
          newUpdate, tvCancel, tvPkg, tvUpdate, tvUpdateContent, tvVersion);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the exception
    // shows a readable resource name instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
