// Stand-in for the Maps v1 map view: keeps centre, zoom and overlays, places child views at their GeoPoints and pans on drag; draws no map.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = MIN_ZOOM;
	/** A zoomToSpan asked for before the view had a size: {latSpanE6, lonSpanE6}. */
	int[] pendingSpan;
	public boolean builtInZoomControls;
	public boolean satellite;
	public boolean traffic;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private ZoomButtonsController zoomButtonsController;
	private int downX, downY, lastX, lastY;
	private final Runnable relayout = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	/** Places a child so that its bottom centre sits on point, the one alignment the app uses. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 81;
		/** 0 keeps the child at its point on the map as the map moves. */
		public int mode;
		public GeoPoint point;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
		}
	}

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/** The live list: overlays later in it are on top. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public ZoomButtonsController getZoomButtonsController() {
		if (zoomButtonsController == null)
			zoomButtonsController = new ZoomButtonsController(this) {
				private final ZoomControls controls = new ZoomControls(getContext());

				/** The +/- buttons, which tell the listener. */
				@Override
				public View getZoomControls() {
					return controls;
				}

				/** Shows or hides the +/- buttons. */
				@Override
				public void setVisible(boolean visible) {
					controls.setVisibility(visible ? VISIBLE : GONE);
				}

				@Override
				public boolean isVisible() {
					return controls.getVisibility() == VISIBLE;
				}

				@Override
				public void setOnZoomListener(final OnZoomListener listener) {
					super.setOnZoomListener(listener);
					controls.setOnZoomInClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onZoom(true);
						}
					});
					controls.setOnZoomOutClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onZoom(false);
						}
					});
				}
			};
		return zoomButtonsController;
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public void setSatellite(boolean on) {
		satellite = on;
	}

	public void setTraffic(boolean on) {
		traffic = on;
	}

	/**
	 * Sets centre and zoom, the zoom kept within its levels; returns whether the zoom changed.
	 * Child views are placed again on the UI thread, as callers may be on other threads.
	 */
	boolean moveTo(GeoPoint newCenter, int newZoom) {
		int oldZoom = zoom;
		center = newCenter;
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
		post(relayout);
		postInvalidate();
		return zoom != oldZoom;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingSpan != null) {
			controller.zoomToSpan(pendingSpan[0], pendingSpan[1]);
			pendingSpan = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			Point p = new Point(w / 2, h);
			if (child.getLayoutParams() instanceof LayoutParams)
				getProjection().toPixels(((LayoutParams) child.getLayoutParams()).point, p);
			child.layout(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
		}
	}

	/**
	 * Overlays see each touch first, top one first, and may consume it. Otherwise a drag pans the
	 * map and a tap is offered to the overlays, top one first, until one handles it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this))
				return true;
		}
		int x = (int) event.getX(), y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			moveTo(getProjection().fromPixels(getWidth() / 2 - (x - lastX), getHeight() / 2 - (y - lastY)), zoom);
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(x - downX) < slop && Math.abs(y - downY) < slop) {
				GeoPoint point = getProjection().fromPixels(x, y);
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(point, this))
						break;
				}
			}
			break;
		}
		return true;
	}
}
