/*
 * Shows one selected listing from a result set and saves it as a favorite, optionally with a
 * notification subscription. onCreate picks the place by index, and each onResume fills the screen
 * from it through fillPropertyData and applyData. saveAsFavorite then takes one of two paths,
 * chosen by the NOTIFICATIONS_ENABLED config value. When it is true, the form is turned into a
 * JSON body and POSTed with OkHttp. Otherwise the save goes through SearchRunnable and the data
 * provider. The trigger, frequency and delivery checkboxes get their defaults from APP_CONFIG, and
 * their colours follow their checked state.
 */
package com.lorranix.android.fav;

import android.app.ProgressDialog;
import android.graphics.Color;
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
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.Property;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.PositionedCrop;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.DisplayBlock;
import com.lorranix.android.xml.DisplayBlocks;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.ListingId;

import java.io.IOException;
import java.util.Collection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.lorranix.android.util.ProjectUtil.APP_CONFIG;
import static com.lorranix.android.util.ProjectUtil.DEVICE_WIDTH;
import static com.lorranix.android.util.ProjectUtil.appContext;
import static com.lorranix.android.util.ProjectUtil.doAlertDialog;
import static com.lorranix.android.util.ProjectUtil.getAPIServiceURL;
import static com.lorranix.android.util.ProjectUtil.getPixels;
import static com.lorranix.android.util.ProjectUtil.getPositionedCrop;
import static com.lorranix.android.util.ProjectUtil.isAppKilled;
import static com.lorranix.android.util.ProjectUtil.readPrefStringParam;

public class SavePropertyActivity extends SaveFavoriteActivity {
    private static final String TAG = SavePropertyActivity.class.getCanonicalName();
    /**
     * The listing shown and saved on this screen. It stays null when there are no results or no
     * usable index, and applyData then leaves the details empty.
     */
    protected AbstractPlace place = null;

    /**
     * Passes the property layout to the shared favorite-saving superclass, which builds the screen
     * from it.
     */
    public SavePropertyActivity() {
        super(R.layout.save_property_screen);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops before any field is read when isAppKilled reports the app state is gone.
        if (isAppKilled(this))
            return;
        if (this.results != null) {
            // No caller sends "brandCode"; the brand is the result set's, as the results screen sends it.
            if (this.brandCode == null) this.brandCode = this.results.getBrand().getBrandCode();
            // A unit index takes priority over a property index. For example, with unitIndex 2 and
            // propertyIndex 0, a Location at position 0 is swapped for its unit 2, while any other
            // place type at 0 is kept as is.
            if (this.unitIndex >= 0) {
                this.place = this.results.getPlace(this.propertyIndex);
                if (this.place instanceof Location) {
                    this.place = this.place.getPlace(this.unitIndex);
                }
            } else if (this.propertyIndex >= 0) {
        		// Reached only when there is no unit index, so the property at propertyIndex is
        		// used directly.
        		this.place = this.results.getPlace(this.propertyIndex);
        	}
        }
        // Called on every path past the killed-app check, including when place is still null.
        onCreateDone();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so the name field, toggle and details are rebuilt from place and
        // the config every time the screen returns.
        fillPropertyData();
    }

