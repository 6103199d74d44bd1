package com.xyz.fft;

import android.graphics.Bitmap;

public class GraphRenderer {
    private static final int BACKGROUND = 0xFF000000;
    private static final int AREA = 0xFF005A5A;
    private static final int CURVE = 0xFF00FFFF;
    private static int[] pixels = new int[0];

    /**
     * Fills the whole bitmap: black above the curve, dim cyan under it and the curve in bright
     * cyan, strokeWidth pixels thick. Each column's stroke reaches halfway to its neighbours' y, so
     * steep slopes stay unbroken; y outside the bitmap is clamped and a NaN column is background.
     */
    private static synchronized void drawGraphNative(final Bitmap bitmap, float points[], float strokeWidth) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        if (pixels.length != width * height) {
            pixels = new int[width * height];
        }
        for (int x = 0; x < width; ++x) {
            float y = points[x];
            float top = y;
            float bottom = y;
            for (int i = x - 1; i <= x + 1; i += 2) {
                if (i >= 0 && i < width && !Float.isNaN(points[i])) {
                    float mid = 0.5f * (y + points[i]);
                    top = Math.min(top, mid);
                    bottom = Math.max(bottom, mid);
                }
            }
            top = Math.max(0, Math.min(height - 1, top - 0.5f * strokeWidth));
            bottom = Math.max(0, Math.min(height - 1, bottom + 0.5f * strokeWidth));
            final int first = Math.round(top);
            final int last = Math.round(bottom);
            for (int row = 0, index = x; row < height; ++row, index += width) {
                if (Float.isNaN(y) || row < first) {
                    pixels[index] = BACKGROUND;
                } else if (row <= last) {
                    pixels[index] = CURVE;
                } else {
                    pixels[index] = AREA;
                }
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * The points array holds one y value per bitmap column.
     */
    public static void render(final Bitmap bitmap, float points[], float strokeWidth) {
        drawGraphNative(bitmap, points, strokeWidth);
    }

}
