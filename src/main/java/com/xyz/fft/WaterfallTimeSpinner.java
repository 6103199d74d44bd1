/*
 * Spinner whose entries are waterfall durations in seconds. Index 3 is the default, 10 seconds,
 * shown as "10s" when closed and "10 seconds" in the list.
 */
package com.xyz.fft;

import android.content.Context;
import android.util.AttributeSet;

public class WaterfallTimeSpinner extends SelectionSpinner {
	
	/**
	 * Kept in ascending order, from 4 to 60 seconds. Steps are 2 seconds up to 20 and grow coarser
	 * after that.
	 */
	private static final int[] durations = { 4, 6, 8, 10, 12, 14, 16, 18, 20, 25, 30, 35, 40, 50, 60 };
	
	public WaterfallTimeSpinner(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	@Override
	protected CharSequence getValueText(int index) {
		return mapIndexToValue(index) + "s";
	}
	
	@Override
	protected CharSequence getItemText(int index) {
		return mapIndexToValue(index) + " seconds";
	}
	
	@Override
	protected int mapIndexToValue(int index) {
		return durations[index];
	}

	@Override
	protected int getDefaultIndex() {
		return 3;
	}

	@Override
	protected int getItemCount() {
		return durations.length;
	}
}
