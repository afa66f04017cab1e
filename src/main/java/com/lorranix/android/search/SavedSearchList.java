/*
 * Shows the user's saved searches and saved properties in one list and lets them open or delete
 * entries. onStart takes a Response from DataDictionary under the intent's "chacheParam" key, or
 * fetches one from the server when none is cached. prepareList then turns it into savedFavlist
 * through populateSavedFav, and setupList draws that list with the SearchCollection adapter.
 * Tapping a row opens search results or a property's details. The context menu deletes an entry on
 * the server, drops it from responseObj, and has reload redraw from that edited response without
 * fetching again; responseObj and savedFavlist are the state every step shares.
 */
package com.lorranix.android.search;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.data.SavedSearches;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Property;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SavedData;
import com.lorranix.android.xml.SavedProperty;
import com.lorranix.android.xml.SavedSearch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SavedSearchList extends ActivityCommon implements AdapterView.OnItemClickListener
{

	private ListView savedSearches;
	private Response responseObj;
	/**
	 * Rows in display order, saved searches (type 1) before saved properties (type 0); adapter and
	 * context-menu positions index into it.
	 */
	private List<SavedSearches> savedFavlist;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		String cacheKey = getIntent().getStringExtra("chacheParam");
		// A missing key or cache entry leaves responseObj null, which triggers the fetch below.
		responseObj = (Response) DataDictionary.getInstance().getData(cacheKey);

		SearchRunnable job = new SearchRunnable(this)
		{
			@Override
			protected void doSearch()
			{
				responseObj = _server.getSavedSearchListNew();
			}

			@Override
			protected void doneLoading()
			{
				prepareList();
				setupList();
			}
		};
		
		// Only a missing response triggers a fetch with splash text; a cached one calls
		// doneLoading directly to build and draw the list.
		if (responseObj == null)
		{
			job.setSplashText((String) getResources().getText(R.string.splash_text));
			job.go();
		}
		else
		{
			job.doneLoading();
		}
	}

	private void prepareList()
	{
		// Rebuilds only when the list is null or empty, so a later onStart reuses the earlier
		// non-empty list rather than re-reading responseObj; reload clears the list first to force
		// a rebuild.
		savedFavlist = savedFavlist == null || savedFavlist.size() < 1 ? populateSavedFav(): savedFavlist;
	}
	
    protected void addHeaderBar()
    {
        ViewGroup header = (ViewGroup) this.findViewById(R.id.HeaderBar);
        if (null != header)
        {
            // setupList calls this before reading any brand colour, so those colours come from the
            // home brand, or from app resources when it is null.
            _brandConfig = SearchProvider.getHomeBrand();
            if (null != _brandConfig)
            {
                header.setBackgroundColor(_brandConfig.getHeaderColor());
                Drawable headerImage = null;
                Bitmap dbnHeaderBitmap = _brandConfig.getHeaderImage();
                if (null != dbnHeaderBitmap) headerImage = new BitmapDrawable(this.getResources(), dbnHeaderBitmap);
                if (null == headerImage)
                {
                    Bitmap defaultHeader = BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.login_header);
                    headerImage = new BitmapDrawable(this.getResources(), defaultHeader);
                }
                if (null != headerImage)
                {
                    ImageView headerImageView = (ImageView) header.findViewById(R.id.headerimage);
                    headerImageView.setImageDrawable(headerImage);
                }
            }
        }
    }
	private void setupList()
	{
		// Setting the content view on each call recreates every view, which lets reload call this
		// again to redraw.
		setContentView(R.layout.saved_list);		
		addHeaderBar();
		RelativeLayout mainScreen= (RelativeLayout)findViewById(R.id.mainScreen);
		mainScreen.setBackgroundColor(_brandConfig != null ? _brandConfig.getBackgroundColor() : getResources().getColor(R.color.app_background));
		
		TextView saveTitle = (TextView)findViewById(R.id.infoText);
		saveTitle.setText("Saved Favorites");
		saveTitle.setTextColor(_brandConfig != null ? _brandConfig.getTextColor() : getResources().getColor(R.color.app_text_color));
		saveTitle.setBackgroundColor(_brandConfig != null ? _brandConfig.getBackgroundColor() : getResources().getColor(R.color.app_background));
		
		// An empty list leaves savedSearches unset and shows the no_saves_error alert instead.
		if (savedFavlist != null && savedFavlist.size() >= 1)
		{
			savedSearches = (ListView) findViewById(R.id.SavedListView);
			savedSearches.setAdapter(new SearchCollection());
			savedSearches.setOnItemClickListener(this);
			savedSearches.setCacheColorHint(0);
			
			String listBgColor =null;
			// Default list colour, replaced by the branding info's menu background colour when one
			// is given; Color.parseColor throws IllegalArgumentException on a string it cannot
			// parse.
			int color = Color.parseColor("#202F87"); 
			if(_brandConfig!=null) {
			   BrandingInfo bi =null;
	           if(_brandConfig!=null){
	               bi = _brandConfig.getBrinfoXmlObject();
	           }
			   listBgColor = bi != null ? bi.getMenuBackgroundColor() : null;
			   if(listBgColor!=null) {
			      color = Color.parseColor(listBgColor);
			   }
			}	
			savedSearches.setBackgroundColor(color);
			// Long-pressing a row opens onCreateContextMenu, and choosing an entry calls
			// onContextItemSelected.
			registerForContextMenu(savedSearches);
		}
		else
		{
			doAlertDialog(getString(R.string.no_saves_error), true);			
		}
	}

	/**
	 * Searches are added before properties, so with 2 searches and 3 properties, positions 0–1 are
	 * searches and 2–4 properties. Only property rows get an id (null when the saved property has
	 * no nested Property) and an icon. Never returns null; missing data gives an empty list.
	 */
	private List<SavedSearches> populateSavedFav()
	{
		SavedData saveddata = responseObj != null ? responseObj.getSaveddata() : null;
		List<SavedProperty> propertiesList = saveddata != null ? saveddata.getPropertiesList() : null;
		List<SavedSearch> searchList = saveddata != null ? saveddata.getSearchList() : null;
		List<SavedSearches> savedFavlists = new ArrayList<SavedSearches>();

		Iterator<SavedSearch> searchit = searchList != null && searchList.size() > 0 ? searchList.iterator() : null;
		if (searchit != null)
		{
			while (searchit.hasNext())
			{
				SavedSearch search = searchit.next();
				SavedSearches searchObj = new SavedSearches(search.getName(), 1, search.getApplicationType());
				savedFavlists.add(searchObj);
			}
		}

		Iterator<SavedProperty> proit = propertiesList != null && propertiesList.size() > 0 ? propertiesList.iterator() : null;
		if (proit != null)
		{
			while (proit.hasNext())
			{
				SavedProperty sproperty = proit.next();
				SavedSearches sArray = new SavedSearches(sproperty.getName(), 0, sproperty.getApplicationType());
				Property p=sproperty.getProp();
				sArray.setId(p!=null?p.getPropId():null);
				sArray.setIcon(sproperty.getImage());
				savedFavlists.add(sArray);
			}
		}
		return savedFavlists;
	}

	/**
	 * Reads the outer savedFavlist on each call, so the list must stay non-null while the list
	 * view uses this adapter.
	 */
	public class SearchCollection extends BaseAdapter
	{

		@Override
		public Object getItem(int position)
		{
			return savedFavlist.get(position);
		}

		@Override
		public int getCount()
		{
			return savedFavlist.size();
		}

		/**
		 * Builds a fresh row on every call without reusing convertView: the icon is child 0 and
		 * the name TextView is child 1, which onCreateContextMenu relies on. The row's tag holds
		 * its SavedSearches item for onItemClick.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			SavedSearches searchItem = savedFavlist.get(position);
			LinearLayout layout = new LinearLayout(parent.getContext());
			layout.setGravity(Gravity.CENTER_VERTICAL);

			String sn = searchItem.getSearchName();
			Bitmap iconBmp = null;
			Image icon = searchItem != null ? searchItem.getIcon() : null;
			if (icon != null)
			iconBmp = icon.getImageBitMap();
			
			ImageView iv = new ImageView(parent.getContext());
			LinearLayout.LayoutParams iconImageParams = new LinearLayout.LayoutParams(ProjectUtil.getPixels(80), ProjectUtil.getPixels(80));
			// Without a bitmap the fallback icon depends on the type: 0 gets saved_prop_no_icon,
			// any other type gets savedsearch.
			if (iconBmp != null)
			{
				iv.setImageBitmap(iconBmp);
			}
			else
			{
				if (searchItem.getType() == 0)
					iv.setImageResource(R.drawable.saved_prop_no_icon);
				else
					iv.setImageResource(R.drawable.savedsearch);
			}

			layout.setBackgroundColor(_brandConfig != null ? _brandConfig.getBackgroundColor() : getResources().getColor(R.color.app_background));
			layout.addView(iv, iconImageParams);

			LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			TextView textView = new TextView(parent.getContext());
			textView.setText(sn);
			textView.setTextColor(_brandConfig != null ? _brandConfig.getTextColor() : getResources().getColor(R.color.app_text_color));
            textView.setPadding(15, 11, 0, 11);
			textView.setTextSize(20);
			layout.addView(textView, textViewLayoutParams);
			layout.setTag(searchItem);
			return layout;
		}

		@Override
		public long getItemId(int position)
		{
			// Row ids are just the positions.
			return position;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parentView, View view, int postion, long id)
	{
		// Takes the item from the row tag set in getView rather than from savedFavlist.
		SavedSearches selected = (SavedSearches) view.getTag();

		// Type 1 is a saved search: the server is given its name and application type before the
		// results screen opens with 7 and the stored "default_view_new" preference.
		if (selected.getType() == 1)
		{
			_server.setSavedSearchName(selected.getSearchName());
			_server.setApplication(selected.getDataType()); 
			ProjectUtil.callSearchResults(this, 7, ProjectUtil.readPrefIntParam(this, "default_view_new"));
		}
		else
		{
			// Any other type is handled as a property: only its id is set here, and doSearch fills
			// in the rest.
			com.lorranix.android.model.Property pinfo = new com.lorranix.android.model.Property(false);
			pinfo.setId(selected.getId());
			
			new SearchRunnable(this, 1, "Retrieving Property...")
			{
				PlaceResults results = null;
				
				@Override
				protected void doneLoading()
				{
				    // Details open only when doSearch got as far as creating results.
				    if (results != null)
				    {
					ProjectUtil.showPropertyDetails(SavedSearchList.this, results, 0);
				    }
				}
				
				@Override
				protected void doSearch()
				{
					// Loads the property from its id, then wraps it as the single place of a new
					// PlaceResults, using the first image URL as the thumbnail when there is one.
					pinfo.forwardFill();
					results = new PlaceResults();
					results.init(1, 1, 7, 1);
					results.setTotalProperties(1);
					int imgCount = pinfo.getImageCount();
					pinfo.setThumbnail(imgCount > 0 ? pinfo.getImageUrl(0) : null);
					results.setBrand(pinfo.getBrand());
					results.addPlace(pinfo);
					
				}
			}.go();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		LinearLayout linearLayout = (LinearLayout) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
		TextView tv = (TextView) linearLayout.getChildAt(1);
		menu.setHeaderTitle(tv.getText());
		String[] menuItems = { getString(R.string.delete) };
		for (int i = 0; i < menuItems.length; i++)
		{
			// The single delete entry gets item id 10 and order 0.
			menu.add(Menu.NONE, i + 10, i, menuItems[i]);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// No item id is checked, so every selection runs a delete; the menu offers only delete.
		new SearchRunnable(this, 1, "Deleting...")
		{
			String op = null;
			// Captured when the runnable is built, from the long-pressed position, so doneLoading
			// removes the same item the server was asked to delete.
			final SavedSearches searchItem = (SavedSearches) savedFavlist.get(info.position);
			@Override
			protected void doSearch()
			{
				// op holds the server's reply, shown as the confirmation text.
				op = _server.deleteFav(searchItem);
			}

			@Override
			protected void doneLoading()
			{
				DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    	// When the dialog is confirmed, the entry is dropped from responseObj and
                    	// reload rebuilds the list from it, with no new server fetch.
                    	removedSearchItemFromCache(searchItem);
                    	reload();
                    }

                	// Matches by name within the list for the item's type (search or property).
                	// The first match is removed.
                	private void removedSearchItemFromCache(SavedSearches deletedSearchItem) {
                		SavedData saveddata = responseObj != null ? responseObj.getSaveddata() : null;
                		List<SavedProperty> propertiesList = saveddata != null ? saveddata.getPropertiesList() : null;
                		List<SavedSearch> searchList = saveddata != null ? saveddata.getSearchList() : null;

                		Iterator<SavedSearch> searchit = searchList != null && searchList.size() > 0 ? searchList.iterator() : null;
                		if (searchit != null) {
                			while (searchit.hasNext()) {
                				SavedSearch search = searchit.next();
                				// The type test keeps a search item from matching a property, and
                				// a property item from matching a search, even when the names are
                				// the same.
                				if (deletedSearchItem.getType() == 1 && search.getName().equals(deletedSearchItem.getSearchName()))
                				{
                					// The iterator is not advanced after this removal because the
                					// method returns at once; another next() would throw
                					// ConcurrentModificationException.
                					searchList.remove(search);
                					return;
                				}

                			}
                		}

                		Iterator<SavedProperty> proit = propertiesList != null && propertiesList.size() > 0 ? propertiesList.iterator() : null;
                		if (proit != null) {
                			while (proit.hasNext()) {
                				SavedProperty sproperty = proit.next();

                				if (deletedSearchItem.getType() == 0 && sproperty.getName().equals(deletedSearchItem.getSearchName()))
                				{
                					propertiesList.remove(sproperty);
                					return;
                				}
                			}
                		}
                	}
                };
                doAlertDialog("Confirmation", op, ocl);
			}
		}.go();
		
		return true;
	}

	public void reload()
	{
		// doSearch is empty, so no server call is made; doneLoading works from responseObj as the
		// delete left it.
		new SearchRunnable(this, 1, "Refreshing...")
		{
			@Override
			protected void doneLoading()
			{
				// Clearing first makes prepareList rebuild instead of keeping the old list.
				savedFavlist = null;
				prepareList();
				// This extra list is used only to test for emptiness; setupList draws
				// savedFavlist, which was rebuilt just above.
				List<SavedSearches> fListArray = populateSavedFav();
				// A non-empty rebuild redraws the whole screen through setupList; an empty one
				// notifies the current adapter, now backed by the empty savedFavlist, and shows an
				// alert.
				if (fListArray != null && fListArray.size() >= 1)
				{
					setupList();
				}
				else
				{
					((BaseAdapter) savedSearches.getAdapter()).notifyDataSetChanged();
					doAlertDialog("There are no more Searches or Properties.", true);

				}				
			}

			@Override
			protected void doSearch()
			{

			}
		}.go();
	}
}
