/*
 * Binds the activity_tap_pay layout: an app bar with a back button, a step header, title and
 * subtitle text, a TPDForm card input and a pay button, all inside a RelativeLayout root. bind
 * finds the child views in a fixed order and stops at the first missing id, throwing an exception
 * that names it; otherwise it builds the holder through the private constructor. The root is
 * exposed twice, through getRoot and through the public rootView field, and both refer to the same
 * object.
 */
package com.lordario.life.life_beer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lordario.life.life_beer.R;

import tech.cherri.tpdirect.api.TPDForm;

public final class ActivityTapPayBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout root;

  @NonNull
  public final RelativeLayout appBar;

  @NonNull
  public final ImageView appBarBackBtn;

  @NonNull
  public final Button payBTN;

  /**
   * Same object that getRoot returns; bind passes the cast root for both.
   */
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final ImageView stepImageView;

  @NonNull
  public final RelativeLayout stepView;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final TPDForm tpdCardInputForm;

  private ActivityTapPayBinding(@NonNull RelativeLayout root, @NonNull RelativeLayout appBar,
      @NonNull ImageView appBarBackBtn, @NonNull Button payBTN, @NonNull RelativeLayout rootView,
      @NonNull ImageView stepImageView, @NonNull RelativeLayout stepView,
      @NonNull TextView subtitleTextView, @NonNull TextView titleTextView,
      @NonNull TPDForm tpdCardInputForm) {
    this.root = root;
    this.appBar = appBar;
    this.appBarBackBtn = appBarBackBtn;
    this.payBTN = payBTN;
    this.rootView = rootView;
    this.stepImageView = stepImageView;
    this.stepView = stepView;
    this.subtitleTextView = subtitleTextView;
    this.titleTextView = titleTextView;
    this.tpdCardInputForm = tpdCardInputForm;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivityTapPayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTapPayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens separately, so bind receives the layout root itself and not the parent.
    View root = inflater.inflate(R.layout.activity_tap_pay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTapPayBinding bind(@NonNull View rootView) {
    // Holds the id being looked up; the root cast below does not change it.
    int id;
    missingId: {
      id = R.id.appBar;
      RelativeLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.appBarBackBtn;
      ImageView appBarBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (appBarBackBtn == null) {
        break missingId;
      }

      id = R.id.payBTN;
      Button payBTN = ViewBindings.findChildViewById(rootView, id);
      if (payBTN == null) {
        break missingId;
      }

      // The layout's root itself carries the rootView id.
      RelativeLayout root = (RelativeLayout) rootView;

      id = R.id.stepImageView;
      ImageView stepImageView = ViewBindings.findChildViewById(rootView, id);
      if (stepImageView == null) {
        break missingId;
      }

      id = R.id.stepView;
      RelativeLayout stepView = ViewBindings.findChildViewById(rootView, id);
      if (stepView == null) {
        break missingId;
      }

      id = R.id.subtitleTextView;
      TextView subtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleTextView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.tpdCardInputForm;
      // TPDForm is found by id like the other views, so a view of a different type under this id
      // throws ClassCastException at this assignment.
      TPDForm tpdCardInputForm = ViewBindings.findChildViewById(rootView, id);
      if (tpdCardInputForm == null) {
        break missingId;
      }

      // The first and fifth arguments are the same RelativeLayout: one is cast here and the other
      // is held in the local root.
      return new ActivityTapPayBinding((RelativeLayout) rootView, appBar, appBarBackBtn, payBTN,
          root, stepImageView, stepView, subtitleTextView, titleTextView, tpdCardInputForm);
    }
    // Reached only through break. For example, a missing payBTN leaves id at R.id.payBTN after
    // appBar and appBarBackBtn were found, so the message ends in id/payBTN.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
