/*
 * Wraps the view tree of dialog_update_layout so callers reach its icon and three text views as
 * typed fields instead of repeated lookups. Either inflate overload builds the tree and passes it
 * to bind, which finds each required child by id, casts the root to LinearLayout and returns the
 * finished holder. bind can also be called directly on a tree that was inflated elsewhere. All
 * fields are final and set once in the private constructor, so a holder keeps pointing at the same
 * views for as long as it lives.
 */
package com.melrino.mipad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrino.mipad.R;

public final class DialogUpdateLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView tvApkSize;

  @NonNull
  public final TextView tvNewVersion;

  @NonNull
  public final TextView tvUpdateContent;

  /**
   * Private, so instances come only from bind, which has already checked that every view argument
   * is non-null.
   */
  private DialogUpdateLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
      @NonNull TextView tvApkSize, @NonNull TextView tvNewVersion,
      @NonNull TextView tvUpdateContent) {
    this.rootView = rootView;
    this.icon = icon;
    this.tvApkSize = tvApkSize;
    this.tvNewVersion = tvNewVersion;
    this.tvUpdateContent = tvUpdateContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root, and
    // attaching is done by hand below. Passing true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_update_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still set for the error message.
    int id;
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.tv_apk_size;
      TextView tvApkSize = ViewBindings.findChildViewById(rootView, id);
      if (tvApkSize == null) {
        break missingId;
      }

      id = R.id.tv_new_version;
      TextView tvNewVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvNewVersion == null) {
        break missingId;
      }

      id = R.id.tv_update_content;
      TextView tvUpdateContent = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateContent == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; binding any other tree throws
      // ClassCastException here.
      return new DialogUpdateLayoutBinding((LinearLayout) rootView, icon, tvApkSize, tvNewVersion,
          tvUpdateContent);
    }
    // Only the first missing view in check order is reported. If both tv_apk_size and
    // tv_update_content are absent, the message names tv_apk_size.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
