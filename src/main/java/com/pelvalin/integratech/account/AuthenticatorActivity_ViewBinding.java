/*
 * Looks up the authenticator screen's views, stores them in the activity's fields and wires its
 * click handlers; unbind undoes both. The one-argument constructor searches from the window's
 * decor view, so the activity's content must already be set. Each lookup is required, so a missing
 * view or a wrong type fails during construction rather than later. The two clickable views are
 * also kept in this object's own fields, because unbind must reach them after the activity's
 * fields are cleared. An instance can be unbound once; a second unbind throws.
 */
package com.pelvalin.integratech.account;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvalin.integratech.R;

public class AuthenticatorActivity_ViewBinding implements Unbinder {
  private AuthenticatorActivity target;

  private View view2131296296;

  private View view2131296346;

  @UiThread
  public AuthenticatorActivity_ViewBinding(AuthenticatorActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AuthenticatorActivity_ViewBinding(final AuthenticatorActivity target, View source) {
    this.target = target;

    View view;
    target.authenticatorPanel = Utils.findRequiredViewAsType(source, R.id.authenticator_panel, "field 'authenticatorPanel'", CardView.class);
    target.errorMessageTextView = Utils.findRequiredViewAsType(source, R.id.authenticator_activity_error_message, "field 'errorMessageTextView'", TextView.class);
    // The login button is both a field and a click target, so it is found untyped first, cast
    // separately, and kept for unbind.
    view = Utils.findRequiredView(source, R.id.buttonLogin, "field 'loginButton' and method 'loginButtonOnClick'");
    target.loginButton = Utils.castView(view, R.id.buttonLogin, "field 'loginButton'", Button.class);
    view2131296346 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.loginButtonOnClick(clickedView);
      }
    });
    target.passwordEditText = Utils.findRequiredViewAsType(source, R.id.passwordEditText, "field 'passwordEditText'", TextInputEditText.class);
    target.passwordTextInputLayout = Utils.findRequiredViewAsType(source, R.id.passwordTextInputLayout, "field 'passwordTextInputLayout'", TextInputLayout.class);
    target.savePassword = Utils.findRequiredViewAsType(source, R.id.radioButtonSavePassword, "field 'savePassword'", CheckBox.class);
    target.usernameEditText = Utils.findRequiredViewAsType(source, R.id.usernameEditText, "field 'usernameEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.activity_authenticator_image_advanced_dialog, "method 'showAdvancedLoginDialog' and method 'showDeveloperOptionsDialog'");
    view2131296296 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showAdvancedLoginDialog();
      }
    });
    // A long click is consumed only when showDeveloperOptionsDialog returns true; a plain click on
    // the same view opens the advanced login dialog instead.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View clickedView) {
        return target.showDeveloperOptionsDialog();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AuthenticatorActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind fail the check above.
    this.target = null;

    target.authenticatorPanel = null;
    target.errorMessageTextView = null;
    target.loginButton = null;
    target.passwordEditText = null;
    target.passwordTextInputLayout = null;
    target.savePassword = null;
    target.usernameEditText = null;

    // The anonymous listeners hold the final target, so they are removed as well as the view
    // references.
    view2131296346.setOnClickListener(null);
    view2131296346 = null;
    view2131296296.setOnClickListener(null);
    view2131296296.setOnLongClickListener(null);
    view2131296296 = null;
  }
}
