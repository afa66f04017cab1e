/*
 * Lets the user save the current search under a name, optionally with a notification subscription.
 * On resume the name field, the filter summary and the notification toggle are refilled from the
 * inherited results and from APP_CONFIG. On save, when NOTIFICATIONS_ENABLED is not "true", the
 * search is stored through searchprovider.saveCurrentSearch inside a SearchRunnable. Otherwise a
 * JSON subscription is built from the checkboxes and the search parameters and POSTed with OkHttp
 * to the notification/subscription endpoint. A blocking progress dialog stays up until the OkHttp
 * callback dismisses it.
 */
package com.lorranix.android.fav;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveSearchActivity extends SaveFavoriteActivity {

    private final static String TAG = SaveSearchActivity.class.getName();

    public SaveSearchActivity() {
        // The layout resource goes to the superclass, which is the only place this screen's
        // content view can be set.
        super(R.layout.save_search_screen);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When ProjectUtil.isAppKilled reports true, onCreateDone is skipped and the screen is
        // left without its finishing setup.
        if (ProjectUtil.isAppKilled(this)) {
            return;
        }
        onCreateDone();
    }

    public void onResume() {
        super.onResume();
        // This runs on every resume, so the name field and the notification toggle are reset to
        // saveNameStr or the suggestion and to the config default each time the screen returns to
        // the foreground.
        fillSaveSearchData();
    }

    @Override
    protected void applyNotificationDefaults() {
        ToggleButton tbNotificationOnOff = (ToggleButton) findViewById(R.id.notification_on_off);
        // Config values are compared case-insensitively with "true", so a missing key (null),
        // "TRUE " with a space, or "yes" all count as false.
        boolean searchNotificationDefault = "true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATIONS_DEFAULT_SEARCH"));
        tbNotificationOnOff.setChecked(searchNotificationDefault);

        CheckBox cbxInstantAlert = (CheckBox) findViewById(R.id.instantCheckBox);
        CheckBox cbxDailyDigest = (CheckBox) findViewById(R.id.dailyCheckBox);
        CheckBox cbxWeeklyDigest = (CheckBox) findViewById(R.id.weeklyCheckBox);
        // Each checkbox takes its visibility from an ALLOW key and its starting checked state from
        // a separate key. GONE also removes the box from the layout, so hidden boxes take no
        // space.
        cbxInstantAlert.setVisibility("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_ALLOW_FREQUENCY_INSTANT_SEARCH")) ? View.VISIBLE : View.GONE);
        cbxDailyDigest.setVisibility("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_ALLOW_FREQUENCY_DAILY_SEARCH")) ? View.VISIBLE : View.GONE);
        cbxWeeklyDigest.setVisibility("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_ALLOW_FREQUENCY_WEEKLY_SEARCH")) ? View.VISIBLE : View.GONE);
        cbxInstantAlert.setChecked("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_FREQUENCY_INSTANT_SEARCH")));
        cbxDailyDigest.setChecked("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_FREQUENCY_DAILY_SEARCH")));
        cbxWeeklyDigest.setChecked("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_FREQUENCY_WEEKLY_SEARCH")));

        CheckBox cbxDeliverViaEmail = (CheckBox) findViewById(R.id.emailCheckBox);
        CheckBox cbxDeliverViaPush = (CheckBox) findViewById(R.id.pushCheckBox);
        CheckBox cbxDeliverViaText = (CheckBox) findViewById(R.id.textCheckBox);
        cbxDeliverViaEmail.setVisibility("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_ALLOW_DELIVERY_EMAIL_SEARCH")) ? View.VISIBLE : View.GONE);
        cbxDeliverViaPush.setVisibility("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_ALLOW_DELIVERY_PUSH_SEARCH")) ? View.VISIBLE : View.GONE);
        cbxDeliverViaText.setVisibility("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_ALLOW_DELIVERY_TEXT_SEARCH")) ? View.VISIBLE : View.GONE);
        cbxDeliverViaEmail.setChecked("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_DELIVERY_EMAIL_SEARCH")));
        cbxDeliverViaPush.setChecked("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_DELIVERY_PUSH_SEARCH")));
        cbxDeliverViaText.setChecked("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_DELIVERY_TEXT_SEARCH")));
        // Widget colouring runs last so it applies to the final visibility and checked state set
        // above.
        applyScreenWidgetsColor();
    }

    @Override
    protected void saveAsFavorite() {
        TextView name_field = (TextView) findViewById(R.id.saveName);
        ToggleButton notificationOnOffToggle = (ToggleButton) findViewById(R.id.notification_on_off);
        boolean notificationsRequested = notificationOnOffToggle.isChecked();
        boolean notificationsEnabledFromConfig = "true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATIONS_ENABLED"));
        // Concatenating with "" turns the CharSequence into a String that the anonymous runnable
        // can capture. An empty field has length 0 and leads to the alert below.
        String tempSaveName = "" + name_field.getText();
        if (tempSaveName == null || tempSaveName.length() < 1) {
            ProjectUtil.doAlertDialog(getString(R.string.no_savename_error), this, false);
        } else {
            if(!notificationsEnabledFromConfig){
                // doSearch stores the provider's result in the field, and doneLoading reads it
                // back. A non-empty result is shown as a positive alert; otherwise
                // DataProvider.getLastError is shown, or problem_save_search when that error is
                // null or empty.
                new SearchRunnable(this, 1, getString(R.string.save_search), false) {
                    String result = null;

                    protected void doSearch() {
                        result = SaveSearchActivity.this.searchprovider.saveCurrentSearch(tempSaveName, SaveSearchActivity.this.brandCode);
                    }

                    protected void doneLoading() {
                        if (result != null && result.length() > 0) {
                            ProjectUtil.doAlertDialog(result, SaveSearchActivity.this, true);
                        } else {
                            String errStr = DataProvider.getLastError();
                            if (errStr == null || errStr.length() <= 0) {
                                errStr = SaveSearchActivity.this.getString(R.string.problem_save_search);
                            }
                            ProjectUtil.doAlertDialog(errStr, SaveSearchActivity.this, false);
                        }
                    }

                }.go();
            } else {
                String guid = ProjectUtil.getGuid(SaveSearchActivity.this);
                boolean instantAlert = false;
                boolean dailyDigest= false;
                boolean weeklyDigest= false;
                boolean deliverViaEmail = false;
                boolean deliverViaPush = false;
                boolean deliverViaText = false;
                // With the toggle off, all six flags stay false, so a subscription is still
                // posted, but with no frequency and no delivery channel selected.
                if(notificationsRequested) {
                    instantAlert = ((CheckBox) findViewById(R.id.instantCheckBox)).isChecked();
                    dailyDigest = ((CheckBox) findViewById(R.id.dailyCheckBox)).isChecked();
                    weeklyDigest = ((CheckBox) findViewById(R.id.weeklyCheckBox)).isChecked();
                    deliverViaEmail = ((CheckBox) findViewById(R.id.emailCheckBox)).isChecked();
                    deliverViaPush = ((CheckBox) findViewById(R.id.pushCheckBox)).isChecked();
                    deliverViaText = ((CheckBox) findViewById(R.id.textCheckBox)).isChecked();
                }
                // Payload order matters. The fixed flags go in first, then every search parameter,
                // then the name, info and type keys. putOpt replaces existing keys, so a parameter
                // named "email" would turn the boolean into that parameter's string value.
                // subscription_name, searchInfo and notification_type always win over parameters
                // with the same key.
                JSONObject searchParametersJSON = new JSONObject();

                try{
                    searchParametersJSON.putOpt("application_snowflake", getString(R.string.app_id));
                    searchParametersJSON.putOpt("user_guid", guid);
                    searchParametersJSON.putOpt("frequency_instant", instantAlert);
                    searchParametersJSON.putOpt("frequency_daily", dailyDigest);
                    searchParametersJSON.putOpt("frequency_weekly", weeklyDigest);
                    searchParametersJSON.putOpt("email", deliverViaEmail);
                    searchParametersJSON.putOpt("push", deliverViaPush);
                    searchParametersJSON.putOpt("sms", deliverViaText);
                    Map<String, String> searchParams=null;
                    // results may be null, for example with no search loaded. In that case no
                    // parameters are copied and searchInfo is sent as an empty string.
                    if(results != null) {
                        searchParams = results.getSearchParameters();
                    }
                    if(searchParams!=null&&searchParams.size()>0){
                        for(Map.Entry<String, String> entry: searchParams.entrySet()) {
                            searchParametersJSON.putOpt(entry.getKey(), entry.getValue());
                        }
                    }

                    searchParametersJSON.putOpt("subscription_name",tempSaveName);
                    searchParametersJSON.putOpt("searchInfo", results != null?results.getSearchInfo(): "");
                    // put is used because the value is a constant and never null. putOpt would
                    // silently skip a null value.
                    searchParametersJSON.put("notification_type", "saved_search");
                    // putOpt does nothing for a null value, so without parameters no
                    // applicationType key is sent. With parameters, it rewrites the value already
                    // copied by the loop.
                    searchParametersJSON.putOpt("applicationType", searchParams != null ? searchParams.get("applicationType") : null);

                    // The dialog cannot be cancelled by back or by an outside touch. It is shown
                    // just before enqueueing and is dismissed in both callback paths, so only
                    // those paths unblock the screen.
                    final ProgressDialog pDialog = new ProgressDialog(this);
                    pDialog.setIndeterminate(true);
                    pDialog.setCancelable(false);
                    pDialog.setInverseBackgroundForced(false);
                    pDialog.setCanceledOnTouchOutside(false);

                    String urlS = ProjectUtil.getAPIServiceURL(this ) + "notification/subscription";
                    Log.i("URL", urlS);
                    Log.i("URL parameters", searchParametersJSON.toString());

                    // OkHttp calls enqueue callbacks on its own background thread. The success
                    // path therefore hops to the UI thread before touching the activity's views.
                    Callback callback = new Callback() {

                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                            pDialog.dismiss();
                            showSubscriptionError(R.string.problem_save_search);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            pDialog.dismiss();
                            // The body can be read only once. It is read fully here before
                            // parsing, after the dialog has already been dismissed.
                            final String myResponse = response.body().string();
                            try {
                                // Any body that parses as JSON goes to showSubscriptionResponse
                                // together with the Response, whatever the HTTP status. Only a
                                // non-JSON body falls through to the generic problem_save_search
                                // error.
                                final JSONObject jsonObject = new JSONObject(myResponse);
                                SaveSearchActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SaveSearchActivity.this.showSubscriptionResponse(jsonObject,response);
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showSubscriptionError(R.string.problem_save_search);
                            }
                        }
                    };
                    // The request carries three headers. The API key comes from resources, the TGT
                    // comes from preferences (Objects.toString sends "" when none is stored), and
                    // Accept-Language comes from the app locale.
                    Request request = new Request.Builder()
                            .url(urlS)
                            .post(RequestBody.create(MediaType.parse("application/json"), searchParametersJSON.toString()))
                            .header("X-LORRANIX-API-KEY", getString(R.string.sa_api_key))
                            .header("X-LORRANIX-TGT", java.util.Objects.toString(ProjectUtil.readPrefStringParam(ProjectUtil.appContext,"tgt"), ""))
                            .header("Accept-Language", ProjectUtil.getAppLocale())
                            .build();
                    pDialog.show();
                    // enqueue returns at once, so saveAsFavorite finishes before any response
                    // arrives. The outcome is reported only through the callback.
                    ProjectUtil.getOkHttpInstance().newCall(request).enqueue(callback);

                } catch (JSONException jsonException){
                    // If building the payload throws, no request is sent and no dialog is shown.
                    // The user sees nothing beyond this log entry.
                    Log.i(TAG, " JSON Exception ", jsonException);
                }
            }

        }
    }

    /**
     * updateNotificationSubscriptionUI runs after applySaveData, so whatever it sets is not
     * overwritten by the defaults that applySaveData applies.
     */
    protected void fillSaveSearchData() {
        applySaveData();
        updateNotificationSubscriptionUI();
    }

    protected void applySaveData() {
        TextView name_field = (TextView) findViewById(R.id.saveName);
        TextView refine_text = (TextView) findViewById(R.id.filtersDisplay);
        String nameSuggestion = getNameSuggestion();
        String filterstring = getRefineString();
        // A stored saveNameStr takes priority over the summary suggestion. If both are null,
        // setText(null) leaves the field empty.
        if (saveNameStr != null) {
            name_field.setText(saveNameStr);
        } else {
            name_field.setText(nameSuggestion);
        }
        // When there is no filter text, only the static label is hidden. refine_text keeps
        // whatever text it already had.
        if (filterstring != null && filterstring.length() > 0) {
            refine_text.setText(filterstring);
            findViewById(R.id.staticDisplay).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.staticDisplay).setVisibility(View.GONE);
        }
        ToggleButton tbNotificationOnOff = (ToggleButton) findViewById(R.id.notification_on_off);
        boolean searchNotificationDefault = "true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATIONS_DEFAULT_SEARCH"));
        tbNotificationOnOff.setChecked(searchNotificationDefault);

        boolean notificationEnabled = "true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATIONS_ENABLED"));
        // The whole notification section is shown only when NOTIFICATIONS_ENABLED is "true". This
        // matches the branch in saveAsFavorite that decides whether to post a subscription.
        if(!notificationEnabled){
            findViewById(R.id.notificationConfigLayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.notificationConfigLayout).setVisibility(View.VISIBLE);
        }
    }
    /**
     * Returns null when results is absent. The caller treats null like an empty string.
     */
    private String getRefineString() {
        String filterstring = null;
        if (results != null) {
            filterstring = results.getSearchInfo();
        }
        return filterstring;
    }

    /**
     * Returns null when results is absent. applySaveData then falls back to saveNameStr or an
     * empty field.
     */
    private String getNameSuggestion() {
        String nameSuggestion = null;
        if (results != null) {
            nameSuggestion = results.getSummaryText();
        }
        return nameSuggestion;
    }
}
