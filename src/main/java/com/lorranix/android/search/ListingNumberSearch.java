/*
 * A dialog-style screen that searches by a single listing number. onCreate gets the shared
 * SearchProvider and returns early if ProjectUtil reports the app was killed. Otherwise it sizes
 * the form and wires the Go and Cancel buttons. Go resets the provider's advanced parameters,
 * stores the number and logs an analytics event. It then opens the results with search type 6 and
 * the saved default view; an empty entry shows an alert instead. Flurry sessions open in onStart
 * and close in onStop.
 */
package com.lorranix.android.search;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;

public class ListingNumberSearch extends AppActivity
{
    protected SearchProvider _server;
    /**
     * Stays -1 until onCreate reads the "default_view_new" preference.
     */
    private int              defaultView = -1;

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        CrashReporter.Log("LOW MEMORY CALLED");
    }

    @Override
    public void onStart()
    {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
        // 1800000 ms is 30 minutes: a return within that time continues the same analytics
        // session.
        FlurryAgent.setContinueSessionMillis(1800000);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        finish();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        _server = SearchProvider.getInstance();

        // Returning here skips loading the layout and wiring the buttons.
        if (ProjectUtil.isAppKilled(this))
        {
            return;
        }

        setContentView(R.layout.listing_search_new);
        defaultView = ProjectUtil.readPrefIntParam(ListingNumberSearch.this, "default_view_new");

        View listingLayout = findViewById(R.id.listingLayout);
        ViewGroup.LayoutParams layoutParams = listingLayout.getLayoutParams();
        // Changes the existing layout params in place. For example, a DEVICE_WIDTH of 480 gives a
        // form 408 wide.
        layoutParams.width = (int) (0.85 * ProjectUtil.DEVICE_WIDTH);

        final EditText listingNumber = (EditText) findViewById(R.id.listingNumberField);

        View listingSearchGo = findViewById(R.id.listingSearchGo);
        listingSearchGo.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String number = ProjectUtil.textFromEntry(listingNumber);

                // Rejects both a null and an empty entry, showing an alert that only closes
                // itself.
                if (number != null && number.length() > 0)
                {
                    // The provider is reset and then given the listing number before the results
                    // screen opens.
                    _server.clearAdvancedSearchParams();
                    _server.setApplication("");
                    _server.setListingNumber(number);
                    FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Performed", "Listing number search");

                    ProjectUtil.callSearchResults(ListingNumberSearch.this, 6, defaultView);
                    // Finishing after starting the results means Back returns past this form.
                    ListingNumberSearch.this.finish();
                }
                else
                {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.cancel();
                        }
                    };

                    ProjectUtil.doAlertDialog(getString(R.string.listing_number_req), ListingNumberSearch.this, listener);
                }
            }
        });

        View listingSearchCancel = findViewById(R.id.listingSearchCancel);
        listingSearchCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ListingNumberSearch.this.finish();
            }
        });

    }
}
