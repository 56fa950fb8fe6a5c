/*
 * Wraps the dialog_loading layout, which exposes no child views, so the binding holds only its
 * RelativeLayout root.
 */
package com.lordario.life.life_beer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lordario.life.life_beer.R;

public final class DialogLoadingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private DialogLoadingBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the view; attaching below keeps the returned view the layout
    // root.
    View root = inflater.inflate(R.layout.dialog_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLoadingBinding bind(@NonNull View rootView) {
    // With no child lookups that could fail, this explicit check is the only place bind rejects
    // input, and for a null root it throws before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any root type other than RelativeLayout throws ClassCastException at this cast.
    return new DialogLoadingBinding((RelativeLayout) rootView);
  }
}
