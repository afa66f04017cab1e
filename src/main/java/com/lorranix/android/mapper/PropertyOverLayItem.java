/*
 * Map item with an empty title and snippet whose single drawable is the place's thumbnail when one
 * is given, otherwise the fallback marker.
 */
package com.lorranix.android.mapper;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

class PropertyOverLayItem extends OverlayItem {
	Drawable marker = null;
	SearchMapper mapperActivity = null;
	
	BitmapDrawable bm = null;
	Bitmap bitmapf = null;
	PropertyOverLayItem(GeoPoint point, Drawable marker_blue, Drawable thumbnailOpt,
			SearchMapper mapperActivity) {
		super(point, "", "");
		if (thumbnailOpt!=null) {
			marker = thumbnailOpt;
		} else {
			marker = marker_blue;
		}
		this.mapperActivity = mapperActivity;
	}

	public Drawable getMyMarker() {
		return marker;
	}
	public void setMyMarker(BitmapDrawable marker) {
		this.marker = marker;
	}
	/**
	 * Ignores the state bits, so focused, pressed and normal items all draw the same drawable.
	 */
	public Drawable getMarker(int stateBitset) {
		return marker;
	}
	
}
