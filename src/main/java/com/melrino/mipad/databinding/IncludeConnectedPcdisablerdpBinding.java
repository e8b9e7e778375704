/*
 * Binds include_connected_pcdisablerdp, a LinearLayout root with a single required text view, to a
 * typed field. inflate creates the tree and passes it to bind, which throws if status_title is
 * absent and otherwise returns the holder.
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

public final class IncludeConnectedPcdisablerdpBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView statusTitle;

  /**
   * Private; bind calls it only after status_title has been found.
   */
  private IncludeConnectedPcdisablerdpBinding(@NonNull LinearLayout rootView,
      @NonNull TextView statusTitle) {
    this.rootView = rootView;
    this.statusTitle = statusTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeConnectedPcdisablerdpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeConnectedPcdisablerdpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the result is the LinearLayout root and not the parent; addView below
    // attaches it when requested.
    View root = inflater.inflate(R.layout.include_connected_pcdisablerdp, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeConnectedPcdisablerdpBinding bind(@NonNull View rootView) {
    // With one required view, bind throws as soon as the check fails, so no labelled block is
    // needed. Both locals are final because each is assigned once.
    final String missingId;
    final int id;

    id = R.id.status_title;
    TextView statusTitle = ViewBindings.findChildViewById(rootView, id);
    if (statusTitle == null) {
      missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root must be a LinearLayout; the cast fails for any other root type.
    return new IncludeConnectedPcdisablerdpBinding((LinearLayout) rootView, statusTitle);
  }
}
