// Stand-in for the Maps v2 map fragment: a plain FrameLayout view that feeds its size and touches to a GoogleMap stand-in.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext()) {
			/** The first layout, and each resize, shows the map and so reports the camera. */
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				map.reportCameraChange();
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return map.onTouchEvent(event);
			}
		};
		map = new GoogleMap(view);
		return view;
	}

	/** The map, or null before the fragment's view exists. */
	public GoogleMap getMap() {
		return map;
	}
}
