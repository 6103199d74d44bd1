/*
 * Draws a vertical column of count bars, highlights the bar at index value and lets a finger drag
 * that selection. Every change of value is reported to the registered OnValueChangedListener.
 * onDraw and onTouchEvent share one layout: the bars fill the middle fillRatio of the height,
 * offset by half the unused part, so a touch at some y selects the bar drawn there. The pressed
 * flag, held from down until up or cancel, switches the bars to the pressed paints and adds a
 * background band.
 */
package com.xyz.fft;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class FrequencyBar extends View {
    private int count = 8;
    private OnValueChangedListener listener;
    /**
     * Selected index, kept within 0..count - 1 by touch handling and setCount.
     */
    private int value = 4;
    private boolean pressed;
    private Paint backgroundPaint = new Paint();
    private Paint barPaint = new Paint();
    private Paint selectedPaint = new Paint();
    private Paint dimPaint = new Paint();
    private Paint activeDimPaint = new Paint();
    private float fillRatio = 0.9f;
    private float barWidthRatio = 0.3f;

    public FrequencyBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(0x08FFFFFF);
        barPaint.setColor(0x18FFFFFF);
        dimPaint.setColor(0x22FFFFFF);
        selectedPaint.setColor(0x5500FFFF);
        activeDimPaint.setColor(0x6600FFFF);
        pressed = false;
    }

    private void notifyValueChanged() {
        if (listener != null) {
            listener.onValueChanged(this, value);
        }
    }

    public int getCount() {
        return count;
    }

    public OnValueChangedListener getOnValueChangedListener() {
        return listener;
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (pressed) {
            canvas.drawRect(0, getHeight() * (1 - fillRatio) * 0.25f, getWidth(), getHeight() * MathUtils.lerp(1, fillRatio, 0.25f), backgroundPaint);
        }

        // Shifts down by half the unused height, e.g. 20 px of a 400 px view at fillRatio 0.9, the
        // same offset onTouchEvent subtracts from the touch y.
        canvas.translate(0, getHeight() * (1 - fillRatio) * 0.5f);

        float barWidth = getWidth() * barWidthRatio;

        float l = getWidth() * 0.5f - barWidth * 0.5f;
        float r = getWidth() * 0.5f + barWidth * 0.5f;
        for (int i = 0; i < count; ++i) {
            Paint p;
            if (i == value) {
                p = pressed ? activeDimPaint : selectedPaint;
            } else {
                p = pressed ? dimPaint : barPaint;
            }
            // Bar i is centred in slot i of height getHeight() * fillRatio / count and fills 90 %
            // of it; with a 400 px view and count 8 the slots are 45 px and the bars 40.5 px.
            float y = getHeight() * fillRatio * (i + 0.5f) / count;
            float width = getHeight() * fillRatio * 0.9f / count;
            canvas.drawRect(l, y - width * 0.5f, r, y + width * 0.5f, p);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            // ACTION_DOWN sets pressed and then also falls into the selection switch below, so a
            // tap selects immediately.
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                invalidate();
                break;
        }
        if (pressed) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    float y = event.getY() - getHeight() * (1 - fillRatio) * 0.5f;
                    // For a touch at 200 px of 400: (200 - 20) x 8 / 360 = 4. Touches above or
                    // below the bars clamp to the first or last index.
                    int v = (int) Math.floor(y * count / (getHeight() * fillRatio));
                    Log.i("F", "" + v);
                    if (v < 0) {
                        v = 0;
                    }
                    if (v >= count) {
                        v = count - 1;
                    }

                    if (v != value) {
                        value = v;
                        invalidate();
                        notifyValueChanged();
                    }
                    break;
            }
        }
        // Returning true keeps this view receiving the gesture's later move and up events.
        return true;
    }

    /**
     * Clamps value into the new range, falling to 0 when i is 0 or less, and notifies the listener
     * on any count change, even when value stays the same.
     */
    public void setCount(int i) {
        if (i == count) {
            return;
        }
        this.count = i;
        if (value >= i) {
            value = i - 1;
        }
        if (value < 0) {
            value = 0;
        }
        notifyValueChanged();
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
        invalidate();
    }

    /**
     * No range check here; callers pass an index within 0..count - 1.
     */
    public void setValue(int value) {
        if (value != this.value) {
            this.value = value;
            invalidate();
            notifyValueChanged();
        }
    }

    public interface OnValueChangedListener {
        void onValueChanged(FrequencyBar frequencyBar, int value);
    }
}
