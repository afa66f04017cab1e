/*
 * Neighborhood step of the community search, reusing the inherited letter list. Picking a letter
 * copies the neighborhoods filed under that letter in _lettermap into an array, and nextScreen
 * passes that array to HoodList as "results" along with the featuredListings flag.
 */
package com.lorranix.android.search;

import android.widget.TextView;

import java.util.List;

public class HoodLetterList extends CommunityCityList
{
    private String[] _letterlist;

    @Override
    protected void setSuffix()
    {
        _suffix = "Neighborhoods";
    }

    @Override
    protected void setTitle(TextView title)
    {
        title.setText("Neighborhoods in " + _city);
    }

    @Override
    protected void nextScreen()
    {
        int featuredListings = getIntent().getIntExtra("featuredListings", 0);

        sendIntent("com.lorranix.android.search.HoodList", "results", _letterlist, "featuredListings",
                featuredListings);
    }

    @Override
    protected void getServerString(String letter)
    {
        // Only the first character of the picked entry is used as the map key.
        Character firstLetter = letter.charAt(0);
        List<String> letterList = _lettermap.get(firstLetter);
        _letterlist = new String[letterList.size()];
        letterList.toArray(_letterlist);
    }
}
