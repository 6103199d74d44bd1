package com.xyz.fft;

public class MathUtils {

    interface FloatFunction {
        float apply(float x);
    }

    /**
     * Maps t to its 0..1 position between a and b; a may exceed b, giving a falling ramp.
     */
    public static double unlerpClamped(double a, double b, double t) {
        return clamp((t - a) / (b - a), 0.0, 1.0);
    }

    public static double clamp(double value, double min, double max) {
        if (value < min) {
            value = min;
        }
        if (value > max) {
            value = max;
        }
        return value;
    }

    public static double smoothstep(double min, double max, double x) {
        double t = unlerpClamped(min, max, x);
        // Cubic ease 3t² − 2t³; t = 0.5 gives 0.5, with flat ends at 0 and 1.
        return t * t * (3.0 - 2.0 * t);
    }

    public static float lerp(float a, float b, float t) {
        return (1.0f - t) * a + b * t;
    }

    // Finds x in [a, b] where f(x) reaches y, assuming f is increasing; stops once the bracket is
    // within epsilon or its midpoint rounds to one of its ends.
    public static float solveBisection(float y, float a, float b, float epsilon, FloatFunction f) {
        float x = 0.0f;
        do {
            x = 0.5f * (b + a);
            if (x == a || x == b) break;
            if (f.apply(x) < y) {
                a = x;
            } else {
                b = x;
            }
        } while (!(b - a <= epsilon));
        return (a + b) * 0.5f;
    }
}
