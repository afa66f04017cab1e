/*
 * Shows an already saved property and lets the user edit its name and notification subscription.
 * onCreate looks up the SavedProperty in the DataDictionary singleton under the intent's
 * "chacheParam" key and keeps it in savedProperty, the state shared by every other method.
 * applyNotificationDefaults and applySavedData copy that object's notification settings and
 * listing details into the screen's checkboxes and text views. saveAsFavorite reads the same
 * checkboxes back, posts them as JSON to the notification/subscription endpoint through OkHttp,
 * and dismisses a blocking progress dialog in the callback. On a 200 or 201 reply,
 * showSubscriptionResponse writes the checked state back into savedProperty's
 * NotificationSettings, so a later refill of the screen shows what the server accepted.
 */
package com.lorranix.android.fav;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.PositionedCrop;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.DisplayBlock;
import com.lorranix.android.xml.DisplayBlocks;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.NotificationSettings;
import com.lorranix.android.xml.Property;
import com.lorranix.android.xml.SavedProperty;

import java.io.IOException;
import java.util.Collection;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditSavePropertyActivity extends SavePropertyActivity {
	private static final String TAG = EditSavePropertyActivity.class.getName();
	/**
	 * Set once in onCreate and null when the cache has no entry for the key; the display methods
	 * check for null, but saveAsFavorite and showSubscriptionResponse dereference it directly.
	 */
	SavedProperty savedProperty = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the app process was restarted, onCreate stops here, so savedProperty stays null and
		// onCreateDone is never reached.
		if (ProjectUtil.isAppKilled(this))
			return;

		// The cast to SavedProperty relies on the caller having stored that type under this key.
		String chacheParam = getIntent().getStringExtra("chacheParam");
		savedProperty = (SavedProperty)DataDictionary.getInstance().getData(chacheParam);

		((TextView) findViewById(R.id.title)).setText(R.string.edit_save_prop);
		// Runs only after savedProperty is assigned, so anything it triggers already sees the
		// loaded object.
		onCreateDone();
	}

	@Override
	protected void applyNotificationDefaults(){
		// With stored settings, the checkboxes mirror them; without any, the superclass defaults
		// apply and notifications are forced off with the mask shown. Event types and delivery are
		// comma-joined strings matched with contains, so a delivery of "email,sms" checks email
		// and text and unchecks push.
		NotificationSettings settings = null;
		if(savedProperty != null)
			settings = savedProperty.getNotificationSettings();
		if(settings != null) {
			if(savedProperty != null) {
				CheckBox instantCheckBox = (CheckBox) findViewById( R.id.instantCheckBox);
				CheckBox dailyCheckBox 	= (CheckBox) findViewById( R.id.dailyCheckBox);
				CheckBox weeklyCheckBox = (CheckBox) findViewById( R.id.weeklyCheckBox);
				CheckBox emailCheckBox 	= (CheckBox) findViewById(  R.id.emailCheckBox);
				CheckBox pushCheckBox 	= (CheckBox) findViewById(  R.id.pushCheckBox);
				CheckBox textCheckBox 	= (CheckBox) findViewById(  R.id.textCheckBox);

				CheckBox priceChangeCheckBox = (CheckBox) findViewById(R.id.priceChangeCheckBox);
				CheckBox openHouseCheckBox 	= (CheckBox) findViewById( R.id.openHouseCheckBox);
				CheckBox offMarketCheckBox 	= (CheckBox) findViewById( R.id.offMarketCheckBox);

				String evTypes = settings.getNotificationMethod();
				// A null string leaves these three boxes in whatever state they already had.
				if (evTypes != null) {
					priceChangeCheckBox.setChecked(evTypes.contains("price_change"));
					openHouseCheckBox.setChecked(evTypes.contains("open_house"));
					offMarketCheckBox.setChecked(evTypes.contains("off_market"));
				}
				
				instantCheckBox.setChecked(settings.isInstant());
				dailyCheckBox.setChecked(settings.isDaily());
				weeklyCheckBox.setChecked(settings.isWeekly());
				
				String delivery = settings.getDelivery();
				if (delivery != null) {
					emailCheckBox.setChecked(delivery.contains("email"));
					pushCheckBox.setChecked(delivery.contains("push"));
					textCheckBox.setChecked(delivery.contains("sms"));
				}

				((ToggleButton) findViewById(R.id.notification_on_off))
						.setChecked(settings.isActive());
			// The mask is hidden only when the subscription is active; its visibility then decides
			// below whether the options can be edited.
			findViewById(R.id.maskView).
					setVisibility((settings.isActive()) ? View.GONE : View.VISIBLE);
			}
		}else{
			super.applyNotificationDefaults();
			((ToggleButton) findViewById(R.id.notification_on_off)).setChecked(false);
			findViewById(R.id.maskView).setVisibility(View.VISIBLE);
		}

		boolean enabled;
			// Deriving the flag from the mask covers both branches, so the options layout is
			// disabled whenever notifications are off.
			enabled = findViewById(R.id.maskView).getVisibility() != View.VISIBLE;
		setViewAndChildrenEnabled(findViewById(R.id.notificationOptionsLayout),
										enabled);
		applyScreenWidgetsColor();
	}

	@Override
	protected void fillPropertyData() {
		// Fills the summary from the field loaded in onCreate.
		applySavedData(savedProperty);
	}

	/**
	 * Returns right after the view lookups when savedProperty is null, and right after setting the
	 * name and hiding the new-listing, open-house and price-percentage views when the property is
	 * null.
	 */
	protected void applySavedData(SavedProperty savedProperty){
		TextView priceTextView = (TextView) findViewById(R.id.price);
		TextView pricePercentageTextView = (TextView) findViewById(R.id.pricePercentage);
		View pricePercentageLayoutView = findViewById(R.id.pricePercentageLayout);
		TextView streetTextView = (TextView) findViewById(R.id.street);
		TextView cityStateTextView = (TextView) findViewById(R.id.cityState);
		TextView listingIdTextView = (TextView) findViewById(R.id.listingId);
		TextView squareFeetTextView = (TextView) findViewById(R.id.homeSize);
		TextView bedsTextView =  (TextView) findViewById(R.id.beds);
		TextView bathsTextView = (TextView) findViewById(R.id.baths);
		TextView sizeTextView = (TextView) findViewById(R.id.lotSize);
		TextView titleTextView = ((TextView)findViewById(R.id.saveName));
		View sizeLayout = findViewById(R.id.lotSizeLayout);

		if (savedProperty == null)
			return;

		titleTextView.setText(savedProperty.getName());
		Property p = savedProperty.getProp();
		TextView distanceField = ((TextView)findViewById(R.id.distance));
		TextView listingstatusField = ((TextView)findViewById(R.id.propertyStatus));
		View distLayoutV =   findViewById(R.id.distanceLayout);

		View openHouseLayoutV = findViewById(R.id.openHouseLayout);
		TextView openHouseTextV = (TextView)findViewById(R.id.openHouseText);
		TextView newListingText = (TextView)findViewById(R.id.newListingText);

		View courtesyLayoutV = findViewById(R.id.courtesyLayout);
		TextView listerText = (TextView)findViewById(R.id.ResultLister);
		ImageView brLogoImageView = (ImageView) findViewById(R.id.ResultBRLogo);

		ImageView thumbNail = (ImageView)findViewById(R.id.ResultThumbnail);

		newListingText.setVisibility(View.GONE);
		openHouseLayoutV.setVisibility(View.GONE);

		pricePercentageLayoutView.setVisibility(View.GONE);
		if(p == null)
			return;

		Image img = savedProperty.getImage();
		// savedProperty.getProp() is the same object as p, which is known to be non-null at this
		// point.
		PositionedCrop positionedCropTransformation = ProjectUtil.getPositionedCrop(this, savedProperty.getProp().getShowWatermark());

		if(img != null){
			// Requests a half-width, reduced-quality image; with a device width of 1080 this
			// appends "&width=540&quality=0.5", and integer division drops the half pixel on odd
			// widths.
			String targetUrl = img.getImageURL() +
					"&width=" + (ProjectUtil.DEVICE_WIDTH / 2) +
					"&quality=0.5";
			Log.i("Image Download",targetUrl);

			// Disk caching is turned off, and no_photo is used when the URL is null. Both listener
			// methods only hide the progress bar and return false, so Glide still applies its own
			// result or failure handling to the thumbnail.
			Glide.with(this).load(targetUrl)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.transform(positionedCropTransformation)
					.fallback(R.drawable.no_photo)
					.listener(new RequestListener<String, GlideDrawable>(){

						@Override
						public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
							findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
							return false;
						}

						@Override
						public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFirstResource, boolean isFromMemoryCache) {
							findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
							return false;
						}

					})
					.into(thumbNail);
		}

		DisplayAttributes da = p.getDisplayAttributes();
		String priceStr = null;
		if(da != null)
			priceStr =  da.getDisplayPrice();
		if(da != null)
			da.getBeds();
		if(da != null)
			da.getBaths();
		if(da != null)
			da.getSqft();

		String acerageStr = null;
		if(da != null)
			acerageStr = da.getAcres();

		String listingStatusStr = null;
		if(da != null)
			listingStatusStr = da.getListingstatus();

		ListingId lidObj = null;
		if(da != null)
			lidObj =	da.getListingid();
		String lidstring = null;

		p.getDistance();

		String addrStr = p.getStreet();

		// "Austin" and "TX" give "Austin, TX"; with only one of the two present, that one is used
		// alone; with neither, cityState is null and its view is hidden.
		String cityState = (p.getCity() != null && p.getState() != null) ? p.getCity() + ", " + p.getState() : (p.getCity() != null ? p.getCity() : p.getState());
		// A label "MLS#" and value "123" give "MLS# 123 ", trailing space included; without a
		// listing id the view is hidden.
		if(lidObj != null)
			lidstring = lidObj.getLabel() + " " + lidObj.getValue() + " ";

		if(addrStr != null){
			streetTextView.setText(addrStr);
			streetTextView.setVisibility(View.VISIBLE);
		}else
			streetTextView.setVisibility(View.GONE);

		if(cityState != null){
			cityStateTextView.setText(cityState);
			cityStateTextView.setVisibility(View.VISIBLE);
		}else
			cityStateTextView.setVisibility(View.GONE);

		if(priceStr != null){
			priceTextView.setText(priceStr);
			priceTextView.setVisibility(View.VISIBLE);
		}else
			priceTextView.setVisibility(View.GONE);
		if(lidstring != null){
			listingIdTextView.setText(lidstring);
			listingIdTextView.setVisibility(View.VISIBLE);
		}else
			listingIdTextView.setVisibility(View.GONE);

		DisplayBlocks dbs = p.getDisplayBlocks();
		if(dbs != null) {
			// Cleared first so that filling the screen again does not duplicate rows.
			ViewGroup dbv = (ViewGroup) findViewById(R.id.basicInfoLayout);
			dbv.removeAllViews();
			Collection<DisplayBlock> dblocks = dbs.getDisplayBlocks();
			int dbSize = (dblocks != null) ? dblocks.size() : 0;
			View dbView;
			if(dbSize > 0){
				// Each block inflates its own row; a non-empty icon URL shows the icon in place of
				// the text label, otherwise the label text is shown.
				for(DisplayBlock dbb : dblocks){
					dbView = (View)View.inflate(this, R.layout.property_display_block_v1, null);
					TextView labelV =   ((TextView)dbView.findViewById(R.id.label));
					TextView valueV =   ((TextView)dbView.findViewById(R.id.value));
					ImageView iconImgV = (ImageView) dbView.findViewById(R.id.icon);
					Image icon = dbb.getIcon();
					String iconUrl = (icon != null) ? icon.getImageURL() : null;
					if ((iconUrl != null) && (iconUrl.length() > 0)) {
						// Download and set image
						int height = (int) ProjectUtil.getPixels(25f); // converts 25F into pixels
						// Uses the same pixel value for width and height, so a 75-pixel size
						// appends "&width=75&height=75" to request a square icon.
						iconUrl = iconUrl + "&width=" + height + "&height=" + height;
						Glide.with(this).load(iconUrl).into(iconImgV);
						iconImgV.setVisibility(View.VISIBLE);
						labelV.setVisibility(View.GONE);
					} else {
						iconImgV.setVisibility(View.GONE);
						labelV.setVisibility(View.VISIBLE);
						labelV.setText(dbb.getLabel());
					}
					valueV.setText(dbb.getValue());
					dbv.addView(dbView);
				}
			}
		}

		if(acerageStr != null){
			// Acreage is shown with the localized acre symbol appended after a space, and the
			// whole lot-size row is hidden when no acreage is given.
			sizeTextView.setText(acerageStr + " "+ getString(R.string.acerage_symb));
			sizeLayout.setVisibility(View.VISIBLE);
		}else
			sizeLayout.setVisibility(View.GONE);

		if(listingStatusStr != null) {
			listingstatusField.setText(listingStatusStr);
			listingstatusField.setVisibility(View.VISIBLE);
		}else
			listingstatusField.setVisibility(View.GONE);

		// This screen never shows distance or the courtesy block, whatever the property holds.
		distLayoutV.setVisibility(View.GONE);
		courtesyLayoutV.setVisibility(View.GONE);
	}

	@Override
	protected void saveAsFavorite(){
		// Reads the current checkbox state and posts it as the whole subscription. When the saved
		// property has no settings yet, an empty subscription id is sent.
		NotificationSettings notificationSettings = savedProperty.getNotificationSettings();

		TextView enameEditText = (TextView) findViewById(R.id.saveName);
		ToggleButton notOnOffTB = (ToggleButton) findViewById(R.id.notification_on_off);
		boolean isnotificationOn = notOnOffTB.isChecked();
		// Concatenating with an empty string turns the view's CharSequence into a String.
		String name = "" + enameEditText.getText();
		String userGuId = ProjectUtil.getGuid(this);

		boolean priceChangeChecked = ((CheckBox)findViewById(R.id.priceChangeCheckBox)).isChecked();
		boolean openHouseChecked = ((CheckBox)findViewById(R.id.openHouseCheckBox)).isChecked();
		boolean offMarketChecked = ((CheckBox)findViewById(R.id.offMarketCheckBox)).isChecked();
		
		boolean instantChecked = ((CheckBox)findViewById(R.id.instantCheckBox)).isChecked();
		boolean dailyChecked = ((CheckBox)findViewById(R.id.dailyCheckBox)).isChecked();
		boolean weeklyChecked = ((CheckBox)findViewById(R.id.weeklyCheckBox)).isChecked();
		
		boolean emailChecked = ((CheckBox)findViewById(R.id.emailCheckBox)).isChecked();
		boolean pushChecked  = ((CheckBox)findViewById(R.id.pushCheckBox)).isChecked();
		boolean textChecked  = ((CheckBox)findViewById(R.id.textCheckBox)).isChecked();
		
		String _saf_id = (notificationSettings != null) ? notificationSettings.getNotificationSubscriptionSnowflake() : "";
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.putOpt("application_snowflake", getString(R.string.app_id));
			jsonParams.putOpt("user_guid", userGuId);
			jsonParams.putOpt("notification_subscription_snowflake", _saf_id);
			jsonParams.putOpt("frequency_instant", instantChecked);
			jsonParams.putOpt("frequency_daily", dailyChecked);
			jsonParams.putOpt("frequency_weekly", weeklyChecked);
			jsonParams.putOpt("email", emailChecked);
			jsonParams.putOpt("push", pushChecked);
			jsonParams.putOpt("sms", textChecked);
			jsonParams.putOpt("active", isnotificationOn);
			jsonParams.putOpt("subscription_name", name);
			// Event types go out as a JSON array, unlike the comma string kept locally; checking
			// price change and off market sends ["price_change","off_market"].
			JSONArray notificationMethodJA = new JSONArray();
			if(priceChangeChecked)
				notificationMethodJA.put("price_change");
			if(openHouseChecked)
				notificationMethodJA.put("open_house");
			if(offMarketChecked)
				notificationMethodJA.put("off_market");
			jsonParams.put("notification_method", notificationMethodJA);

			jsonParams.put("notification_type", "saved_property");

			// put is used here where the other fields use putOpt; with org.json, putOpt skips a
			// null value instead of storing it.
			jsonParams.put("subscribe_for_id", savedProperty.getProp().getPropId());
			jsonParams.putOpt("applicationType", savedProperty.getProp().getApplicationType());

			// The dialog cannot be cancelled by the user, so it stays up until a callback
			// dismisses it.
			final ProgressDialog progDailog = new ProgressDialog(EditSavePropertyActivity.this);
			progDailog.setIndeterminate(true);
			progDailog.setCancelable(false);
			progDailog.setInverseBackgroundForced(false);
			progDailog.setCanceledOnTouchOutside(false);

			String targetURL = ProjectUtil.getAPIServiceURL(EditSavePropertyActivity.this)
					+ "notification/subscription";
			Log.i("URL", targetURL);
			Log.i("URL parameters", jsonParams.toString());
			// OkHttp runs these callbacks off the UI thread, so the result is posted with
			// runOnUiThread. On a network failure or a body that is not JSON, the dialog is
			// dismissed and problem_saving_prop is shown.
			okhttp3.Callback postSubscriptionCB = new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					progDailog.dismiss();
					e.printStackTrace();
					showSubscriptionError(R.string.problem_saving_prop);
				}

				@Override
				public void onResponse(Call call, final Response response) throws IOException {
					progDailog.dismiss();
					// The whole body is read as a string; a body that is not a JSON object fails
					// here and reaches the catch below.
					String strResponse = response.body().string();
					JSONObject jsonData = null;
					try {
						jsonData = new JSONObject(strResponse);
						final JSONObject finalJsonData = jsonData;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showSubscriptionResponse(finalJsonData, response);
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						showSubscriptionError(R.string.problem_saving_prop);
					}
				}
			};

			// The JSON body is sent with the API key from resources, the stored "tgt" preference
			// or "" when that preference is null, and the app locale as Accept-Language.
			Request request = new Request.Builder()
					.url(targetURL)
					.post(RequestBody.create(MediaType.parse("application/json"), jsonParams.toString()))
					.header("X-LORRANIX-API-KEY", getString(R.string.sa_api_key))
					.header("X-LORRANIX-TGT", java.util.Objects.toString(ProjectUtil.readPrefStringParam(ProjectUtil.appContext, "tgt"), ""))
					.header("Accept-Language", ProjectUtil.getAppLocale())
					.build();
			// Shown before the call is enqueued, so it is already up when either callback
			// dismisses it.
			progDailog.show();
			ProjectUtil.getOkHttpInstance().newCall(request).enqueue(postSubscriptionCB);
		} catch (JSONException e) {
			Log.i(TAG, " JSON Exception ", e);
		}
	}

	@Override
	protected void showSubscriptionResponse(JSONObject jsonObj, Response response){
		super.showSubscriptionResponse(jsonObj, response);
		int statusCode = response.code();
	if(jsonObj != null && (statusCode == 201 || statusCode == 200)) { // Successful save
			NotificationSettings notificationSettings
					= savedProperty.getNotificationSettings();
			TextView enameEditText = (TextView) findViewById(R.id.saveName);
			if(notificationSettings == null) {
				notificationSettings = new NotificationSettings();
			}
			boolean instantChecked = ((CheckBox)findViewById(R.id.instantCheckBox)).isChecked();
			boolean dailyChecked = ((CheckBox)findViewById(R.id.dailyCheckBox)).isChecked();
			boolean weeklyChecked = ((CheckBox)findViewById(R.id.weeklyCheckBox)).isChecked();
			
			boolean emailChecked = ((CheckBox)findViewById(R.id.emailCheckBox)).isChecked();
			boolean pushChecked  = ((CheckBox)findViewById(R.id.pushCheckBox)).isChecked();
			boolean textChecked  = ((CheckBox)findViewById(R.id.textCheckBox)).isChecked();
			
			boolean priceChangeChecked = ((CheckBox)findViewById(R.id.priceChangeCheckBox)).isChecked();
			boolean openHouseChecked = ((CheckBox)findViewById(R.id.openHouseCheckBox)).isChecked();
			boolean offMarketChecked = ((CheckBox)findViewById(R.id.offMarketCheckBox)).isChecked();
			
			notificationSettings.setInstant(instantChecked);
			notificationSettings.setDaily(dailyChecked);
			notificationSettings.setWeekly(weeklyChecked);
			
			StringBuilder sb = new StringBuilder();
			if(emailChecked){
				sb.append("email");
				sb.append(",");
			}
			if(pushChecked){
				sb.append("push");
				sb.append(",");
			}
			if(textChecked){
				sb.append("sms");
				sb.append(",");
			}
			// Drops the trailing comma: email and sms give "email,sms," (length 10), cut to
			// "email,sms"; with nothing checked the length is 0 and an empty string is stored.
			int len = sb.length() > 1 ? sb.length() -1 : 0;
			notificationSettings.setDelivery(sb.substring(0, len));
			sb = new StringBuilder();
			if(priceChangeChecked){
				sb.append("price_change");
				sb.append(",");
			}
			if(openHouseChecked){
				sb.append("open_house");
				sb.append(",");
			}
			if(offMarketChecked){
				sb.append("off_market");
				sb.append(",");
			}
			// Same trimming as for delivery, giving the comma form that applyNotificationDefaults
			// matches with contains.
			len = sb.length() > 1 ? sb.length() -1 : 0;
			notificationSettings.setNotificationMethod(sb.substring(0, len));

			// When the reply has no such key, getString throws and the empty default is stored
			// instead.
			String notificationSubscriptionSnowflake = "";
			try {
				notificationSubscriptionSnowflake = jsonObj.getString ("notification_subscription_snowflake");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			notificationSettings.setNotificationSubscriptionSnowflake(notificationSubscriptionSnowflake);

			notificationSettings.setSubscriptionName("" + enameEditText.getText());
			ToggleButton notOnOffToggleButton = (ToggleButton) findViewById(R.id.notification_on_off);
			boolean nonoff = notOnOffToggleButton.isChecked();
			notificationSettings.setActive(nonoff);
			/* Update and save changes to Saved Property */
			savedProperty.setName("" + enameEditText.getText());
			savedProperty.setNotificationSettings(notificationSettings);
		}
	}

}
