/*
 * Fills PaginateView's @BindView fields by looking up each id inside a source view, and clears
 * them again on unbind. ButterKnife.bind(this) in PaginateView.init reaches this class with the
 * view as both target and source, so ids are searched among the children inflated from the main
 * layout. The typed lookups cast to the declared widget class, while plain View fields accept any
 * view. unbind may run only once per binding; a second call throws.
 */
package com.pelvalin.integratech.utility.paginate;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.view.ClickableDrawableEditText;

@SuppressWarnings("WeakerAccess")
public class PaginateView_ViewBinding implements Unbinder {
    /**
     * Becomes null after unbind; that null state is how a repeated unbind is detected.
     */
    private PaginateView target;

    @UiThread
    public PaginateView_ViewBinding(PaginateView target) {
        // A custom view is its own root, so lookups start at the target.
        this(target, target);
    }

    @UiThread
    public PaginateView_ViewBinding(PaginateView target, View source) {
        this.target = target;

        // Each string names the field in the error ButterKnife reports when the id is missing or
        // has the wrong type.
        target.footerLayoutViewStub = Utils.findRequiredView(source, R.id.paginate_footer_layout, "field 'footerLayoutViewStub'");
        target.headerLayoutViewStub = Utils.findRequiredView(source, R.id.paginate_header_layout, "field 'headerLayoutViewStub'");
        target.historyEventNumberSpinner = Utils.findRequiredViewAsType(source, R.id.fragment_history_events_number, "field 'historyEventNumberSpinner'", AppCompatSpinner.class);
        target.leftArrowImageView = Utils.findRequiredViewAsType(source, R.id.paginate_previous_page, "field 'leftArrowImageView'", AppCompatImageView.class);
        target.navigationLayoutSeparator = Utils.findRequiredView(source, R.id.paginate_navigation_layout_separator, "field 'navigationLayoutSeparator'");
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.paginate_recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.rightArrowImageView = Utils.findRequiredViewAsType(source, R.id.paginate_next_page, "field 'rightArrowImageView'", AppCompatImageView.class);
        target.searchLayoutDateNowButton = Utils.findRequiredViewAsType(source, R.id.paginate_search_layout_date_button, "field 'searchLayoutDateNowButton'", AppCompatButton.class);
        target.searchLayoutDateSearchET = Utils.findRequiredViewAsType(source, R.id.paginate_search_layout_date_search, "field 'searchLayoutDateSearchET'", ClickableDrawableEditText.class);
        target.searchLayoutSeparator = Utils.findRequiredView(source, R.id.paginate_search_layout_separator, "field 'searchLayoutSeparator'");
    }

    @Override
    @CallSuper
    public void unbind() {
        PaginateView target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before the fields, so any later unbind reaches the exception above.
        this.target = null;

        // Nulls whatever the header and footer fields hold at this point, which may be views that
        // initHeader or initFooter assigned after binding.
        target.footerLayoutViewStub = null;
        target.headerLayoutViewStub = null;
        target.historyEventNumberSpinner = null;
        target.leftArrowImageView = null;
        target.navigationLayoutSeparator = null;
        target.recyclerView = null;
        target.rightArrowImageView = null;
        target.searchLayoutDateNowButton = null;
        target.searchLayoutDateSearchET = null;
        target.searchLayoutSeparator = null;
    }
}
