/*
 * Drives a search bar's free-text address field and a country, province and city picker inside an
 * AppActivity. setupAddressField wires the text watchers, the search key and the country flag; a
 * flag tap loads refine settings through a SearchRunnable, and setupCountrySelection then opens
 * the country dialog. Picking a non-US country hides the address field and chains into a province
 * dialog, a city dialog or both, each writing its choice into the static serverInputs map. The
 * citySpinner's tag records which dialog a later touch on the spinner should reopen.
 */
package com.lorranix.android.addons;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorranix.android.AppActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.SearchableAdapter;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.RefineSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InternationalSearchBarObserver {
	private final String TAG;
	AppActivity act;

	SearchProvider _server = null;
	private BrandingInformation _brandConfig;
	protected RefineSettings refineSettings;
	/**
	 * Code of the last country picked in the country dialog, or null before any pick; "US" and
	 * null select the free-text address mode.
	 */
	protected String countryCode;
	/**
	 * The Province parameter name to be sent to server
	 */
	protected String provinceParam;
	/**
	 * Static, so every instance shares one map, and each constructor replaces it; selections land
	 * in the map passed to the most recently built observer.
	 */
	public static Map<String, String> serverInputs;
	PerformSearch searchCallback;
	Resources resources;

	public interface PerformSearch {
		void onSearch(View searchButton);
	}

	public InternationalSearchBarObserver(AppActivity act, SearchProvider server, Map<String, String> serverInputs, PerformSearch searchCallback) {
		// Log tag for SpinnerClicked, taken from the hosting activity's class name.
		this.TAG = act.getClass().getName();
		this.act = act;
		this._server = server;
		InternationalSearchBarObserver.serverInputs = serverInputs;
		// Brand colours used only to style the city dialog.
		this._brandConfig = SearchProvider.getHomeBrand();
		this.searchCallback = searchCallback;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getProvinceParam() {
		return provinceParam;
	}

	public void setupAddressField() {
		Button searchButton = (Button) findViewById(R.id.search);
		final EditText textInput = (EditText) findViewById(R.id.addressField);
		textInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A non-empty field swaps the voice button for the search button. The empty case
				// is applied only while the field is shown, because the country picker hides the
				// field and must keep the search button up; the US branch sets both buttons
				// itself.
				if (s != null && s.length() > 0) {
					findViewById(R.id.search).setVisibility(View.VISIBLE);
					findViewById(R.id.voiceReco).setVisibility(View.GONE);
				} else if (textInput.getVisibility() != View.GONE) {
					findViewById(R.id.search).setVisibility(View.GONE);
					findViewById(R.id.voiceReco).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button and the GPS locator take turns, with clear shown only while
				// text exists.
				if (s.length() > 0) {
					findViewById(R.id.ClearAddr).setVisibility(View.VISIBLE);
					findViewById(R.id.GPSLocator).setVisibility(View.GONE);
				} else {
					findViewById(R.id.ClearAddr).setVisibility(View.GONE);
					findViewById(R.id.GPSLocator).setVisibility(View.VISIBLE);
				}
			}
		});

		textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				// Because && binds tighter than ||, this fires for any non-null Enter key event or
				// for the IME search action. Returning false leaves the event to the default
				// handling.
				if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || i == EditorInfo.IME_ACTION_SEARCH) {
					// No button view is available from the keyboard, so the callback receives
					// null.
					searchCallback.onSearch(null);
				}

				return false;
			}
		});

		// The flag is shown only when the config value parses as true, ignoring case; the click
		// listener is attached either way.
		boolean isInternationalCoverage = Boolean.parseBoolean(ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"));
		View countryImage = findViewById(R.id.countrySelect);
		countryImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCountryClick();
			}
		});
		if (isInternationalCoverage) {

			countryImage.setVisibility(View.VISIBLE);
		} else {
			countryImage.setVisibility(View.GONE);
		}
	}

	public void onCountryClick() {
		// The settings are fetched in doSearch, and doneLoading builds the country dialog from
		// them.
		new SearchRunnable(act, 1, act.getString(R.string.loading_countries)) {

			@Override
			protected void doneLoading() {
				setupCountrySelection();
			}

			@Override
			protected void doSearch() {
				// The coverage settings are cached, so they are requested only while
				// refineSettings is still null.
				if (refineSettings == null)
					refineSettings = _server.getInternationalCoverage(ProjectUtil.getSignatureAppId(act)).getRefineSettings();
			}
		}.go();
	}

	/**
	 * Prepares the UI for Country Selection
	 */
	protected void setupCountrySelection() {
		// This must run before displayCountrySelection, whose row views read the resources field
		// for the display density.
		resources = getResources();
		if (refineSettings == null)
			return;
		List<CountryList> countryList = refineSettings.getCountryList();
		// The first list is the default, but the first list whose application type is FOR_SALE,
		// ignoring case, wins. For example, [A, B(for_sale)] selects B.
		CountryList allCoverage = null;
		if (countryList != null && countryList.size() > 0) {
			allCoverage = countryList.get(0);
		}
		if (countryList != null) {
			for (CountryList countryList2 : countryList) {
				if ("FOR_SALE".equalsIgnoreCase(countryList2.getApplicationType())) {
					allCoverage = countryList2;
					break;
				}
			}
		}
		// Returns without any dialog when there is no usable list or the chosen list has no
		// countries.
		if ((allCoverage == null ? null : allCoverage.getCountryList()) == null)
			return;

		// Touches on the spinner reopen a dialog chosen from its tag; see SpinnerClicked.
		findViewById(R.id.citySpinner).setOnTouchListener(new SpinnerClicked());
		((Spinner) findViewById(R.id.citySpinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Shows the selected item in white and makes the search button available as soon
				// as a choice exists.
				TextView result = (TextView) parent.getChildAt(0);
				if (result != null) {
					result.setTextColor(Color.WHITE);
					findViewById(R.id.search).setVisibility(View.VISIBLE);
					findViewById(R.id.voiceReco).setVisibility(View.GONE);
				}

			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		displayCountrySelection(resources.getString(R.string.select_str) + " " + allCoverage.getLabel(), allCoverage);

	}

	private Resources getResources() {
		return act.getResources();
	}

	private View findViewById(int id) {
		return act.findViewById(id);
	}

	/**
	 * Handles the display of Province
	 * 
	 * @param provinceList
	 */
	protected void showProvinceList(final ProvinceStateList provinceList) {
		// A null list only clears the spinner's items, and no dialog is shown.
		if (provinceList == null) {
			((Spinner) findViewById(R.id.citySpinner)).setAdapter(null);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(act).setCancelable(false);
		builder.setTitle(act.getString(R.string.select_str) + " " + provinceList.getLabel());
		final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
		builder.setInverseBackgroundForced(true);

		// Cancelling leaves a single "select province" prompt in the spinner, so it still shows
		// text that can be tapped.
		builder.setNegativeButton(act.getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				citySpinner.setEnabled(true);
				List<String> thankyou = new ArrayList<String>();
				thankyou.add(act.getString(R.string.select_province));
				SearchableAdapter selectProvinceAdapter = new SearchableAdapter(act, thankyou);
				citySpinner.setAdapter(selectProvinceAdapter);

			}
		});

		final List<ProvienceState> data = provinceList.getProvienceList();

		// The item text comes from getName, not from the toString the base adapter would use.
		ArrayAdapter<ProvienceState> provinceAdapter = new ArrayAdapter<ProvienceState>(act, android.R.layout.select_dialog_item, android.R.id.text1, data) {
			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {
				final View view = super.getView(position, convertView, parent);
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				text1.setText(data.get(position).getName());
				return view;
			}

		};
		builder.setAdapter(provinceAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stores the province code under the list's own parameter name, then moves on to
				// that province's cities. callCityList does nothing when the city list is null.
				serverInputs.put(provinceList.getName(), data.get(which).getCode());
				dialog.dismiss();
				callCityList(data.get(which).getCityList());
			}
		});
		builder.create().show();

	}

	protected void callCityList(List<String> cityList) {
		if (cityList == null)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(act).setCancelable(false);

		View view = View.inflate(act, R.layout.city_list_dialague, null);
		ListView listView = (ListView) view.findViewById(R.id.list);
		view.findViewById(R.id.list).setBackgroundColor(_brandConfig.getBackgroundColor());
		((TextView) view.findViewById(R.id.searchBox)).setHintTextColor(_brandConfig.getHeaderColor());
		// The title bar gets a fixed grey, while its text follows the brand colour.
		view.findViewById(R.id.titleLayout).setBackgroundColor(0xff9e9e9e);
		((TextView) view.findViewById(R.id.title)).setTextColor(_brandConfig.getHeaderTextColor());
		((TextView) view.findViewById(R.id.title)).setTypeface(null, Typeface.BOLD);
		listView.setCacheColorHint(0x00000000);
		listView.setBackgroundColor(0xffffffff);

		// A copy is taken so that the "select city" prompt at index 0 does not change the caller's
		// list. Row 0 is the prompt, so row 3 is cityList.get(2).
		ArrayList<String> data = new ArrayList<String>(cityList);
		data.add(0, act.getString(R.string.select_city));

		// The dialog list and the spinner share this adapter. A filter typed in the search box
		// therefore narrows both, and a clicked position selects the same item in the spinner.
		final SearchableAdapter citySelectAdapter1 = new SearchableAdapter(act, data);
        final SearchableAdapter finalCitySelectAdapter1 = citySelectAdapter1;
        EditText editText = (EditText) view.findViewById(R.id.searchBox);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The typed text is upper-cased before it reaches the adapter's filter.
                finalCitySelectAdapter1.getFilter().filter(s.toString().toUpperCase());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editText.setSingleLine();
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(act.getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				citySpinner.setEnabled(true);
			}
		});

		citySpinner.setAdapter(citySelectAdapter1);
		// The raw city list becomes the tag, so a later spinner touch reopens this city dialog.
		citySpinner.setTag(cityList);

		listView.setAdapter(citySelectAdapter1);
        builder.setView(view);
        final AlertDialog alert = builder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		alert.dismiss();
        		citySpinner.setSelection(position);
        		String selectedCity = citySpinner.getSelectedItem().toString();
        			
        		// Picking the prompt row stores nothing and leaves any earlier "city" value in
        		// place.
        		if (!act.getString(R.string.select_city).equals(selectedCity)) {
        			serverInputs.put("city", selectedCity);
        		}

        	}
        });
        alert.show();
        // The dialog window's focus flags are cleared after it is shown so the keyboard can open
        // for the search box, and then it is asked to show right away.
        alert.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Displays Country List
	 * 
	 * @param title
	 */
	public void displayCountrySelection(String title, final CountryList countryList) {

		// Fills a dialog with countries; each row shows the country name with its flag.
		final List<Country> data = countryList.getCountryList();
		AlertDialog.Builder builder = new AlertDialog.Builder(act).setCancelable(false);
		builder.setTitle(title);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(act.getString(R.string.cancel_str), null);
		ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(act, android.R.layout.select_dialog_item, android.R.id.text1, data) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				text1.setText(data.get(position).getName());
				// Flags are loaded from "flags/" as the lower-cased code plus ".png", so "FR"
				// becomes flags/fr.png. Rows without an asset show no icon.
				String imageName = data.get(position).getCode() + ".png";
				Bitmap img = getBitmapFromAsset(imageName.toLowerCase());
				if (img != null) {
					Drawable drawable = new BitmapDrawable(InternationalSearchBarObserver.this.getResources(), img);
					drawable.setBounds(0, 0, ProjectUtil.getPixels(60), ProjectUtil.getPixels(60));
					text1.setCompoundDrawables(drawable, null, null, null);
				} else {
					text1.setCompoundDrawables(null, null, null, null);
				}
				float scale = InternationalSearchBarObserver.this.resources.getDisplayMetrics().density;
				// Turns 25 dp into pixels with rounding. At density 2.0 this is (int)(50 + 0.5) =
				// 50 px.
				text1.setCompoundDrawablePadding((int) (25.0f * scale + 0.5f));
				return view;
			}
		};
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The previous province and city are removed before the new country is stored, so
				// values from an earlier country are not sent with this one.
				countryCode = data.get(which).getCode();

				if (provinceParam != null) {
					serverInputs.remove(provinceParam);
				}
				serverInputs.remove("city");
				serverInputs.put(countryList.getName(), countryCode);
				ImageView flag = (ImageView) findViewById(R.id.countrySelect);
				String imageName = data.get(which).getCode() + ".png";
				Bitmap img = getBitmapFromAsset(imageName.toLowerCase());
				if (img != null) {
					// Scaled to the same 60 size used for the rows before it goes into the flag
					// view.
					img = Bitmap.createScaledBitmap(img, ProjectUtil.getPixels(60), ProjectUtil.getPixels(60), true);
					flag.setImageBitmap(img);

					flag.setVisibility(View.VISIBLE);
				} else {
					// Hiding with INVISIBLE keeps the flag's space in the layout.
					flag.setVisibility(View.INVISIBLE);
				}

				dialog.dismiss();
				// Any country except US switches to picker mode. The province dialog takes
				// priority over the country's flat city list, and a country with neither only
				// hides the address field.
				if (countryCode != null && !"US".equals(countryCode)) {
					findViewById(R.id.search).setVisibility(View.VISIBLE);
					findViewById(R.id.voiceReco).setVisibility(View.GONE);
					findViewById(R.id.addressField).setVisibility(View.GONE);
					ProvinceStateList provinceList = data.get(which).getProvinceStateList();
					List<String> cityList = data.get(which).getCityList();
					if (provinceList != null && provinceList.getProvienceList().size() > 0) {
						provinceParam = provinceList.getName();
						showProvinceList(provinceList);
						View view = findViewById(R.id.citySpinner);
						view.setVisibility(View.VISIBLE);
						// The province list is stored as the tag so that SpinnerClicked reopens
						// the province dialog, not the city dialog.
						view.setTag(data.get(which).getProvinceStateList());

					} else if (cityList != null && cityList.size() > 0) {

						callCityList(cityList);
						View view = findViewById(R.id.citySpinner);
						view.setVisibility(View.VISIBLE);
						view.setTag(cityList);
					}

				} else {
					// In US mode the address field is cleared and shown again, and the spinner is
					// hidden. The buttons are set here because the text watcher skips the empty
					// case while the field is hidden.
					TextView addressfield = (TextView) findViewById(R.id.addressField);
					addressfield.setText("");
					addressfield.setVisibility(View.VISIBLE);
					findViewById(R.id.citySpinner).setVisibility(View.GONE);
					findViewById(R.id.search).setVisibility(View.GONE);
					findViewById(R.id.voiceReco).setVisibility(View.VISIBLE);
				}

			}
		});
		builder.create().show();
	}

	/**
	 * Returns null when the asset is missing or cannot be decoded; callers then show no flag.
	 */
	private Bitmap getBitmapFromAsset(String strName) {
		AssetManager assetManager = getAssets();
		InputStream istr = null;
		Bitmap bitmap = null;
		try {
			
			istr = assetManager.open("flags/" + strName);
			bitmap = BitmapFactory.decodeStream(istr);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (istr != null) {
				try {
					istr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	private AssetManager getAssets() {
		return act.getAssets();
	}

	/**
	 * Turns a touch on the spinner into the matching dialog, based on its tag. ProvinceStateList
	 * is checked before List, and a null tag reopens the country picker. Returning true consumes
	 * the touch so the spinner's own dropdown does not open, while unknown tag types are logged
	 * and fall through to the default.
	 */
	private class SpinnerClicked implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent m) {
			if (m.getAction() == MotionEvent.ACTION_DOWN) {
				Object obj = v.getTag();
				if (obj instanceof ProvinceStateList) {
					showProvinceList((ProvinceStateList) obj);
					return true;
				} else if (obj instanceof List) {
					callCityList((List<String>) obj);
					return true;
				} else if (obj == null) {
					onCountryClick();
					return true;
				} else {
					Log.i(TAG, "Un expected Data " + obj);
				}
			}
			return false;
		}

	}
	
	
	
}
