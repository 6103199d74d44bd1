/*
 * Maps a frequency fraction f in 0..1 to an x fraction for a scale mode; mode 2 and modes 3 to 6
 * are logarithmic, and every branch sends 0 to 0 and 1 to 1.
 */
package com.xyz.fft;

public class FrequencyScaleEvaluator  {
    public static float f2x(int scaleMode, float f) {
        switch (scaleMode) {
            case 2:
                return (float) (Math.log(1 + 99 * f) / Math.log(100));
            case 3:
            case 4:
            case 5:
            case 6:
                // Logarithmic over k = scaleMode - 2 octaves.
                int k = scaleMode - 2;
                return (float) (Math.log(1 + ((1 << k) - 1) * f) / Math.log(2) / k);
            default:
                return f;
        }
    }
}
