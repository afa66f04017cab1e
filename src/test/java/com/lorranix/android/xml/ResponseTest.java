/*
 * Reads the local server's login and address answers into Response with simple-xml's Persister,
 * and checks the fields the app uses. The login answer gives the main menu with its grid and
 * flyout segments, the branding, the app config and the sign-in actions. Its grid then feeds a
 * MenuAdapter whose row views are reused. The address answers show how Address prints itself, how
 * it builds its URL string, and which addresses count as valid.
 */
package com.lorranix.android.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import com.lorranix.android.Host;
import com.lorranix.android.MenuAdapter;
import com.lorranix.android.lib.R;

/** The stand-in server's answers, as it sends them, read by simple-xml into Response as DataProvider reads them. */
@RunWith(RobolectricTestRunner.class)
public class ResponseTest {

	private static Response read(String request) throws Exception {
		// try-with-resources closes the server stream even when parsing throws.
		try (InputStream in = new URL("http://localhost:" + Host.server().port() + "/" + request).openStream()) {
			return new Persister().read(Response.class, in);
		}
	}

	@Test
	public void loginAnswerGivesMenuBrandingAndAppConfig() throws Exception {
		Response login = read("Register.action;jsessionid=?guid=abc123&deviceType=Android");
		MainMenu main = login.getMainMenu();
		assertTrue(main.isVirgin());
		// The first menu item holds a submenu, and that submenu's first item is the GPS search.
		assertEquals("GPS_SEARCH", main.getMenu().getMenuItems().get(0).getMenu().getMenuItems().get(0).getMenuType());
		List<MenuItem> grid = main.getMenu().getMenuItemsBySegment(Menu.GRID_SEGMENT);
		assertEquals(6, grid.size());
		// One menu is split by segment: 6 items go to the home grid and 25 to the flyout.
		assertEquals(25, main.getMenu().getMenuItemsBySegment(Menu.FLYOUT_SEGMENT).size());

		BrandingInfo brand = login.getBrinfo();
		assertEquals("#B40101", brand.getHeaderColor());
		assertEquals("2", brand.getContactInfo().getLeadFormType());
		assertTrue(brand.getMasterImage() instanceof HomeBrandInfoImage);
		assertEquals("4", login.getAppConfig().getValue("DETAIL_SCREEN_TEMPLATE"));
		// A missing key gives null, not an exception.
		assertNull(login.getAppConfig().getValue("NO_SUCH_KEY"));
		AuthenticationAction user = login.getAuthenticate().getAuthenticationActionList().get(0);
		assertEquals("3", user.getTemplate());
		assertEquals("SignIn.action", user.getActionList().get(0).getUrl());

		// a home screen's list of menu rows: each row is the layout, filled by populateView, reused when handed back
		MenuAdapter rows = new MenuAdapter(grid, Host.app(), R.layout.home_menu_list_item) {
			@Override
			protected View populateView(int position, View v, ViewGroup parent) {
				((TextView) v.findViewById(R.id.menuItem)).setText(((MenuItem) getItem(position)).getName());
				return v;
			}
		};
		// With no view to reuse, the adapter inflates home_menu_list_item; position 5 is the
		// grid's sixth and last item.
		View row = rows.getView(5, null, null);
		assertEquals("Call Us", ((TextView) row.findViewById(R.id.menuItem)).getText().toString());
		// Handing the row back returns that same view, refilled for position 0.
		assertSame(row, rows.getView(0, row, null));
		assertEquals("Homes Near Me", ((TextView) row.findViewById(R.id.menuItem)).getText().toString());
	}

	@Test
	public void standardizedAddressesReadAsTheSearchScreensUseThem() throws Exception {
		Address street = read("StandardizeAddress.action?address=405%20E%20Main").getAddresses().getAddressList().get(0);
		// AddressList splits "number street, city state" again
		assertEquals("405 E Main St, Round Rock TX", street.toString());
		// toURLString joins street, city, state, zip, latitude and longitude as key=value pairs
		// with "&", and leaves spaces unencoded.
		assertEquals("street=405 E Main St&city=Round Rock&state=TX&zip=78664&latitude=30.5090&longitude=-97.6760",
				street.toURLString());
		Address city = read("StandardizeAddress.action?address=denver").getAddresses().getAddressList().get(0);
		assertEquals("Denver CO", city.toString());
		assertTrue(city.isValid());

		// a voice result with only a street number is dropped by VoiceRecognitionActivity
		Address number = new Address();
		number.setStreet("12");
		// A bare street number fails isValid, while the Denver address above passes with no street
		// at all.
		assertFalse(number.isValid());
	}
}
