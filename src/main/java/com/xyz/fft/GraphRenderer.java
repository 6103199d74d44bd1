package com.xyz.fft;

import android.graphics.Bitmap;

public class GraphRenderer {
    private native static void drawGraphNative(final Bitmap bitmap, float points[], float strokeWidth);

    /**
     * The points array holds one y value per bitmap column.
     */
    public static void render(final Bitmap bitmap, float points[], float strokeWidth) {
        drawGraphNative(bitmap, points, strokeWidth);
    }

    static {
        System.loadLibrary("native-lib");
    }

}
