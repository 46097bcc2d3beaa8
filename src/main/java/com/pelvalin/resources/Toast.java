package com.pelvalin.resources;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class Toast {
    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG= 1;

    /**
     * Function that load toast from resource string
     * @param context Context where it will be loaded
     * @param stringResource Resource string
     * @param duration Toast duration, LENGTH_SHORT or LENGTH_LONG
     * @return Toast to be loaded
     */
    public static android.widget.Toast makeText(Context context, int stringResource, int duration){
        CharSequence msg = context.getResources().getString(stringResource);

        return makeText(context, msg, duration);
    }

    /**
     * Function that load toast from text string
     * @param context Context where it will be loaded
     * @param text String to be loaded in toast
     * @param duration Toast duration, LENGTH_SHORT or LENGTH_LONG
     * @return Toast to be loaded
     */
    public static android.widget.Toast makeText(Context context, CharSequence text, int duration){
        android.widget.Toast toast = new android.widget.Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(duration);

        LayoutInflater lf = LayoutInflater.from(context);
        View layout = lf.inflate(R.layout.card_bundle_toast_layout, null, false);

        TextView content = (TextView) layout.findViewById(R.id.card_bundle_toast_text_content);
        content.setText(text);

        // display message
        toast.setView(layout);
        return toast;
    }
}
