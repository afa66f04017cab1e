/*
 * Base screen for saving a favourite with notification options. onCreate reads the list position,
 * unit position, search type, brand code and cached PlaceResults from the intent. It then picks
 * header colours from the home brand, plus widget colours for checked boxes and the bottom button.
 * A subclass calls onCreateDone once its data is loaded, which applies the brand colours and its
 * own applyNotificationDefaults. The name switches between a display TextView and an EditText, and
 * onSave hands off to the subclass's saveAsFavorite. Checkbox clicks keep at least one frequency
 * and one delivery method checked, and showSubscriptionResponse and showSubscriptionError turn the
 * server reply into an alert.
 */
package com.lorranix.android.fav;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorranix.android.AppActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;

import java.net.HttpURLConnection;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout id comes from the subclass constructor; the layout must hold every view id looked up
 * here, including the checkboxes, the toggle, the mask, both save buttons and the header.
 */
public abstract class SaveFavoriteActivity extends AppActivity {
	protected int searchType;
	protected PlaceResults results;
	/**
	 * -1 means the "searchpos" extra was absent; unitIndex uses the same default for "unitpos".
	 */
	protected int propertyIndex = -1;
	protected int unitIndex = -1;
	protected String brandCode;
	protected SearchProvider searchprovider;
	protected BrandingInformation brandingInformation;
	protected int headerBackgroundColor;
	protected int headerTextColor;
	/**
	 * widgetBackground and widgetTextColor style checked checkboxes and the bottom button; they
	 * copy the header colours unless the header is light, in which case they become black with
	 * white text.
	 */
	protected int widgetBackground;
	protected int widgetTextColor;
	/**
	 * Preference key set to true after a successful subscription save.
	 */
	public final static String UPDATED_FAVORITE = "fav_updated_flag";
	protected final int SCREEN_XML_LAYOUT;
	/**
	 * Current favourite name: seeded from the "saveSearchName" extra, replaced by each edit or
	 * save, and null until one of these sets it.
	 */
	protected String saveNameStr = null;


	/**
	 * Subclasses fix their layout here; onCreate passes it to setContentView.
	 */
	public SaveFavoriteActivity(int screenXMLLayout) {
		super();
		SCREEN_XML_LAYOUT = screenXMLLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ProjectUtil.isAppKilled(this)){
			return;
		}

		// requestWindowFeature has to come before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(SCREEN_XML_LAYOUT);

		propertyIndex = getIntent().getIntExtra("searchpos", -1);
		unitIndex = getIntent().getIntExtra("unitpos", -1);
		searchType = getIntent().getIntExtra("searchtype", 0);
		brandCode = getIntent().getStringExtra("brandCode");

		String key = getIntent().getStringExtra("chacheParam");
		Object obj = DataDictionary.getInstance().getData(key);
		// The object is kept only when it is a PlaceResults; any other cached type, such as the
		// SavedSearch used by the edit screen, leaves results null.
		if (obj instanceof PlaceResults){
			results = (PlaceResults) obj;
		}
		saveNameStr = getIntent().getStringExtra("saveSearchName");

		// The provider is only fetched when it is not already set, so a value assigned earlier is
		// kept.
		if (searchprovider == null)
		searchprovider = SearchProvider.getInstance();

		brandingInformation = SearchProvider.getHomeBrand();

		if (brandingInformation != null){
			headerBackgroundColor = brandingInformation.getHeaderColor();
			headerTextColor = brandingInformation.getHeaderTextColor();
		}else{
			//for default properties
			headerBackgroundColor = Color.BLACK ;
			headerTextColor = Color.WHITE;
		}
		widgetBackground = headerBackgroundColor ;
		widgetTextColor = headerTextColor;

