package com.xyz.fft;

class FFT {
    float real[];
    float imaginary[];

    /**
     * Initialize the FFT for an input array of the given size.
     *
     * @param n The size of the input array.
     */
    public FFT(int n) {
        // Both working buffers hold n / 2 entries, so an odd n drops its last slot; the same
        // arrays are handed to the native side here and on every transform.
        real = new float[n / 2];
        imaginary = new float[n / 2];
        initNative(real, imaginary);
    }

    /**
     * Compute the spectrum from the input data using the native transform,
     * with the real[] and imaginary[] buffers as working storage.
     */
    public void transform(float[] input, float[] n) {
        // The buffers are passed as imaginary then real, matching the native parameter order
        // rather than the field order.
        fftNative(input, n, imaginary, real);
    }

    private static native void initNative(float real[], float imaginary[]);

    private static native void fftNative(float input[], float n[], float imaginary[], float real[]);

    static {
        System.loadLibrary("native-lib");
    }

}
