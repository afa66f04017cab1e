/*
 * Wraps one inflated popup that is attached to the map at a geographic point and removed by hide
 * or by clicking the popup itself. show anchors it by its bottom centre, pans the map, and a
 * second later asks the mapper to update its centre; isVisible records whether the popup is
 * attached.
 */
package com.lorranix.android.mapper;

import android.graphics.Point;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.lorranix.android.util.ProjectUtil;

class PropertyBubble {
	boolean isVisible = false;

	MapView parent;
	View popup;
	SearchMapper mapper;

	PropertyBubble(int layout, MapView parent, SearchMapper mapper) {

		this.parent = parent;
		this.mapper = mapper;
		popup = mapper.getLayoutInflater().inflate(layout, parent, false);
		popup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});
	}

	View getView() {
		return (popup);
	}

	void show(GeoPoint loc) {
		MapView.LayoutParams params = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, loc,
				MapView.LayoutParams.BOTTOM_CENTER);
		params.mode = 0;

		popup.setVisibility(View.VISIBLE);

		// Detaches a popup already on the map first, since a view that has a parent cannot be
		// added again.
		hide();
		parent.addView(popup, params);
		
		// shift the map so the bubble is not hidden under the header
		Projection proj = SearchMapper._mapper.getProjection();
		Point sp = new Point();
		proj.toPixels(loc, sp);
		parent.getController().animateTo(proj.fromPixels(sp.x, sp.y - ProjectUtil.getHeaderHeight()));
		
		parent.postDelayed(new Runnable() {
			@Override
			public void run() {
				mapper.updateMapCenter();

			}
		}, 1000);
		isVisible = true;
	}

	void hide() {

		if (isVisible) {
			isVisible = false;
			parent.removeView(popup);
		}

	}

}
