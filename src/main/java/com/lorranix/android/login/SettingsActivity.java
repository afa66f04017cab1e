/*
 * Shows a settings screen with app and contact details and lets the user pick the default
 * search-result view. onCreate inflates the layout and applies brand colours from SearchProvider's
 * home brand, falling back to bundled resources. It also sizes every label to one font height,
 * fills the values from preferences and ProjectUtil, and wires a button. That button's dialog
 * stores the chosen view under DEFAULT_VIEW_PARAM. onStart and onStop open and close a Flurry
 * analytics session. getViewTypeAdapter and displayViewTypes build an icon list adapter from
 * PopupMenuItem entries.
 */
package com.lorranix.android.login;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;

public class SettingsActivity extends AppActivity{

	/**
	 * Preference key for the default search-result view, read in onCreate and written when the
	 * user picks a view.
	 */
	public static final String DEFAULT_VIEW_PARAM = "default_view_new";
	/**
	 * Holds the stored view value, which is also used directly as an index into the viewlabels
	 * array. So every value in viewValues must be a valid index into viewlabels.
	 */
	int defaultView = 0;

	/**
	 * Set in onCreate and again inside addHeaderBar; null means no brand, so resource defaults are
	 * used.
	 */
	private BrandingInformation _brandConfig = null;

