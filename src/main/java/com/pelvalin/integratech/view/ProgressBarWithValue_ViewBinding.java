/*
 * ButterKnife binding for ProgressBarWithValue that fills its two view fields from a view tree by
 * id and clears them again on unbind.
 */
package com.pelvalin.integratech.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelvalin.integratech.R;

public class ProgressBarWithValue_ViewBinding implements Unbinder {
  private ProgressBarWithValue target;

  @UiThread
  public ProgressBarWithValue_ViewBinding(ProgressBarWithValue target) {
    // The single-argument form searches the target's own view tree for the views.
    this(target, target);
  }

  @UiThread
  public ProgressBarWithValue_ViewBinding(ProgressBarWithValue target, View source) {
    this.target = target;

    // The description string names the field in the error raised when a required view is missing
    // or has the wrong type.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressbar_with_value_progressbar, "field 'progressBar'", ContentLoadingProgressBar.class);
    target.value = Utils.findRequiredViewAsType(source, R.id.progressbar_with_value_value_textview, "field 'value'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProgressBarWithValue target = this.target;
    // Unbinding is one-shot: a second call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.value = null;
  }
}
