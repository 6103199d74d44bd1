/*
 * Renders a live audio spectrum from an Analyzer. Each onDraw first records unless held. It then
 * takes the spectrum and places bin i at frequencyToX(i / (n - 1)) and magnitudeToY of its value.
 * Those points are resampled to one y per pixel column, the filled curve is painted into a cached
 * bitmap by GraphRenderer, and frequency ticks, labels and grid lines are drawn on top. While not
 * held, onDraw invalidates itself, so frames follow continuously. Holding stops both recording and
 * that loop and, with peak detection on, marks up to four peaks with their frequency. Setters only
 * store options and invalidate.
 */
package com.xyz.fft;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

public class FFTView extends View {
    /**
     * Mode code for FrequencyScaleEvaluator.f2x; any value outside 2..6 gives a linear axis.
     */
    private int frequencyScaleMode = 1;
    private float markerSize = 5.0f;
    private float scaleFactor = 1.0f;
    /**
     * Below 10 the magnitude is halved and multiplied by scaleFactor before
     * AmplitudeScale.applyScale; from 10 upward scaleOffset shifts the scaled result instead, as
     * in magnitudeToY.
     */
    private int scaleMode = 2;
    private float scaleOffset = 0.0f;
    private float maxRatio = 0.8f;
    private boolean hold = false;
    private boolean unusedHold = false;
    private Paint textPaint = new Paint();
    /**
     * Rebuilt on every draw while hold and peakDetection are both set; each entry holds a pixel
     * column of resampled and that column's frequency in Hz.
     */
    private ArrayList<Peak> peaks = new ArrayList<Peak>();
    private Analyzer analyzer;

    private float[] spectrum;
    private int graphWidth;
    private int graphHeight;
    float bottomMargin;
    float topMargin;
    private boolean peakDetection;

    Tracer viewProfiler = new Tracer("FFTView", true);

    /**
     * One y per graph pixel column, in bitmap coordinates; reallocated only when graphWidth
     * changes.
     */
    float[] resampled = new float[0];
    Bitmap graphBitmap = null;
    int[] bitmapPixels = null;
    Paint bitmapPaint = new Paint();

