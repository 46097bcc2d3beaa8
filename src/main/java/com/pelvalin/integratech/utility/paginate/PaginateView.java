/*
 * Builds a paginated list widget: it inflates a fixed layout holding a RecyclerView, previous and
 * next arrows, an event-count spinner and an optional date search row. XML attributes can then
 * choose the search type and swap in custom header and footer layouts. Construction runs
 * loadAttributes, when attributes exist, before init. init must inflate and bind the views before
 * the search, header and footer steps touch them. Callers reach the controls only through the
 * getters and listener setters, so click and selection handling lives outside this class.
 */
package com.pelvalin.integratech.utility.paginate;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.view.ClickableDrawableEditText;

@SuppressWarnings("WeakerAccess")
public class PaginateView extends LinearLayout {

    @BindView(R.id.paginate_footer_layout)
    View footerLayoutViewStub;
    /**
     * 0 means no footer; any other value is a layout that initFooter inflates.
     */
    @LayoutRes
    private int footerResource;
    @BindView(R.id.paginate_header_layout)
    View headerLayoutViewStub;
    /**
     * 0 means no header; any other value is a layout that initHeader inflates in place of the
     * placeholder.
     */
    @LayoutRes
    private int headerResource;
    @BindView(R.id.fragment_history_events_number)
    AppCompatSpinner historyEventNumberSpinner;
    /**
     * Null when the system returns no inflater service; then neither the main layout nor a header
     * or footer is inflated.
     */
    @Nullable
    private LayoutInflater inflater;
    @BindView(R.id.paginate_previous_page)
    AppCompatImageView leftArrowImageView;
    @BindView(R.id.paginate_navigation_layout_separator)
    View navigationLayoutSeparator;
    @BindView(R.id.paginate_recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.paginate_next_page)
    AppCompatImageView rightArrowImageView;
    @BindView(R.id.paginate_search_layout_date_button)
    AppCompatButton searchLayoutDateNowButton;
    @BindView(R.id.paginate_search_layout_date_search)
    ClickableDrawableEditText searchLayoutDateSearchET;
    @BindView(R.id.paginate_search_layout_separator)
    View searchLayoutSeparator;
    /**
     * Stays NONE unless attributes set it, so the single-argument constructor always hides the
     * date search row.
     */
    @NonNull
    private SearchType searchType = SearchType.NONE;
    private int currentLocation;
    private int end;

    /**
     * No attributes are read here, so both resources stay 0 and both header and footer
     * placeholders are hidden.
     */
    public PaginateView(final Context context) {
        super(context);
        init();
    }

    public PaginateView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
        init();
    }

    public PaginateView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);
        init();
    }

    public RecyclerView getRecyclerView()
    {
        return recyclerView;
    }

    public ClickableDrawableEditText getSearchLayoutDateSearchET() {
        return searchLayoutDateSearchET;
    }

    public void setCurrentLocation(int currentLocation) {
        this.currentLocation = currentLocation;
    }
    
    public void setDateLayoutNowButtonClickListener(@NonNull final OnClickListener LISTENER) {
        searchLayoutDateNowButton.setOnClickListener(LISTENER);
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setEventCountSelectListener(@NonNull final AdapterView.OnItemSelectedListener LISTENER) {
        historyEventNumberSpinner.setOnItemSelectedListener(LISTENER);
    }

    /**
     * Returns the adapter item at the spinner's current selection, or null when nothing is
     * selected.
     */
    public Object getEventCountNumber() {
        return historyEventNumberSpinner.getSelectedItem();
    }

    public void setLeftArrowClickListener(@NonNull final OnClickListener LISTENER) {
        leftArrowImageView.setOnClickListener(LISTENER);
    }

    public void setRightArrowClickListener(@NonNull final OnClickListener LISTENER) {
        rightArrowImageView.setOnClickListener(LISTENER);
    }

    /**
     * The order matters: views exist only after inflating into this view, and are reachable only
     * after binding, which the three later steps rely on.
     */
    private void init() {
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.paginate_main_layout, this, true);
        }
        ButterKnife.bind(this);
        initSearchType();
        initHeader();
        initFooter();
    }

    private void initFooter() {
        if (footerResource == 0) {
            footerLayoutViewStub.setVisibility(GONE);
        } else if (inflater != null) {
            // With attachToRoot true the footer is added as the last child of this view, not in
            // the placeholder's slot.
            footerLayoutViewStub = inflater.inflate(footerResource, this, true);
            footerLayoutViewStub.setVisibility(VISIBLE);
        }
    }

    private void initHeader() {
        if (headerResource == 0) {
            headerLayoutViewStub.setVisibility(GONE);
        } else if (inflater != null) {
            // Replaces the placeholder inside its own parent at the same index, so the header
            // keeps the placeholder's position; e.g. a placeholder at index 1 is removed and the
            // header is inserted at index 1.
            final ViewGroup PARENT = (ViewGroup) headerLayoutViewStub.getParent();
            final int INDEX = PARENT.indexOfChild(headerLayoutViewStub);
            PARENT.removeViewAt(INDEX);
            // attachToRoot false returns the header view itself while still taking layout params
            // from PARENT.
            headerLayoutViewStub = inflater.inflate(headerResource, PARENT, false);
            PARENT.addView(headerLayoutViewStub, INDEX);
            headerLayoutViewStub.setVisibility(VISIBLE);
        }
    }

    private void initSearchType() {
        switch (searchType) {
            case DATE:
                searchLayoutDateSearchET.setVisibility(VISIBLE);
                searchLayoutDateNowButton.setVisibility(VISIBLE);
                searchLayoutSeparator.setVisibility(VISIBLE);
                break;
            case NONE:
                searchLayoutDateSearchET.setVisibility(GONE);
                searchLayoutDateNowButton.setVisibility(GONE);
                searchLayoutSeparator.setVisibility(GONE);
                break;
        }
    }

    private void loadAttributes(final AttributeSet attrs) {
        final TypedArray ARRAY = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.Paginate, 0, 0);
        // Unset attributes fall back to defaults: a search type of -1 gives NONE, and resources of
        // 0 hide the header and footer.
        try {
            // Indices into R.styleable.Paginate: 2 = search type, 1 = header layout, 0 = footer layout
            searchType = SearchType.valueOf(ARRAY.getInteger(2, -1));
            headerResource = ARRAY.getResourceId(1, 0);
            footerResource = ARRAY.getResourceId(0, 0);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            ARRAY.recycle();
        }
    }
}
