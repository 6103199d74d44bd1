package com.xyz.fft;

import android.graphics.Bitmap;

public class WaterfallRenderer {
	private static final int STATE_MODIFIED = 0;
	private static int[] columnPixels = new int[0];
	private static float[] rowFrequencies = new float[0];

	/**
	 * Array lengths must agree with the columns and bins counts passed in. Copies every column
	 * whose state is STATE_MODIFIED, values at [row * columns + column], into out.
	 */
	public static void copyWaterfall(float[] spectrogram, int[] states, int columns, int bins, float[] out) {
		for (int column = 0; column < columns; ++column) {
			if (states[column] != STATE_MODIFIED) continue;
			for (int row = 0, index = column; row < bins; ++row, index += columns) {
				out[index] = spectrogram[index];
			}
		}
	}

	/**
	 * Redraws the modified columns, lowest frequency at the bottom, rows spaced by the frequency
	 * scale. A column recorded at level l shows at normalised frequency f the row
	 * f * topHz * l * bins; a level of 0 marks a cleared column. The value times gain picks the
	 * palette entry, whose red and blue are swapped.
	 */
	public static synchronized void renderWaterfall(Bitmap bitmap, float[] data, int columns, int bins, float[] levels, int[] states, float topHz, float gain, int[] palette, final int scaleMode) {
		final int height = bitmap.getHeight();
		if (columnPixels.length != height) {
			columnPixels = new int[height];
			rowFrequencies = new float[height];
		}
		// Row y shows the frequency whose scaled position is 1 - y / (height - 1).
		for (int y = 0; y < height; ++y) {
			float x = height > 1 ? 1 - y / (float) (height - 1) : 0;
			rowFrequencies[y] = x <= 0 ? 0 : x >= 1 ? 1 : MathUtils.solveBisection(x, 0, 1, 1e-6f, new MathUtils.FloatFunction() {
				@Override
				public float apply(float f) {
					return FrequencyScaleEvaluator.f2x(scaleMode, f);
				}
			});
		}
		final int last = palette.length - 1;
		for (int column = 0; column < columns; ++column) {
			if (states[column] != STATE_MODIFIED) continue;
			final float level = levels[column];
			for (int y = 0; y < height; ++y) {
				int row = (int) (rowFrequencies[y] * topHz * level * bins);
				float value = level == 0 || row >= bins ? 0 : data[row * columns + column];
				int c = palette[(int) Math.max(0, Math.min(last, value * gain * last))];
				columnPixels[y] = (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
			}
			bitmap.setPixels(columnPixels, 0, 1, column, 0, 1, height);
		}
	}
}
