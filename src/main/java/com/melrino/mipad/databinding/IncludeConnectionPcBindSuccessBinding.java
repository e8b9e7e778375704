/*
 * Wraps the include_connection_pc_bind_success layout so callers get its LinearLayout root and its
 * status_title TextView as typed fields. Both inflate overloads build the view tree and pass it to
 * bind. bind looks the title up below the root and returns a binding only when the title is found;
 * otherwise it throws an exception naming the missing id.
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

public final class IncludeConnectionPcBindSuccessBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView statusTitle;

  /**
   * Private, so instances come only from bind, which has already checked that both views exist.
   */
  private IncludeConnectionPcBindSuccessBinding(@NonNull LinearLayout rootView,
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
  public static IncludeConnectionPcBindSuccessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeConnectionPcBindSuccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent here with attach set to false lets the inflater build the root's layout
    // params from parent, and attaching happens separately below. A true attachToParent therefore
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.include_connection_pc_bind_success, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeConnectionPcBindSuccessBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    missingId: {
      id = R.id.status_title;
      TextView statusTitle = ViewBindings.findChildViewById(rootView, id);
      if (statusTitle == null) {
        break missingId;
      }

      return new IncludeConnectionPcBindSuccessBinding((LinearLayout) rootView, statusTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