	/**
	 * Only acts when the layout has a HeaderBar and a home brand exists. Without a brand the
	 * header keeps its layout styling and image.
	 */
	protected void addHeaderBar(){

		ViewGroup headerBar = (ViewGroup) findViewById(R.id.HeaderBar);

		if(headerBar != null){

			_brandConfig = SearchProvider.getHomeBrand();

			if (_brandConfig == null){
				return;
			}

			headerBar.setBackgroundColor(_brandConfig.getHeaderColor());

			Bitmap headerImage = _brandConfig.getHeaderImage();
			BitmapDrawable newHeaderImage = null;

			//Header image comes from the brand, falling back to the bundled one
			if(headerImage != null){
				newHeaderImage = new BitmapDrawable(getResources(), headerImage);
			}

			// Reached only when the brand has no header image, so the bundled login_header bitmap
			// is used.
			if(newHeaderImage == null){
				newHeaderImage = new BitmapDrawable(getResources(),
						BitmapFactory.decodeResource(getResources(), R.drawable.login_header));
			}

			if(newHeaderImage != null){
				// Expects the header bar to contain a headerimage view.
				ImageView image = (ImageView) headerBar.findViewById(R.id.headerimage);
				image.setImageDrawable(newHeaderImage);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Opens the analytics session with the key from resources; onStop closes it with
		// onEndSession.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		// 30 * 60 * 1000 = 1,800,000 ms; returning within this window continues the same session
		// instead of starting a new one.
		FlurryAgent.setContinueSessionMillis(30 * 60 * 1000); // 30 mins
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);


		// Must run before setContentView, since Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.settings_layout);

		_brandConfig = SearchProvider.getHomeBrand();

		// addHeaderBar fetches the home brand again and overwrites _brandConfig with it.
		addHeaderBar();


		defaultView = ProjectUtil.readPrefIntParam(this, DEFAULT_VIEW_PARAM);

		// Background and text colours each fall back to app resources when there is no brand.
		int bgColor;
		if(_brandConfig != null)
			bgColor = _brandConfig.getBackgroundColor();
		else
			bgColor = getResources().getColor(R.color.app_background);
		int textColor = _brandConfig != null ? _brandConfig.getTextColor() : getResources().getColor(R.color.app_text_color);

		int fontHeight = ProjectUtil.getSettingsFontHeight();

		ScrollView scrollView = (ScrollView) findViewById(R.id.screenView);
		scrollView.setBackgroundColor(bgColor);

		TextView appVersionNumberTextView = (TextView) findViewById(R.id.appVersionNumber);
		TextView appVersionCodeTextView = (TextView) findViewById(R.id.appVersionCode);
		TextView appPhoneNoTextView = (TextView) findViewById(R.id.appPhoneNo);
		TextView appEmailTextView = (TextView) findViewById(R.id.appemail);
		TextView appIdTextView = (TextView) findViewById(R.id.appId);
		TextView appNameTextView = (TextView) findViewById(R.id.appName);

		TextView settingsHeaderTextView = (TextView) findViewById(R.id.settingsLabel);
		TextView searchResHeaderTextView = (TextView) findViewById(R.id.showSearchResultLabel);
		TextView otherHeaderTextView = (TextView) findViewById(R.id.otherInformationLabel);


		TextView versionNumberTextView = (TextView) findViewById(R.id.versionNumberLabel);
		TextView versionCodeTextView = (TextView) findViewById(R.id.versionCodeLabel);
		TextView phoneNumberTextView = (TextView) findViewById(R.id.phoneNumberLabel);
		TextView emailTextView = (TextView) findViewById(R.id.emailIDLabel);
		TextView appIdLabelTextView = (TextView) findViewById(R.id.applicationIDLabel);
		TextView appNameLabelTextView = (TextView) findViewById(R.id.applicationNameLabel);


		// Labels, values and section headers all share the same font height from ProjectUtil.
		phoneNumberTextView.setTextSize(fontHeight);
		emailTextView.setTextSize(fontHeight);
		appIdLabelTextView.setTextSize(fontHeight);
		appNameLabelTextView.setTextSize(fontHeight);
		appVersionNumberTextView.setTextSize(fontHeight);
		appVersionCodeTextView.setTextSize(fontHeight);
		appPhoneNoTextView.setTextSize(fontHeight);
		appEmailTextView.setTextSize(fontHeight);
		appIdTextView.setTextSize(fontHeight);
		appNameTextView.setTextSize(fontHeight);

		settingsHeaderTextView.setTextSize(fontHeight);
		searchResHeaderTextView.setTextSize(fontHeight);
		otherHeaderTextView.setTextSize(fontHeight);
		versionNumberTextView.setTextSize(fontHeight);
		versionCodeTextView.setTextSize(fontHeight);

		//Text color
		settingsHeaderTextView.setTextColor(textColor);
		searchResHeaderTextView.setTextColor(textColor);
		otherHeaderTextView.setTextColor(textColor);
		versionNumberTextView.setTextColor(textColor);
		versionCodeTextView.setTextColor(textColor);
		phoneNumberTextView.setTextColor(textColor);
		emailTextView.setTextColor(textColor);
		appIdLabelTextView.setTextColor(textColor);
		appNameLabelTextView.setTextColor(textColor);
		appVersionNumberTextView.setText(ProjectUtil.getAppVersion(getApplicationContext()));
		appVersionNumberTextView.setTextColor(textColor);

		// Appending "" turns the numeric version code into a String. That makes setText show the
		// number instead of treating it as a resource id.
		appVersionCodeTextView.setText((ProjectUtil.getAppVersionCode(getApplicationContext()))+"");
		appVersionCodeTextView.setTextColor(textColor);

		String phoneNumber = null;
		String emailId = null;
		
		phoneNumber = ProjectUtil.readPrefStringParam(getApplicationContext(), ProjectUtil.PHONE_PARAM_NAME);
		emailId = ProjectUtil.readPrefStringParam(getApplicationContext(), ProjectUtil.EMAIL_PARAM_NAME);
		
		// A stored phone value containing "@" is treated as an email. It goes in the email field
		// and the phone field is blanked.
		if(phoneNumber != null && phoneNumber.contains("@")){
			appEmailTextView.setText(phoneNumber);
			appEmailTextView.setTextColor(textColor);
			appPhoneNoTextView.setText("");
		}else if(phoneNumber!=null) {
			appPhoneNoTextView.setText(phoneNumber);
			appPhoneNoTextView.setTextColor(textColor);
			appEmailTextView.setTextColor(textColor);
			appEmailTextView.setText(emailId==null ? "" : emailId);
		} else {
			appEmailTextView.setText("");
			appPhoneNoTextView.setText("");
		}
		// Appending "" makes a String of signatureAppId before it is shown.
		appIdTextView
		.setText((ProjectUtil.signatureAppId)+"");
		
		appIdTextView.setTextColor(textColor);
		appNameTextView.setText(_brandConfig != null ? _brandConfig.getBrandName() : getString(R.string.app_name));
		appNameTextView.setTextColor(textColor);

		// Despite the spinner-like id, this is a plain Button. Its colours are inverted: text
		// colour as background, background colour as text.
		final Button viewButton = (Button) findViewById(R.id.viewSelectSpinner);
		viewButton.setTextSize(fontHeight);
		viewButton.setBackgroundColor(textColor);
		viewButton.setTextColor(bgColor);
		viewButton.setText(getResources().getStringArray(R.array.viewlabels)[defaultView]);

		viewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Fixed English labels with icons at the same positions; the dialog reports the
				// picked position as item.
				final String[] viewLabels = new String[] {"List", "Photo", "Map"};
				final int[] viewImages = new int[] {R.drawable.menu_list, R.drawable.photo_view, R.drawable.menu_map};

				ProjectUtil.displayViewTypes("Search Result View As", defaultView, SettingsActivity.this,
						viewLabels, viewImages, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Maps the picked position through viewValues. For example, item 2 stores
						// viewValues[2], and that value then indexes viewlabels for the button
						// text.
						defaultView = getResources().getIntArray(R.array.viewValues)[item];
						ProjectUtil.updatePrefIntParam(SettingsActivity.this, DEFAULT_VIEW_PARAM, defaultView);
						String viewlabel =getResources().getStringArray(R.array.viewlabels)[item];
						viewButton.setText(viewlabel);
						// Logs the new view label as an analytics event, then closes the dialog.
						FlurryLogger.logFlurryEvent("01-Application Settings", "Change Default View", viewlabel);
						
						dialog.dismiss();
					}
				});
			}
		});
	}

	/**
	 * Pairs labels[i] with images[i], so images must be at least as long as labels or the loop
	 * throws.
	 */
	public SpinnerAdapter getViewTypeAdapter(String[] labels, int images[]) {

		PopupMenuItem[] items = new PopupMenuItem[labels.length];

		for(int group=0; group< labels.length; group++) {
			items[group] = new PopupMenuItem(labels[group], images[group]);
		}

		return displayViewTypes(items);
	}

	public SpinnerAdapter displayViewTypes(final PopupMenuItem[] items){

		// Each row is drawn by the platform select_dialog_item layout, and its text comes from
		// PopupMenuItem.toString().
		return new ArrayAdapter<PopupMenuItem>(this, android.R.layout.select_dialog_item, android.R.id.text1, items){
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				// Builds the drop-down row from the base getView, then puts the item's icon on the
				// left of the text.
				View itemView = super.getView(position, convertView, parent);
				TextView text = (TextView) itemView.findViewById(android.R.id.text1);
				text.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
				// Converts 5 dp to pixels and rounds. At density 2.0: 5 * 2 + 0.5 = 10.5,
				// truncated to 10 px.
				text.setCompoundDrawablePadding((int) (5 * getResources().getDisplayMetrics().density + 0.5f));

				return itemView;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View itemView = super.getView(position, convertView, parent);
				TextView text = (TextView) itemView.findViewById(android.R.id.text1);
				// The collapsed view gets the same padding but no icon.
				text.setCompoundDrawablePadding((int) (5 * getResources().getDisplayMetrics().density + 0.5f));

				return itemView;
			}
		};

	}

	/**
	 * Label-and-icon pair for the adapter; toString returns the label so ArrayAdapter shows it. A
	 * null icon Integer would throw when unboxed in the constructor.
	 */
	public static class PopupMenuItem {
		public final String text;
		public final int icon;

		public PopupMenuItem(String text, Integer icon) {
			this.text = text;
			this.icon = icon;
		}
		@Override
		public String toString() {
			return text;
		}
	}

}
