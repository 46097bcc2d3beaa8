/*
 * Pre-fills an AlertDialog builder with a passcode title and an input layout, so a caller only
 * adds its own handling and calls show. Both constructors run init, and the second also applies a
 * theme.
 */
package com.pelvalin.integratech.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;

import com.pelvalin.integratech.R;

/**
 * This class is used to enter the user's passcode
 */
public class PasscodeDialog extends AlertDialog.Builder
{

    public PasscodeDialog(Context context)
    {
        super(context);
        init();
    }

    public PasscodeDialog(Context context, int themeResId)
    {
        super(context, themeResId);
        init();
    }

    private void init()
    {
        this.setTitle(R.string.label_enter_passcode);
        this.setView(LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_input, null, false));

        this.setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss());
        // OK has no listener here, so a caller that needs the entered value must set its own
        // positive button, which replaces this one.
        this.setPositiveButton(android.R.string.ok, null);
    }

}
