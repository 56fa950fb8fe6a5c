/*
 * Maps the activity_port_sip_call layout onto typed fields: two text views, three image buttons
 * and a PortSIPVideoRenderer under a ConstraintLayout root. inflate creates the tree without
 * letting the inflater attach it and then calls bind. bind checks the six ids in declaration order
 * and throws on the first absent one, so a built instance never has a null field. Nothing here
 * holds state beyond these final references.
 */
package com.lordario.life.life_beer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lordario.life.life_beer.R;
import com.portsip.PortSIPVideoRenderer;

public final class ActivityPortSipCallBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView communityNameTextView;

  @NonNull
  public final TextView countDownTextView;

  @NonNull
  public final ImageButton hangUpButton;

  @NonNull
  public final ImageButton muteButton;

  @NonNull
  public final ImageButton openDoorButton;

  @NonNull
  public final PortSIPVideoRenderer portSIPVideoRenderer;

  private ActivityPortSipCallBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView communityNameTextView, @NonNull TextView countDownTextView,
      @NonNull ImageButton hangUpButton, @NonNull ImageButton muteButton,
      @NonNull ImageButton openDoorButton, @NonNull PortSIPVideoRenderer portSIPVideoRenderer) {
    this.rootView = rootView;
    this.communityNameTextView = communityNameTextView;
    this.countDownTextView = countDownTextView;
    this.hangUpButton = hangUpButton;
    this.muteButton = muteButton;
    this.openDoorButton = openDoorButton;
    this.portSIPVideoRenderer = portSIPVideoRenderer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPortSipCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPortSipCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated against parent for its layout params but is never attached by the
    // inflater, which keeps the returned view the layout's own root.
    View root = inflater.inflate(R.layout.activity_port_sip_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPortSipCallBinding bind(@NonNull View rootView) {
    // Last id tried; on failure it names the missing view for the message below.
    int id;
    missingId: {
      id = R.id.communityNameTextView;
      TextView communityNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (communityNameTextView == null) {
        break missingId;
      }

      id = R.id.countDownTextView;
      TextView countDownTextView = ViewBindings.findChildViewById(rootView, id);
      if (countDownTextView == null) {
        break missingId;
      }

      id = R.id.hangUpButton;
      ImageButton hangUpButton = ViewBindings.findChildViewById(rootView, id);
      if (hangUpButton == null) {
        break missingId;
      }

      id = R.id.muteButton;
      ImageButton muteButton = ViewBindings.findChildViewById(rootView, id);
      if (muteButton == null) {
        break missingId;
      }

      id = R.id.openDoorButton;
      ImageButton openDoorButton = ViewBindings.findChildViewById(rootView, id);
      if (openDoorButton == null) {
        break missingId;
      }

      id = R.id.portSIPVideoRenderer;
      // The renderer is found like any other view, and the result is cast at this assignment, so a
      // view with this id of another type throws ClassCastException.
      PortSIPVideoRenderer portSIPVideoRenderer = ViewBindings.findChildViewById(rootView, id);
      if (portSIPVideoRenderer == null) {
        break missingId;
      }

      // Reaching this line means all six lookups succeeded.
      return new ActivityPortSipCallBinding((ConstraintLayout) rootView, communityNameTextView,
          countDownTextView, hangUpButton, muteButton, openDoorButton, portSIPVideoRenderer);
    }
    // Example: if muteButton is absent, the break happens after three successful lookups, id still
    // equals R.id.muteButton, and the message ends in id/muteButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