    /**
     * Sets the notification form to its configured defaults. Only the exact value "true", in any
     * letter case, counts as on, so a missing or other value leaves a box unchecked or hidden.
     */
    @Override
    protected void applyNotificationDefaults() {

        ToggleButton notOnOff = ((ToggleButton) findViewById(R.id.notification_on_off));
        notOnOff.setChecked("true".equalsIgnoreCase(APP_CONFIG.getValue("NOTIFICATIONS_DEFAULT_PROPERTY")));

        // Frequency checkboxes
        CheckBox instantCheckBox = (CheckBox) findViewById(R.id.instantCheckBox);
        CheckBox dailyCheckBox = (CheckBox) findViewById(R.id.dailyCheckBox);
        CheckBox weeklyCheckBox = (CheckBox) findViewById(R.id.weeklyCheckBox);
        // The ALLOW keys set only visibility, and separate keys set the checked state. A hidden
        // box can therefore still be checked, and saveAsFavorite reads isChecked regardless of
        // visibility.
        instantCheckBox.setVisibility("true".equalsIgnoreCase(APP_CONFIG.getValue("NOTIFICATION_ALLOW_FREQUENCY_INSTANT_PROPERTY"))?View.VISIBLE:View.GONE);
        dailyCheckBox.setVisibility("true".equalsIgnoreCase(APP_CONFIG.getValue("NOTIFICATION_ALLOW_FREQUENCY_DAILY_PROPERTY"))?View.VISIBLE:View.GONE);
        weeklyCheckBox.setVisibility("true".equalsIgnoreCase(APP_CONFIG.getValue("NOTIFICATION_ALLOW_FREQUENCY_WEEKLY_PROPERTY"))?View.VISIBLE:View.GONE);
        
        instantCheckBox.setChecked("true".equalsIgnoreCase(APP_CONFIG.getValue("NOTIFICATION_FREQUENCY_INSTANT_PROPERTY")));
        dailyCheckBox.setChecked("true".equalsIgnoreCase(APP_CONFIG.getValue("NOTIFICATION_FREQUENCY_DAILY_PROPERTY")));
        weeklyCheckBox.setChecked("true".equalsIgnoreCase(APP_CONFIG.getValue("NOTIFICATION_FREQUENCY_WEEKLY_PROPERTY")));

        // Delivery checkboxes
        CheckBox emailCheckBox = (CheckBox) findViewById(R.id.emailCheckBox);
        CheckBox pushCheckBox = (CheckBox) findViewById(R.id.pushCheckBox);
        CheckBox textCheckBox = (CheckBox) findViewById(R.id.textCheckBox);
        emailCheckBox.setVisibility("true".equalsIgnoreCase(APP_CONFIG.getValue("NOTIFICATION_ALLOW_DELIVERY_EMAIL_PROPERTY"))?View.VISIBLE:View.GONE);
        pushCheckBox.setVisibility("true".equalsIgnoreCase(APP_CONFIG.getValue("NOTIFICATION_ALLOW_DELIVERY_PUSH_PROPERTY"))?View.VISIBLE:View.GONE);
        textCheckBox.setVisibility("true".equalsIgnoreCase(APP_CONFIG.getValue("NOTIFICATION_ALLOW_DELIVERY_TEXT_PROPERTY"))?View.VISIBLE:View.GONE);
        
        emailCheckBox.setChecked("true".equalsIgnoreCase(APP_CONFIG.getValue("NOTIFICATION_DELIVERY_EMAIL_PROPERTY")));
        pushCheckBox.setChecked("true".equalsIgnoreCase(APP_CONFIG.getValue("NOTIFICATION_DELIVERY_PUSH_PROPERTY")));
        textCheckBox.setChecked("true".equalsIgnoreCase(APP_CONFIG.getValue("NOTIFICATION_DELIVERY_TEXT_PROPERTY")));
        
        // Trigger checkboxes
        CheckBox priceChangeCheckBox = (CheckBox) findViewById(R.id.priceChangeCheckBox);
        CheckBox openHouseCheckBox = (CheckBox) findViewById(R.id.openHouseCheckBox);
        CheckBox offMarketCheckBox = (CheckBox) findViewById(R.id.offMarketCheckBox);
        // Trigger boxes have no visibility keys and stay visible, so only their checked defaults
        // come from config.
        priceChangeCheckBox.setChecked("true".equalsIgnoreCase(APP_CONFIG.getValue("NOTIFICATION_ALERT_PRICE_PROPERTY")));
        openHouseCheckBox.setChecked("true".equalsIgnoreCase(APP_CONFIG.getValue("NOTIFICATION_ALERT_OPENHOUSE_PROPERTY")));
        offMarketCheckBox.setChecked("true".equalsIgnoreCase(APP_CONFIG.getValue("NOTIFICATION_ALERT_OFFMARKET_PROPERTY")));
        // Recolours after the checked states are set, so the trigger boxes match their new values.
        applyScreenWidgetsColor();
    }
    
