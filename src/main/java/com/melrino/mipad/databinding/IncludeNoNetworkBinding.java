/*
 * Binds the include_no_network layout, whose LinearLayout root holds a status_title TextView. Both
 * inflate paths end in bind. bind returns a binding holding the root and the title, or throws an
 * exception that names the missing id.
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

public final class IncludeNoNetworkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView statusTitle;

  /**
   * Reached only from bind, after the title lookup has succeeded.
   */
  private IncludeNoNetworkBinding(@NonNull LinearLayout rootView, @NonNull TextView statusTitle) {
    this.rootView = rootView;
    this.statusTitle = statusTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeNoNetworkBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached root with no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeNoNetworkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // If attachToParent is true, parent must be non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.include_no_network, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeNoNetworkBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    missingId: {
      id = R.id.status_title;
      // The search starts at the root's children, so a title placed as the root itself would not
      // be found.
      TextView statusTitle = ViewBindings.findChildViewById(rootView, id);
      if (statusTitle == null) {
        break missingId;
      }

      return new IncludeNoNetworkBinding((LinearLayout) rootView, statusTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Only one id is checked, so a failure always names status_title.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
