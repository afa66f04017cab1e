// Stand-in for the Crystal two-thumb range seekbar: keeps its range and values, dragging moves the nearer thumb.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

public class CrystalRangeSeekbar extends View {
	private float minValue = 0;
	private float maxValue = 100;
	private float minStartValue = 0;
	private float maxStartValue = 100;
	private float selectedMin = 0;
	private float selectedMax = 100;
	private boolean draggingMax;
	private OnRangeSeekbarChangeListener changeListener;
	private OnRangeSeekbarFinalValueListener finalValueListener;

	public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CrystalRangeSeekbar setMaxValue(float maxValue) {
		this.maxValue = maxValue;
		return this;
	}

	/** Takes effect on apply(). */
	public CrystalRangeSeekbar setMinStartValue(float minStartValue) {
		this.minStartValue = minStartValue;
		return this;
	}

	/** Takes effect on apply(). */
	public CrystalRangeSeekbar setMaxStartValue(float maxStartValue) {
		this.maxStartValue = maxStartValue;
		return this;
	}

	public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
		changeListener = listener;
	}

	public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
		finalValueListener = listener;
	}

	/** Moves both thumbs to the start values, kept within the range, and reports the change. */
	public void apply() {
		selectedMin = clamp(minStartValue);
		selectedMax = Math.max(selectedMin, clamp(maxStartValue));
		changed();
	}

	private float clamp(float v) {
		return Math.max(minValue, Math.min(maxValue, v));
	}

	private void changed() {
		if (changeListener != null)
			changeListener.valueChanged(selectedMin, selectedMax);
		invalidate();
	}

	/**
	 * Touching picks the thumb nearer the finger, which then follows it along the width without
	 * passing the other thumb; lifting reports the final values.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float v = clamp(minValue + (maxValue - minValue) * event.getX() / Math.max(1, getWidth()));
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			draggingMax = Math.abs(v - selectedMax) < Math.abs(v - selectedMin);
		if (draggingMax)
			selectedMax = Math.max(selectedMin, v);
		else
			selectedMin = Math.min(selectedMax, v);
		changed();
		if (event.getAction() == MotionEvent.ACTION_UP && finalValueListener != null)
			finalValueListener.finalValue(selectedMin, selectedMax);
		return true;
	}
}
