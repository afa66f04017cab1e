package com.lorranix.android.results;

import android.content.Intent;
import android.os.Bundle;

import com.lorranix.android.AppActivity;
import com.lorranix.android.util.ProjectUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Routes to the list or map results screen depending on the default view.
 */
public class ResultEntryScreen extends AppActivity
{

    public ResultEntryScreen()
    {
        // Excluded from crash tracking
        includeInCrash = false;

    }

    public void onResume()
    {
        super.onResume();

        // Get the params from the intent
        Bundle bState = getIntent().getExtras();
        if (bState == null)
        {
            bState = new Bundle();
        }
        // -1 marks a default view missing from the intent, and the stored preference is then used.
        int defaultView = bState.getInt("defaultView", -1);

        Map<String, Object> params = new HashMap<String, Object>();
        // Every extra is forwarded unchanged to the chosen results screen.
        for (String key : bState.keySet())
        {
            params.put(key, bState.get(key));
        }

        if (defaultView == -1)
        {
            defaultView = ProjectUtil.readPrefIntParam(this, "default_view_new");
        }

        // Get the intent flags
        Set<Integer> catNone = new HashSet<Integer>();
        catNone.add(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Make sure people don't back into this view.
        if (defaultView == 2)
        {
            // A default view of 2 opens the map; any other value opens the list.
            ProjectUtil.sendIntentWithFilters(this, "SearchResultsMap", params,
                    catNone, true);
        }
        else
        {
            // Default to list
            ProjectUtil.sendIntentWithFilters(this, "SearchResultsList", params,
                    catNone, true);
        }
    }
}
