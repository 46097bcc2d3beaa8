/*
 * Connects AccountFragment's view fields to an inflated layout and releases them again. The
 * constructor looks up each required view by resource id inside source and stores it in the
 * matching package-private field. unbind hands the fields back to null and may run only once. Any
 * id missing from the layout, or bound to a view of the wrong class, makes the lookup fail with an
 * exception while the constructor is running.
 */
package com.pelvalin.integratech.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelvalin.integratech.R;

public class AccountFragment_ViewBinding implements Unbinder {
    /**
     * Non-null while bindings are live. unbind clears it, and that null marks the bindings as
     * released.
     */
    private AccountFragment target;

    @UiThread
    public AccountFragment_ViewBinding(AccountFragment target, View source) {
        this.target = target;

        // The description string appears in the failure message when the id is absent or the view
        // has another type.
        target.address = Utils.findRequiredViewAsType(source, R.id.activity_info_listview_address, "field 'address'", TextView.class);
        target.dob = Utils.findRequiredViewAsType(source, R.id.activity_info_listview_dob, "field 'dob'", TextView.class);
        target.email = Utils.findRequiredViewAsType(source, R.id.activity_info_listview_email, "field 'email'", TextView.class);
        target.gender = Utils.findRequiredViewAsType(source, R.id.activity_info_listview_gender, "field 'gender'", TextView.class);
        target.gmail = Utils.findRequiredViewAsType(source, R.id.activity_info_listview_gmail, "field 'gmail'", TextView.class);
        target.groups = Utils.findRequiredViewAsType(source, R.id.activity_info_listview_groups, "field 'groups'", TextView.class);
        target.internalAddress = Utils.findRequiredViewAsType(source, R.id.activity_info_internal_address, "field 'internalAddress'", TextView.class);
        target.language = Utils.findRequiredViewAsType(source, R.id.activity_info_listview_language, "field 'language'", TextView.class);
        target.layoutGoogle = Utils.findRequiredViewAsType(source, R.id.activity_info_google_layout, "field 'layoutGoogle'", LinearLayout.class);
        target.layoutSkype = Utils.findRequiredViewAsType(source, R.id.activity_info_skype_layout, "field 'layoutSkype'", LinearLayout.class);
        target.layoutYahoo = Utils.findRequiredViewAsType(source, R.id.activity_info_yahoo_layout, "field 'layoutYahoo'", LinearLayout.class);
        target.mobile = Utils.findRequiredViewAsType(source, R.id.activity_info_listview_mobile, "field 'mobile'", TextView.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.activity_info_name, "field 'name'", TextView.class);
        target.orientationLayout = Utils.findRequiredViewAsType(source, R.id.layout_orientation, "field 'orientationLayout'", LinearLayout.class);
        target.phone = Utils.findRequiredViewAsType(source, R.id.activity_info_listview_phone, "field 'phone'", TextView.class);
        // The fragment shows this bar during loading and hides it in its callbacks, so it must be
        // bound before those run.
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
        target.skype = Utils.findRequiredViewAsType(source, R.id.activity_info_listview_skype, "field 'skype'", TextView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.activity_info_title, "field 'title'", TextView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.activity_home_toolbar, "field 'toolbar'", Toolbar.class);
        target.userProfilePicture = Utils.findRequiredViewAsType(source, R.id.activity_info_profile_picture, "field 'userProfilePicture'", ImageView.class);
        target.website = Utils.findRequiredViewAsType(source, R.id.activity_info_listview_website, "field 'website'", TextView.class);
        target.yahoo = Utils.findRequiredViewAsType(source, R.id.activity_info_listview_yahoo, "field 'yahoo'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AccountFragment target = this.target;
        // A second unbind fails instead of silently nulling fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields so that the state is marked released even if a later step
        // throws.
        this.target = null;

        // Nulling every field drops the fragment's references to views, so the view hierarchy can
        // be garbage-collected after the view is destroyed.
        target.address = null;
        target.dob = null;
        target.email = null;
        target.gender = null;
        target.gmail = null;
        target.groups = null;
        target.internalAddress = null;
        target.language = null;
        target.layoutGoogle = null;
        target.layoutSkype = null;
        target.layoutYahoo = null;
        target.mobile = null;
        target.name = null;
        target.orientationLayout = null;
        target.phone = null;
        target.progressBar = null;
        target.skype = null;
        target.title = null;
        target.toolbar = null;
        target.userProfilePicture = null;
        target.website = null;
        target.yahoo = null;
    }
}