    /**
     * Checked trigger boxes use widgetBackground with widgetTextColor, and unchecked ones use a
     * gray background with white text. The superclass then styles the rest of the screen.
     */
    @Override
    protected void applyScreenWidgetsColor(){
    	final CheckBox priceChangeCheckBox = (CheckBox) findViewById(R.id.priceChangeCheckBox);
        final CheckBox openHouseCheckBox = (CheckBox) findViewById(R.id.openHouseCheckBox);
        final CheckBox offMarketCheckBox = (CheckBox) findViewById(R.id.offMarketCheckBox);
        
        priceChangeCheckBox.setBackgroundColor(priceChangeCheckBox.isChecked()?widgetBackground:Color.GRAY);
        openHouseCheckBox.setBackgroundColor(openHouseCheckBox.isChecked()?widgetBackground:Color.GRAY);
        offMarketCheckBox.setBackgroundColor(offMarketCheckBox.isChecked()?widgetBackground:Color.GRAY);
        
        priceChangeCheckBox.setTextColor(priceChangeCheckBox.isChecked()?widgetTextColor:Color.WHITE);
        openHouseCheckBox.setTextColor(openHouseCheckBox.isChecked()?widgetTextColor:Color.WHITE);
        offMarketCheckBox.setTextColor(offMarketCheckBox.isChecked()?widgetTextColor:Color.WHITE);
    	// Called last, so the superclass can style its own widgets after the three trigger boxes
    	// are set.
    	super.applyScreenWidgetsColor();
    }

    protected void fillPropertyData() {
        applyData(this.place);
        // Runs after applyData, which has just reset the notification toggle to its config
        // default.
        updateNotificationSubscriptionUI(null);
    }

