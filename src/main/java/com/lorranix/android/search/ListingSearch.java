/*
 * A listing-number search form inside the common activity frame. Submit reads the number and shows
 * an alert on empty input. Otherwise it stores the number on the shared search provider and opens
 * SearchResults with search type 6.
 */
package com.lorranix.android.search;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;

public class ListingSearch extends ActivityCommon implements View.OnClickListener
{
    private EditText _listing;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listing_search);
        addHeaderBar(false);

        Button submitButton = (Button) findViewById(R.id.SubmitButton);
        submitButton.setOnClickListener(this);

        _listing = (EditText) findViewById(R.id.SearchNumber);
    }

    @Override
    public void onClick(View v)
    {
        String listing = ProjectUtil.textFromEntry(_listing);

        // Only emptiness is checked; any non-empty text is accepted as the listing number.
        if (listing.length() == 0)
        {
            doAlertDialog(getString(R.string.listing_number_len_error), false);
            return;
        }

        _server.setListingNumber(listing);
        sendIntent("com.lorranix.android.results.SearchResults", "searchtype", 6);
    }
}
