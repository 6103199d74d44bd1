/*
 * Builds 1024-entry colour lookup tables by gamma-warping each table position and blending
 * linearly between neighbouring control colours. A fixed list of presets is created once when the
 * class loads. getColors hands out the table array itself, so a change to it affects every user of
 * that preset.
 */
package com.xyz.fft;

import android.graphics.Color;

public class ColorMap {
    /**
     * Filled by the static block below.
     */
    private static ColorMap[] PRESETS;
    private int[] colors;
    private String name;
    private String label;

    public ColorMap(final String name, final String label, final int[] points, final double gamma) {
        this.name = name;
        this.label = label;
        this.colors = new int[1024];
        for (int i = 0; i < this.colors.length; ++i) {
            // x runs from 0 at entry 0 to exactly 1 at entry 1023.
            final float x = i * 1.0f / (this.colors.length - 1);
            // A gamma below 1 raises t above x, reaching later control colours sooner, e.g. gamma
            // 0.8 maps x = 0.5 to about 0.574.
            final float t = (float) Math.pow(x, gamma);
            // Scales by length − 1, so the table runs through every point from entry 0 to the last.
            final float s = (points.length - 1) * t;
            // With 5 points and gamma 1, entry 512 gives s ≈ 2.002, so p = 2, q = 3 and u ≈ 0.002.
            final int p0 = (int) Math.floor(s);
            final int p = Math.min(p0, points.length - 1);
            final int q = Math.min(p0 + 1, points.length - 1);
            final int c0 = points[p];
            final int c = points[q];
            // p and q are clamped only at the last entry, where u is 0.
            final float u = s - p;
            // Red and blue channels are swapped in the resulting table.
            final int R = Math.round(MathUtils.lerp(Color.blue(c0), Color.blue(c), u));
            final int G = Math.round(MathUtils.lerp(Color.green(c0), Color.green(c), u));
            final int B = Math.round(MathUtils.lerp(Color.red(c0), Color.red(c), u));
            // Color.rgb sets alpha to 255, so every entry is opaque.
            this.colors[i] = Color.rgb(R, G, B);
        }
    }

    public static ColorMap[] getPresets() {
        return ColorMap.PRESETS;
    }

    public String getName() {
        return this.name;
    }

    public String getLabel() {
        return this.label;
    }

    public int[] getColors() {
        return this.colors;
    }

    static {
        // Control colours are packed RGB integers with no alpha byte. Within each family the
        // second and third variants use 0.84 and 0.6 times the first gamma, e.g. 0.8, 0.672 and
        // 0.48.
        ColorMap.PRESETS = new ColorMap[] { new ColorMap("G1", "Gray 1", new int[] { 0, 16777215 }, 1.0), new ColorMap("G2", "Gray 2", new int[] { 0, 16777215 }, 0.84), new ColorMap("G3", "Gray 3", new int[] { 0, 16777215 }, 0.6), new ColorMap("F1", "Fire 1", new int[] { 0, 13369344, 16759552, 16776960, 16777215 }, 0.8), new ColorMap("F2", "Fire 2", new int[] { 0, 13369344, 16759552, 16776960, 16777215 }, 0.672), new ColorMap("F3", "Fire 3", new int[] { 0, 13369344, 16759552, 16776960, 16777215 }, 0.48), new ColorMap("W1", "Water 1", new int[] { 0, 35071, 65416, 16777215 }, 0.8), new ColorMap("W2", "Water 2", new int[] { 0, 35071, 65416, 16777215 }, 0.672), new ColorMap("W3", "Water 3", new int[] { 0, 35071, 65416, 16777215 }, 0.48), new ColorMap("G1", "Green 1", new int[] { 0, 1179409, 16777215 }, 0.8), new ColorMap("G2", "Green 2", new int[] { 0, 1179409, 16777215 }, 0.672), new ColorMap("G3", "Green 3", new int[] { 0, 1179409, 16777215 }, 0.48), new ColorMap("P1", "Pink 1", new int[] { 0, 136, 13369548, 16746751, 16777215 }, 0.8), new ColorMap("P2", "Pink 2", new int[] { 0, 136, 13369548, 16746751, 16777215 }, 0.672), new ColorMap("P3", "Pink 3", new int[] { 0, 136, 13369548, 16746751, 16777215 }, 0.48), new ColorMap("R1", "Red 1", new int[] { 0, 16716049, 16777215 }, 0.8), new ColorMap("R2", "Red 2", new int[] { 0, 16716049, 16777215 }, 0.672), new ColorMap("R3", "Red 3", new int[] { 0, 16716049, 16777215 }, 0.48), new ColorMap("B1", "Blue 1", new int[] { 0, 2237183, 16777215 }, 0.7), new ColorMap("B2", "Blue 2", new int[] { 0, 2237183, 16777215 }, 0.588), new ColorMap("B3", "Blue 3", new int[] { 0, 2237183, 16777215 }, 0.42), new ColorMap("I1", "Inverted 1", new int[] { 16777215, 0 }, 1.0), new ColorMap("I2", "Inverted 2", new int[] { 16777215, 0 }, 0.84), new ColorMap("I3", "Inverted 3", new int[] { 16777215, 0 }, 0.6) };
    }
}
