/*
 * Composite view that inflates its own layout into itself and shows a progress bar next to a
 * percentage label. Every constructor runs init, which inflates the layout and then binds both
 * fields through ButterKnife. setProgress depends on those bindings and writes the same number to
 * both views.
 */
package com.pelvalin.integratech.view;

import android.content.Context;
import android.support.annotation.IntRange;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelvalin.integratech.R;

public class ProgressBarWithValue extends ConstraintLayout {

    @BindView(R.id.progressbar_with_value_progressbar)
    ContentLoadingProgressBar progressBar;
    @BindView(R.id.progressbar_with_value_value_textview)
    TextView value;

    public ProgressBarWithValue(Context context) {
        super(context);
        init();
    }

    public ProgressBarWithValue(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressBarWithValue(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setProgress(@IntRange(from = 0, to = 100) int percentage) {
        progressBar.setProgress(percentage);
        // For example, 42 sets the bar to 42 and the label to "42%". The IntRange annotation is a
        // lint hint, and nothing here clamps the value.
        value.setText(percentage + "%");
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(inflater != null) {
            inflater.inflate(R.layout.progressbar_with_value, this, true);
        }
        // Binding has to follow inflation, because the views it looks up by id are the children
        // just attached to this layout.
        ButterKnife.bind(this);
    }

}
