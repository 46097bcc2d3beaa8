/*
 * Splits a millisecond duration across three side-by-side number pickers, then recombines their
 * values into milliseconds for the listener when OK is pressed; Cancel only closes the dialog.
 */
package com.pelvalin.integratech.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * A dialog that picks a length of time in hours, minutes and seconds and hands it on in milliseconds.
 */
public class DurationPicker extends AlertDialog {

    public interface OnDurationSetListener {
        void onDurationSet(View view, long durationMs);
    }

    private final NumberPicker hours;
    private final NumberPicker minutes;
    private final NumberPicker seconds;

    public DurationPicker(Context context, int themeResId, final OnDurationSetListener listener, long durationMs) {
        super(context, themeResId);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Hours are not wrapped at 24, so durations beyond 99 hours show as 99; for example,
        // 3,723,000 ms opens at 1 h, 2 min, 3 s.
        hours = picker(context, layout, 99, durationMs / 3600000L);
        minutes = picker(context, layout, 59, durationMs / 60000L % 60);
        seconds = picker(context, layout, 59, durationMs / 1000L % 60);
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses long arithmetic, so 1 h, 2 min, 3 s yields 3,723,000 ms again.
                listener.onDurationSet(layout, ((hours.getValue() * 60L + minutes.getValue()) * 60L
                        + seconds.getValue()) * 1000L);
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    private static NumberPicker picker(Context context, LinearLayout layout, int max, long value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        // Clamps the value to the picker's maximum before narrowing it to int.
        picker.setValue((int) Math.min(max, value));
        // Zero width with weight 1 gives each of the three pickers an equal share of the row.
        layout.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }
}