		// For example, a white header is not dark, so instead of white-on-white widgets the
		// widgets switch to black with white text.
		if (!ProjectUtil.isDarkColor(headerBackgroundColor)){
			widgetBackground = Color.BLACK ;
			widgetTextColor = Color.WHITE;

		}
	}

	/**
	 * Called by a subclass at the end of its own onCreate, after the data that
	 * applyNotificationDefaults reads has been loaded.
	 */
	protected void onCreateDone(){
		applyBrandColors();
		applyNotificationDefaults();
	}

	/**
	 * Checked boxes take the widget colours, while unchecked ones are gray with white text;
	 * callers run this again after every change to a checked state.
	 */
	protected void applyScreenWidgetsColor(){
		CheckBox instantCheckBox = (CheckBox) findViewById(R.id.instantCheckBox);	
		CheckBox dailyCheckBox = (CheckBox) findViewById(R.id.dailyCheckBox);
		CheckBox weeklyCheckBox = (CheckBox) findViewById(R.id.weeklyCheckBox);
		CheckBox emailCheckBox = (CheckBox) findViewById(R.id.emailCheckBox);
		CheckBox pushCheckBox = (CheckBox) findViewById(R.id.pushCheckBox);
		CheckBox textCheckBox = (CheckBox) findViewById(R.id.textCheckBox);

		//we have to update all the checkBoxes
		instantCheckBox.setBackgroundColor(instantCheckBox.isChecked() ? widgetBackground: Color.GRAY);
		dailyCheckBox.setBackgroundColor(dailyCheckBox.isChecked() ? widgetBackground: Color.GRAY);
		weeklyCheckBox.setBackgroundColor(weeklyCheckBox.isChecked() ? widgetBackground: Color.GRAY);
		emailCheckBox.setBackgroundColor(emailCheckBox.isChecked() ? widgetBackground: Color.GRAY);
		pushCheckBox.setBackgroundColor(pushCheckBox.isChecked() ? widgetBackground: Color.GRAY);
		textCheckBox.setBackgroundColor(textCheckBox.isChecked() ? widgetBackground: Color.GRAY);

		instantCheckBox.setTextColor(instantCheckBox.isChecked() ? widgetTextColor: Color.WHITE);
		dailyCheckBox.setTextColor(dailyCheckBox.isChecked() ? widgetTextColor: Color.WHITE);
		weeklyCheckBox.setTextColor(weeklyCheckBox.isChecked() ? widgetTextColor: Color.WHITE);
		emailCheckBox.setTextColor(emailCheckBox.isChecked() ? widgetTextColor: Color.WHITE);
		pushCheckBox.setTextColor(pushCheckBox.isChecked() ? widgetTextColor: Color.WHITE);
		textCheckBox.setTextColor(textCheckBox.isChecked() ? widgetTextColor: Color.WHITE);


		Button saveBtn = (Button) findViewById(R.id.button);
		saveBtn.setBackgroundColor(widgetBackground);		
		saveBtn.setTextColor(widgetTextColor);
	}
	private void applyBrandColors(){
		findViewById(R.id.headerLayout).setBackgroundColor(headerBackgroundColor);
		ImageView headerBackAction = (ImageView) findViewById(R.id.headerBackAction);
		// Picks the back arrow that contrasts with the header: header_back on a dark header,
		// header_back_dark on a light one.
		if (ProjectUtil.isDarkColor(headerBackgroundColor)){
			headerBackAction.setImageResource(R.drawable.header_back);
		}else{
			headerBackAction.setImageResource(R.drawable.header_back_dark);
		}
		((TextView) findViewById(R.id.title)).setTextColor(headerTextColor);
		((Button) findViewById(R.id.buttonSave)).setTextColor(headerTextColor);		
	}

	/**
	 * When the display TextView is hidden, the editor is open, so its text is committed through
	 * saveEditName first; otherwise the displayed name is used as it stands.
	 */
	public void onSave(View v){
		if (findViewById(R.id.saveName).getVisibility() != View.VISIBLE){
			saveEditName();
			saveNameStr = ProjectUtil.textFromEntry((EditText) findViewById(R.id.saveNameEdit));
			// Names need at least two characters; when this fails, saveEditName has already shown
			// the empty-name alert.
			if (saveNameStr != null && saveNameStr.length() > 1){
				saveAsFavorite();
			}
		}else{
			// A one-character name such as "A" fails the length > 1 test and gets the empty-name
			// alert.
			saveNameStr = "" + ((TextView) findViewById(R.id.saveName)).getText();
			if (saveNameStr != null && saveNameStr.length() > 1){
				saveAsFavorite();
			}else{
				ProjectUtil.doAlertDialog(getString(R.string.alert_save_name_empty), this, false);
			}
		}

	}
	public void onSaveEditName(View v){
		saveEditName();
	}
	public void editSaveName(View v){
		ProjectUtil.showKeyboard(this, findViewById(R.id.saveNameEdit));
		editFavoriteName();
	}

	/**
	 * A valid name is copied to the display TextView, the editor is hidden and the label returns
	 * to edit_name; an invalid one keeps the editor open and shows an alert, although saveNameStr
	 * is overwritten in both cases.
	 */
	protected void saveEditName(){
		EditText saveNameEdit = (EditText)findViewById(R.id.saveNameEdit);	
		saveNameStr = ProjectUtil.textFromEntry(saveNameEdit);
		if (saveNameStr != null && saveNameStr.length() > 1){
			TextView saveNameDisplay = (TextView) findViewById(R.id.saveName);
			((TextView)findViewById(R.id.editSaveName)).setText(R.string.edit_name);
			saveNameDisplay.setVisibility(View.VISIBLE);
			saveNameEdit.setVisibility(View.GONE);
			if (saveNameDisplay != null){
				saveNameDisplay.setText(saveNameStr);
			}
			ProjectUtil.hideKeyboard(this, saveNameEdit);
		}else{
			ProjectUtil.doAlertDialog(getString(R.string.alert_save_name_empty), this, false);
		}
	}

	/**
	 * Toggles the name editor: from display mode it opens the EditText filled with the current
	 * name and the label becomes done_str; when already editing it commits through saveEditName.
	 */
	public void editFavoriteName(){
		TextView saveNameDisplay = (TextView) findViewById(R.id.saveName);
		((TextView)findViewById(R.id.editSaveName)).setText(R.string.done_str);
		if (saveNameDisplay.getVisibility() == View.VISIBLE){

			// Keeps a name already held in saveNameStr; otherwise it takes the displayed text.
			saveNameStr = saveNameStr == null? "" + saveNameDisplay.getText(): saveNameStr;

			EditText saveNameEdit = (EditText) findViewById(R.id.saveNameEdit);

			saveNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Enter from a hardware key or the IME Done action commits the name; returning
					// true consumes every editor action, including ones that change nothing.
					if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
						saveEditName();

					}
					return true;
				}
			});

			saveNameEdit.setText(saveNameStr);
			saveNameEdit.setVisibility(View.VISIBLE);
			ProjectUtil.showKeyboard(this, saveNameEdit);
			saveNameDisplay.setVisibility(View.GONE);
		}else{
			saveEditName();
		}

	}

	/*****************Notifications****************/

	protected abstract void applyNotificationDefaults();


	public void updateNotificationSubscriptionUI(View view) {
		updateNotificationSubscriptionUI();
	}
	/**
	 * The mask and enabled state follow the toggle: on hides the mask and enables every view under
	 * notificationOptionsLayout, and off does the reverse.
	 */
	public void updateNotificationSubscriptionUI(){
		boolean enabled =  ((ToggleButton) findViewById(R.id.notification_on_off)).isChecked();

		findViewById(R.id.maskView).setVisibility(enabled ? View.GONE :View.VISIBLE);

		setViewAndChildrenEnabled(findViewById(R.id.notificationOptionsLayout), enabled);


	}
	/**
	 * Recurses depth-first so nested groups are reached, because setEnabled on a group does not
	 * touch its children.
	 */
	public static void setViewAndChildrenEnabled(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int idx = 0; idx < group.getChildCount(); idx++) {
				setViewAndChildrenEnabled(group.getChildAt(idx), enabled);
			}
		}
	}

	/**
	 * Stops the user from unticking the last box in a group: if a click leaves no frequency, or no
	 * delivery method, checked, an alert is shown and the clicked box is ticked again. For
	 * example, with only daily on, tapping daily leaves all three off, so daily is re-checked.
	 */
	public void onCheckboxClicked(View v){
		int viewID = v.getId();
		if (viewID ==  R.id.instantCheckBox || viewID == R.id.dailyCheckBox
				|| viewID == R.id.weeklyCheckBox){
			boolean hasInstantOn = ((CheckBox) findViewById(R.id.instantCheckBox)).isChecked();	
			boolean hasDailyOn = ((CheckBox) findViewById(R.id.dailyCheckBox)).isChecked();
			boolean hasWeeklyOn = ((CheckBox) findViewById(R.id.weeklyCheckBox)).isChecked();
			if ( !(hasInstantOn || hasDailyOn || hasWeeklyOn) ){
				ProjectUtil.doAlertDialog(getString(R.string.notif_select_freq), this, false);
				((CheckBox)v).setChecked(true);//we can't turn off the last checkbox after this is set again
			}	
		}else if (viewID == R.id.emailCheckBox || viewID == R.id.pushCheckBox || viewID == R.id.textCheckBox){
			boolean hasEmailOn = ((CheckBox) findViewById(R.id.emailCheckBox)).isChecked();
			boolean hasPushOn = ((CheckBox) findViewById(R.id.pushCheckBox)).isChecked();
			boolean hasTextOn = ((CheckBox) findViewById(R.id.textCheckBox)).isChecked();
			if ( !(hasEmailOn || hasPushOn || hasTextOn) ){
				ProjectUtil.doAlertDialog(getString(R.string.notif_delivery_method), this, false);
				((CheckBox)v).setChecked(true);//we can't turn off the last checkbox after this is set again
			}
		}
		//We have to update all the checkBoxes
		applyScreenWidgetsColor();
	}

	protected abstract void saveAsFavorite();

	/**
	 * Handle the result of saving a favorite subscription
	 */
	protected void showSubscriptionResponse(JSONObject jsonObject, Response response) {
		// There are three outcomes. 200 or 201 with a body shows the server's "message" (or the
		// failure text if it has none) and sets UPDATED_FAVORITE. 401 or 403 asks the user to log
		// in and opens ProAuthenticate on OK. Anything else shows the body's "message", or the
		// HTTP reason phrase when the body has none.
		final String FAILED_STR = getString(R.string.failed_save_subscription);
		String message = FAILED_STR;
		int code = response.code();
		Log.i("URL", ""+ code + ":" + response.message());
		if (jsonObject != null && (code==HttpURLConnection.HTTP_CREATED || code==HttpURLConnection.HTTP_OK)) {
			try {
				message = jsonObject.getString("message");
			} catch (JSONException exception) {
				exception.printStackTrace();
			}
			ProjectUtil.doAlertDialog(message, this, true);
			//refresh data after successful subscription
			ProjectUtil.updatePrefBoolParam(getApplication(), UPDATED_FAVORITE, true);
		} else if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN){
			ProjectUtil.doAlertDialog(getString(R.string.login_before_save), this, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					//show login screen
					java.util.Map<String, Object> b = null;
					// No filter map is passed to the login screen.
					ProjectUtil.sendIntentWithFilters(SaveFavoriteActivity.this, "ProAuthenticate", b, false);
				}
				
			});
		}else {
			try {
				message = jsonObject.getString("message");
			} catch (JSONException exception) {
				message = response.message();
			}
			ProjectUtil.doAlertDialog(message, this, false);
		}
	}

	/**
	 * Shows that the subscription could not be saved; callable from OkHttp's threads.
	 */
	protected void showSubscriptionError(final int messageId) {
		// Dialogs have to be built on the main thread, so the alert is posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProjectUtil.doAlertDialog(getString(messageId), SaveFavoriteActivity.this, false);
			}
		});
	}
}
