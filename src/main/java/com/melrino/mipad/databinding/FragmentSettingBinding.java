/*
 * Exposes the six views of fragment_setting: two LinearLayouts, three TextViews and a
 * SlidingSwitchCompat, all under a LinearLayout root. inflate creates the tree detached, attaches
 * it only if asked, and passes it to bind. bind checks each id in order and either returns a full
 * holder or throws for the first view it cannot find.
 */
package com.melrino.mipad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrino.mipad.R;

import miuix.slidingwidget.widget.SlidingSwitchCompat;

public final class FragmentSettingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llyHelp;

  @NonNull
  public final LinearLayout llyPrivacy;

  @NonNull
  public final TextView localVersion;

  @NonNull
  public final TextView newVersion;

  /**
   * Typed as SlidingSwitchCompat, so callers use that class's API directly without a cast.
   */
  @NonNull
  public final SlidingSwitchCompat switchVideoMode;

  @NonNull
  public final TextView updateVersion;

  /**
   * Reached only from bind, after all six lookups have succeeded.
   */
  private FragmentSettingBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout llyHelp,
      @NonNull LinearLayout llyPrivacy, @NonNull TextView localVersion,
      @NonNull TextView newVersion, @NonNull SlidingSwitchCompat switchVideoMode,
      @NonNull TextView updateVersion) {
    this.rootView = rootView;
    this.llyHelp = llyHelp;
    this.llyPrivacy = llyPrivacy;
    this.localVersion = localVersion;
    this.newVersion = newVersion;
    this.switchVideoMode = switchVideoMode;
    this.updateVersion = updateVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater build layout params for the root. The explicit addView
    // keeps bind working on the new root rather than on the parent.
    View root = inflater.inflate(R.layout.fragment_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still set for the error message.
    int id;
    // Checks stop at the first null. If localVersion is missing, the message names it and the
    // remaining three ids are never looked up.
    missingId: {
      id = R.id.lly_help;
      LinearLayout llyHelp = ViewBindings.findChildViewById(rootView, id);
      if (llyHelp == null) {
        break missingId;
      }

      // fragment_provity also uses lly_privacy. Lookups are limited to the given root, so each
      // binding finds the view in its own tree.
      id = R.id.lly_privacy;
      LinearLayout llyPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (llyPrivacy == null) {
        break missingId;
      }

      id = R.id.localVersion;
      TextView localVersion = ViewBindings.findChildViewById(rootView, id);
      if (localVersion == null) {
        break missingId;
      }

      id = R.id.newVersion;
      TextView newVersion = ViewBindings.findChildViewById(rootView, id);
      if (newVersion == null) {
        break missingId;
      }

      // If the view with this id is not a SlidingSwitchCompat, the assignment throws
      // ClassCastException instead of the missing-view exception.
      id = R.id.switch_videoMode;
      SlidingSwitchCompat switchVideoMode = ViewBindings.findChildViewById(rootView, id);
      if (switchVideoMode == null) {
        break missingId;
      }

      id = R.id.updateVersion;
      TextView updateVersion = ViewBindings.findChildViewById(rootView, id);
      if (updateVersion == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws after all children were found.
      return new FragmentSettingBinding((LinearLayout) rootView, llyHelp, llyPrivacy, localVersion,
          newVersion, switchVideoMode, updateVersion);
    }
    // id still holds the failed lookup's value here, so the message names the view that was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
