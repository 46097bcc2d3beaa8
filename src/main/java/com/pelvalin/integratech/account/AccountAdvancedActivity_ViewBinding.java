/*
 * Connects AccountAdvancedActivity's annotated fields and handlers to its layout. The constructor
 * finds each view by id and checks its type. It then stores the view in the activity's field and
 * installs a listener that forwards the event to the matching activity method. It also keeps its
 * own reference to each view that got a listener. unbind reverses this by clearing the activity's
 * view fields and detaching those listeners, and it can succeed only once.
 */
package com.pelvalin.integratech.account;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvalin.integratech.R;

public class AccountAdvancedActivity_ViewBinding implements Unbinder {
    private AccountAdvancedActivity target;

    /**
     * These views are kept only so that unbind can remove the listener set on each; each matches
     * one listener installed in the constructor.
     */
    private View view2131296287;
    private View view2131296290;
    private View view2131296285;
    private View view2131296286;

    @UiThread
    public AccountAdvancedActivity_ViewBinding(AccountAdvancedActivity target) {
        // The window's decor view is used as the root, so lookups cover the activity's whole
        // content.
        this(target, target.getWindow()
                .getDecorView());
    }

    @UiThread
    public AccountAdvancedActivity_ViewBinding(final AccountAdvancedActivity target,View source) {
        this.target = target;

        View view;
        // The description string names the field and method in the error raised when this id is
        // missing from the layout.
        view = Utils.findRequiredView(source,
                R.id.activity_account_advanced_check_box_default_port,
                "field 'defaultPortCheckBox' and method 'onCheckedChanged'");

        // castView reports the same kind of error, with this description, if the found view is not
        // an AppCompatCheckBox.
        target.defaultPortCheckBox = Utils.castView(view,
                R.id.activity_account_advanced_check_box_default_port,
                "field 'defaultPortCheckBox'",
                AppCompatCheckBox.class);

        view2131296287 = view;

        ((CompoundButton) view).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        target.onCheckedChanged(buttonView, isChecked);
                    }
                });

        // The two text fields get no listeners here, so no view reference is kept for them; the
        // activity adds their watchers itself in onCreate.
        target.hostEditText = Utils.findRequiredViewAsType(source,
                R.id.activity_account_advanced_edit_text_host,
                "field 'hostEditText'",
                EditText.class);

        target.portEditText = Utils.findRequiredViewAsType(source,
                R.id.activity_account_advanced_edit_text_port,
                "field 'portEditText'",
                EditText.class);

        view = Utils.findRequiredView(source,
                R.id.activity_account_advanced_spinner_protocol,
                "field 'protocolSpinner' and method 'onItemSelected'");

        target.protocolSpinner = Utils.castView(view,
                R.id.activity_account_advanced_spinner_protocol,
                "field 'protocolSpinner'",
                AppCompatSpinner.class);

        view2131296290 = view;

        ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View itemView,
                                       int position,
                                       long id) {
                target.onItemSelected(parent, itemView, position, id);
            }

            // No activity method is bound to an empty selection, so this callback does nothing.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        view = Utils.findRequiredView(source,
                R.id.activity_account_advanced_button_clear,
                "method 'clearData'");

        view2131296285 = view;

        // DebouncingOnClickListener drops a click that comes too soon after the previous one, so a
        // quick double tap calls clearData once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.clearData();
            }
        });

        view = Utils.findRequiredView(source,
                R.id.activity_account_advanced_button_send,
                "method 'onClick'");

        view2131296286 = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        AccountAdvancedActivity target = this.target;

        // A second unbind fails here, because the first call set target to null.
        if (null == target) throw new IllegalStateException("Bindings already cleared.");

        // target is cleared first, so any later unbind throws. The listeners are removed below
        // because each anonymous listener holds a reference to the activity.
        this.target = null;

        // Nulling the fields stops the activity from holding these views after unbind.
        target.defaultPortCheckBox = null;
        target.hostEditText = null;
        target.portEditText = null;
        target.protocolSpinner = null;

        ((CompoundButton) view2131296287).setOnCheckedChangeListener(null);

        view2131296287 = null;

        ((AdapterView<?>) view2131296290).setOnItemSelectedListener(null);

        view2131296290 = null;

        view2131296285.setOnClickListener(null);

        view2131296285 = null;

        view2131296286.setOnClickListener(null);

        view2131296286 = null;
    }
}
