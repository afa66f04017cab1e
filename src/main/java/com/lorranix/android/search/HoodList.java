/*
 * Last list of the community search. The picked entry is shown unchanged and stored as the shared
 * static neighborhood. SearchResults then opens with searchtype 3, carrying the featuredListings
 * flag forward.
 */
package com.lorranix.android.search;

import android.widget.TextView;

public class HoodList extends ListSelectionAction
{
    @Override
    protected void getServerString(String hood)
    {
        _neighborhood = hood;
    }

    @Override
    protected void setTitle(TextView title)
    {
    }

    @Override
    protected void nextScreen()
    {
        int featuredListings = getIntent().getIntExtra("featuredListings", 0);

        sendIntent("com.lorranix.android.results.SearchResults", "searchtype", 3,
                "featuredListings", featuredListings);
    }

    @Override
    protected String getViewString(String text)
    {
        return text;
    }
}
