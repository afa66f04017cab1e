/*
 * Subclass of the paged results list that plugs in a KW listings adapter and turns the refine
 * action into a launch of the advanced search screen. It creates its adapter before handing off to
 * the base setup, so the base class takes its existing-adapter branch instead of building its own.
 * Refining passes the current view, search type and search parameters to the advanced search
 * screen as filters.
 */
package com.lorranix.android.results.activities;

import android.content.Intent;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.results.adapters.KWListingsAdapter;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * KW specific search result list UI
 *
 */
public class KWSearchResultListV2 extends SearchResultListV2 {
    @Override
    protected void setupResultsList() {
        // With no results the base setup is skipped entirely, so the list gets no adapter, footer
        // or click listener.
        if (results == null) {
            return;
        }
        // Must be assigned before the super call, which only builds a default adapter when this
        // field is null.
        adapter = new KWListingsAdapter(results, results.getBrand(), this, LIST_ITEMS_ID, glide);

        super.setupResultsList();
    }

    @Override
    protected void onRefine() {
        if (null == results) {
            return;
        }

        CrashReporter.logCrashLyticsLog("Refining results");
        FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Selected", "Refine");
        Set<Integer> intentFlags = new HashSet<Integer>();
        intentFlags.add(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // These filters hand the advanced search screen the current view and the search being
        // refined.
        Map<String, Object> filters = new HashMap<String, Object>();
        filters.put("defaultView", CURRENT_VIEW);
        filters.put("searchType", results.getSearchType());
        filters.put("searchparams", results.getSearchParameters());

        List<String> screenPrefix = new ArrayList<String>();
        screenPrefix.add(getPackageName());
        String screenTemplate = ProjectUtil.APP_CONFIG.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
        // The screen prefix is the package name followed by the configured template, with "0" used
        // when the config has no value.
        screenPrefix.add(screenTemplate == null ? "0" : screenTemplate);
        ProjectUtil.sendIntentWithFiltersAndCategory(this, "AdvancedSearch", filters, null,
                screenPrefix, false);
    }
}
