/*
 * Gives typed access to the eleven views of fragment_provity: six LinearLayouts and five TextViews
 * under a LinearLayout root. inflate builds the tree detached, optionally adds it to a parent,
 * then calls bind. bind resolves every id in a fixed order and either returns a complete holder or
 * throws for the first absent view. The binding never returns a partly filled holder; once
 * constructed, every field refers to a view found under the same root.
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

public final class FragmentProvityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The eleven public fields mirror the eleven ids that bind checks. A view added to the layout
   * gets no field unless bind and the constructor are extended to match.
   */
  @NonNull
  public final LinearLayout llyCut;

  @NonNull
  public final LinearLayout llyFiles;

  @NonNull
  public final LinearLayout llyLogOut;

  @NonNull
  public final LinearLayout llyPrivacy;

  @NonNull
  public final LinearLayout llyPrivacyCancel;

  @NonNull
  public final LinearLayout llyShortCut;

  @NonNull
  public final TextView logOut;

  @NonNull
  public final TextView tvCutStatus;

  @NonNull
  public final TextView tvFilesStatus;

  @NonNull
  public final TextView tvPrivacyCancel;

  @NonNull
  public final TextView tvShortCutStatus;

  /**
   * The argument order must match the call in bind. Many arguments share a type, so swapping two
   * LinearLayouts or two TextViews would still compile but bind the wrong view to a field.
   */
  private FragmentProvityBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout llyCut,
      @NonNull LinearLayout llyFiles, @NonNull LinearLayout llyLogOut,
      @NonNull LinearLayout llyPrivacy, @NonNull LinearLayout llyPrivacyCancel,
      @NonNull LinearLayout llyShortCut, @NonNull TextView logOut, @NonNull TextView tvCutStatus,
      @NonNull TextView tvFilesStatus, @NonNull TextView tvPrivacyCancel,
      @NonNull TextView tvShortCutStatus) {
    this.rootView = rootView;
    this.llyCut = llyCut;
    this.llyFiles = llyFiles;
    this.llyLogOut = llyLogOut;
    this.llyPrivacy = llyPrivacy;
    this.llyPrivacyCancel = llyPrivacyCancel;
    this.llyShortCut = llyShortCut;
    this.logOut = logOut;
    this.tvCutStatus = tvCutStatus;
    this.tvFilesStatus = tvFilesStatus;
    this.tvPrivacyCancel = tvPrivacyCancel;
    this.tvShortCutStatus = tvShortCutStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProvityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProvityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached even when attachToParent is true, because attaching through the inflater
    // would return the parent, and bind needs the LinearLayout root.
    View root = inflater.inflate(R.layout.fragment_provity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProvityBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still set for the error message.
    int id;
    // Eleven lookups run in this order. Say llyShortCut is missing: the five checks before it
    // pass, then the break skips logOut through tvShortCutStatus, and the message names
    // llyShortCut.
    missingId: {
      id = R.id.llyCut;
      LinearLayout llyCut = ViewBindings.findChildViewById(rootView, id);
      if (llyCut == null) {
        break missingId;
      }

      id = R.id.llyFiles;
      LinearLayout llyFiles = ViewBindings.findChildViewById(rootView, id);
      if (llyFiles == null) {
        break missingId;
      }

      // The ids mix underscore and camel-case styles, while each field uses the camel-case form.
      // The lookup id, not the field name, is what must match the layout.
      id = R.id.lly_log_out;
      LinearLayout llyLogOut = ViewBindings.findChildViewById(rootView, id);
      if (llyLogOut == null) {
        break missingId;
      }

      id = R.id.lly_privacy;
      LinearLayout llyPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (llyPrivacy == null) {
        break missingId;
      }

      id = R.id.lly_privacy_cancel;
      LinearLayout llyPrivacyCancel = ViewBindings.findChildViewById(rootView, id);
      if (llyPrivacyCancel == null) {
        break missingId;
      }

      id = R.id.llyShortCut;
      LinearLayout llyShortCut = ViewBindings.findChildViewById(rootView, id);
      if (llyShortCut == null) {
        break missingId;
      }

      // logOut is a TextView, separate from the LinearLayout found at lly_log_out; the two have
      // their own ids and lookups.
      id = R.id.logOut;
      TextView logOut = ViewBindings.findChildViewById(rootView, id);
      if (logOut == null) {
        break missingId;
      }

      id = R.id.tvCutStatus;
      TextView tvCutStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCutStatus == null) {
        break missingId;
      }

      id = R.id.tvFilesStatus;
      TextView tvFilesStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvFilesStatus == null) {
        break missingId;
      }

      id = R.id.tvPrivacyCancel;
      TextView tvPrivacyCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacyCancel == null) {
        break missingId;
      }

      id = R.id.tvShortCutStatus;
      TextView tvShortCutStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvShortCutStatus == null) {
        break missingId;
      }

      // The cast assumes a LinearLayout root; any other root type fails here after all eleven
      // children were found.
      return new FragmentProvityBinding((LinearLayout) rootView, llyCut, llyFiles, llyLogOut,
          llyPrivacy, llyPrivacyCancel, llyShortCut, logOut, tvCutStatus, tvFilesStatus,
          tvPrivacyCancel, tvShortCutStatus);
    }
    // Reached only through a break, which leaves id at the value of the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
