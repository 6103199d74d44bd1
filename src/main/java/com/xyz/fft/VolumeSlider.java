/*
 * Vertical slider view that keeps a value in [0, 1] and reports each change to one listener. A
 * touch at the top gives 0 and a touch at the bottom gives 1. The track fills the middle 90% of
 * the height and 30% of the width. A band of fixed height marks the value, with the regions above
 * and below it filled in separately. The touched flag switches every part to a more opaque paint
 * while a finger is down.
 */
package com.xyz.fft;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class VolumeSlider extends View {
	
	/**
	 * Starts at the midpoint, and is clamped to [0, 1] by both touch input and setValue.
	 */
	private float value = 0.5f;
	private boolean touched;
	private VolumeSlider.OnValueChangedListener onValueChangedListener;
	private Paint highlightPaint = new Paint();
	private Paint upperPaint = new Paint();
	private Paint middlePaint = new Paint();
	private Paint upperActivePaint = new Paint();
	private Paint middleActivePaint = new Paint();
	private Paint lowerPaint = new Paint();
	private Paint lowerActivePaint = new Paint();
	
	private float heightFraction = 0.9f;
	private float widthFraction = 0.3f;
	
	public VolumeSlider(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// Each active paint uses the same color as its idle paint with a higher alpha byte, so a
		// touch makes the section more opaque without changing its hue.
		highlightPaint.setColor(0x08FFFFFF);
		upperPaint.setColor(0x11000000 | 0xFFFFFF);
		upperActivePaint.setColor(0x22000000 | 0xFFFFFF);
		middlePaint.setColor(0x55000000 | 0x00FFFF);
		middleActivePaint.setColor(0x66000000 | 0x00FFFF);
		lowerPaint.setColor(0x22000000 | 0xFFFFFF);
		lowerActivePaint.setColor(0x33000000 | 0xFFFFFF);
		touched = false;
	}
	
	private void notifyValueChanged() {
		if (this.onValueChangedListener != null) {
			this.onValueChangedListener.onValueChanged(this, this.value);
		}
	}
	
	public VolumeSlider.OnValueChangedListener getOnValueChangedListener() {
		return this.onValueChangedListener;
	}

	public float getValue() {
		return this.value;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The origin is moved to the view center, so every rectangle below is laid out
		// symmetrically around 0.
		canvas.translate(0.5f * getWidth(), 0.5f * getHeight());
		
		float w = widthFraction * getWidth();
		float h = heightFraction * getHeight();
		float hw = 0.5f * w;
		float hh = 0.5f * h;

		if (touched) {
			// draw highlight
			float hw2 = -0.5f * getWidth();
			// The highlight spans the whole width, and reaches vertically halfway between the
			// track edge and the view edge.
			canvas.drawRect(hw2, MathUtils.lerp(-hh, -0.5f * getHeight(), 0.5f), -hw2, MathUtils.lerp(hh, 0.5f * getHeight(), 0.5f), highlightPaint);
		}
		
		// The band edges run from (-hh, -0.85hh) at value 0 to (0.85hh, hh) at value 1. The band
		// is 0.15hh tall at both ends, and it stays inside the track.
		float y1 = MathUtils.lerp(-hh, 0.85f * hh, value);
		float y2 = MathUtils.lerp(-0.85f * hh, hh, value);
		// draw upper section
		canvas.drawRect(-hw, -hh, hw, y1, touched?upperActivePaint:upperPaint);
		// draw lower section
		canvas.drawRect(-hw, y2, hw, hh, touched?lowerActivePaint:lowerPaint);
		// draw middle section
		canvas.drawRect(-hw, y1, hw, y2, touched?middleActivePaint:middlePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		switch (action){
			case MotionEvent.ACTION_DOWN:
				touched = true;
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touched = false;
				invalidate();
				break;
		}

		// The value is only updated while a finger is down, and only on down and move events. Up
		// and cancel just clear the highlight.
		if (touched) {
			switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					float hh = 0.5f * heightFraction * getHeight();
					float min = 0.5f*getHeight()-hh;
					float max = 0.5f*getHeight()+hh;
					// The touch y is mapped onto the track span, which excludes the 5% margins.
					// For example, with a height of 200 the track runs from 10 to 190, so y = 100
					// gives 0.5 and y = 5 clamps to 0.
					float value = (event.getY()-min)/(max-min);
					if (value < 0)
						value = 0;
					if (value > 1)
						value = 1;
					// Redraws and notifies only when the clamped value differs, so a drag beyond
					// either end sends no repeated callbacks.
					if (value != this.value) {
						this.value = value;
						invalidate();
						notifyValueChanged();
					}
					break;
			}
		}

		// Always returns true so that this view keeps receiving the move and up events of a
		// gesture it has started.
		return true;
	}

	public void setOnValueChangedListener(VolumeSlider.OnValueChangedListener onValueChangedListener) {
		this.onValueChangedListener = onValueChangedListener;
	}

	/**
	 * Clamps the value into [0, 1]. Any change redraws the slider and notifies the listener, just
	 * as a touch does.
	 */
	public void setValue(float value) {
		if (value != this.value) {
			if (value < 0)
				value = 0;
			if (value > 1)
				value = 1;
			this.value = value;
			invalidate();
			notifyValueChanged();
		}
	}

	public interface OnValueChangedListener {
		void onValueChanged(VolumeSlider sender, float value);
	}
}
