/*
 * Stand-in for DragLinearLayout (com.jmedeisis.draglinearlayout), which no registry serves here. Written from the
 * calls of widget/controller/WidgetBundleAdaptor, not from the library's code: a vertical LinearLayout whose
 * draggable children follow the finger on their handle and trade places with a neighbour once dragged past its
 * middle.
 */
package com.jmedeisis.draglinearlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class DragLinearLayout extends LinearLayout {

    public interface OnViewSwapListener {
        void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);
    }

    private OnViewSwapListener swapListener;

    public DragLinearLayout(Context context) {
        this(context, null);
    }

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnViewSwapListener(OnViewSwapListener swapListener) {
        this.swapListener = swapListener;
    }

    /**
     * Dragging the handle moves the child.
     */
    public void setViewDraggable(final View child, View dragHandle) {
        dragHandle.setOnTouchListener(new OnTouchListener() {
            private float lastY;

            @Override
            public boolean onTouch(View handle, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastY = event.getRawY();
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        child.setTranslationY(child.getTranslationY() + event.getRawY() - lastY);
                        lastY = event.getRawY();
                        swapPastNeighbour(child);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // The dragged child snaps back at once on release; the library animates it
                        // into its slot.
                        child.setTranslationY(0);
                        getParent().requestDisallowInterceptTouchEvent(false);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    private void swapPastNeighbour(View child) {
        int position = indexOfChild(child);
        float shift = child.getTranslationY();
        int neighbour = shift > 0 ? position + 1 : position - 1;
        if (neighbour < 0 || neighbour >= getChildCount()) {
            return;
        }
        View other = getChildAt(neighbour);
        if (Math.abs(shift) < other.getHeight() / 2f) {
            return;
        }
        // The neighbour jumps to its new place at once; the library animates the displaced view
        // there.
        removeViewAt(position);
        addView(child, neighbour);
        child.setTranslationY(shift - Math.signum(shift) * other.getHeight());
        if (swapListener != null) {
            swapListener.onSwap(child, position, other, neighbour);
        }
    }
}
