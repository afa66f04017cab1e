package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lorranix.android.Host;
import com.lorranix.android.kw.lib.R;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

	@Test
	public void swipedOrTappedPhotoOpensFullScreenAtThatPhoto() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		Activity list = Listings.list("78704");
		// PropertyDetailsV2 (the stand-in's template): the pager's arrow, then a tap on the photo.
		Activity d = Listings.open(list, 1);
		ViewPager pager = d.findViewById(R.id.photos);
		assertEquals(3, pager.getAdapter().getCount());
		d.findViewById(R.id.nextImage).performClick();
		assertEquals(1, pager.getCurrentItem());
		Activity big = tapPhoto(d, pager);
		assertEquals(BigPhotoGallery.class, big.getClass());
		assertEquals("2 of 3", ((TextView) big.findViewById(R.id.count)).getText().toString());
		assertEquals(1, ((ViewPager) big.findViewById(R.id.photos)).getCurrentItem());
		assertTrue(Listings.texts(big).contains("1510 Travis Heights Blvd"));
		// ResultDetailNew's gallery row opens the same gallery at the tapped photo.
		Listings.config("DETAIL_SCREEN_TEMPLATE", "1");
		d = Listings.open(list, 1);
		shadowOf(Listings.view(d, Gallery.class)).performItemClick(2);
		big = Host.next(10000);
		assertEquals("3 of 3", ((TextView) big.findViewById(R.id.count)).getText().toString());
		// ResultDetail opens PhotoShow by class at the tapped photo.
		Listings.config("DETAIL_SCREEN_TEMPLATE", "0");
		d = Listings.open(list, 1);
		Listings.see(d, "1510 Travis Heights Blvd");
		shadowOf(Listings.view(d, Gallery.class)).performItemClick(2);
		Activity show = Host.next(10000);
		assertEquals(PhotoShow.class, show.getClass());
		assertEquals(2, ((ViewPager) show.findViewById(R.id.photos)).getCurrentItem());
	}

	/** Taps the photo on the pager's current page (pages are added in order as the pager fills). */
	private static Activity tapPhoto(Activity d, ViewPager pager) throws Exception {
		pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.listingPhoto).performClick();
		return Host.next(10000);
	}
}
