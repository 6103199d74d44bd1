/*
 * Offers the modes from AmplitudeScaleModes.getScaleModes through SelectionSpinner, showing each
 * mode's short name as the value and its full name in the list, with index 1 as the default.
 */
package com.xyz.fft;

import android.content.Context;
import android.util.AttributeSet;

public class GraphScaleSpinner extends SelectionSpinner {
    public GraphScaleSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected CharSequence getValueText(int i) {
        return AmplitudeScaleModes.getScaleShortName(scaleModes[i]);
    }

    @Override
    protected CharSequence getItemText(int i) {
        return AmplitudeScaleModes.getScaleName(scaleModes[i]);
    }

    @Override
    protected int getDefaultIndex() {
        return 1;
    }

    @Override
    protected int getItemCount() {
        return scaleModes.length;
    }

    /**
     * Loaded once with the class; each index the spinner passes picks a mode code from it.
     */
    static int scaleModes[];

    static {
        scaleModes = AmplitudeScaleModes.getScaleModes();
    }
}
