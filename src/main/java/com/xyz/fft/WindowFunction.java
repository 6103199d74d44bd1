/*
 * Window shapes defined on x from 0 to 1, with a fixed list of eight built when the class loads.
 * applyTo samples the shape once for the data length, caches the normalised weights and multiplies
 * the data in place. applyTo is synchronized, so threads sharing one window never use the cache
 * while another call is rebuilding it.
 */
package com.xyz.fft;

public abstract class WindowFunction {
    private static double PI;
    private static WindowFunction[] WINDOWS;
    private String shortName;
    private String name;
    /**
     * Cached for one length at a time, so alternating lengths rebuild it on every call.
     */
    private float[] weights;

    public WindowFunction(String shortName, String name) {
        this.shortName = shortName;
        this.name = name;
    }

    private static double smoothstep(double min, double max, double x) {
        return MathUtils.smoothstep(min, max, x);
    }

    private static double cosine(double x) {
        return Math.cos(x);
    }

    private static double unlerpClamped(double a, double b, double t) {
        return MathUtils.unlerpClamped(a, b, t);
    }

    private static double abs(double x) {
        return Math.abs(x);
    }

    public static WindowFunction[] getWindows() {
        return WINDOWS;
    }

    public String getShortName() {
        return this.shortName;
    }

    public String getName() {
        return this.name;
    }

    public abstract double evaluate(double x);

    // Samples the window and normalises it so that the weights average to 1.
    private void computeWeights() {
        float sum = 0.0f;
        // Spacing 1/(n − 1) puts the first sample at x = 0 and the last at x = 1, e.g. with n = 5
        // the points are 0, 0.25, 0.5, 0.75 and 1. At least two samples are needed.
        final float t0 = 1.0f / (this.weights.length - 1);
        for (int i = 0; i < this.weights.length; ++i) {
            this.weights[i] = (float) this.evaluate(i * t0);
            sum += this.weights[i];
        }
        // Scaling by n/sum makes the weights average 1, e.g. Hamming with n = 3 samples 0.08, 1,
        // 0.08, sum 1.16, so each is scaled by about 2.586. If the samples sum to zero, as for
        // Triangle with n = 2, the weights become NaN.
        final float wm = this.weights.length / sum;
        for (int i = 0; i < this.weights.length; ++i) {
            this.weights[i] *= wm;
        }
    }

    public synchronized void applyTo(final float[] data) {
        if (this.weights == null || this.weights.length != data.length) {
            this.weights = new float[data.length];
            this.computeWeights();
        }

        for (int i = 0; i < data.length; ++i) {
            data[i] *= this.weights[i];
        }
    }

    static {
        WindowFunction.PI = Math.PI;

        WindowFunction.WINDOWS = new WindowFunction[] {
                new WindowFunction("H", "Hamming") {
                    @Override
                    public double evaluate(double x) {
                        // Ends at 0.08 and peaks at 1 in the middle.
                        return 0.54 - 0.46 * cosine(2.0 * PI * x);
                    }
                },
                new WindowFunction("B", "Blackman") {
                    @Override
                    public double evaluate(double x) {
                        return 0.42 - 0.5 * cosine(2.0 * PI * x) + 0.08 * Math.cos(4.0 * PI * x);
                    }
                },
                new WindowFunction("N", "Nutall") {
                    @Override
                    public double evaluate(double x) {
                        return 0.355768 - 0.487396 * cosine(2.0 * PI * x) + 0.144232 * cosine(4.0 * PI * x) - 0.012604 * cosine(6.0 * PI * x);
                    }
                },
                new WindowFunction("S", "Sine") {
                    @Override
                    public double evaluate(double x) {
                        // Half a cosine period, about 0 at both ends and 1 at x = 0.5.
                        return cosine((x - 0.5) * PI);
                    }
                },
                new WindowFunction("C", "Cosine") {
                    @Override
                    public double evaluate(double x) {
                        // Peaks at 2, and the normalisation in computeWeights removes the scale.
                        return 1.0 - cosine(2.0 * PI * x);
                    }
                },
                new WindowFunction("P", "Polynomial") {
                    @Override
                    public double evaluate(double x) {
                        // min and max are reversed, so the weight is 1 at the centre and eases to
                        // 0 at both ends.
                        return smoothstep(1.0, 0.0, abs(2.0 * x - 1.0));
                    }
                },
                new WindowFunction("T", "Triangle") {
                    @Override
                    public double evaluate(double x) {
                        // Falls linearly from 1 at the centre to 0 at both ends.
                        return unlerpClamped(1.0, 0.0, abs(2.0 * x - 1.0));
                    }
                },
                new WindowFunction("R", "Rectangle") {
                    @Override
                    public double evaluate(double x) {
                        return 1.0;
                    }
                }
        };
    }
}
