/*
 * Shows paged search results in a ListView whose footer holds a load-more button, a progress bar,
 * a count and a disclaimer. continueBuildingUI sets the layout, attaches the scroll listener,
 * styles the header and then builds the list, where setupResultsList creates or reuses the adapter
 * over the shared results. More results come from the footer button or from an idle scroll at the
 * bottom; both run nextPage, which forward-fills the results and then refreshes the list through
 * updateResultsList. Tapping a row, the map action and the refine button each hand data to another
 * screen through DataDictionary, passing the key as "chacheParam".
 */
package com.lorranix.android.results;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.enhancedui.adapter.AdvancedUISearchListAdapter;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SearchResultsListNew extends SearchResultsBase implements ISearchResultsList {


	private static final String TAG = SearchResultsListNew.class.getName();
	/**
	 * Created once by setupResultsList and reused afterwards; onResume refreshes the list only
	 * once this is non-null.
	 */
	protected BaseAdapter adapter = null;
	/**
	 * Inflated lazily by updateFooterView and then reused; autoLoadMore and nextPage dereference
	 * it.
	 */
	protected View footerView = null;


	public SearchResultsListNew() {
		super();
		CURRENT_VIEW = 0;
		FLURRY_LOG_TAG  = "01-Search Results List View";		
	}

	@Override
	protected void continueBuildingUI() {
		/* Inflate your included XML */
		setContentView(R.layout.new_search_list);
		setupScrollListener((ListView) findViewById(R.id.searchList));
		addHeaderBar();
		setupResultsList();
	}



	@Override
	protected void addHeaderBar(){
		super.addHeaderBar();

		ViewGroup headerBar = (ViewGroup)findViewById(R.id.HeaderBar);
		if (headerBar != null) {

			BrandingInformation brand = null;
			if(this.results != null){
				brand = this.results.getBrand();
			}

			if ((brand != null) && !ProjectUtil.isDarkColor(brand.getHeaderColor())) {

				ImageView mapButton = (ImageView) headerBar.findViewById(R.id.headerAction);
				mapButton.setImageResource(R.drawable.map_dark);
			}
		}		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both must be set, which means setupResultsList has already built the list; otherwise
		// there is nothing to refresh.
		if ((this.adapter != null) && (this.results != null)) {
			updateResultsList();
		}
	}

	protected void setupResultsList() {

		ListView gridview = (ListView) findViewById(R.id.searchList);

		// When the error check reports a problem, setup stops before the adapter, footer and click
		// listener exist.
		if (checkErrorConditions()) {
			return;
		}

		if (this.adapter == null) {
			this.adapter = new AdvancedUISearchListAdapter(
					SearchResultsListNew.this, this.results,
					this.results.getBrand());
		} else {
			// Adapter already exists merge new results with old results
			((AdvancedUISearchListAdapter) this.adapter)
					.setPlaceResults(this.results);
		}
		/* set all of the necessary properties */

		brandConfig = (this.results != null) ? this.results.getBrand() : SearchProvider.getHomeBrand();

		// The footer is added before setAdapter because older Android versions only accept footer
		// views added before the adapter is set.
		updateFooterView();
		gridview.addFooterView(footerView);

		gridview.setOnItemClickListener( 
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

						//Use position, not id here since we use a footer view!
						SearchResultsListNew.this.handleItemSelect(position);
					}
				});

		footerView.setFocusableInTouchMode(false);

		gridview.setAdapter(this.adapter);
		// Restores the scroll position, which nextPage moves to the start of the newly loaded
		// page.
		gridview.setSelection(currentPosition);
		gridview.setDivider(new ColorDrawable(0xffd3d3d3));
		gridview.setDividerHeight(1);
		gridview.setCacheColorHint(0);
		int background = brandConfig.getBackgroundColor2();
		gridview.setBackgroundColor(background);
		findViewById(R.id.commandBar).setBackgroundColor(Color.BLACK);

	}

	/**
	 * Gives the adapter a new PlaceResults built from the current results, then rebuilds the
	 * footer and jumps to currentPosition. It also hides the footer progress bar that autoLoadMore
	 * showed, so the next auto-load can start. The adapter must already exist, since it is cast
	 * without a check.
	 */
	private void updateResultsList() {

		((AdvancedUISearchListAdapter) this.adapter)
		.setPlaceResults(new PlaceResults(this.results));
		this.adapter.notifyDataSetChanged();
		updateFooterView();

		ListView gridview = ((ListView) findViewById(R.id.searchList));

		gridview.setSelection(currentPosition);
		ProgressBar p = null;
		if(footerView != null )
			p = (ProgressBar)footerView.findViewById(R.id.searchProgress);
		if(p != null )
			p.setVisibility(View.GONE);

	}

	/**
	 * The footer is inflated on the first call and recomputed on every call. The load-more button
	 * stays visible while fewer places are loaded than the total. Its label uses the smaller of
	 * the remaining count and RESULT_SIZE: with 57 total, 40 loaded and a RESULT_SIZE of 20, 17
	 * remain, so the label offers 17.
	 */
	public View updateFooterView() {

		if (this.footerView == null) {
			this.footerView = View.inflate(this, R.layout.advanced_ui_search_list_footer, null);
		}

		this.footerView.setFocusable(false);
		this.footerView.setClickable(false);

		/* Add the load more buttonclick listener */
		if ((this.results != null) && (this.results.placeCount() < this.results.getTotalPlaces())) {

			Button loadMore = (Button) this.footerView
					.findViewById(R.id.nextPageButton);

			loadMore.setVisibility(View.VISIBLE);

			int and = this.results.getTotalPlaces() - this.results.placeCount();
			loadMore.setText(getString(R.string.load_str)
					+ ((and > RESULT_SIZE) ? RESULT_SIZE
							: and) + getString(R.string.more_str));

			loadMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SearchResultsListNew.this.nextPage();
				}
			});
		} else {
			this.footerView.findViewById(R.id.nextPageButton).setVisibility(View.GONE);
		}

		// The count reads like "viewing 40 of 57". The logo is set whenever results exist, but the
		// HTML disclaimer only when it is non-null.
		if (this.results != null) {
			TextView courtesy = ((TextView) this.footerView
					.findViewById(R.id.courtesyText));

			ImageView disclimerLogo = ((ImageView) this.footerView
					.findViewById(R.id.disclimerLogo));	

			String disclaimer = this.results.getDisclaimer();
			disclimerLogo.setImageBitmap(this.results.getDisclaimerLogo());

			TextView countText = ((TextView) this.footerView
					.findViewById(R.id.countText));
			countText.setText(getString(R.string.viewing_str) + " "
					+ this.results.placeCount() + " " + getString(R.string.of_str)
					+ " " + this.results.getTotalPlaces());

			if (disclaimer != null) {

				ProjectUtil.loadHTMLIntoTextView(courtesy, disclaimer, this);

			}

		}

		return this.footerView;
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.headerAction) {
			switchToMap();

		} else if (id == R.id.refineButton) {
			onRefine();
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected void onRefine() {
		CrashReporter.logCrashLyticsLog("Refining results");	    
		new SearchRunnable(this) {
			RefineSettings refineSettings = null;

			@Override
			protected void doSearch() {
				refineSettings = SearchResultsListNew.this.searchprovider.getRefineSettings();
			}

			@Override
			protected void doneLoading() {

				Intent i = new Intent();
				i.setClassName(SearchResultsListNew.this, "com.lorranix.android.search.RefineSearch");
				
				i.putExtra("searchtype", SearchResultsListNew.this.results.getSearchType());
				i.putExtra("defaultView", 0);
				i.putExtra("searchparams",
						(Serializable) SearchResultsListNew.this.results.getSearchParameters());
				i.putExtra("chacheParam", "refineParams");

				DataDictionary.getInstance().putData("refineParams",
						refineSettings);
				SearchResultsListNew.this.startActivity(i);
			}

		}.go();

	}

	/**
	 * Stores the results under "searchresults" for the map screen, which it opens with defaultView
	 * 2 and position -1. It then finishes this activity, so the list is not left behind it.
	 */
	private void switchToMap() {

		CrashReporter.logCrashLyticsLog("Switching to Map");	    
		FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "Map");
		FlurryLogger.logFlurryEvent("01-Search Results List View", "Change in View", "Map");	

		DataDictionary.getInstance().putData("searchresults",
				SearchResultsListNew.this.results);

	
		Map<String, Object> gridFilters = new HashMap<String, Object>();
		gridFilters.put("defaultView", 2);
		gridFilters.put("searchtype", SearchResultsListNew.this.results.getSearchType());
		gridFilters.put("position", -1);
		gridFilters.put("chacheParam", "searchresults");
		
		Intent i = ProjectUtil.getIntentForFilterString (this, "CombinedResultScreen", gridFilters);	
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();

	}

	/**
	 * Runs a non-cancelable load of the next page.
	 */
	protected void nextPage() {

		FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "More Results");	    
		CrashReporter.logCrashLyticsLog("Next Page");	    
		SearchRunnable getNextList;
		getNextList = new SearchRunnable(
				this,
				1,
				getString(R.string.loading_more_listings)) {
					@Override
					protected void doSearch() {
						SearchResultsListNew.this.results.forwardFill();
					}

					@Override
					protected void doneLoading() {

						// An empty last error means success. currentPosition becomes currentPage ×
						// resultSize, so page 2 with a size of 20 gives 40.
						if (DataProvider.getLastError().length() < 1) {
							SearchResultsListNew.this.currentPosition = SearchResultsListNew.this.results.getCurrentPage()*SearchResultsListNew.this.results.getResultSize();
							updateResultsList();
						} 
						else {
							// On failure the footer is rebuilt and the progress bar hidden;
							// otherwise autoLoadMore would treat the load as still running and
							// never retry.
							updateFooterView();
							footerView.findViewById(R.id.searchProgress).setVisibility(View.GONE);
							ProjectUtil.doAlertDialog(DataProvider.getLastError(),
									SearchResultsListNew.this, false);
						}
					}
				};

				getNextList.setCancelable(false);
				getNextList.go();

	}
	/**
	 * When scrolling stops, header and footer counts are subtracted from the last visible position
	 * and the result is compared with the adapter's last index. With 40 items, no header and one
	 * footer, resting on the footer at position 40 gives 39 ≥ 39. A load then starts only while
	 * currentPage+1 < lastPage.
	 */
	private void setupScrollListener(final ListView resultList) {

		resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Auto-update if we need/can
				if (scrollState == SCROLL_STATE_IDLE) {					
					int lastIndexPlusButtons = view.getLastVisiblePosition() - resultList.getHeaderViewsCount() - resultList.getFooterViewsCount();
					int lastAvailableIndex = adapter.getCount()-1;

					if (lastIndexPlusButtons>=lastAvailableIndex) {
						Log.i(TAG, "Auto Retrieving Next Page. Current Page " + results.getCurrentPage() + " Last page: " + results.getLastPage());
						if (results.getCurrentPage()+1 < results.getLastPage())
							autoLoadMore();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

	}

	/**
	 * The progress bar's visibility guards against a second load: while it is visible, further
	 * idle scrolls do nothing. updateResultsList or the error path in nextPage hides it again.
	 */
	private void autoLoadMore() {
		ProgressBar progressBar = (ProgressBar) footerView.findViewById(R.id.searchProgress);
		if (progressBar.getVisibility()!=View.VISIBLE) {
			progressBar.setVisibility(View.VISIBLE);
			((Button)footerView.findViewById(R.id.nextPageButton)).setText(getString(R.string.loading));
			nextPage();
		}
	}

	protected void handleItemSelect(final int position) {

		// Positions at or past placeCount, such as the footer row, are ignored.
		if (position < this.results.placeCount()) {

			final AbstractPlace p = this.results.getPlace(position);

			CrashReporter.logCrashLyticsLog("Selected item:" + position + " Listing:" + (p != null ? p.getStreet() : null));	

			// A place that still needs data is forward-filled first, and its details open only if
			// no error was recorded; otherwise an alert shows the error.
			if ((p != null) && p.needsData()) {

				new SearchRunnable(this,
						1, getString(R.string.fetch_info),false) {

					@Override
					protected void doneLoading() {

						if (DataProvider.getLastError().length() < 1) {
							showDetails(position, p);
						} else {
							ProjectUtil.doAlertDialog(
									DataProvider.getLastError(),
									SearchResultsListNew.this, false);
						}
					}

					@Override
					protected void doSearch() {
						p.forwardFill();
					}

				}.go();

			} else if (p != null) {
				showDetails(position, p);
			}
		}
	}

	/**
	 * A Property opens property details over the whole result set at its position. Any other place
	 * is stored under "locationlist" and opened in AdvancedUIPropertyList with its position as
	 * "searchpos".
	 */
	public void showDetails(int position, AbstractPlace place) {

		FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "Details");

		//Property
		if (place instanceof Property) {
			ProjectUtil
			.showPropertyDetails(this, this.results, position);
			//Community
		} else {
			DataDictionary.getInstance().putData("locationlist", place);
			Map<String, Object> immediate = new HashMap<String, Object>();
			immediate.put("searchpos", position);
			immediate.put("chacheParam", "locationlist");
			ProjectUtil.sendIntentWithFilters(this, "AdvancedUIPropertyList", immediate, false);
		}


	}


}