    public FFTView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode()) {
        }
    }

    /**
     * UNSPECIFIED keeps defaultSize, AT_MOST caps it at the offered size and EXACTLY takes the
     * offered size; e.g. AT_MOST 30 with default 50 gives 30.
     */
    private int measureDimension(int measureSpec, int defaultSize) {
        int result = defaultSize;
        int specSize = MeasureSpec.getSize(measureSpec);
        int specMode = MeasureSpec.getMode(measureSpec);
        switch (specMode) {
            case MeasureSpec.AT_MOST:
                result = Math.min(defaultSize, specSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }

    /**
     * Grown by cachedLabel so that the tick labels redrawn every frame reuse the same strings.
     */
    String[] labels = new String[1];

    /**
     * Pixels per dp; stays 1 until updateDensity runs on attach.
     */
    private float density = 1;

    Tracer drawProfiler = new Tracer("FFTViewDraw");

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateDensity();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDensity();
    }

    private void updateDensity() {
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Takes a frequency as a fraction 0..1 of the top bin and returns a pixel column from 0 to
     * graphWidth.
     */
    private float frequencyToX(float f) {
        return FrequencyScaleEvaluator.f2x(frequencyScaleMode, f) * graphWidth;
    }

    /**
     * Returns a view y where a scaled value of 0 sits on the baseline graphHeight - bottomMargin
     * and 1 sits bottomMargin above the top edge; in the mode-10+ branch scaleOffset 0.5 adds no
     * shift, while 0 raises the curve by a whole graph height.
     */
    private float magnitudeToY(float m) {
        float value;
        if (scaleMode < 10) {
            float scaledMagnitude = m / 2 * scaleFactor;
            value = AmplitudeScale.applyScale(scaleMode, scaledMagnitude);
        } else {
            value = AmplitudeScale.applyScale(scaleMode, m) - (scaleOffset * 2 - 1);
        }
        return graphHeight - value * graphHeight - bottomMargin;
    }

    private long frameStart = 0;
    private long frameEnd = 0;
    private boolean unusedFlag = false;
    private Paint peakPaint = new Paint();

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            return;
        }
        drawProfiler.reset();
        drawProfiler.begin("draw");

        viewProfiler.reset();
        viewProfiler.begin("frame");

        // Recomputed in pixels each frame, so a density change shows on the next draw.
        bottomMargin = dpToPx(25);
        topMargin = dpToPx(10);

        if (analyzer == null) {
            return;
        }

        if (!hold) {
            analyzer.record();
        }

        spectrum = analyzer.computeSpectrum();

        if (spectrum == null) {
            return;
        }

        int n = spectrum.length;

        canvas.save();

        // clear screen
        canvas.drawRGB(0, 0, 0);

        // Everything until restore is drawn 10 dp right of the view edge, and the graph width
        // leaves that offset plus 7.5 dp on the right.
        canvas.translate(dpToPx(10), 0);
        graphWidth = (int) (getWidth() - dpToPx(10) - dpToPx(7.5f));
        graphHeight = getHeight();
        float sampleRate = analyzer.getSource().getSampleRate();

        float strokeWidth = dpToPx(1);

        viewProfiler.begin("draw graph");

        // Pairs of x, y with bin 0 at column 0 and the last bin at graphWidth; y is raised by
        // topMargin because the bitmap is later drawn topMargin down.
        if (curvePoints == null || curvePoints.length != n * 2) {
            curvePoints = new float[n * 2];
        }
        for (int i = 0; i < n; ++i) {
            curvePoints[i * 2 + 0] = frequencyToX(i / (float) (n - 1));
            curvePoints[i * 2 + 1] = magnitudeToY(spectrum[i]) - topMargin;
        }

        viewProfiler.begin("resample");
        if (resampled.length != graphWidth) {
            resampled = new float[graphWidth];
        }
        SplineInterpolator.interpolate(curvePoints, resampled);
        viewProfiler.end();

        // Smaller y is higher on screen, so a column whose y is not above either neighbour's is a
        // local peak. Each of four passes takes the highest such column lying at least graphWidth
        // / 8 columns from every peak already found, e.g. 100 columns on an 800-pixel graph.
        if (hold && peakDetection) {
            peaks.clear();
            for (int pass = 0; pass < 4; ++pass) {
                int bestLocalMinimum = -1;
                for (int i = 1; i < resampled.length - 1; ++i) {
                    if (resampled[i] > resampled[i - 1] || resampled[i] > resampled[i + 1]) {
                        continue;
                    }
                    boolean tooClose = false;
                    for (Peak j : peaks) {
                        if (Math.abs(i - j.bin) * 8  < graphWidth) {
                            tooClose = true;
                            break;
                        }
                    }
                    if (!tooClose && (bestLocalMinimum < 0 || resampled[i] < resampled[bestLocalMinimum])) {
                        bestLocalMinimum = i;
                    }
                }
                if (bestLocalMinimum >= 0) {
                    Peak peak = new Peak();
                    peak.bin = bestLocalMinimum;
                    // MathUtils.solveBisection is given the peak's column, the range 0..1, a
                    // tolerance and frequencyToX; its result is used as the peak's fraction of the
                    // top bin.
                    float x_f = MathUtils.solveBisection(peak.bin, 0, 1, 0.00001f, new MathUtils.FloatFunction() {
                        @Override
                        public float apply(float f) {
                            return frequencyToX(f);
                        }
                    });
                    // sampleRate / fftSize is the bin spacing and n - 1 bins span the axis: 44100
                    // Hz, size 4096 and n = 2049 give 10.77 Hz x 2048 = 22050 Hz at x_f = 1, and
                    // 11025 Hz at 0.5.
                    peak.value = Math.round(sampleRate / analyzer.getFftSize() * (n - 1) * x_f);
                    peaks.add(peak);
                }
            }
        }

        // Lowers each column by one stroke width and caps it at graphMax, so once the bitmap sits
        // topMargin down the curve stays out of the bottom margin.
        float graphMax = graphHeight - topMargin - bottomMargin - strokeWidth;
        for (int i = 0; i < resampled.length; ++i) {
            float x = resampled[i] - strokeWidth;
            if (x > graphMax) {
                x = graphMax;
            }
            resampled[i] = x;
        }

        // The old bitmap is recycled to release its pixels before one of the new graph size is
        // created.
        if (graphBitmap == null || graphBitmap.getWidth() != graphWidth || graphBitmap.getHeight() != graphHeight) {
            viewProfiler.begin("alloc bitmap");
            if (graphBitmap != null) {
                graphBitmap.recycle();
                graphBitmap = null;
            }
            graphBitmap = Bitmap.createBitmap(graphWidth, graphHeight, Bitmap.Config.RGB_565);
            bitmapPixels = new int[graphWidth * graphHeight];
            viewProfiler.end();
        }


        viewProfiler.begin("graph");
        GraphRenderer.render(graphBitmap, resampled, strokeWidth);
        viewProfiler.end();

        viewProfiler.begin("draw bitmap");
        canvas.drawBitmap(graphBitmap, 0, topMargin, bitmapPaint);
        viewProfiler.end();

        viewProfiler.end();

        textPaint.setARGB(255, 255, 255, 255);
        textPaint.setStrokeWidth(dpToPx(1.5f));
        textPaint.setTextSize(dpToPx(13));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);


        // draw scale
        textPaint.setARGB(255, 200, 200, 200);
        textPaint.setStrokeWidth(dpToPx(1.5f));
        textPaint.setStyle(Paint.Style.STROKE);


        textPaint.setStyle(Paint.Style.FILL);

        {
            int maxIndex = -1;
            float max = 0;
            for (int i = 1; i < spectrum.length; ++i) {
                if (spectrum[i] > max) {
                    max = spectrum[i];
                    maxIndex = i;
                }
            }
            float fullFrequency = frequencyToX((float) maxIndex / (spectrum.length - 1));
        }

        // Seven ticks at 0, 0.15, ..., 0.90 of the top frequency. Above 1000 Hz the label is
        // rounded to 10 Hz, e.g. about 3308 becomes 3310, and x is recomputed from the rounded
        // value so the tick sits at the frequency it shows; on a log axis ticks are evenly spaced
        // in Hz, not in x.
        for (float f = 0; f < 0.95f; f += 0.15f) {
            float freq = Math.round(f * sampleRate / analyzer.getFftSize() * (n - 1));
            if (freq > 1000) {
                freq = Math.round(freq / 10) * 10;
            }
            float x = frequencyToX(freq * analyzer.getFftSize() / sampleRate / (n - 1));
            textPaint.setARGB(200, 255, 255, 255);
            canvas.drawText(cachedLabel(Math.round(freq)), x, graphHeight - dpToPx(7.5f), textPaint);
            textPaint.setARGB(100, 255, 255, 255);
            canvas.drawLine(x, graphHeight - bottomMargin, x, graphHeight - bottomMargin + dpToPx(4), textPaint);
            textPaint.setARGB(50, 255, 255, 255);
            canvas.drawLine(x, topMargin, x, graphHeight - bottomMargin, textPaint);
        }
        // Right border of the graph area, followed by the baseline and the top line.
        textPaint.setARGB(50, 255, 255, 255);
        canvas.drawLine(graphWidth, topMargin, graphWidth, graphHeight - bottomMargin, textPaint);

        textPaint.setARGB(255, 150, 150, 150);
        textPaint.setStrokeWidth(dpToPx(1.5f));
        canvas.drawLine(0, graphHeight - bottomMargin, graphWidth, graphHeight - bottomMargin, textPaint);


        textPaint.setARGB(255, 80, 80, 80);
        canvas.drawLine(0, topMargin, graphWidth, topMargin, textPaint);

        // Each peak is circled at its column on the clamped curve, shifted back by topMargin into
        // view coordinates, with its frequency written two radii above.
        if (hold && peakDetection) {
            float cs = dpToPx(8);
            textPaint.setTextSize(dpToPx(16));
            textPaint.setTextAlign(Paint.Align.CENTER);
            for (Peak j : peaks) {
                int x_f = j.bin;
                float y_f = resampled[j.bin] + topMargin;
                int value = j.value;
                Log.i("POINT", "" + x_f + " " + y_f + " " + value);
                textPaint.setARGB(128, 0, 255, 255);
                canvas.drawCircle(x_f, y_f, cs, textPaint);
                canvas.drawText("" + value, x_f, y_f - cs - cs, textPaint);
            }
        }

        canvas.restore();

        // Now in untranslated view coordinates: a black band across the full width hides anything
        // drawn over the top margin, such as high peak labels.
        textPaint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, getWidth(), topMargin - 1, textPaint);

        // Scheduling the next frame from inside onDraw keeps a live view redrawing; when held,
        // only a setter's invalidate brings another frame.
        if (!hold) {
            invalidate();
        }

        viewProfiler.end();

        drawProfiler.end();
    }

    private class Peak {
        int bin;
        int value;
    }

    /**
     * Returns the same String for an integer on every call; an index past the end replaces the
     * array with (i + 1) * 2 slots, e.g. 3310 gives 6622, without carrying the earlier strings
     * over.
     */
    String cachedLabel(int i) {
        String label;
        if (i >= labels.length) {
            labels = new String[(i + 1) * 2];
        }
        if (labels[i] != null) {
            label = labels[i];
        } else {
            labels[i] = "" + i;
            label = labels[i];
        }
        return label;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = 50;
        int desiredHeight = 50;

        int width = measureDimension(widthMeasureSpec, desiredWidth);
        int height = measureDimension(heightMeasureSpec, desiredHeight);

        setMeasuredDimension(width, height);
    }


    /**
     * Every setter below invalidates, so its change appears on the next onDraw, which is also the
     * only way a held view redraws.
     */
    public void setAnalyzer(Analyzer analyzer) {
        this.analyzer = analyzer;
        invalidate();
    }

    public synchronized void setFrequencyScaleMode(int mode) {
        this.frequencyScaleMode = mode;
        invalidate();
    }

    public void setHold(boolean b) {
        hold = b;
        invalidate();
    }

    public boolean getHold() {
        return hold;
    }

    public void setPeakDetection(boolean checked) {
        this.peakDetection = checked;
        invalidate();
    }

    public void setScaleMode(int scaleMode) {
        Log.i("FFTView", "scale mode " + scaleMode);
        this.scaleMode = scaleMode;
        invalidate();
    }

    /**
     * value is the multiplier used by amplitude modes below 10, offset the shift used from mode 10
     * upward.
     */
    public void setScaling(float value, float offset) {
        this.scaleFactor = value;
        this.scaleOffset = offset;
        invalidate();
    }

    public float dpToPx(float dp) {
        return dp * density;
    }

    /**
     * Holds 2n floats, reallocated in onDraw only when the bin count changes.
     */
    float[] curvePoints;
}
