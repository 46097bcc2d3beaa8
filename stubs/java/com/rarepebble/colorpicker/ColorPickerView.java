/*
 * Stand-in for ColorPickerView (com.rarepebble.colorpicker), which no registry serves here. Written from the calls
 * of integratech/view/bundleview/ColorType and widget/activity/ActivityColorPicker, not from the library's code:
 * sliders for hue, saturation, value (and alpha when shown), a swatch of the original and the new colour, and a hex
 * field (id hexEdit) that follows the sliders and sets them when edited.
 */
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerView extends LinearLayout {

    private final SeekBar hue;
    private final SeekBar saturation;
    private final SeekBar value;
    private final SeekBar alpha;
    private final View originalSwatch;
    private final View newSwatch;
    private final EditText hexEdit;
    private boolean updating;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    /**
     * The attribute set goes only to LinearLayout, so the library's layout attributes for showing
     * alpha or hex are ignored; the library shows both unless they are turned off, while this stub
     * hides both until showAlpha or showHex is called.
     */
    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout swatches = new LinearLayout(context);
        originalSwatch = new View(context);
        newSwatch = new View(context);
        int height = (int) (48 * context.getResources().getDisplayMetrics().density);
        swatches.addView(originalSwatch, new LayoutParams(0, height, 1));
        swatches.addView(newSwatch, new LayoutParams(0, height, 1));
        addView(swatches, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        hue = slider(context, 360);
        saturation = slider(context, 100);
        value = slider(context, 100);
        alpha = slider(context, 255);
        alpha.setVisibility(GONE);
        hexEdit = new EditText(context);
        hexEdit.setId(R.id.hexEdit);
        hexEdit.setSingleLine();
        hexEdit.setVisibility(GONE);
        hexEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (updating) {
                    return;
                }
                try {
                    String text = s.toString().trim();
                    int color = (int) Long.parseLong(text.startsWith("#") ? text.substring(1) : text, 16);
                    showColor(text.length() > 7 ? color : color | 0xFF000000, false);
                } catch (NumberFormatException e) {
                    // Not a colour yet: the sliders stay.
                }
            }
        });
        addView(hexEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setColor(Color.WHITE);
    }

    private SeekBar slider(Context context, int max) {
        SeekBar slider = new SeekBar(context);
        slider.setMax(max);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!updating) {
                    showColor(getColor(), true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        addView(slider, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return slider;
    }

    public void showAlpha(boolean show) {
        alpha.setVisibility(show ? VISIBLE : GONE);
    }

    public void showHex(boolean show) {
        hexEdit.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * The colour the sliders show; without the alpha slider it is opaque.
     */
    public int getColor() {
        // Because the alpha slider starts hidden, a translucent colour given to setColor comes
        // back opaque here until showAlpha(true) is called.
        int a = alpha.getVisibility() == VISIBLE ? alpha.getProgress() : 255;
        return Color.HSVToColor(a, new float[]{hue.getProgress(), saturation.getProgress() / 100f,
                value.getProgress() / 100f});
    }

    public void setColor(int color) {
        showColor(color, true);
    }

    public void setOriginalColor(int color) {
        originalSwatch.setBackgroundColor(color);
    }

    private void showColor(int color, boolean withHex) {
        updating = true;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue.setProgress(Math.round(hsv[0]));
        saturation.setProgress(Math.round(hsv[1] * 100));
        value.setProgress(Math.round(hsv[2] * 100));
        alpha.setProgress(Color.alpha(color));
        newSwatch.setBackgroundColor(getColor());
        if (withHex) {
            hexEdit.setText(String.format("%08X", getColor()));
        }
        updating = false;
    }
}
