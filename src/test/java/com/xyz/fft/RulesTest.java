/*
 * Checks pieces of the analysis and drawing directly, without MainActivity: the FFT against a
 * direct DFT, the frequency and amplitude scale formulas, colour maps, window weights and one
 * Nuttall value. It also covers the spline, bisection, the two renderers, and the touch mapping of
 * FrequencyBar and VolumeSlider. Views are built with the application context and laid out by
 * hand, and touches carry fixed coordinates, so each expected value can be worked out from the
 * numbers in the test.
 */
package com.xyz.fft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void fftMatchesADirectDft() {
        int n = 16;
        // The fixed seed 7 makes the random input the same on every run.
        Random random = new Random(7);
        float[] re = new float[n];
        float[] im = new float[n];
        for (int i = 0; i < n; ++i) {
            re[i] = random.nextFloat() * 2 - 1;
        }
        // The copy is kept because transform overwrites re and im in place; im starts at zero for
        // a real input.
        float[] input = re.clone();
        new FFT(n).transform(re, im);
        for (int k = 0; k < n; ++k) {
            double sumRe = 0;
            double sumIm = 0;
            for (int j = 0; j < n; ++j) {
                // A direct DFT, X_k = sum over j of x_j e^(-2πi jk / n), hence the subtracted
                // sine; the FFT must match it unscaled within 1e-4.
                sumRe += input[j] * Math.cos(2 * Math.PI * j * k / n);
                sumIm -= input[j] * Math.sin(2 * Math.PI * j * k / n);
            }
            assertEquals("re " + k, sumRe, re[k], 1e-4);
            assertEquals("im " + k, sumIm, im[k], 1e-4);
        }
    }

    @Test
    public void frequencyScalesRunFromZeroToOneInOrder() {
        for (int mode : FrequencyScaleModes.getScaleModes()) {
            // Each mode maps 0 to 0 and 1 to 1 and never decreases across 101 evenly spaced
            // points.
            assertEquals(0, FrequencyScaleEvaluator.f2x(mode, 0), 1e-6);
            assertEquals(1, FrequencyScaleEvaluator.f2x(mode, 1), 1e-6);
            for (int i = 1; i <= 100; ++i) {
                assertTrue(FrequencyScaleEvaluator.f2x(mode, i / 100f) >= FrequencyScaleEvaluator.f2x(mode, (i - 1) / 100f));
            }
        }
        assertEquals(0.25, FrequencyScaleEvaluator.f2x(1, 0.25f), 1e-6);
        // Worked points at 0.5: mode 2 gives log(50.5) / log(100) ≈ 0.852, mode 3 gives log2(1.5)
        // ≈ 0.585 and mode 6 gives log2(8.5) / 4 ≈ 0.772, while mode 1 leaves 0.25 unchanged.
        assertEquals(Math.log(50.5) / Math.log(100), FrequencyScaleEvaluator.f2x(2, 0.5f), 1e-6);
        assertEquals(Math.log(1.5) / Math.log(2), FrequencyScaleEvaluator.f2x(3, 0.5f), 1e-6);
        assertEquals(Math.log(8.5) / Math.log(2) / 4, FrequencyScaleEvaluator.f2x(6, 0.5f), 1e-6);
    }

    @Test
    public void palettesNuttallAndTheSplineStartRight() {
        ColorMap[] presets = ColorMap.getPresets();
        int[] gray = presets[0].getColors();
        // The gray preset has 1024 entries running from black to white, with index 512 near
        // mid-grey 128.
        assertEquals(Color.BLACK, gray[0]);
        assertEquals(128, Color.red(gray[512]), 1);
        assertEquals(Color.WHITE, gray[1023]);
        assertEquals(127, Color.red(presets[21].getColors()[512]), 1);
        // Fire, red and blue swapped: its second point (0xCC0000) stands at a quarter of the way.
        int fire = presets[3].getColors()[(int) Math.round(1023 * Math.pow(0.25, 1 / 0.8))];
        assertEquals(0xCC, Color.blue(fire), 1);
        assertEquals(0, Color.red(fire), 1);

        WindowFunction nuttall = WindowFunction.getWindows()[2];
        // A single point of the Nuttall window, checked to 1e-9.
        assertEquals(0.211536, nuttall.evaluate(0.25), 1e-9);

        float[] out = new float[9];
        // The input is x, y pairs (0, 10), (4, 20) and (8, 30); the 9 outputs pass through 10 at
        // index 0 and 20 at index 4 and never leave the range 10 to 30.
        SplineInterpolator.interpolate(new float[]{0, 10, 4, 20, 8, 30}, out);
        assertEquals(10, out[0], 1e-4);
        assertEquals(20, out[4], 1e-4);
        for (float y : out) {
            assertTrue(y >= 10 && y <= 30);
        }
        // Before a curve's first point, both segment ends are that point.
        SplineInterpolator.interpolate(new float[]{2, 10, 6, 20}, out);
        // Exact equality: out[0] lies before the first point at x = 2, so it takes that point's
        // value.
        assertEquals(10, out[0], 0);
        assertEquals(10, out[2], 1e-4);
    }

    @Test
    public void bisectionEndsWhenTheMidpointStopsMoving() throws InterruptedException {
        // NaN stays if the solver never finishes, so the assertion fails instead of the test
        // hanging; the daemon flag lets the JVM exit with the thread still running, and join waits
        // at most 10 s.
        final float[] x = {Float.NaN};
        Thread solver = new Thread(new Runnable() {
            @Override
            public void run() {
                x[0] = MathUtils.solveBisection(0.3f, 0, 1, 0, new MathUtils.FloatFunction() {
                    @Override
                    public float apply(float x) {
                        return x;
                    }
                });
            }
        });
        solver.setDaemon(true);
        solver.start();
        solver.join(10000);
        assertEquals(0.3f, x[0], 1e-7);
    }

    @Test
    public void renderersFillTheGraphAndRedrawOnlyModifiedColumns() {
        Bitmap graph = Bitmap.createBitmap(4, 100, Bitmap.Config.ARGB_8888);
        // One value per column, in screen rows: NaN leaves column 0 black, 5 and 95 lie inside
        // rows 0 to 99, and -10 lies above the top.
        GraphRenderer.render(graph, new float[]{Float.NaN, 5, 95, -10}, 2);
        for (int y = 0; y < 100; ++y) {
            assertEquals(Color.BLACK, graph.getPixel(0, y));
            // Column 1 climbs from 5 to halfway down to column 2: the stroke stays unbroken.
            assertEquals("row " + y, y < 4 ? Color.BLACK : y <= 51 ? 0xFF00FFFF : 0xFF005A5A, graph.getPixel(1, y));
        }
        // Column 3, above the top, still gets its stroke at row 0 and its fill down to row 99.
        assertEquals(0xFF00FFFF, graph.getPixel(3, 0));
        assertEquals(0xFF005A5A, graph.getPixel(3, 99));

        // Two columns of two bins at [row * 2 + column]; only column 0 is modified.
        float[] data = new float[4];
        int[] states = {0, 1};
        WaterfallRenderer.copyWaterfall(new float[]{1, 2, 3, 4}, states, 2, 2, data);
        // Column 0's values land at indices 0 and 2; column 1 is not modified, so its slots stay
        // 0.
        assertArrayEquals(new float[]{1, 0, 3, 0}, data, 0);
        Bitmap waterfall = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        waterfall.setPixel(1, 0, Color.RED);
        int[] gray = ColorMap.getPresets()[0].getColors();
        WaterfallRenderer.renderWaterfall(waterfall, data, 2, 2, new float[]{0.5f, 0.5f}, states, 1, 0.25f, gray, 1);
        // With levels of 0.5, column 0's values 1 and 3 come out as greys 64 and 191, with 191 in
        // the top row; column 1 is not modified, so the red set on it stays.
        assertEquals(Color.rgb(191, 191, 191), waterfall.getPixel(0, 0));
        assertEquals(Color.rgb(64, 64, 64), waterfall.getPixel(0, 1));
        assertEquals(Color.RED, waterfall.getPixel(1, 0));
        // A level of 0 marks a cleared column.
        WaterfallRenderer.renderWaterfall(waterfall, data, 2, 2, new float[]{0, 0.5f}, states, 1, 0.25f, gray, 1);
        assertEquals(Color.BLACK, waterfall.getPixel(0, 0));
    }

    @Test
    public void windowWeightsAverageOneAndKeepTheirShape() {
        // Every window applied to 65 ones must be symmetric and average 1, so applying it keeps
        // the overall level.
        for (WindowFunction window : WindowFunction.getWindows()) {
            float[] weights = new float[65];
            java.util.Arrays.fill(weights, 1);
            window.applyTo(weights);
            float sum = 0;
            for (int i = 0; i < weights.length; ++i) {
                sum += weights[i];
                assertEquals(window.getName(), weights[i], weights[weights.length - 1 - i], 1e-5);
            }
            assertEquals(window.getName(), 1, sum / weights.length, 1e-5);
        }
        float[] hamming = new float[65];
        java.util.Arrays.fill(hamming, 1);
        WindowFunction.getWindows()[0].applyTo(hamming);
        // Hamming's end weight is 0.08 of its centre weight.
        assertEquals(0.08, hamming[0] / hamming[32], 1e-5);
        float[] rectangle = {3, 4};
        WindowFunction.getWindows()[7].applyTo(rectangle);
        // The rectangle at index 7 leaves any input as it was.
        assertArrayEquals(new float[]{3, 4}, rectangle, 1e-6f);
    }

    @Test
    public void amplitudeScaleModes() {
        // Mode 2 passes values through and clamps negatives to 0; mode 3 maps 0.25 to 0.5.
        assertEquals(0.3f, AmplitudeScale.applyScale(2, 0.3f), 1e-6);
        assertEquals(0, AmplitudeScale.applyScale(2, -1), 0);
        assertEquals(0.5f, AmplitudeScale.applyScale(3, 0.25f), 1e-6);
        // Mode 50 maps 0.01 to 0.6 and mode 100 maps 1 to 1; mode 5 gives 0 for 0.5, and mode 25
        // turns 0 into negative infinity rather than clamping it.
        assertEquals(0.6f, AmplitudeScale.applyScale(50, 0.01f), 1e-5);
        assertEquals(1, AmplitudeScale.applyScale(100, 1), 1e-6);
        assertEquals(0, AmplitudeScale.applyScale(5, 0.5f), 0);
        assertEquals(Float.NEGATIVE_INFINITY, AmplitudeScale.applyScale(25, 0), 0);
    }

    private static void touch(View view, int action, float y) {
        // Fixed times and x = 10; only y varies between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    @Test
    public void frequencyBarMapsTouchToASlotAndClamps() {
        FrequencyBar bar = new FrequencyBar(RuntimeEnvironment.getApplication(), null);
        // Laid out at 40 × 900, so the band from 5% to 95% spans rows 45 to 855, giving 90 px per
        // slot for 9 slots.
        bar.layout(0, 0, 40, 900);
        final List<Integer> values = new ArrayList<>();
        bar.setOnValueChangedListener(new FrequencyBar.OnValueChangedListener() {
            @Override
            public void onValueChanged(FrequencyBar frequencyBar, int value) {
                values.add(value);
            }
        });
        // setCount(9) itself reports 4, the first entry in values.
        bar.setCount(9);
        // 45 + 810 × 2.5 / 9 = 270 is the middle of slot 2, and 306 (2.9) stays in slot 2, so that
        // move reports nothing. -100 clamps to 0 and 2000 to 8; lifting at 8 repeats no value, and
        // a move after lifting is ignored.
        touch(bar, MotionEvent.ACTION_DOWN, 45 + 810 * 2.5f / 9);
        touch(bar, MotionEvent.ACTION_MOVE, 45 + 810 * 2.9f / 9);
        touch(bar, MotionEvent.ACTION_MOVE, -100);
        touch(bar, MotionEvent.ACTION_MOVE, 2000);
        touch(bar, MotionEvent.ACTION_UP, 2000);
        touch(bar, MotionEvent.ACTION_MOVE, 0);
        assertEquals(List.of(4, 2, 0, 8), values);
        assertEquals(8, bar.getValue());
        // After a draw, setValue marks the bar dirty again.
        bar.draw(new Canvas(Bitmap.createBitmap(40, 900, Bitmap.Config.ARGB_8888)));
        bar.setValue(3);
        assertTrue(bar.isDirty());
    }

    @Test
    public void volumeSliderMapsTouchToTheTrackAndClamps() {
        VolumeSlider slider = new VolumeSlider(RuntimeEnvironment.getApplication(), null);
        slider.layout(0, 0, 40, 100);
        final List<Float> values = new ArrayList<>();
        slider.setOnValueChangedListener(new VolumeSlider.OnValueChangedListener() {
            @Override
            public void onValueChanged(VolumeSlider sender, float value) {
                values.add(value);
            }
        });
        // Consistent with values running from 0 at y = 5 to 1 at y = 95: 27.5 gives 22.5 / 90 =
        // 0.25, while -20 and 200 clamp to 0 and 1.
        touch(slider, MotionEvent.ACTION_DOWN, 5);
        touch(slider, MotionEvent.ACTION_MOVE, 27.5f);
        touch(slider, MotionEvent.ACTION_MOVE, -20);
        touch(slider, MotionEvent.ACTION_MOVE, 200);
        // Unlike the bar, the slider reports 1 again on lifting; the move after lifting is
        // ignored.
        touch(slider, MotionEvent.ACTION_UP, 200);
        touch(slider, MotionEvent.ACTION_MOVE, 50);
        slider.draw(new Canvas(Bitmap.createBitmap(40, 100, Bitmap.Config.ARGB_8888)));
        // setValue(1.5) clamps to 1 and adds nothing to values.
        slider.setValue(1.5f);
        assertTrue(slider.isDirty());
        assertEquals(List.of(0f, 0.25f, 0f, 1f, 1f), values);
        assertEquals(1, slider.getValue(), 0);
    }
}
