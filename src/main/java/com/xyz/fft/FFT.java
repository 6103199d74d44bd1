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
        // arrays are handed to initNative here and to fftNative on every transform.
        real = new float[n / 2];
        imaginary = new float[n / 2];
        initNative(real, imaginary);
    }

    /**
     * Compute the spectrum from the input data using fftNative,
     * with the real[] and imaginary[] buffers as working storage.
     */
    public void transform(float[] input, float[] imag) {
        // The buffers are passed as imaginary then real, matching fftNative's parameter order
        // rather than the field order.
        fftNative(input, imag, imaginary, real);
    }

    /** Fills the n / 2 twiddle factors cos(2πk / n) and sin(2πk / n), n being twice their count. */
    private static void initNative(float real[], float imaginary[]) {
        final int n = real.length * 2;
        for (int k = 0; k < real.length; ++k) {
            real[k] = (float) Math.cos(2.0 * Math.PI * k / n);
            imaginary[k] = (float) Math.sin(2.0 * Math.PI * k / n);
        }
    }

    /**
     * Radix-2, unnormalised, in place: afterwards input[k] and imag[k] are the real and imaginary
     * parts of X[k] = sum of x[j] * e^(-2πi jk / N), N being input.length.
     */
    private static void fftNative(float input[], float imag[], float imaginary[], float real[]) {
        final int size = input.length;
        for (int i = 1, j = 0; i < size; ++i) {
            int bit = size >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                float t = input[i]; input[i] = input[j]; input[j] = t;
                t = imag[i]; imag[i] = imag[j]; imag[j] = t;
            }
        }
        for (int len = 2; len <= size; len <<= 1) {
            final int half = len >> 1;
            final int step = size / len;
            for (int start = 0; start < size; start += len) {
                for (int k = 0; k < half; ++k) {
                    final float wr = real[k * step];
                    final float wi = -imaginary[k * step];
                    final int a = start + k;
                    final int b = a + half;
                    final float vr = input[b] * wr - imag[b] * wi;
                    final float vi = input[b] * wi + imag[b] * wr;
                    input[b] = input[a] - vr;
                    imag[b] = imag[a] - vi;
                    input[a] += vr;
                    imag[a] += vi;
                }
            }
        }
    }

}
