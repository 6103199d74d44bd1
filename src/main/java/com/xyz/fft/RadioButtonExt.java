/*
 * Radio button that dims itself to half opacity while unchecked. This makes the selected option in
 * each group stand out.
 */
package com.xyz.fft;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

public class RadioButtonExt extends AppCompatRadioButton {
    public RadioButtonExt(Context context) {
        super(context);
    }

    public RadioButtonExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Re-evaluated on every drawable state change, which includes checking and unchecking, so
        // the alpha always follows the checked state.
        setAlpha(isChecked()?1f:0.5f);
    }
}
