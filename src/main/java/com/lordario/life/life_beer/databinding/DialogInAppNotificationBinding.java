/*
 * Wraps the dialog_in_app_notification layout: a RelativeLayout root holding a FrameLayout and a
 * content text view, both required. inflate builds the tree without letting the inflater attach
 * it. bind then looks up contentTextView and inAppNotificationView in that order and throws a
 * NullPointerException with the resource name of the first one missing.
 */
package com.lordario.life.life_beer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lordario.life.life_beer.R;

public final class DialogInAppNotificationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView contentTextView;

  @NonNull
  public final FrameLayout inAppNotificationView;

  private DialogInAppNotificationBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView contentTextView, @NonNull FrameLayout inAppNotificationView) {
    this.rootView = rootView;
    this.contentTextView = contentTextView;
    this.inAppNotificationView = inAppNotificationView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInAppNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInAppNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and attaching below keeps the value given to bind the inflated layout
    // root.
    View root = inflater.inflate(R.layout.dialog_in_app_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInAppNotificationBinding bind(@NonNull View rootView) {
    // Tracks the id being tried so the message after the block can name it.
    int id;
    missingId: {
      id = R.id.contentTextView;
      TextView contentTextView = ViewBindings.findChildViewById(rootView, id);
      if (contentTextView == null) {
        break missingId;
      }

      id = R.id.inAppNotificationView;
      FrameLayout inAppNotificationView = ViewBindings.findChildViewById(rootView, id);
      if (inAppNotificationView == null) {
        break missingId;
      }

      // Both children were found; the root cast needs the layout root to be a RelativeLayout.
      return new DialogInAppNotificationBinding((RelativeLayout) rootView, contentTextView,
          inAppNotificationView);
    }
    // Example: a layout without inAppNotificationView passes the first lookup, breaks on the
    // second, and reports a name ending in id/inAppNotificationView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
