/*
 * Base activity for the state, city and neighborhood list screens. It gets a list of strings from
 * the "results" extra or, if that is absent, from the server, shows them with branding colors, and
 * passes the tapped entry to the subclass. Subclasses decide how an entry is displayed and how it
 * updates the shared static _state/_city/_neighborhood. They also set the title and start the
 * following screen. A list with exactly one entry is never shown: skipToNext picks it and
 * finishes.
 */
package com.lorranix.android.search;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.lib.R;
import com.lorranix.android.xml.BrandingInfo;

public abstract class ListSelectionAction extends ActivityCommon implements AdapterView.OnItemClickListener
{
    protected String[] _ajaxResults;
    protected ListView _stateList;

    /**
     * These fields are static so that choices made on earlier screens carry into later instances.
     * onItemClick passes _state, _city and _neighborhood to the server on every selection.
     */
    protected static String _stateFull;
    protected static String _state;
    protected static String _city;
    protected static String _neighborhood;

    protected static final int CUTOFF = 22;

    protected static BrandingInformation _conf;

    public class StateCollection extends BaseAdapter
    {
        @Override
        public Object getItem(int pos)
        {
            return _ajaxResults[pos];
        }

        @Override
        public int getCount()
        {
            // Returns 0 while the results are null, so the list can have an adapter before any
            // data arrives.
            if (_ajaxResults == null)
                return 0;

            return _ajaxResults.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            String sItem = getViewString(_ajaxResults[position]);
            TextView item = new TextView(parent.getContext());

            item.setText(sItem);
            item.setTextSize(20);
            item.setPadding(10, 11, 0, 11);
            item.setWidth(420);
            item.setBackgroundColor(_brandConfig != null ? _brandConfig.getBackgroundColor() : getResources().getColor(
                    R.color.app_background));

            // Entries shorter than CUTOFF (22) characters get a fixed 55-pixel height. Longer ones
            // keep their natural, possibly wrapped, height.
            if (sItem.length() < CUTOFF)
                item.setHeight(55);

            return item;
        }

        @Override
        public long getItemId(int pos)
        {
            return pos;
        }
    }

    protected void skipToNext()
    {
        // Runs the processing hook, then simulates a tap on position 0 with a null parent and
        // view. Finishing keeps this one-choice screen out of the back stack.
        processResults();
        onItemClick(null, null, 0, 0);
        finish();
    }

    protected void doSearch()
    {
        SearchRunnable sr = new SearchRunnable(this)
        {
            @Override
            protected void doSearch()
            {
                // Fetches the list for the intent's searchtype, using 0 when it is absent. A
                // featuredListings value of 1 turns featured listings on; any other value turns
                // them off.
                ListSelectionAction.this._ajaxResults = ListSelectionAction.this._server.getCommunityList(
                        ListSelectionAction.this.getIntent().getIntExtra("searchtype", 0));

                int featuredListings = ListSelectionAction.this.getIntent().getIntExtra("featuredListings", 0);

                ListSelectionAction.this._server.setFeaturedListings(featuredListings == 1);
            }

            @Override
            protected void doneLoading()
            {
                // A null result, or one with more or fewer than one entry, goes to setupScreen,
                // which alerts if the result is null or empty. A single empty or "-1" entry counts
                // as no results. Any other single entry is chosen automatically.
                if (ListSelectionAction.this._ajaxResults == null || ListSelectionAction.this._ajaxResults.length != 1)
                {
                    ListSelectionAction.this.setupScreen();
                    return;
                }

                if (ListSelectionAction.this._ajaxResults[0].length() == 0
                        || ListSelectionAction.this._ajaxResults[0].equals("-1"))
                    ListSelectionAction.this.doAlertDialog(
                            ListSelectionAction.this.getString(R.string.no_results_error), true);
                else
                    ListSelectionAction.this.skipToNext();
            }
        };

        sr.go();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Results handed over by the previous screen skip the server call, but the same one-entry
        // rule applies.
        _ajaxResults = getIntent().getStringArrayExtra("results");

        if (_ajaxResults == null)
        {
            doSearch();
        }
        else
        {
            if (_ajaxResults.length == 1)
                skipToNext();
            else
                setupScreen();
        }
    }

    protected void setupScreen()
    {
        setContentView(R.layout.community_search_state);

        addHeaderBar(false);

        if (_ajaxResults == null || _ajaxResults.length == 0)
        {
            doAlertDialog(getString(R.string.no_results_error), true);
            return;
        }

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainScreen);
        layout.setBackgroundColor(_brandConfig != null ? _brandConfig.getBackgroundColor() : getResources().getColor(
                R.color.app_background));
        // processResults runs before the adapter is attached, so any changes it makes show up in
        // the list.
        processResults();

        ListView l = (ListView) findViewById(R.id.StateListView);
        l.setAdapter(new StateCollection());
        l.setOnItemClickListener(this);

        _stateList = (ListView) findViewById(R.id.StateListView);
        _stateList.setOnItemClickListener(this);
        // A transparent cache color hint keeps the list's own background while it scrolls.
        _stateList.setCacheColorHint(0x00000000);

        String bkgdColor = null;

        // The menu background color from the branding XML replaces this default when present. That
        // string must be parseable by Color.parseColor.
        int defaultBkgd = Color.parseColor("#202F87");
        int curBkg = defaultBkgd;

        if (_brandConfig != null)
        {
            BrandingInfo inf = _brandConfig.getBrinfoXmlObject();

            if (inf != null)
                bkgdColor = inf.getMenuBackgroundColor();

            if (bkgdColor != null)
                curBkg = Color.parseColor(bkgdColor);
        }

        _stateList.setBackgroundColor(curBkg);

        TextView title = (TextView) findViewById(R.id.TextView01);
        title.setTextSize(20);
        title.setPadding(10, 0, 0, 0);
        title.setTextColor(_brandConfig != null ? _brandConfig.getTextColor() : getResources().getColor(
                R.color.app_text_color));
        title.setBackgroundColor(_brandConfig != null ? _brandConfig.getBackgroundColor() : getResources().getColor(
                R.color.app_background));

        setTitle(title);

        createDone();
    }

    protected abstract void nextScreen();

    protected abstract void getServerString(String str);

    protected abstract String getViewString(String key);

    protected abstract void setTitle(TextView title);

    /**
     * Default no-op hook, called before the list is shown and before an automatic selection.
     */
    protected void processResults()
    {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
        // Any exception from the subclass hooks or the server calls is caught and shown as a
        // general search error.
        try
        {
            CrashReporter.Log("list select : " + _ajaxResults[pos]);

            getServerString(_ajaxResults[pos]);

            _server.setCommunityInformation(_state, _city, _neighborhood, null);

            int featuredListings = getIntent().getIntExtra("featuredListings", 0);
            _server.setFeaturedListings(featuredListings == 1);

            nextScreen();
        }
        catch (Exception e)
        {
            doAlertDialog(getString(R.string.general_search_error), false);
        }
    }

    protected void createDone()
    {
    }
}
