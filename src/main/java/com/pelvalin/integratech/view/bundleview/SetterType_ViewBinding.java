/*
 * Butter Knife binder that fills SetterType's four view fields from a source view, failing if an
 * id is missing or has the wrong type, and clears them again on unbind.
 */
package com.pelvalin.integratech.view.bundleview;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelvalin.integratech.R;

public class SetterType_ViewBinding implements Unbinder {
    private SetterType target;

    @UiThread
    public SetterType_ViewBinding(SetterType target) {
        this(target, target);
    }

    @UiThread
    public SetterType_ViewBinding(SetterType target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is absent or the view is not of the requested
        // class; the quoted field name appears in that error.
        target.applyButton = Utils.findRequiredViewAsType(source, R.id.card_item_setter_apply, "field 'applyButton'", ImageView.class);
        target.negativeButton = Utils.findRequiredViewAsType(source, R.id.card_item_setter_negative, "field 'negativeButton'", ImageView.class);
        target.positiveButton = Utils.findRequiredViewAsType(source, R.id.card_item_setter_positive, "field 'positiveButton'", ImageView.class);
        target.valueTextView = Utils.findRequiredViewAsType(source, R.id.card_item_setter_value, "field 'valueTextView'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SetterType target = this.target;
        // A second unbind throws, since the target reference was already cleared.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");

        // The target is released before its fields are nulled, so later unbind calls are rejected.
        this.target = null;

        target.applyButton = null;
        target.negativeButton = null;
        target.positiveButton = null;
        target.valueTextView = null;
    }
}
