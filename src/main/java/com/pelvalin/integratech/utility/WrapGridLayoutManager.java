/*
 * Each constructor passes its arguments straight to GridLayoutManager, and the four-argument form
 * is the one used when the manager is named in layout XML. Only onLayoutChildren differs from the
 * base class.
 */
package com.pelvalin.integratech.utility;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.pelvalin.logger.Log;

/*
   Grid layout manager that logs an IndexOutOfBoundsException thrown during layout
   instead of crashing.
 */

public class WrapGridLayoutManager extends GridLayoutManager
{
    private static final String TAG = com.pelvalin.integratech.utility.WrapGridLayoutManager.class.getCanonicalName();

    public WrapGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WrapGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    public WrapGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout)
    {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        // When the exception is swallowed, the rest of that layout pass is skipped, so children
        // can stay stale until RecyclerView lays out again.
        try
        {
            super.onLayoutChildren(recycler, state);
        }
        catch (IndexOutOfBoundsException e)
        {
            Log.e(TAG, "onLayoutChildren: " + e);
        }
    }
}
