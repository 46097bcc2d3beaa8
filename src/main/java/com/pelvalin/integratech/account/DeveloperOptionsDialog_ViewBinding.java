/*
 * Binds the developer-options checkbox and send button to the activity and routes their events:
 * checked changes go to OnCheckChanged and debounced clicks to onClick, which closes the activity.
 * Both views are required, so a missing one fails while binding. The views are kept in this
 * object's fields so unbind can detach both listeners; unbind works once and throws if called
 * again.
 */
package com.pelvalin.integratech.account;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.CompoundButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvalin.integratech.R;

public class DeveloperOptionsDialog_ViewBinding implements Unbinder {
  private DeveloperOptionsDialog target;

  private View view2131296476;

  private View view2131296475;

  @UiThread
  public DeveloperOptionsDialog_ViewBinding(DeveloperOptionsDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DeveloperOptionsDialog_ViewBinding(final DeveloperOptionsDialog target, View source) {
    this.target = target;

    View view;
    // Looked up untyped because the view serves as both a field and a listener target; castView
    // then enforces AppCompatCheckBox.
    view = Utils.findRequiredView(source, R.id.dialog_developer_options_file_logging_enable, "field 'fileLoggingCheckBox' and method 'OnCheckChanged'");
    target.fileLoggingCheckBox = Utils.castView(view, R.id.dialog_developer_options_file_logging_enable, "field 'fileLoggingCheckBox'", AppCompatCheckBox.class);
    view2131296476 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.OnCheckChanged(button, isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_developer_options_button_send, "method 'onClick'");
    view2131296475 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DeveloperOptionsDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fileLoggingCheckBox = null;

    ((CompoundButton) view2131296476).setOnCheckedChangeListener(null);
    view2131296476 = null;
    view2131296475.setOnClickListener(null);
    view2131296475 = null;
  }
}
