/*
 * Spinner whose entries are the ColorMap presets, shown by name when closed and by label in the
 * list. The selected index indexes the same presets array.
 */
package com.xyz.fft;

import android.content.Context;
import android.util.AttributeSet;

public class WaterfallPaletteSpinner extends SelectionSpinner {
	
	/**
	 * Loaded once for the class, so the entry count and the texts always come from one array.
	 */
	static ColorMap[] palettes = ColorMap.getPresets();
	
	public WaterfallPaletteSpinner(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	@Override
	protected CharSequence getValueText(int index) {
		return palettes[index].getName();
	}
	
	@Override
	protected CharSequence getItemText(int index) {
		return palettes[index].getLabel();
	}

	@Override
	protected int getDefaultIndex() {
		// Starts on the second preset.
		return 1;
	}

	@Override
	protected int getItemCount() {
		return palettes.length;
	}
}
