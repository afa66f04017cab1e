/*
 * Shows the user's saved properties or saved searches as one list, with a heading row for each
 * application type; the PULL_MODE intent extra picks which. onStart takes a cached Response or
 * fetches one through _server in a SearchRunnable. populateSavedFav then flattens that reply into
 * savedFavlist, and setupList binds SearchCollection to it. Tapping a row opens the search results
 * or the property details, and the context menu's delete asks the server to remove the entry,
 * drops it from responseObj and rebuilds the list through reload. While the screen is resumed, a
 * receiver shows the text of push messages in alert dialogs.
 */
package com.lorranix.android.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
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
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SavedSearches;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class C21SavedSearchList extends ActivityCommon implements
		AdapterView.OnItemClickListener {

	/**
	 * Rows in display order: for each application type a heading (type 2) followed by its entries,
	 * type 0 for properties or type 1 for searches. The adapter, the click handler and the context
	 * menu all read from this list.
	 */
	private List<SavedSearches> savedFavlist;
	/**
	 * Server reply holding the saved data. populateSavedFav reads it and the delete path edits its
	 * lists in place, so it must be set before either runs.
	 */
	private Response responseObj = null;
	private ListView savedSearches;
	public static final int MODE_PROPERTY =0;
	public static final int MODE_SEARCH =1;
	/**
	 * Selects which of the two saved lists is read, the title text and the "P" or "S" code sent to
	 * the server.
	 */
	private int mode = MODE_PROPERTY;
	public static final String MODE_PARAM ="PULL_MODE";
	/**
	 * Passed on to the search results screen when a saved search is opened.
	 */
	int defaultView = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Intent savedSearchIntent = getIntent();
		// When the extra is missing, the screen falls back to property mode.
		mode = savedSearchIntent.getIntExtra(MODE_PARAM,MODE_PROPERTY);
		defaultView = ProjectUtil.readPrefIntParam(this,
				"default_view_new");
	}

	@Override
	public void onStart() {
		super.onStart();
		Intent savedSearchIntent = getIntent();
		String cacheKey = savedSearchIntent.getStringExtra("chacheParam");
		// A cache hit under the chacheParam key skips the network fetch; a miss leaves responseObj
		// null.
		responseObj = (Response) DataDictionary.getInstance().getData(cacheKey);

		SearchRunnable sb = new SearchRunnable(this) {
			protected void doSearch() {

				_server.setApplication("ALL");
				String searchMode = mode == MODE_PROPERTY ? "P" : "S";
				responseObj = _server.getSavedSearchListNew(searchMode);
			}

			protected void doneLoading() {
				prepareList();
				setupList();
			}
		};

		// With no cached reply the runnable is started, so doSearch fetches one. Otherwise
		// doneLoading is called directly, which skips doSearch and builds the list from the cached
		// reply.
		if (responseObj == null) {
			sb.setSplashText((String) getResources().getText(R.string.splash_text));
			sb.go();
		} else {
			sb.doneLoading();
		}
	}



	private void prepareList() {
		// An existing non-empty list is kept; otherwise it is built from responseObj.
		savedFavlist = savedFavlist == null || savedFavlist.size() < 1 ? populateSavedFav()
				: savedFavlist;
	}
	/**
	 * Builds the whole screen each time it runs, which lets reload call it again to get a fresh
	 * layout. Branding colours are used when a home brand exists, otherwise the app resources. An
	 * empty list shows the no-saves alert and returns before the ListView gets an adapter or a
	 * context menu.
	 */
	private void setupList() {
		setContentView(R.layout.saved_list);
		TextView tv = (TextView) findViewById(R.id.infoText);
		if(mode == MODE_PROPERTY)
			tv.setText("Saved Properties");
		else
			tv.setText("Saved Searches");

		_brandConfig = DataProvider.getHomeBrand();
		addHeaderBar(false);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.mainScreen);
		rl.setBackgroundColor(_brandConfig != null? _brandConfig.getBackgroundColor() :  getResources().getColor(R.color.app_background));
	    tv.setTextColor(_brandConfig != null?  _brandConfig.getTextColor() : getResources().getColor(R.color.app_text_color));
	    tv.setBackgroundColor(_brandConfig != null?  _brandConfig.getBackgroundColor() :  getResources().getColor(R.color.app_background));

		if(savedFavlist == null || savedFavlist.size() < 1 )
		{
			doAlertDialog(getString(R.string.no_saves_error),true);
			return;
		}

		savedSearches = (ListView) findViewById(R.id.SavedListView);
		savedSearches.setAdapter(new SearchCollection());
		savedSearches.setOnItemClickListener(this);
		// A transparent cache colour hint stops the list from painting a default colour behind
		// rows while scrolling over the custom background.
		savedSearches.setCacheColorHint(0);
		int savedSearchListBackgroundcolor = getResources().getColor(R.color.app_background);
		if(_brandConfig != null)
		{
			BrandingInfo brInfo = _brandConfig.getBrinfoXmlObject();
			// When the brand gives a menu background colour, it replaces the app background for
			// the list. Color.parseColor throws on a string it cannot parse.
			String menuBackgroundColorStr = brInfo != null? brInfo.getMenuBackgroundColor() : null;
			if(menuBackgroundColorStr!=null)
				savedSearchListBackgroundcolor = Color.parseColor(menuBackgroundColorStr);
		}
		savedSearches.setBackgroundColor(savedSearchListBackgroundcolor);
		
		registerForContextMenu(savedSearches);

	}

	/**
	 * Adapter that reads savedFavlist live, so notifyDataSetChanged picks up a replaced list.
	 */
	public class SearchCollection extends BaseAdapter{




		public Object getItem(int pos) {
			return savedFavlist.get(pos);
		}

		public int getCount() {
			return savedFavlist.size();
		}


		/**
		 * Builds a new row on every call and never reuses convertView. Headings (type 2) get no
		 * icon and 20sp text. Entries get 15sp text and an 80x80 icon: the saved bitmap when there
		 * is one, else a default drawable for a property (type 0) or a search. The item is stored
		 * as the row's tag, which onItemClick and onCreateContextMenu read back.
		 */
		public View getView(final int position, View convertView, final ViewGroup parent) {

			final SavedSearches listItem = savedFavlist.get(position);
			LinearLayout ll = new LinearLayout(parent.getContext());
			ll.setGravity(Gravity.CENTER_VERTICAL);
			String title = listItem.getSearchName();
			LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(80,80);

			ImageView imgImageView = null;
			if(listItem.getType() != 2){
				imgImageView = new ImageView(parent.getContext());
				Image smeImage = listItem != null? listItem.getIcon() : null;
				Bitmap bitMap = smeImage != null? smeImage.getImageBitMap() : null;
				if( bitMap != null)
					imgImageView.setImageBitmap(bitMap);	            		  
				else  {           			  
					if(listItem.getType() == 0)
						imgImageView.setImageResource(R.drawable.saved_prop_no_icon);
					else 
						imgImageView.setImageResource(R.drawable.savedsearch);
				}

				ll.addView(imgImageView, lpImage);
			}

			int listBackgrountColor = _brandConfig != null? _brandConfig.getBackgroundColor() :  getResources().getColor(R.color.app_background);
			ll.setBackgroundColor(listBackgrountColor);

			LinearLayout.LayoutParams lptextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

			TextView tv = new TextView(parent.getContext());
			tv.setText(title);

			int txtColr = _brandConfig != null ? _brandConfig.getTextColor() : getResources().getColor(R.color.app_text_color);
			tv.setTextColor(txtColr);
			tv.setPadding(15, 11, 0, 11);
			if(listItem.getType() != 2)
				tv.setTextSize(15f);
			else
				tv.setTextSize(20f);
			ll.addView(tv,lptextView);

			ll.setTag(listItem);

			return ll;
		}

		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Acts on the row's tag, not on its position. A saved search (type 1) hands its name and data
	 * type to _server and opens the results screen. A saved property (type 0) is loaded by id in
	 * the background and then shown. Headings do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

		final SavedSearches listItem = (SavedSearches) v.getTag();
		if(listItem.getType() == 1){

			_server.setSavedSearchName(listItem.getSearchName());
			_server.setApplication(listItem.getDataType());
			ProjectUtil.callSearchResults(this, 7, defaultView);


		}
		else if(listItem.getType() == 0){
			// The id comes from the saved property's prop and is null when it had none.
			final com.lorranix.android.model.Property pinfo = new com.lorranix.android.model.Property(false);
			pinfo.setId(listItem.getId());
			_server.setApplication(listItem.getDataType());
			SearchRunnable sb = new SearchRunnable(this,1,"Retrieveing details...") {

				protected void doSearch() {
					pinfo.selfGetData();

				}

				protected void doneLoading() {
					showResults(pinfo);
				}


			};

			sb.go();

		}

		return;
	}

	/**
	 * Wraps the single property in a PlaceResults so the details screen can open it at index 0.
	 */
	protected void showResults(com.lorranix.android.model.Property pinfo) {
		PlaceResults pr = new PlaceResults();
		pr.init(1,1,7,1);
		pr.addPlace(pinfo);
		ProjectUtil.showPropertyDetails(this, pr, 0);
	}

	/**
	 * Headings get no menu. For other rows, child 1 is the text view because child 0 is the icon.
	 * A heading holds only its text, at child 0, so the type check returns before tv is used. The
	 * single Delete item gets id 10.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		LinearLayout ll = (LinearLayout) info.targetView;
		TextView tv = (TextView) ll.getChildAt(1);
		SavedSearches listItem = (SavedSearches) info.targetView.getTag();
		if(listItem.getType() == 2)
			return;
		menu.setHeaderTitle(tv.getText());
		String[] menuItems = new String[] {getString( R.string.delete)};
		for (int i = 0; i < menuItems.length; i++) {
			menu.add(Menu.NONE, i + 10, i, menuItems[i]);
		}


	}

	/**
	 * Deletion takes two steps. The row is taken from savedFavlist when the runnable is built,
	 * before any background work. doSearch sends it to _server.deleteFav and keeps the reply text,
	 * which doneLoading shows in a dialog. Pressing the dialog's button removes the entry from
	 * responseObj and calls reload, which rebuilds the list from that reply.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		SearchRunnable sb = new SearchRunnable(this,1,"Deleting...") {
			final SavedSearches searchItem =  savedFavlist.get(info.position);
			String op = null;
			protected void doneLoading() {
				
				doAlertDialog("Conformation",op,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removedSearchItemFromCache(searchItem);
						reload();
						
					}
					// Removes only the first entry whose name matches, from the list chosen by
					// mode. It returns straight after the removal, because continuing the iterator
					// after removing through the list would raise ConcurrentModificationException.
					private void removedSearchItemFromCache(SavedSearches searchItem)
					{
						SavedData savedDataObj = responseObj.getSaveddata();
						List<SavedProperty> properties = savedDataObj != null? savedDataObj.getPropertiesList() : null;
						List<SavedSearch> savedSearches = savedDataObj != null? savedDataObj.getSearchList() : null; 
						if(mode == MODE_SEARCH)
						{
							Iterator<SavedSearch> itr = savedSearches != null && savedSearches.size() > 0 ? savedSearches.iterator() : null;
							if(itr == null) return;

							while(itr.hasNext())
							{
								SavedSearch savedItem = itr.next();
								if(savedItem.getName().equals(searchItem.getSearchName()))
								{
									savedSearches.remove(savedItem);
									return;
								}
							}
						}
						else
						{
							Iterator<SavedProperty> itr = properties != null && properties.size() > 0 ? properties.iterator() : null;
							if(itr == null) return;

							while(itr.hasNext())
							{
								SavedProperty savedItem = itr.next();
								if(savedItem.getName().equals(searchItem.getSearchName()))
								{
									properties.remove(savedItem);
									return;
								}
							}
						}
					}
				});
			}
			protected void doSearch() {

				op = _server.deleteFav(searchItem);

			}


		};
		sb.go();
		return true;
	}
	/**
	 * The receiver is registered here and unregistered in onPause so the two calls stay paired.
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 */
	@Override
	public void onResume() {
		super.onResume();
		registerReceiver();
	}

	@Override
	public void onPause(){
		super.onPause();
		unregisterReceiver();
	}
	private void unregisterReceiver()
	{

		Log.i("NotificationService", "Un Registering Receiver");
		unregisterReceiver(mReceivedPushReceiver);


	}
	private void registerReceiver(){

		Log.i("NotificationService","Registering Receiver");
		// Listens for C2DM receive and registration intents carrying this package as a category.
		// For an ordered broadcast, priority 10 runs this receiver ahead of lower-priority ones,
		// and abortBroadcast keeps those from receiving it.
		IntentFilter intentFilter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
		intentFilter.addAction("com.google.android.c2dm.intent.REGISTRATION");
		intentFilter.addCategory(getPackageName());
		intentFilter.setPriority(10);
		registerReceiver(mReceivedPushReceiver, intentFilter);
	}
	private final BroadcastReceiver mReceivedPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Logs every extra, shows a non-empty message in an alert over this screen, then
			// aborts the broadcast.
			if(intent != null)
			{
				Bundle extras = intent.getExtras();
				String msg = extras.getString("message");
				Set<String> keys = extras.keySet();
				Iterator<String> it = keys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					Log.i("NotificationService","App reveiver:"+key+"="+extras.getString(key) + "\n");
				}
				if(msg != null && msg.length() > 0)
					ProjectUtil.doAlertDialog(msg, "Notification", C21SavedSearchList.this, false);
				abortBroadcast();
			}


		}
	};

	/**
	 * Groups the entries of the mode's list by application type in a HashMap, then emits a heading
	 * row for each group followed by its entries. Group order follows HashMap iteration, so it is
	 * not fixed. Example: searches typed FOR_SALE, FOR_RENT, FOR_SALE give "For Sale" with two
	 * rows and "For Rent" with one, in either order. The other mode's list is ignored, and no
	 * entries give an empty list.
	 */
	private List<SavedSearches> populateSavedFav() {
		List<SavedSearches> saved = new ArrayList<SavedSearches>();
		// responseObj must be non-null here; a reply without saved data yields an empty list.
		SavedData savedDataObj = responseObj.getSaveddata();

		List<SavedProperty> properties = savedDataObj != null? savedDataObj.getPropertiesList() : null;
		List<SavedSearch> savedSearches = savedDataObj != null? savedDataObj.getSearchList() : null; 

		Map<String, List<Object>> savedMap = new HashMap<String, List<Object>>();
		
		Iterator<SavedSearch> itr = savedSearches != null && savedSearches.size() > 0 ? savedSearches.iterator() : null;
		if(itr != null && mode == MODE_SEARCH)
		{
			while(itr.hasNext())
			{
				SavedSearch savedSearch = itr.next();
				String appKey = savedSearch.getApplicationType();
				List<Object> vals = savedMap.get(appKey);
				vals = vals != null? vals : new ArrayList<Object>();
				vals.add(savedSearch);
				savedMap.put(appKey, vals);
				
			}
		}
		Iterator<SavedProperty> itrProperties = properties != null && properties.size() > 0 ? properties.iterator() : null;
		
		if(itrProperties != null && mode == MODE_PROPERTY)
		{
			while(itrProperties.hasNext())
			{
				SavedProperty savedProperty = itrProperties.next();
				String appKey = savedProperty.getApplicationType();
				List<Object> vals = savedMap.get(appKey);
				vals = vals != null? vals : new ArrayList<Object>();
				vals.add(savedProperty);
				savedMap.put(appKey, vals);
			}
		}
		if(!savedMap.isEmpty())
		{
			Set<Map.Entry<String,List<Object>>> savedProperties = savedMap.entrySet();
			Iterator<Map.Entry<String, List<Object>>> it = savedProperties.iterator();
			while(it.hasNext())
			{
				Map.Entry<String,List<Object>> entry = it.next();
				String appKey = entry.getKey();
				List<Object> vals = entry.getValue();
				
				// group heading for this application type
				SavedSearches heading = new SavedSearches(getLabel(appKey), 2, appKey);
				saved.add(heading);
				for (Iterator<Object> iterator = vals.iterator(); iterator.hasNext();) {
					
					// The cast holds because only the current mode's list was put in the map.
					if(mode == MODE_PROPERTY) {
						SavedProperty savedProperty = (SavedProperty) iterator.next();
						SavedSearches searches = new SavedSearches(savedProperty.getName(), 0, savedProperty.getApplicationType());
						searches.setIcon(savedProperty.getImage());
						Property prop = savedProperty.getProp();
						searches.setId(prop != null? prop.getPropId() : null);
						saved.add(searches);
					}
					else{
						SavedSearch savedSearch = (SavedSearch) iterator.next();
						saved.add(new SavedSearches(savedSearch.getName(), 1, savedSearch.getApplicationType()));
					}
					
				}
			}
			
		}

		return saved;
	}
	
	/**
	 * Maps the three known application keys to heading text; any other key, null included, gives
	 * "Unknown".
	 */
	private String getLabel(String appKey) {
		if("FOR_SALE".equals(appKey)) return "For Sale";
		if("FOR_RENT".equals(appKey)) return "For Rent";
		if("SHOWCASE".equals(appKey)) return "Featured Homes";
		
		return "Unknown";
	}

	/**
	 * doSearch builds the new list in the background. doneLoading stores it in savedFavlist,
	 * tests whether anything is left, and setupList then uses the field.
	 */
	public void reload() {
		SearchRunnable sb = new SearchRunnable(this,1,"Refreshing...") {
			List<SavedSearches> rebuilt;
			protected void doSearch() {
				rebuilt = populateSavedFav();
			}

			protected void doneLoading() {
				savedFavlist = rebuilt;
				if(savedFavlist == null || savedFavlist.size() < 1 )
				{
					// With nothing left, the adapter is told its list changed so the old rows go,
					// and an alert reports it.
					String modeType = mode == MODE_PROPERTY ? "Properties." : "Searches.";
					((BaseAdapter) savedSearches.getAdapter()).notifyDataSetChanged();
					doAlertDialog("There are no more "+ modeType,true);
					return;
				}
				else
					setupList();
			}

		};
		sb.go();
		
	}

}
