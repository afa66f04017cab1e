package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.results.PhotoShow;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	@Test
	public void galleryStepsThroughPlacesAndOpensAPhoto() throws Exception {
		android.app.TabActivity tabs = Results.search("FOR_SALE", "city=Austin&state=TX", 15, 1, 10);
		Activity photos = Results.tab(tabs);
		assertEquals(View.INVISIBLE, photos.findViewById(R.id.preiousPropertyLayout).getVisibility()); // the first place
		Host.waitFor(() -> Host.texts(photos.findViewById(R.id.propertyDetails)).contains("Units:1504"), 10000); // the building's units, fetched

		photos.findViewById(R.id.nextPropertyLayout).performClick();
		Host.waitFor(() -> Host.texts(photos.findViewById(R.id.propertyDetails)).contains("Year Built\n2008"), 10000); // its details, fetched
		assertTrue(Host.texts(photos.getWindow().getDecorView()).startsWith("Prev\n$1,250,000\n100 Congress Ave"));
		Gallery g = photos.findViewById(R.id.photos);
		assertEquals(4, g.getAdapter().getCount());

		g.performItemClick(null, 1, 1);
		Activity show = Host.next(10000);
		assertEquals(PhotoShow.class, show.getClass());
		assertTrue(Host.texts(show.getWindow().getDecorView()).startsWith("100 Congress Ave\nAustin, TX 78701\n$1,250,000"));
	}
}
