package com.lorranix.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.HomeActivity;
import com.lorranix.android.Host;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.ErrorAction;
import com.lorranix.android.widget.pagescroll.ViewFlow;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.MenuItem;

/** Each home template, reached by the Home intent with its template category, shows the stand-in's menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeTemplatesTest {

	@Test
	public void eachTemplateShowsTheMenu() throws Exception {
		Activity home = Host.home();
		// Templates 2, 1 and 0 regroup the login menu, so they come last (a build has only one template).
		String[] templates = {"4", "5", "6", "7", "8", "9", "10", "2", "1", "0"};
		String[] classes = {"HomeScreen4", "HomeScreen5", "HomeScreen6", "HomeScreen7", "HomeScreen8", "HomeScreen9",
				"HomeScreen10", "KWHomeScreen2", "HomeScreen1", "MenuListNew"};
		for (int t = 0; t < templates.length; t++) {
			// a fresh login response, as a build of that template gets
			SearchProvider.getInstance().getLoginServerResp().getMainMenu().setVirgin(true);
			Intent intent = new Intent("Home").addCategory(templates[t]).addCategory(home.getPackageName());
			Activity a = Host.start(intent);
			assertEquals(classes[t], a.getClass().getSimpleName());
			View root = a.getWindow().getDecorView();
			ViewFlow flow = (ViewFlow) a.findViewById(R.id.viewflow);
			if (flow != null) {
				// 24 leaf items, 9 (template 1) or 6 (template 2) to a page
				assertEquals(templates[t].equals("1") ? 3 : 5, flow.getAdapter().getCount());
				assertEquals(View.VISIBLE, a.findViewById(R.id.viewflowindic).getVisibility());
				assertTrue(((ViewGroup) flow).getChildCount() > 0);
			} else {
				String names = names(root, new StringBuilder());
				assertTrue(classes[t] + ": " + names, names.contains("Homes Near Me,") && names.contains("Map Search,"));
				assertTrue(classes[t] + ": " + names, templates[t].equals("4") || names.contains("Share This App,"));
			}
			if (templates[t].equals("9")) {
				assertTrue(Host.texts(root).contains("Saved Properties\nSaved Searches"));
			}
		}
	}

	@Test
	public void aLoginAnswerWithNoMenuOpensTheErrorScreen() throws Exception {
		Activity home = Host.home();
		// a login answer whose main menu holds no menu, met by a home with no menu yet (as in a new process)
		SearchProvider.getInstance().getLoginServerResp().setMainMenu(new MainMenu());
		HomeActivity.curMenu = null;
		Host.start(new Intent("Home").addCategory("1").addCategory(home.getPackageName()));
		Activity error = Host.next(10000);
		assertEquals(ErrorAction.class, error.getClass());
		assertEquals(home.getString(R.string.session_error), shadowOf(Host.alert()).getMessage().toString());
	}

	/** Names of the menu items that the screen's lists hold. */
	static String names(View v, StringBuilder out) {
		if (v instanceof AdapterView) {
			Adapter ad = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; ad != null && i < ad.getCount(); i++) {
				if (ad.getItem(i) instanceof MenuItem) {
					out.append(((MenuItem) ad.getItem(i)).getName()).append(",");
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				names(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out.toString();
	}
}
