package com.xyz.fft;

import android.graphics.Bitmap;

public class WaterfallRenderer {
	/**
	 * Implemented in native code; array lengths must agree with the columns and bins counts passed
	 * in.
	 */
	public static native void copyWaterfall(float[] spectrogram, int[] columnIndex, int columns, int bins, float[] levels);
	public static native void renderWaterfall(Bitmap bitmap, float[] spectrogram, int columns, int columnIndex, float[] levels, int[] palette, float binIndex, float binScale, int[] bins, int scaleType);
}
