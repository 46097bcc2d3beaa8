/*
 * Extends the support EditText so that a release over a compound drawable goes to a separate click
 * listener instead of normal text handling. onTouchEvent picks one drawable through
 * getAssignedDrawable and tests the release point with isOnDrawable. Only when both agree does it
 * call the listener given to setClickListenerForDrawable. Every other touch goes to the
 * superclass.
 */
package com.pelvalin.integratech.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ClickableDrawableEditText extends AppCompatEditText {

    private View.OnClickListener drawableListener;

    public ClickableDrawableEditText(Context context) {
        super(context);
    }

    public ClickableDrawableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickableDrawableEditText(Context context, AttributeSet attrs,
                                     int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean onTouchEvent(MotionEvent event) {

        // Only the first non-null drawable, in the order left, top, right, bottom, is ever tested,
        // so a second drawable never triggers the listener.
        int assignedDrawable = getAssignedDrawable();
        if (assignedDrawable != -1) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A release counts as a drawable tap when it lands within the drawable's size
                // from the padded edge of the side the drawable sits on.
                if (isOnDrawable(event, assignedDrawable)) {
                    // Once any compound drawable is set, a listener has to be set before a release
                    // can land on it.
                    drawableListener.onClick(this);
                    // Returning true consumes the release, so the superclass never sees it.
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    private boolean isOnDrawable(MotionEvent event, int index) {
        // The index follows getCompoundDrawables order: 0 left, 1 top, 2 right, 3 bottom. The size
        // comes from the drawable's bounds, not its intrinsic size. For example, a left drawable
        // 48 px wide with 16 px left padding accepts any x up to 64.
        Drawable drawable = getCompoundDrawables()[index];
        int width = drawable.getBounds().width();
        int height = drawable.getBounds().height();
        switch (index) {
            case 0:
                return event.getX() <= getPaddingLeft() + width;
            case 1:
                return event.getY() <= getPaddingTop() + height;
            case 2:
                return event.getX() >= getWidth() - getPaddingRight() - width;
            default:
                // The default branch serves index 3, the bottom drawable, measured up from the
                // view's bottom edge.
                return event.getY() >= getHeight() - getPaddingBottom() - height;
        }
    }

    public void setClickListenerForDrawable(View.OnClickListener drawableListener) {
        this.drawableListener = drawableListener;
    }

    /**
     * Returns -1 when no compound drawable is set, and onTouchEvent then skips the drawable check
     * entirely.
     */
    private int getAssignedDrawable() {
        Drawable[] drawables = getCompoundDrawables();
        if (drawables[0] != null) {
            return 0;
        } else if (drawables[1] != null) {
            return 1;
        } else if (drawables[2] != null) {
            return 2;
        } else if (drawables[3] != null) {
            return 3;
        }
        return -1;
    }
}
