/*
 * Edits an existing saved search and its notification subscription. onCreate fetches the
 * SavedSearch from DataDictionary by the intent's cache key, then calls the parent's onCreateDone,
 * whose applyNotificationDefaults copies the stored frequency, delivery and on/off state into the
 * checkboxes and falls back to parent defaults when the search has no settings. fillSaveSearchData
 * shows the stored or pending name and the search info. saveAsFavorite posts the on-screen choices
 * as JSON to the notification/subscription endpoint through OkHttp, and the parsed reply reaches
 * showSubscriptionResponse on the UI thread. On 200 or 201 that method writes the same choices,
 * plus the server's subscription id, back into the in-memory SavedSearch.
 */
package com.lorranix.android.fav;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorranix.android.lib.R;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.NotificationSettings;
import com.lorranix.android.xml.SavedSearch;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every hook here reads savedSearch, so it must be assigned before onCreateDone runs.
 */
public class EditSaveSearchActivity extends SaveSearchActivity {
	private static final String TAG = EditSaveSearchActivity.class.toString();
	/**
	 * Set from DataDictionary in onCreate; it stays null when the lookup yields null, and the
	 * display hooks then fall back to empty text and default notification settings.
	 */
	SavedSearch savedSearch = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Stops here when ProjectUtil.isAppKilled reports true, so no lookup, title change or
        // onCreateDone runs.
        if (ProjectUtil.isAppKilled(this)){
			return;
		}

		// The key arrives in the "chacheParam" extra; SaveFavoriteActivity.onCreate reads the same
		// extra but keeps the object only when it is a PlaceResults, so for this screen its
		// results field stays null.
		String key = getIntent().getStringExtra("chacheParam");
        savedSearch = (SavedSearch) DataDictionary.getInstance().getData(key);
        
        TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.edit_save_search);
				
		// Must follow the savedSearch assignment, because onCreateDone calls
		// applyNotificationDefaults, which reads it.
		onCreateDone();
	}
	
	/**
	 *  fill the layout with data from the savedSearch
	 */
	@Override
	protected void fillSaveSearchData(){
		TextView saveName = (TextView) findViewById(R.id.saveName);
		TextView filtersDisplay = (TextView) findViewById(R.id.filtersDisplay);
		String displayName = savedSearch != null ? savedSearch.getName(): "";
		String filters = getRefineString();
	
		// A name already held in saveNameStr, from the "saveSearchName" extra or an earlier edit,
		// takes priority over the stored name.
		displayName = saveNameStr != null ? saveNameStr : displayName;
		
		saveName.setText(displayName);
		
		// A null savedSearch gives null here, and both null and "" hide the static filter caption.
		if (filters != null && filters.length() > 0){
			filtersDisplay.setText(filters);
			findViewById(R.id.staticDisplay).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.staticDisplay).setVisibility(View.GONE);	
		}
		
		// The block is shown only when NOTIFICATIONS_ENABLED equals "true" in any case; a missing
		// value also hides it, since equalsIgnoreCase(null) is false.
		if (!"true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATIONS_ENABLED"))){
			//hide the notifications
			findViewById(R.id.notificationConfigLayout).setVisibility(View.GONE);
		}else{
			findViewById(R.id.notificationConfigLayout).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Null when there is no saved search or it carries no search info.
	 */
	private String getRefineString() {
		String refineInfo = null;
        if (savedSearch != null) refineInfo = savedSearch.getSearchInfo();  

		return refineInfo;
	}
	
	/**
	 * Populate the checkbox in the notification frequency via the saved search object or the app defaults
	 */
	@Override
	protected void applyNotificationDefaults(){
		// Stored settings win; with none, or no saved search, the parent defaults apply and
		// notifications start switched off with the mask shown.
		NotificationSettings settings = savedSearch != null ? savedSearch.getNotificationSettings() : null;
		if (settings != null){
			CheckBox instantCheckBox = (CheckBox) findViewById(R.id.instantCheckBox);	
			CheckBox dailyCheckBox = (CheckBox) findViewById(R.id.dailyCheckBox);
			CheckBox weeklyCheckBox = (CheckBox) findViewById(R.id.weeklyCheckBox);
			CheckBox emailCheckBox = (CheckBox) findViewById(R.id.emailCheckBox);
			CheckBox pushCheckBox = (CheckBox) findViewById(R.id.pushCheckBox);
			CheckBox textCheckBox = (CheckBox) findViewById(R.id.textCheckBox);

			instantCheckBox.setChecked(settings.isInstant());
			dailyCheckBox.setChecked(settings.isDaily());
			weeklyCheckBox.setChecked(settings.isWeekly());
			// Delivery is a comma-joined string such as "email,sms", the form
			// showSubscriptionResponse writes; contains() is a substring test, so "email,sms"
			// ticks email and text and leaves push clear.
			emailCheckBox.setChecked(settings.getDelivery().contains("email"));
			pushCheckBox.setChecked(settings.getDelivery().contains("push"));
			textCheckBox.setChecked(settings.getDelivery().contains("sms"));
			
			((ToggleButton) findViewById(R.id.notification_on_off)).setChecked(settings.isActive());
			findViewById(R.id.maskView).setVisibility(settings.isActive() ? View.GONE :View.VISIBLE);
		}else{
			super.applyNotificationDefaults();
			((ToggleButton) findViewById(R.id.notification_on_off)).setChecked(false);
			findViewById(R.id.maskView).setVisibility(View.VISIBLE);		
		}
		// The enabled state is read back from the mask, so both branches end on one path: mask
		// visible means the option widgets are disabled.
		boolean enabled = findViewById(R.id.maskView).getVisibility() != View.VISIBLE;
		setViewAndChildrenEnabled(findViewById(R.id.notificationOptionsLayout), enabled);
		// Runs after the checked states are set, because each checkbox's colour depends on whether
		// it is checked.
		applyScreenWidgetsColor();
		
	}
		
	/** Update the saved search subscription via the app API**/
	@Override
	protected void saveAsFavorite(){
		// Only the existing subscription id comes from the stored settings, and it is sent as ""
		// when there are none; every other field reflects the screen at the moment Save is
		// pressed.
		NotificationSettings settings = savedSearch.getNotificationSettings();
		
		TextView saveName = (TextView) findViewById(R.id.saveName);
		ToggleButton notifOnOffButton = (ToggleButton)  findViewById(R.id.notification_on_off);		
		boolean notifOnOff = notifOnOffButton.isChecked();
		// Prefixing "" turns the CharSequence into a String.
		String displayName = "" + saveName.getText();
		String guid = ProjectUtil.getGuid(this);
				
		boolean hasInstantOn = ((CheckBox) findViewById(R.id.instantCheckBox)).isChecked();	
		boolean hasDailyOn = ((CheckBox) findViewById(R.id.dailyCheckBox)).isChecked();
		boolean hasWeeklyOn = ((CheckBox) findViewById(R.id.weeklyCheckBox)).isChecked();
		boolean hasEmailOn = ((CheckBox) findViewById(R.id.emailCheckBox)).isChecked();
		boolean hasPushOn = ((CheckBox) findViewById(R.id.pushCheckBox)).isChecked();
		boolean hasTextOn = ((CheckBox) findViewById(R.id.textCheckBox)).isChecked();
				
		JSONObject propertyObject = new JSONObject();
		
		final String SEARCH_TYPE = "saved_search";
		try {
			
			propertyObject.putOpt("application_snowflake", getString(R.string.app_id));
			propertyObject.putOpt("user_guid", guid);	
			propertyObject.putOpt("notification_subscription_snowflake", settings != null? settings.getNotificationSubscriptionSnowflake(): "");
			
			propertyObject.putOpt("frequency_instant", hasInstantOn);
			propertyObject.putOpt("frequency_daily", hasDailyOn);
			propertyObject.putOpt("frequency_weekly", hasWeeklyOn);
			propertyObject.putOpt("email", hasEmailOn);
			propertyObject.putOpt("push", hasPushOn);
			propertyObject.putOpt("sms", hasTextOn);
			propertyObject.putOpt("active", notifOnOff);
			propertyObject.putOpt("subscription_name", displayName);
			propertyObject.putOpt("searchInfo", savedSearch.getSearchInfo());
			// The name stored before this edit is sent next to the new subscription_name.
			propertyObject.putOpt("old_subscription_name", savedSearch.getName());
			// put is used for the fixed value; putOpt skips null values, so a null
			// getApplicationType leaves "applicationType" out of the body.
			propertyObject.put("notification_type", SEARCH_TYPE);
			propertyObject.putOpt("applicationType", savedSearch.getApplicationType());

			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			// The user cannot dismiss the dialog; only onFailure or onResponse in the callback
			// closes it.
			dialog.setCancelable(false);
			dialog.setInverseBackgroundForced(false);
			dialog.setCanceledOnTouchOutside(false);
			String URLStr = ProjectUtil.getAPIServiceURL(this) + "notification/subscription";
			Log.i("URL", URLStr);
			Log.i("URL parameters", propertyObject.toString());
						
			// Both methods run on an OkHttp thread; UI work goes through runOnUiThread, either
			// directly or via showSubscriptionError.
			Callback callback = new Callback() {	
				@Override
				public void onFailure(Call call, IOException ioException) {
					dialog.dismiss();
					ioException.printStackTrace();
					showSubscriptionError(R.string.problem_save_search);
				}
				
				@Override
				public void onResponse(Call call, final Response response) throws IOException {
					// Runs on an OkHttp worker thread; the body can be read only once.
					// The dialog is dismissed before the body is read, so a failed read cannot
					// leave it showing.
					dialog.dismiss();
					String responseString = response.body().string();
					try {
						// A body that is not valid JSON ends in the generic save error, so the
						// status-code handling in showSubscriptionResponse is skipped for it.
						final JSONObject jsonObject = new JSONObject(responseString);
						runOnUiThread(new Runnable() {
							@Override
							public void run(){
								showSubscriptionResponse(jsonObject, response);	
							}
						});
						
					} catch (JSONException exception) {
						exception.printStackTrace();
						showSubscriptionError(R.string.problem_save_search);
					}	
				}
			};

			// The request carries the app API key, the "tgt" preference (Objects.toString turns a
			// missing value into "") and the app locale.
			Request request = new Request.Builder()
					.url(URLStr)
					.post(RequestBody.create(MediaType.parse("application/json"), propertyObject.toString()))
					.header("X-LORRANIX-API-KEY", getString(R.string.sa_api_key))
					.header("X-LORRANIX-TGT", java.util.Objects.toString(ProjectUtil.readPrefStringParam(ProjectUtil.appContext, "tgt"), ""))
					.header("Accept-Language", ProjectUtil.getAppLocale())
					.build();

			// The dialog is shown before enqueue, so a fast callback cannot dismiss a dialog that
			// is not yet showing.
			dialog.show();
			ProjectUtil.getOkHttpInstance().newCall(request).enqueue(callback);

		}  catch (JSONException e) {
			// Only the JSON building can throw here, and it runs before the dialog is created, so
			// on failure nothing is sent and no dialog appears.
			Log.i(TAG, " JSON Exception ", e);
		}
	}

	/**
	 * Update the notifications settings of the savedSearch. Populate the empty values with the displayed data
	 */
	@Override
	protected void showSubscriptionResponse(JSONObject jsonObject, Response response) {
	
		// The parent shows the alert and sets the UPDATED_FAVORITE flag; this override repeats the
		// same success test to update the in-memory search.
		super.showSubscriptionResponse(jsonObject, response);
		int code=response.code();
		if (jsonObject != null && (code==HttpURLConnection.HTTP_CREATED || code==HttpURLConnection.HTTP_OK)) {
			NotificationSettings settings = savedSearch.getNotificationSettings();
			TextView saveName = (TextView) findViewById(R.id.saveName);
			// A search with no settings yet gets a new NotificationSettings, which is attached to
			// the search further down.
			if (settings == null) settings = new NotificationSettings();
			boolean hasInstantOn = ((CheckBox) findViewById(R.id.instantCheckBox)).isChecked();	
			boolean hasDailyOn = ((CheckBox) findViewById(R.id.dailyCheckBox)).isChecked();
			boolean hasWeeklyOn = ((CheckBox) findViewById(R.id.weeklyCheckBox)).isChecked();
			boolean hasEmailOn = ((CheckBox) findViewById(R.id.emailCheckBox)).isChecked();
			boolean hasPushOn = ((CheckBox) findViewById(R.id.pushCheckBox)).isChecked();
			boolean hasTextOn = ((CheckBox) findViewById(R.id.textCheckBox)).isChecked();
					
			settings.setInstant(hasInstantOn);
			settings.setDaily(hasDailyOn);
			settings.setWeekly(hasWeeklyOn);
			StringBuilder delivery = new StringBuilder();
			if (hasEmailOn) {
				delivery.append("email");
				delivery.append(",");
			}
			if (hasPushOn) {
				delivery.append("push");
				delivery.append(",");
			}
			if (hasTextOn) {
				delivery.append("sms");
				delivery.append(",");
			}
			// Drops the trailing comma: with email and sms checked the builder holds "email,sms,"
			// (10 chars), and substring(0, 9) gives "email,sms"; with nothing checked it is empty
			// and substring(0, 0) gives "".
			settings.setDelivery(delivery.substring(0, delivery.length() > 1 ? delivery.length() - 1 : 0));

			settings.setSubscriptionName("" + saveName.getText());

			String subscriptionSnowflake = "";
			try {
				// If the reply lacks this key, the id is stored as "".
				subscriptionSnowflake = jsonObject.getString("notification_subscription_snowflake");
			} catch (JSONException exception) {
				exception.printStackTrace();
			}

			settings.setNotificationSubscriptionSnowflake(subscriptionSnowflake );

			// Storing the toggle as active lets applyNotificationDefaults restore the switch and
			// mask when the screen is reopened.
			boolean notifOnOff = ((ToggleButton) findViewById(R.id.notification_on_off)).isChecked();
			settings.setActive(notifOnOff);

			// After this, a later save sends this name as old_subscription_name.
			savedSearch.setName("" + saveName.getText());
						
			savedSearch.setNotificationSettings(settings);
					
		}
	}
}
