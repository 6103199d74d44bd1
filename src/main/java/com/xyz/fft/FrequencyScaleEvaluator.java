package com.xyz.fft;

public class FrequencyScaleEvaluator  {
    /**
     * Maps a normalized frequency to a normalized x position for the given scale mode.
     */
    public native static float f2x(int scaleMode, float f);
}
