/*
 * Runs a search for the type given in the intent, then either forwards the results or asks the
 * user to pick one of the returned candidate addresses and searches again. onCreate reads
 * searchtype, defaultView and resultsPerPage, with defaultView falling back to a stored
 * preference. doSearching then fills placeResults on a SearchRunnable and calls setupScreen when
 * loading ends, unless back was pressed. A pick in onItemClick writes the address into advanced
 * search params on the shared SearchProvider and loops back into doSearching. Otherwise
 * showResults stores the results in DataDictionary and starts the screen chosen by defaultView,
 * and accepted inputs go into a most-recent-first preference history.
 */
package com.lorranix.android.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.results.adapters.MultiAddressAdapter;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Addresses;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressValidateAndSearch extends AppActivity implements AdapterView.OnItemClickListener
{

	/**
	 * Defaults to 0 when the extra is missing; only type 2 stores the address input after a search
	 * without error.
	 */
	protected int searchType;
	protected SearchProvider _server;
    protected PlaceResults placeResults = null;
    protected AlertDialog dialog = null;
    /**
     * -1 means the extra was absent and triggers the preference fallback. 1 opens the photo view,
     * 2 the mapper, and anything else the list. Value 2 also selects searchAll when no page size
     * was given.
     */
    protected int defaultView;
    /**
     * Only values above zero pass a page size to the search.
     */
    int resultsPerPage;
    /**
     * Set by onBackPressed so a search still running does not build the dialog or start another
     * screen after the user has left.
     */
    protected boolean cancel = false;
    List<String> storedUserInputs;

    public AddressValidateAndSearch() {
        includeInCrash = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        CrashReporter.Log("LOW MEMORY CALLED");
    }

    @Override
	public void onStart() {
    	super.onStart();
        FlurryAgent.onStartSession(this, this.getString(R.string.flurry_key));
        // 60*30*1000 = 1,800,000 ms, that is 30 minutes.
        FlurryAgent.setContinueSessionMillis(60*30*1000);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
	public void onPause() {
    	super.onPause();
    }

    @Override
	public void onStop() {
    	super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		finish();	
	}

    @Override
	public void onRestart()
	{
		super.onRestart();
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE); // Removing title bar on top of screen

        _server = SearchProvider.getInstance();
		// get the search type from the intent
		searchType = getIntent().getIntExtra("searchtype", 0);
        defaultView = getIntent().getIntExtra("defaultView", -1);
        resultsPerPage = getIntent().getIntExtra("resultsPerPage", -1);
        if (defaultView == -1){
            defaultView = ProjectUtil.readPrefIntParam(this, "default_view_new");
        }
        doSearching();

    }

    private void doSearching() {
        new SearchRunnable(this, 1, getString(R.string.searching_str)) {

            @Override
            protected void doSearch() {
                placeResults = new PlaceResults();
                // A page size takes precedence over defaultView, so defaultView 2 with
                // resultsPerPage 10 still calls the paged search.
                if (resultsPerPage > 0){
                    _server.search(searchType, 0, placeResults, resultsPerPage);
                }
                else if (defaultView == 2){
                    _server.searchAll(searchType, placeResults);
                } else {
                    _server.search(searchType, 0, placeResults);
                }

            }

            @Override
            protected void doneLoading() {
                if (!cancel)
                    setupScreen();
            }
        }.go();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancel = true;
    }

    private void setupScreen() {
        // A null placeResults or null addresses gives size 0, which leads to the results path.
        Addresses addresses = placeResults != null ? placeResults.getAddresses() : null;

        List<Address> addressList = addresses != null ? addresses.getAddressList() : null;
        int size = 0;
        if (addressList != null) {
            size = addressList.size();
        }

        // A non-empty address list is treated as candidates to choose from, not as results to
        // show.
        if (size > 0) {
            View layout = View.inflate(this, R.layout.address_selection_screen, null);
            ListView addressListView = (ListView) layout.findViewById(R.id.addressList);
            addressListView.setAdapter(new MultiAddressAdapter(addressList));
            addressListView.setOnItemClickListener(this);
            // Not cancelable, so the dialog closes only on a pick (onItemClick) or on Cancel,
            // which also finishes the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
            builder.setIcon(R.drawable.icon);
            builder.setTitle(R.string.select_address);
            builder.setView(layout);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    finish();
                }
            });
            dialog = builder.create();
            dialog.show();
        } else {
            // Input is stored only for type 2 with non-empty, error-free results; showResults runs
            // in every case.
            if (!checkErrorConditions(placeResults)){
                if (searchType == 2) {
                    collectAndStoreSearchParams();
                    storeUserInput(_server.getAdvancedSearchParams("address"));
                }
            }
            showResults();
        }

    }

    /**
     * Empty here; runs just before the type-2 address input is stored.
     */
    protected void collectAndStoreSearchParams() {
    }

    protected void showResults(){
        String defaultUI = getString(R.string.default_ui);

        // The next screen finds the results through the key sent as "chacheParam", so both must
        // stay "searchresults".
        DataDictionary.getInstance().putData("searchresults", placeResults);
        Intent i;
        if ("1".equals(defaultUI)){
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("defaultView", defaultView);
            map.put("searchtype", searchType);
            map.put("chacheParam", "searchresults");
            i = ProjectUtil.getIntentForFilterString(this, "CombinedResultScreen", map);
        } else {
            i = new Intent();
            switch (defaultView) {
                case 1:
                    i.setClassName(this,"com.lorranix.android.results.PhotoView");
                    break;
                case 2:
                    i.setClassName(this, "com.lorranix.android.mapper.SearchMapper");
                    break;
                case 0:
                default:
                    i.setClassName(this,"com.lorranix.android.results.SearchResults");
                    break;
            }

            i.putExtra("searchtype",searchType);
            i.putExtra("chacheParam", "searchresults");
        }
        // setFlags replaces any flags already on the intent, leaving only CLEAR_TOP.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Returns true when results are null, flagged as an error, or empty; it returns false only for
     * non-empty, error-free results.
     */
    private boolean checkErrorConditions(PlaceResults placeResults) {
        String lastError = DataProvider.getLastError();
        if (placeResults == null || placeResults.isError()) {
            if (lastError != null && lastError.length() > 1)
                return true;
        }
        if (placeResults == null || placeResults.isError()){
            return true;
        }
        if (placeResults.isEmpty()){
            return true;
        }
        return false;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The list dialog is closed first because doSearching may open a new one when the next
        // search again returns addresses.
        dialog.cancel();
        Address address = (Address) adapterView.getItemAtPosition(i);
        String street = address.getStreet();
        String zip = address.getZip();
        String city  = address.getCity();
        String state = address.getState();
        String lat = address.getLat();
        String lon = address.getLon();
        String addressLine = new StringBuilder()
                .append(street).append(", ")
                .append(city).append(",")
                .append(state).append(" ")
                .append(zip).toString();

        String[] streetName = null;
        String number = null;
        if (street!= null && street.trim().length()>0) {
            streetName = street.split(" ");
        }

        _server.removeAdvancedSearchParams("address");
        storeUserInput(address.toString());

        // A numeric first word becomes the house number: "123 Main St" gives number "123" and
        // street "Main St". "Main St" gives number "0" and leaves the street unchanged.
        if (streetName != null && streetName.length > 0) {
            if (streetName[0].matches("^\\d+$"))
                number = streetName[0];
            else
                number = "0";
            if (streetName[0].matches("^\\d+$"))
                street = street.replace(streetName[0], "");
            street = street.trim();
        }

        if (number!= null&& number.length()>0) {
            _server.setAdvancedSearchParams("number", number);
        }else {
            _server.removeAdvancedSearchParams("number");
        }

        if ((street!=null && street.length() > 0) || (address.getStreet()!=null && address.getStreet().length()>0)){
            // For number "0" the stripped street is sent; otherwise the full original street, e.g.
            // "123 Main St", is sent alongside the separate number.
            _server.setAdvancedSearchParams("street", !"0".equalsIgnoreCase(number) ? address.getStreet(): street);
        } else {
            _server.removeAdvancedSearchParams("street");
        }

        // Unlike zip, city and state, latitude and longitude are not removed when missing, so
        // values from an earlier pick remain set.
        if (lat!= null && lat.length() > 0) {
            _server.setAdvancedSearchParams("latitude", lat);
        }
        if (lon!= null&& lon.length()>0) {
            _server.setAdvancedSearchParams("longitude",lon);
        }

        if (zip!= null && zip.length()>0) {
            _server.setAdvancedSearchParams("zip",zip);
        } else{
            _server.removeAdvancedSearchParams("zip");
        }

        if (city!=null && city.length()>0) {
            _server.setAdvancedSearchParams("city",city);
        } else{
            _server.removeAdvancedSearchParams("city");
        }


        if (state!=null && state.length()>0) {
            _server.setAdvancedSearchParams("state",state);
        } else {
            _server.removeAdvancedSearchParams("state");
        }
        doSearching();
    }


    protected void storeUserInput(String selectedItem) {
        if (selectedItem == null || selectedItem.trim().length() < 1)
            return;

        // Decoding happens before the duplicate removal, so entries are compared in decoded form.
        selectedItem = URLDecoder.decode(selectedItem);
        storedUserInputs = readUserInputHistory();
        // Removing and then inserting at 0 moves a repeated entry to the front: history [A, B]
        // plus B becomes [B, A].
        storedUserInputs.remove(selectedItem);
        storedUserInputs.add(0, selectedItem);

        // keep at most 25 entries in the history
        int size = storedUserInputs.size();
        // Only the first 25 entries are saved; with 30 entries, subList(0, 25) drops the five
        // oldest.
        size = size > 25 ? 25 : size;

        ProjectUtil.updatePrefStringParam(this, "userdata", ProjectUtil.getStringRepresentation(storedUserInputs.subList(0, size)));
    }

    protected List<String> readUserInputHistory() {
        String stringRepresentation = ProjectUtil.readPrefStringParam(this, "userdata");
        Collection collectionRepresentation;
        // A null, empty or one-character stored string counts as no history and yields a new empty
        // list.
        if (stringRepresentation != null && stringRepresentation.length()>1) {
            collectionRepresentation = ProjectUtil.getCollectionRepresentation(stringRepresentation);
        } else {
            return new ArrayList<String>();
        }


        // A non-List collection is copied into an ArrayList so that storeUserInput can insert at
        // index 0.
        if (!(collectionRepresentation instanceof List)) {
            List<String> temp = new ArrayList<String>(collectionRepresentation);
            collectionRepresentation = temp;
        }

        return (List<String>) collectionRepresentation;
    }
}
