// Stand-in for the Crystal single-thumb seekbar: keeps its range and value, dragging moves the thumb.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarFinalValueListener;

public class CrystalSeekbar extends View {
	private float minValue = 0;
	private float maxValue = 100;
	private float minStartValue = 0;
	private float value = 0;
	private OnSeekbarChangeListener changeListener;
	private OnSeekbarFinalValueListener finalValueListener;

	public CrystalSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CrystalSeekbar setMaxValue(float maxValue) {
		this.maxValue = maxValue;
		return this;
	}

	/** Takes effect on apply(). */
	public CrystalSeekbar setMinStartValue(float minStartValue) {
		this.minStartValue = minStartValue;
		return this;
	}

	public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
		changeListener = listener;
	}

	public void setOnSeekbarFinalValueListener(OnSeekbarFinalValueListener listener) {
		finalValueListener = listener;
	}

	/** Moves the thumb to the start value, kept within the range, and reports the change. */
	public void apply() {
		moveTo(minStartValue);
	}

	private void moveTo(float newValue) {
		value = Math.max(minValue, Math.min(maxValue, newValue));
		if (changeListener != null)
			changeListener.valueChanged(value);
		invalidate();
	}

	/** The thumb follows the finger along the width; lifting it reports the final value. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		moveTo(minValue + (maxValue - minValue) * event.getX() / Math.max(1, getWidth()));
		if (event.getAction() == MotionEvent.ACTION_UP && finalValueListener != null)
			finalValueListener.finalValue(value);
		return true;
	}
}
