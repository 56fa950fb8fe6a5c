/*
 * Binds the activity_azure_communication layout into typed references. inflate builds the view
 * tree and hands it to bind, which looks up eight required child views by id and wraps them, with
 * the root ConstraintLayout, in one holder whose fields are all final. The lookups run in a fixed
 * order inside a labeled block, and the first one that returns null jumps out of the block, so the
 * thrown exception names exactly that id.
 */
package com.lordario.life.life_beer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lordario.life.life_beer.R;

public final class ActivityAzureCommunicationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button callButton;

  @NonNull
  public final EditText callId;

  @NonNull
  public final Button hangUp;

  @NonNull
  public final Button hidePreview;

  @NonNull
  public final LinearLayout localvideocontainer;

  @NonNull
  public final GridLayout remotevideocontainer;

  @NonNull
  public final Button showPreview;

  @NonNull
  public final Button switchSource;

  /**
   * Private, so instances come only from inflate or bind, and bind checks every argument for null
   * before calling it.
   */
  private ActivityAzureCommunicationBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button callButton, @NonNull EditText callId, @NonNull Button hangUp,
      @NonNull Button hidePreview, @NonNull LinearLayout localvideocontainer,
      @NonNull GridLayout remotevideocontainer, @NonNull Button showPreview,
      @NonNull Button switchSource) {
    this.rootView = rootView;
    this.callButton = callButton;
    this.callId = callId;
    this.hangUp = hangUp;
    this.hidePreview = hidePreview;
    this.localvideocontainer = localvideocontainer;
    this.remotevideocontainer = remotevideocontainer;
    this.showPreview = showPreview;
    this.switchSource = switchSource;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAzureCommunicationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAzureCommunicationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. The parent only supplies layout params, and any attaching
    // is done separately below, so the view passed to bind is the inflated layout root and not the
    // parent.
    View root = inflater.inflate(R.layout.activity_azure_communication, parent, false);
    // When attachToParent is true, the parent must be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAzureCommunicationBinding bind(@NonNull View rootView) {
    // Holds the id being looked up. After a failed lookup it still holds that id, which the code
    // after the block uses to build its message.
    int id;
    missingId: {
      // The order of the lookups decides which id is reported when several are missing: if both
      // call_button and hang_up are absent, the break happens at call_button first.
      id = R.id.call_button;
      Button callButton = ViewBindings.findChildViewById(rootView, id);
      if (callButton == null) {
        break missingId;
      }

      id = R.id.call_id;
      EditText callId = ViewBindings.findChildViewById(rootView, id);
      if (callId == null) {
        break missingId;
      }

      id = R.id.hang_up;
      Button hangUp = ViewBindings.findChildViewById(rootView, id);
      if (hangUp == null) {
        break missingId;
      }

      id = R.id.hide_preview;
      Button hidePreview = ViewBindings.findChildViewById(rootView, id);
      if (hidePreview == null) {
        break missingId;
      }

      id = R.id.localvideocontainer;
      LinearLayout localvideocontainer = ViewBindings.findChildViewById(rootView, id);
      if (localvideocontainer == null) {
        break missingId;
      }

      id = R.id.remotevideocontainer;
      GridLayout remotevideocontainer = ViewBindings.findChildViewById(rootView, id);
      if (remotevideocontainer == null) {
        break missingId;
      }

      id = R.id.show_preview;
      Button showPreview = ViewBindings.findChildViewById(rootView, id);
      if (showPreview == null) {
        break missingId;
      }

      id = R.id.switch_source;
      Button switchSource = ViewBindings.findChildViewById(rootView, id);
      if (switchSource == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a ConstraintLayout; any other root type throws
      // ClassCastException here rather than the missing-view error.
      return new ActivityAzureCommunicationBinding((ConstraintLayout) rootView, callButton, callId,
          hangUp, hidePreview, localvideocontainer, remotevideocontainer, showPreview,
          switchSource);
    }
    // Reached only through break. getResourceName gives the full resource name, for example one
    // ending in id/switch_source when switch_source was the only missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
