package com.lorranix.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Geocoder;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorranix.android.AppActivity;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.xml.Address;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that takes a spoken address, geocodes it through the Google Maps geocoding service, and
 * lets the user pick one match. The chosen Address is returned under ADDRESS_RET_PARAM with
 * RESULT_OK. The dialog's cancel button returns RESULT_CANCELED with no extra.
 */
public class VoiceRecognitionActivity extends AppActivity {

	// The request code that is sent to the external voice recognizer
	private static final int VOICE_RECO_REQUEST_CODE = 0;
	
	// The parameter containing the address returned by the activity
	public static final String ADDRESS_RET_PARAM = "RETPARAM";
	
	protected ListView wordsList = null;
	
	// Dialog displaying the list of discovered addresses
	protected AlertDialog dialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The recognizer starts as soon as the activity is created, and this activity sets no
		// layout of its own. All further work happens in onActivityResult.
		listenVoice();
	}
	
	
	/**
	 * Method that is invoked when this activity is created
	 */
	public void listenVoice() {
		// Set the activity to listen for input text
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		
		// Pop some useful prompts and set the language model
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,"Speak your address");
		
		// Start the recognizer activity
		try {
			// The result comes back with request code 0, and onActivityResult checks for that
			// code.
			startActivityForResult(intent, VOICE_RECO_REQUEST_CODE);
		}
		// Catch the exception if voice recognizer is not present
		catch (ActivityNotFoundException ex) {
			// Shown when no installed activity handles ACTION_RECOGNIZE_SPEECH.
			ProjectUtil.doAlertDialog(getString(R.string.voice_input_not_available), this, true);
		}
	}

	/**
	 * Method that receives the results of the voice recognizer
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Verify if the results coming from external activity is OK
		if (requestCode == VOICE_RECO_REQUEST_CODE && resultCode == RESULT_OK) {
			
			// Display a progress dialog while determining the list of addresses
			new SearchRunnable(this, 1, getString(R.string.analyzing)) {
				
				// Set by doSearch and read by doneLoading, so a failed lookup shows only the
				// network alert and never builds the address list.
				boolean error = false;
				
				// List of addresses, null until loaded
				List<Address> address = null;

				// Do something with the list of results
				protected void doneLoading() {
					if(!error) {
						buildList(address);
					}
				}

				// Obtain list of addresses from the Intent passed to the activity
				protected void doSearch() {
					try {
						// Get the list of addresses
						address = processVoiceTags(data);
					}
					catch (IOException e) {
						error = true;
						e.printStackTrace();
						// Run from UI thread
						runOnUiThread(new Runnable() {
							public void run() {
								
								// Alert user of error on retrieving input
								doAlertDialog(getString(R.string.network_error), true);
							}
						});
					}
				}
			}.go();
		} else {
			// Terminate activity if results from external app are not OK
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Method that analyzes the input received from the voice recognition activity
	 * 
	 * @param data the Intent passed back to this activity
	 * 
	 * @return list of possible addresses
	 * 
	 * @throws IOException in case of network errors
	 */
	private List<Address> processVoiceTags(Intent data) throws IOException{
		
		// Get spoken words
		ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		
		// Inialize list of addresses
		List<Address> address = null;
		
		// Get the first set of results 
		// NOTE: We're ignoring from possible sets and assuming that first set contains better values
		String addrString1st="";
		
		// Verify if list of strings is not empty
		if (matches.size()>0){
			// Only the first recognizer hypothesis is sent to the geocoder; the other candidates
			// are dropped.
			addrString1st = matches.get(0);
		}
		
		try{
			// Get list of addresses from JASON
			address = getAddressesFromJSon(addrString1st,5);
		} catch (JSONException ex){
			// Parse failures are rethrown as IOException so the caller handles them the same way
			// as network failures.
			throw new IOException("Service Unavailable");
		}
		
		return address;
	}
	
	
    /**	
     * Method that sends a request to Google Maps API in order to determine addresses
     * based on words passed to the activity		
     * 
     * @param string1st the string used to obtain a set of addresses from google
     * 
     * @return list of possible addresses based on arguments
     * 
     * @throws JSONException
     */
	private List<Address> getAddressesFromJSon(String string1st, int limit) throws JSONException {
		// Create a URI to the geocoding service: the "geocode_url" setting, else the resource
		String geocodeUrl = ProjectUtil.readPrefStringParam(this, "geocode_url");
		HttpGet uri = new HttpGet((geocodeUrl != null ? geocodeUrl : getString(R.string.geocode_url))+"?address="+URLEncoder.encode(string1st)+"&ka&sensor=false");
		
		
		// Create a new HTTP client object
		HttpClient http = new DefaultHttpClient();
		
		// Process address (if passed)
		StringBuilder builder = new StringBuilder();
		// Any failure while sending the request or reading the body is rethrown as a
		// JSONException.
		try {
			
			// Get JASON document from Maps
			HttpResponse response = http.execute(uri);
			InputStream in = response.getEntity().getContent();
			
			// Read data from streams
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			int b;
			while ((b = reader.read()) != -1) {
				builder.append((char) b);
			}
			reader.close();
		} catch(Exception e) { throw new JSONException(e.getMessage()); }
		finally { http.getConnectionManager().shutdown(); }
		
		// Generate a jason object from result string
		JSONObject jobj = new JSONObject();
		try {
			jobj = new JSONObject(builder.toString());
		} catch (JSONException e) { throw e; }
		
		// Get the results and the fist address so you can extract the information needed
		JSONArray array = jobj.getJSONArray("results");
		
		long num = 0;
		if (array != null) {
			num = array.length();
		}
		
		// This stays null when there are no results; buildList treats null like an empty list.
		List<Address> addresses = null;
		if (num > 0) {
			addresses = new ArrayList<Address>();
			
			int i = 0;
			
			JSONObject result = null;
			// iterate on results
			while (i < array.length() && (limit > 0)) {
				result = array.getJSONObject(i);
				// this is an iteration of addresses contained on voice input
				Address addr = new Address();
				JSONArray addr_array = result.getJSONArray("address_components");
				
				String streetNumber = null;
				String route = null;
				int d = 0;
				// iterate on details of an address
				while (d < addr_array.length()) {
					JSONObject jsonObj = addr_array.getJSONObject(d);
					// Only the first entry of a component's "types" array decides which field it
					// fills.
					String type = jsonObj.getJSONArray("types").getString(0);
					
					if ("street_number".equals(type)) {
						streetNumber = jsonObj.getString("short_name");
					}
					else if ("route".equals(type)) {
						route = jsonObj.getString("short_name");
					}
					else if ("locality".equals(type)) {
						addr.setCity(jsonObj.getString("short_name"));
					}
					else if ("administrative_area_level_1".equals(type)) {
						addr.setState(jsonObj.getString("short_name"));
					}
					else if ("postal_code".equals(type)) {
						addr.setZip(jsonObj.getString("short_name"));
					}
					d++;
				}
				
				String street = ((streetNumber == null ? "" : streetNumber + " ") + (route == null ? "" : route)).trim();
				if (street.length() > 0) {
					addr.setStreet(street);
				}
				
				// Adding display value to compare between addresses
				addr.setDisplayAddress(addr.toString());
				
				// Add address only if it is valid
				if (addr.isValid()) {
					addresses.add(addr);
				}
				else {
					// An invalid result does not count against the limit; this offsets the
					// decrement below.
					limit++;
				}
				
				// add an iteration on results
				i++;
				limit--;
			}
		}
		
		return addresses;
	}
	
	
	/**
	 * Method that displays a list of addresses found for the input passed to this activity
	 * 
	 * @param address the list of addresses
	 */
	private void buildList(List<Address> address){
		// Create set of addresses as strings
		ArrayList<String> arr = new ArrayList<String>();
		
		// If returned address is not empty
		if (address != null) {
			// Loop through each address
			for (Address add : address){
				// Ignore addresses without a text representation
				if (add.toString().length()>0){
					arr.add(add.toString());
				}
			}
		}
		
		// Create list view
		wordsList = new ListView(this);
		// Each row shows an address's toString(), and addresses with an empty string are left out.
		wordsList.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, arr));
		
		// Send response to activity with selected address passed as parameter
		wordsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				// Get address
				Address ret_new_address = address.get(position);
				
				// Set result for this current activity
				Intent intent = new Intent();
				// The selected Address is attached to this same Intent object just below.
				setResult(RESULT_OK, intent);
				
				// Add in the intent the data obtained from the search
				intent.putExtra(ADDRESS_RET_PARAM, ret_new_address);
				
				// Dismiss dialog
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Dispose the current activity and pass back results to the activity that called it
				finish();
			}
			
		});

		// Verify if list adapter has values
		if (wordsList.getAdapter().getCount() > 0) {
			
			// If it does, create a dialog window that displays the list of possible addresses
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
			
			// Set dialog options
			builder.setIcon(R.drawable.icon);
			builder.setTitle(R.string.select_address);
			
			// Set view from list
			builder.setView(wordsList);
			// This overrides the setCancelable(false) given to the builder above.
			builder.setCancelable(true);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					setResult(RESULT_CANCELED, new Intent());
					finish();
				}
			});
			
			// Cancel reply
			builder.setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Close dialog
					dialog.cancel();
					
					// No address was identified, so return cancel code but no parameters
					Intent intent = new Intent();
					setResult(RESULT_CANCELED, intent);
					
					// Close current activity
					finish();
				}
			});
			
			
			// Kept in a field so the item click listener can dismiss the dialog before finishing.
			dialog = builder.create();
			dialog.show();
			
		} else {
			// Error not address was found, alert user of error
			doAlertDialog(getString(R.string.address_not_recognized), true);
		}
		
	}
	
	/**
	 * This method allows to generate a dialog with a standardized alert message
	 * 
	 * @param message the message to be displayed in the alert dialog
	 * @param goBack flag indicating if activity must exit when dialog is canceled
	 */
	protected void doAlertDialog(String message, final boolean goBack) {
		//reference to this activity
		final Activity handle = this;
		
		// Generate a listener for the dialog
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Close current dialog
				dialog.cancel();
				
				// Finish activity if needed
				if (goBack) {
					// With goBack false, only the dialog closes and the activity stays open.
					handle.finish();
				}
			}
		};
		
		// Build error dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		// Set attributes for the dialog
		builder.setIcon(R.drawable.icon);
		builder.setTitle(getString(R.string.error_title));
		builder.setMessage(message);
		builder.setNeutralButton(R.string.btn_ok, listener);
		
		// Show error dialog
		AlertDialog alert = builder.create();
		alert.show();
	}
}
