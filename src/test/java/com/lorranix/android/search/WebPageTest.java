/*
 * Opens menu web pages and checks how SAWebView loads them and handles their links. Mortgage
 * Calculator loads from the local server with the session id in the URL and an Accept-Language
 * header. It shows its header bar and offers a single Home menu item. Its WebViewClient turns
 * tel:, mailto:, sms: and the market login link into intents and loads server pages itself. It
 * finishes the screen on the app's exitwebview link. Market Report loads the same way but hides
 * the header bar.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import com.lorranix.android.Host;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.lib.R;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

	@Test
	public void menuWebPagesLoadWithTheirExtrasAndLinksDoWhatTheyName() throws Exception {
		Activity home = Host.home();
		Menus.choose(home, "Mortgage Calculator");
		Activity web = Host.next(10000);
		assertEquals(SAWebView.class, web.getClass());
		WebView view = (WebView) web.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(view);
		String base = "http://localhost:" + Host.server().port() + "/";
		// The session id is a ;jsessionid= path parameter ahead of the query, so the expected
		// prefix ends with "?".
		assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().startsWith(base + "Mortgage.jsp;jsessionid=" + DataProvider._jsessionid + "?"));
		assertTrue(shadow.getLastAdditionalHttpHeaders().containsKey("Accept-Language"));
		assertEquals(View.VISIBLE, web.findViewById(R.id.HeaderBar).getVisibility());
		RoboMenu menu = new RoboMenu(web);
		assertTrue(web.onCreateOptionsMenu(menu));
		assertEquals(1, menu.size());
		assertEquals("Home", menu.getItem(0).getTitle().toString());

		WebViewClient client = shadow.getWebViewClient();
		// True means the client handled the link itself; the dial intent is then the next one
		// started.
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:5125550160"));
		Intent dial = Host.nextIntent(5000);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5125550160", dial.getDataString());
		for (String link : new String[] {"mailto:jamie.rivera@lorranix-realty.example", "sms:5125550111"}) {
			assertTrue(client.shouldOverrideUrlLoading(view, link));
			Intent open = Host.nextIntent(5000);
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals(link, open.getDataString());
		}
		assertTrue(client.shouldOverrideUrlLoading(view, "market://details?type=LOGIN&id=com.lorranix.android.kw"));
		assertEquals("ProAuthenticate", Host.nextIntent(5000).getAction());
		// False lets the WebView load the page, so the About URL becomes the last one loaded.
		assertFalse(client.shouldOverrideUrlLoading(view, base + "About.jsp?"));
		assertEquals(base + "About.jsp?", shadow.getLastLoadedUrl());
		assertFalse(web.isFinishing());
		// A link whose scheme is the app's package name and whose host is exitwebview finishes the
		// screen.
		assertTrue(client.shouldOverrideUrlLoading(view, home.getPackageName() + "://exitwebview"));
		assertTrue(web.isFinishing());

		Menus.choose(home, "Market Report");
		Activity report = Host.next(10000);
		assertTrue(shadowOf((WebView) report.findViewById(R.id.webview)).getLastLoadedUrl().startsWith(base + "Market.jsp;jsessionid="));
		assertEquals(View.GONE, report.findViewById(R.id.HeaderBar).getVisibility());
	}
}
