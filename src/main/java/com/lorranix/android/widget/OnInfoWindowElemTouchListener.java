package com.lorranix.android.widget;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for a button inside a map info window. The window is drawn as a picture, so the
 * button gets its touches from MapWrapperLayout; a press is shown by redrawing the window, and a
 * release inside the button calls onClickConfirmed with the marker whose window it is.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {

	private final View view;
	private Marker marker;
	private boolean pressed = false;

	public OnInfoWindowElemTouchListener(View view) {
		this.view = view;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	public boolean onTouch(View v, MotionEvent event) {
		boolean inside = event.getX() >= 0 && event.getX() <= view.getWidth()
				&& event.getY() >= 0 && event.getY() <= view.getHeight();
		boolean click = false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(inside);
			break;
		case MotionEvent.ACTION_MOVE:
			setPressed(pressed && inside);
			break;
		case MotionEvent.ACTION_UP:
			click = pressed && inside;
			setPressed(false);
			if (click && marker != null) {
				onClickConfirmed(view, marker);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			break;
		}
		return pressed || click;
	}

	private void setPressed(boolean pressed) {
		if (this.pressed == pressed)
			return;
		this.pressed = pressed;
		view.setPressed(pressed);
		// The info window is a snapshot, so it is shown again to draw the new button state.
		if (marker != null && marker.isInfoWindowShown()) {
			marker.showInfoWindow();
		}
	}

	protected abstract void onClickConfirmed(View v, Marker marker);
}