    /**
     * Copies one place into the detail views. Each optional value is shown only when present, and
     * its view or layout is hidden otherwise, so nothing left over from an earlier call stays
     * visible.
     */
    protected void applyData(final AbstractPlace place) {
        TextView priceView = (TextView) findViewById(R.id.price);
        TextView pricePercentageView = (TextView) findViewById(R.id.pricePercentage);
        View pricePercentageLayout = findViewById(R.id.pricePercentageLayout);
        TextView streetView = (TextView) findViewById(R.id.street);
        TextView cityStateView = (TextView) findViewById(R.id.cityState);
        TextView listingIdView = (TextView) findViewById(R.id.listingId);
        TextView homeSizeView = (TextView) findViewById(R.id.homeSize);
        TextView bedsView = (TextView) findViewById(R.id.beds);
        TextView bathsView = (TextView) findViewById(R.id.baths);
        TextView lotSizeView = (TextView) findViewById(R.id.lotSize);
        TextView saveNameView = (TextView) findViewById(R.id.saveName);
        View lotSizeLayout = findViewById(R.id.lotSizeLayout);
        // The name field prefers the existing save name. Otherwise it uses the address on one
        // line, so "12 Oak St\nAustin, TX" becomes "12 Oak St Austin, TX".
        String addr = (place != null) ? place.getAddress() : null;
        String addrOneLine = (addr != null) ? addr.replaceAll("\\n", " ") : addr;
        saveNameView.setText((saveNameStr != null) ? saveNameStr : addrOneLine);

        TextView distanceView = (TextView) findViewById(R.id.distance);
        TextView propertyStatusView = (TextView) findViewById(R.id.propertyStatus);
        View distanceLayout = findViewById(R.id.distanceLayout);
        View openHouseLayout = findViewById(R.id.openHouseLayout);
        TextView newListingTextView = (TextView) findViewById(R.id.newListingText);
        TextView listingProviderIndicatorView = (TextView) findViewById(R.id.listingProviderIndicator);
        View courtesyLayout = findViewById(R.id.courtesyLayout);
        TextView listerView = (TextView) findViewById(R.id.ResultLister);
        ImageView brLogoView = (ImageView) findViewById(R.id.ResultBRLogo);
        ImageView thumbnailView   = (ImageView) findViewById(R.id.ResultThumbnail);
        // These indicators are hidden before the null check, so a null place still leaves them
        // hidden.
        newListingTextView.setVisibility(View.GONE);
        if (listingProviderIndicatorView!=null)
            listingProviderIndicatorView.setVisibility(View.GONE);
        openHouseLayout.setVisibility(View.GONE);
        pricePercentageLayout.setVisibility(View.GONE);

        // With no place, the views above are reset and nothing else is filled in.
        if (place==null)
            return;
        // The appended parameters begin with "&", so they join a query string already in the URL.
        // With DEVICE_WIDTH 1080 the URL ends in "&width=540&quality=0.5", and a null URL stays
        // null so Glide shows the fallback image.
        String thumbnailUrl = place.getThumbnailUrl() != null ? place.getThumbnailUrl()+ "&width=" + DEVICE_WIDTH / 2 +"&quality=0.5" : null;
        Log.i("Image Download", String.valueOf(thumbnailUrl));
        PositionedCrop positionedCrop = getPositionedCrop(this, this.place.getShowWatermark());
        // Disk caching is off, so the thumbnail is fetched again on each fill. Both listener
        // methods hide the progress bar and return false, which lets Glide go on with its default
        // handling of the result or the error.
        Glide.with(this).load(thumbnailUrl).diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(positionedCrop)
                .fallback(R.drawable.no_photo)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable glideDrawable, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(thumbnailView);

        // The price, acreage, status and listing id all come from the display attributes, and each
        // is null when those attributes are absent.
        DisplayAttributes displayAttributes = place.getDisplayAttr();
        String listingPriceStr = displayAttributes != null ? displayAttributes.getDisplayPrice() : null;
        if (displayAttributes != null) {
            displayAttributes.getBeds();
        }
        if (displayAttributes != null) {
            displayAttributes.getBaths();
        }
        if (displayAttributes != null) {
            displayAttributes.getSqft();
        }
        String listingLotSizeStr = displayAttributes != null ? displayAttributes.getAcres() : null;
        String listingStatusStr = displayAttributes != null ? displayAttributes.getListingstatus() : null;
        ListingId listingIdStr = displayAttributes != null ? displayAttributes.getListingid() : null;
        String listingDistanceStr = place.getDistanceDisplay();
        String streetNameStr = place.getStreet();
        // Gives "Austin, TX" when both parts exist and the single part when only one does. When
        // both are missing it is null, and the view is hidden.
        String cityStateStr = (place.getCity() != null && place.getState() != null) ? place.getCity() + ", " + place.getState() : (place.getCity() != null ? place.getCity() : place.getState());
        String listingIdLabel = null;

        // Builds label, value and a trailing space, so a label "MLS#" with value 12345 shows "MLS#
        // 12345 ".
        listingIdLabel = (listingIdStr != null) ? (listingIdStr.getLabel() + " " + listingIdStr.getValue()+" "):null;
        // Set data to the UI
        if (streetNameStr != null) {
            streetView.setText(streetNameStr);
            streetView.setVisibility(View.VISIBLE);
        } else {
            streetView.setVisibility(View.GONE);
        }
        if (cityStateStr != null) {
            cityStateView.setText(cityStateStr);
            cityStateView.setVisibility(View.VISIBLE);
        } else {
            cityStateView.setVisibility(View.GONE);
        }
        if (listingPriceStr != null) {
            priceView.setText(listingPriceStr);
            priceView.setVisibility(View.VISIBLE);
        } else {
            priceView.setVisibility(View.GONE);
        }
        if (listingIdLabel != null) {
            listingIdView.setText(listingIdLabel);
            listingIdView.setVisibility(View.VISIBLE);
        } else {
            // With no listing id, the line shows the total unit count with the units suffix when
            // it is above zero, and is hidden otherwise.
            Integer placesTotal = (place != null) ? place.getTotalPlaces() : null;
            if (placesTotal > 0) {
                listingIdView.setText(placesTotal + getString(R.string.units_str));
                listingIdView.setVisibility(View.VISIBLE);
            } else {
                listingIdView.setVisibility(View.GONE);
            }
        }
        
        // Set the Display Blocks
        final DisplayBlocks displayBlocks = place.getDisplayBlocks();
        // The blocks are added to the existing basicInfoLayout container, and a null or empty
        // collection adds nothing.
        if (displayBlocks != null) {
            final ViewGroup basicInfoLayout = (ViewGroup) this.findViewById(R.id.basicInfoLayout); // Container for Display Blocks
            // Clearing first stops the blocks from being added twice when applyData runs again on
            // a later resume.
            basicInfoLayout.removeAllViews();
            Collection<DisplayBlock> theseDisplayBlocks = displayBlocks.getDisplayBlocks();
            int numDisplayBlocks = theseDisplayBlocks != null?theseDisplayBlocks.size():0;
            if (numDisplayBlocks>0){
                for(DisplayBlock displayBlock : theseDisplayBlocks) {
                    View displayBlockUI = View.inflate(this, R.layout.property_display_block_v1, null);
                    TextView  labelUI   = (TextView) displayBlockUI.findViewById(R.id.label);
                    TextView  valueUI   = (TextView) displayBlockUI.findViewById(R.id.value);
                    ImageView iconUI    = (ImageView) displayBlockUI.findViewById(R.id.icon);

                    Image icon = displayBlock.getIcon();
                    String iconUrl = icon != null? icon.getImageURL() : null;
                    // A non-empty icon URL replaces the text label with the icon. Otherwise the
                    // label text is shown instead, and the value is set in both cases.
                    if (iconUrl!=null && iconUrl.length()>0){
                        // The same getPixels(25.0F) figure is used for both width and height, so
                        // the icon request is square.
                        int iconSize = getPixels(25.0F);
                        iconUrl+="&width="+iconSize+"&height="+iconSize;
                        Glide.with(this).load(iconUrl).into(iconUI);
                        iconUI.setVisibility(View.VISIBLE);
                        labelUI.setVisibility(View.GONE);
                    } else {
                        iconUI.setVisibility(View.GONE);
                        labelUI.setVisibility(View.VISIBLE);
                        labelUI.setText(displayBlock.getLabel());
                    }
                    valueUI.setText(displayBlock.getValue());
                    basicInfoLayout.addView(displayBlockUI);
                }
            }
        }
        // The acreage gets the acreage symbol string appended, and the whole lot-size layout is
        // hidden when there is none.
        if (listingLotSizeStr != null) {
            lotSizeView.setText(listingLotSizeStr + getString(R.string.acerage_symb));
            lotSizeLayout.setVisibility(View.VISIBLE);
        } else {
            lotSizeLayout.setVisibility(View.GONE);
        }
        if (listingStatusStr != null) {
            propertyStatusView.setText(listingStatusStr);
            propertyStatusView.setVisibility(View.VISIBLE);
        } else {
            propertyStatusView.setVisibility(View.GONE);
        }
        // An empty distance string hides the distance layout the same way a null one does.
        if (listingDistanceStr!=null && listingDistanceStr.length()>0){
            distanceView.setText(listingDistanceStr);
            distanceLayout.setVisibility(View.VISIBLE);
        } else {
            distanceLayout.setVisibility(View.GONE);
        }

        // The courtesy layout is hidden for every place.
        courtesyLayout.setVisibility(View.GONE);

        ToggleButton notOnOff = ((ToggleButton) findViewById(R.id.notification_on_off));
        // The toggle returns to its config default on every fill, which drops an earlier choice
        // when the screen resumes.
        notOnOff.setChecked("true".equalsIgnoreCase(APP_CONFIG.getValue("NOTIFICATIONS_DEFAULT_PROPERTY")));
        // The whole notification form is shown only when notifications are enabled in config.
        if (!"true".equalsIgnoreCase(APP_CONFIG.getValue("NOTIFICATIONS_ENABLED"))){
            findViewById(R.id.notificationConfigLayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.notificationConfigLayout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks that the save name is not empty, then saves through the subscription endpoint or the
     * provider, as the notification config decides. Both paths cast place to Property, so place
     * has to be a Property here.
     */
    @Override
	protected void saveAsFavorite() {
        TextView saveNameView = (TextView) findViewById(R.id.saveName);
        boolean isSubscribe = ((ToggleButton)findViewById(R.id.notification_on_off)).isChecked();
        boolean notificationsEnabled = "true".equalsIgnoreCase(APP_CONFIG.getValue("NOTIFICATIONS_ENABLED"));
        // The local saveNameStr hides the inherited field. Concatenating with "" makes it a String
        // that is never null, so only its length decides the branch.
        String saveNameStr = "" + saveNameView.getText();
        if (saveNameStr != null && saveNameStr.length() >= 1) {

            // This path always sends a subscription request, even with the toggle off. In that
            // case every flag below stays false and notification_method is an empty array.
            if (notificationsEnabled) {
                String userGuid = ProjectUtil.getGuid(this);

                boolean triggerPriceChange = false, triggerOpenHouse = false, triggerOffMarket = false;
                boolean tooChecked = false, dailyChecked= false, weeklyChecked = false;
                boolean emailChecked = false, pushChecked = false, textChecked = false;

                // The checkboxes are read only while the notification toggle is on.
                if (isSubscribe){
	        		// triggers
                	triggerPriceChange = ((CheckBox) findViewById(R.id.priceChangeCheckBox)).isChecked();
                    triggerOpenHouse   = ((CheckBox) findViewById(R.id.openHouseCheckBox)).isChecked();
                    triggerOffMarket   = ((CheckBox) findViewById(R.id.offMarketCheckBox)).isChecked();
                    // frequencies
                	tooChecked    = ((CheckBox) findViewById(R.id.instantCheckBox)).isChecked();
                	dailyChecked  = ((CheckBox) findViewById(R.id.dailyCheckBox)).isChecked();
                	weeklyChecked = ((CheckBox) findViewById(R.id.weeklyCheckBox)).isChecked();
					// delivery methods
                	emailChecked  = ((CheckBox) findViewById(R.id.emailCheckBox)).isChecked();
                	pushChecked   = ((CheckBox) findViewById(R.id.pushCheckBox)).isChecked();
                	textChecked   = ((CheckBox) findViewById(R.id.textCheckBox)).isChecked();
	        	}
	        
	            Property property = (Property) this.place;

                JSONObject nvpJSON = new JSONObject();
                try {
                    // putOpt leaves out any key whose value is null, such as a missing user GUID.
                    nvpJSON.putOpt("application_snowflake", getString(R.string.app_id));
                    nvpJSON.putOpt("user_guid", userGuid);
					
					// frequencies
					nvpJSON.putOpt("frequency_instant",  tooChecked);
                    nvpJSON.putOpt("frequency_daily",    dailyChecked);
                    nvpJSON.putOpt("frequency_weekly",   weeklyChecked);
					
					// delivery methods
					nvpJSON.putOpt("email",              emailChecked);
                    nvpJSON.putOpt("push",               pushChecked);
                    nvpJSON.putOpt("sms",                textChecked);
					
					// save name
					nvpJSON.putOpt("subscription_name",  saveNameStr);

					// Holds one entry for each checked trigger, so price change and open house
					// alone give ["price_change","open_house"].
					JSONArray notificationMethods = new JSONArray();
					// triggers
					if (triggerPriceChange) notificationMethods.put("price_change");
                    if (triggerOpenHouse) notificationMethods.put("open_house");
					if (triggerOffMarket) notificationMethods.put("off_market");
					nvpJSON.put("notification_method", notificationMethods);
                    nvpJSON.put("leadBrand", brandCode);

					nvpJSON.put("notification_type", "saved_property");
	                // property id
					nvpJSON.put("subscribe_for_id", property.getPropertyId());

                    nvpJSON.putOpt("applicationType",property.getApplicationType());
                    // The dialog cannot be cancelled by the user, so it stays up until the
                    // callback dismisses it.
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.setInverseBackgroundForced(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    String subURL = getAPIServiceURL(this)+"notification/subscription";
                    Log.i("URL",subURL);
                    Log.i("URL parameters",nvpJSON.toString());
                    // OkHttp runs these callbacks off the main thread, which is why
                    // showSubscriptionResponse is posted with runOnUiThread. A network failure
                    // dismisses the dialog, logs, and shows problem_saving_prop.
                    Callback callback = new Callback() {
                        // Nothing is retried after a failure, so the user has to save again.
                        @Override
                        public void onFailure(Call call, IOException e) {
                            progressDialog.dismiss();
                            e.printStackTrace();
                            showSubscriptionError(R.string.problem_saving_prop);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The response body can be read only once, so it is kept as a string
                            // for both the log and the parse. A body that is not JSON ends in the
                            // catch below, which shows problem_saving_prop.
                            progressDialog.dismiss();
                            String responseBodyStr = response.body().string();
                            Log.e(TAG, "okhttp:" + responseBodyStr);
                            try {
                                JSONObject jsonObject = new JSONObject(responseBodyStr);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSubscriptionResponse(jsonObject,response);
                                    }});
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showSubscriptionError(R.string.problem_saving_prop);
                            }
                        }
                    };
                    // The body is the JSON text. The headers carry the API key from resources, the
                    // "tgt" preference value (an empty string when the preference is absent) and
                    // the app locale.
                    MediaType JSON = MediaType.parse("application/json");
                    Request request = new Request.Builder()
                            .url(subURL)
                            .post(RequestBody.create(JSON, nvpJSON.toString()))
                            .header("X-LORRANIX-API-KEY", getString(R.string.sa_api_key))
                            .header("X-LORRANIX-TGT", java.util.Objects.toString(readPrefStringParam(appContext, "tgt"), ""))
                            .header("Accept-Language",ProjectUtil.getAppLocale())
                            .build();
                    // The dialog is shown only after the body and request are built without error,
                    // so a JSONException leaves it unshown.
                    progressDialog.show();
                    ProjectUtil.getOkHttpInstance().newCall(request).enqueue(callback);
                } catch (JSONException exception) {
                    // A JSON error here is only logged, so no request is sent and no message
                    // appears.
                    Log.i(TAG, " JSON Exception ", exception);
                }
            } else {
                // Notifications disabled: save the property directly

                new SearchRunnable(this, 1, getString(R.string.saving_fav_prop), false) {
                    // Passes the provider's reply from doSearch to doneLoading.
                    String response = null;

                    @Override
                    protected void doSearch() {
                        // Sends the property id, the save name and the brand code chosen in
                        // onCreate.
                        response = searchprovider.saveProperty(((Property) SavePropertyActivity.this.place).getPropertyId(), saveNameStr, brandCode);
                    }

                    @Override
                    protected void doneLoading() {
                        // A non-empty reply is shown as a success alert. Otherwise the provider's
                        // last error is shown, or the generic saving message when that error is
                        // empty.
                        if (response != null && response.length() > 0) {
                            doAlertDialog(response, SavePropertyActivity.this, true);
                        } else {
                            String error = DataProvider.getLastError();
                            doAlertDialog((error != null && error.length() > 0) ? error : getString(R.string.problem_saving_prop), SavePropertyActivity.this, false);
                        }
                    }
                }.go();
            }
        } else {
            // An empty name stops the save, and only this alert is shown.
            doAlertDialog(getString(R.string.no_savename_error), this, false);
        }
    }

    /**
     * Only the three trigger boxes are handled here. Every other box goes to the superclass, and
     * all clicks end with a recolour.
     */
    @Override
    public void onCheckboxClicked(View v){
        int viewID = v.getId();
        if (viewID==R.id.priceChangeCheckBox ||
                viewID==R.id.openHouseCheckBox ||
                    viewID==R.id.offMarketCheckBox)
        {
            final CheckBox priceChangeCheckBox = (CheckBox) findViewById(R.id.priceChangeCheckBox);
            final CheckBox openHouseCheckBox = (CheckBox) findViewById(R.id.openHouseCheckBox);
            final CheckBox offMarketCheckBox = (CheckBox) findViewById(R.id.offMarketCheckBox);

            // These are the states after the click, so unchecking the last checked trigger leaves
            // all three false.
            boolean priceChangeCheck = priceChangeCheckBox.isChecked();
            boolean openHouseCheck   = openHouseCheckBox.isChecked();
            boolean offMarketCheck   = offMarketCheckBox.isChecked();
            // At least one trigger must stay selected
            if (!priceChangeCheck && !openHouseCheck && !offMarketCheck) {
                // Re-checks the box just clicked, so at least one trigger stays selected. For
                // example, if only open house was checked and is then unchecked, it is checked
                // again.
                doAlertDialog(getString(R.string.select_notif_trigger), this, false);
                ((CheckBox)v).setChecked(true);
            }
        } else {
            super.onCheckboxClicked(v);
        }
        // Runs after any re-check above, so the colours show the final state.
        applyScreenWidgetsColor();
    }
}
