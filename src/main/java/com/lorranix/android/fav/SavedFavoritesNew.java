/*
 * Shows the user's saved properties and saved searches in a two-level expandable list, and lets
 * the user open or delete each entry. onCreate takes a cached Response from DataDictionary or
 * fetches one through a SearchRunnable, then continuBuilding turns it into the content map and
 * wires the adapter and listeners. The inner adapter reads groups from content's key set and
 * children from its lists. getView, populateSavedProperty and populateSavedSearch fill recycled
 * rows and tag each row with its saved item. Clicks, the context menu and row delete buttons all
 * read that tag to decide what to do, and deletions edit content in place before notifying the
 * adapter.
 */
package com.lorranix.android.fav;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.AppActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.PositionedCrop;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.widget.CustomTextView;
import com.lorranix.android.xml.Courtesy;
import com.lorranix.android.xml.Disclaimer;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.PropertyDetail;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SavedData;
import com.lorranix.android.xml.SavedProperty;
import com.lorranix.android.xml.SavedSearch;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class SavedFavoritesNew extends AppActivity {
	
	//has 2 sections 'properties' and 'searches'
	protected Map <String, List<?>> content;
	

	//configuration data for agent
	protected BrandingInformation _brandConfig;
	/**
	 * Shared provider singleton; besides loading and deleting favorites, handleSearchSelection
	 * writes search parameters into it before opening results.
	 */
	protected SearchProvider _server;
	
	
	//section keys
	protected static final String PROPERTIES = "properties";
	/**
	 * Keys are inserted by prepareList and later matched by reference (==) in getHeaderView and
	 * getView, so any code putting groups into content must use these same constants.
	 */
	protected static final String SEARCHES = "searches";

	
	
	
	//managed entities
	protected RequestManager glide; //image handler
	/**
	 * Loaded favorites; filled either from the cached extra in onCreate or by the background load,
	 * and read by prepareList.
	 */
	private Response responseObj;
	
	/**
	 * Stays null until setupList runs, which onResume uses to tell that the list is not built yet.
	 */
	private ExpandableListView lv;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        //if the app got killed, restart from scratch
        if (ProjectUtil.isAppKilled(this)) return;
        setContentView(R.layout.saved_fav_new);
        
        _server = SearchProvider.getInstance();
        
        //use a cached response if one was passed in, otherwise load it below
        String chacheParam = getIntent().getStringExtra("chacheParam");
        // Null when the extra is missing or nothing is cached under it, which triggers the server
        // load below.
        responseObj = (Response) DataDictionary.getInstance().getData(chacheParam);
       
        
        _brandConfig = SearchProvider.getHomeBrand();
        // Without branding the header and screen keep their layout colors.
        if (_brandConfig != null) {
        	//setting layout programmatically
        	addHeaderBar();
        	View bkgnd = findViewById(R.id.screen);
        	bkgnd.setBackgroundColor(_brandConfig.getBackgroundColor2());
        }

        
        // Set before either path reaches continuBuilding, since populateSavedProperty loads images
        // through it; in the cached branch continuBuilding runs synchronously right below.
        glide = Glide.with(this);
		
	      
       	SearchRunnable srh = new SearchRunnable(this){

			@Override
			protected void doSearch() {
				// Runs in the background step; the result replaces any cached response.
				responseObj =_server.getSavedSearchListNew();
			}

			@Override
			protected void doneLoading() {
				// Builds the list only after loading finishes, so prepareList sees the fetched
				// response.
				continuBuilding();
			}
       		
       	};
       	
       	if (responseObj == null){
           	//nothing cached, load the saved favorites
    		srh.setSplashText((String) getResources().getText(R.string.splash_text));
           	srh.go();
    		 
       	} else {
       		 continuBuilding();
       	}
       
    }
    
    
    @Override
    public void onResume(){
    	super.onResume();
    	//list is not built yet while loading
    	if (lv == null) return;
    	// notifyDataSetChanged re-runs the row binding, so the rows are redrawn from the current
    	// content when the screen returns.
    	ExpandableListAdapter ada =lv. getExpandableListAdapter();
    	((BaseExpandableListAdapter) ada).notifyDataSetChanged();
    }

    
    //actual building process here
	private void continuBuilding() {
	
        //prepares content
        prepareList();
        
        
        //build list here
        setupList();
	}

	
	
	/**
	 * The adapter is attached before the groups are expanded, and the context menu is registered
	 * last on the fully set up list.
	 */
	private void setupList() {
		lv=(ExpandableListView)findViewById(R.id.favList);
		SavedFavoriteAdapter sfa = new SavedFavoriteAdapter();
		if (_brandConfig != null)
			lv.setChildDivider(new ColorDrawable(_brandConfig.getBackgroundColor2()));
		lv.setAdapter(sfa);
		lv.setOnGroupClickListener(new OnGroupClickListener(){

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
			
				
				//do nothing, sticky here
				
				return true; //consume the click so groups stay expanded
			}
			
		
		});
		
	    //expand all groups
		int groupNum =sfa.getGroupCount();
		// Each group present (searches, properties or both) is opened once here; the group click
		// listener above consumes group clicks so they cannot collapse.
		for (int i=0; i<groupNum; i++) {
		    lv.expandGroup(i);
		}
		lv.setOnChildClickListener(new OnChildClickListener(){

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				//invoke details
				Object objref = v.getTag();
				// The tag is the SavedProperty or SavedSearch stored on the row by
				// populateSavedProperty or populateSavedSearch.
				handleDetailsSelection(objref);
				
				// Returning false leaves the click unconsumed, so the list's default child click
				// handling still runs.
				return false;
			}
			
		
		});
		
		 // Register events in the parent view
	   registerForContextMenu(lv);
	}
	
	protected void handleDetailsSelection(Object objref) {
		// A row without a tag, or with a tag of another type, is ignored.
		if (objref ==null) return;
		if (objref instanceof SavedProperty)
			handlePropertySelection((SavedProperty)objref);
		else if (objref instanceof SavedSearch)
			handleSearchSelection((SavedSearch)objref);
	}
	
	//Context menu for both savedsearches and property children
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		
		// The cast holds because the expandable list is the only view registered for context
		// menus, in setupList.
		ExpandableListContextMenuInfo info= (ExpandableListContextMenuInfo)menuInfo;
		menu.setHeaderTitle(R.string.choose_option);
		menu.setHeaderIcon(R.drawable.icon);
		
		//delete action action here
		menu.add(0, 10, 0, getString(R.string.delete));
		
		
		//now add actions for searches/properties - details / re-search
			
		Object objref=info.targetView.getTag();
		// Delete is added with order 0 and the second action with order 1; onContextItemSelected
		// dispatches on these orders, not on the ids 10 and 11. A row whose tag is neither type
		// gets only Delete.
		if (objref instanceof SavedProperty)
            menu.add(0, 11, 1, getString(R.string.details));
		else if (objref instanceof SavedSearch)		
            menu.add(0, 11, 1, getString(R.string.re_search));
            
        
		
	}
	
	//handle the chosen context action by its order
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Dispatch uses the order given in onCreateContextMenu: 0 is delete, 1 is details or
		// re-search.
		int ind =item.getOrder();
		
		ExpandableListContextMenuInfo info= (ExpandableListContextMenuInfo)item.getMenuInfo();
		Object objref;
		switch(ind){
		
			case 0: //delete
				objref=info.targetView.getTag();
				if (objref instanceof SavedProperty)
					deleteFavproperty((SavedProperty)objref);
				else if (objref instanceof SavedSearch)
					deleteFavSearch((SavedSearch)objref);
				else return false;
				
				return true;
			case 1: //details / re-search
				objref=info.targetView.getTag();
				handleDetailsSelection(objref);
				return true;
			default: 
				return false;
		   
		}
	}
	
	/**
	 * Deletes the search on the server in the background and shows the server's reply text in an
	 * alert. The item is removed locally only when the alert's click listener fires. The loop
	 * stops at the first section list whose remove(o) succeeds, matching by equals. The adapter is
	 * then notified so the row disappears.
	 */
	private void deleteFavSearch(final SavedSearch o) {
	     SearchRunnable srh = new SearchRunnable(this,1, getString(R.string.delete_str)){
	       		
				private String response;

			@Override
			protected void doSearch() {
				// The search is identified to the server by its name and application type.
				response =_server.deleteSearch(o.getName(), o.getApplicationType());
			}

			@Override
			protected void doneLoading() {
				
				ProjectUtil.doAlertDialog(response, SavedFavoritesNew.this, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	//remove from internal list here
				    	  Iterator<Entry<String, List<?>>> it = content.entrySet().iterator();
						  while(it.hasNext() && !((List)it.next().getValue()).remove(o) ); 
						//Now remove from view
					
						ExpandableListAdapter adapter = ((ExpandableListAdapter)lv.getExpandableListAdapter());
						((BaseExpandableListAdapter)adapter).notifyDataSetChanged();
				    }
				});
			}
			
	     };
	     
	    srh.go();
		
	}
	
	//delete listing directly from its row's delete button
	public void deleteListing(View deleteButton){
		// Takes the clicked button; its direct parent must be the row tagged by
		// populateSavedProperty. Without a tag nothing happens, and a tag of another type fails
		// the SavedProperty cast.
		if (deleteButton ==null) return;
		//get parent for the listing
		View parent = (View)deleteButton.getParent();
		   Object objref =parent.getTag();
		   if (objref != null) 
			deleteFavproperty((SavedProperty)objref);
	}
	
	public void deleteSearch(View deleteButton){
		// Same lookup as deleteListing, but the parent row's tag must be a SavedSearch.
		if (deleteButton ==null) return;
		//get parent for the listing
		View parent = (View)deleteButton.getParent();
		   Object objref =parent.getTag();
		   if (objref != null) 
			deleteFavSearch((SavedSearch)objref);
	}
	
	
	
	/**
	 * Mirrors deleteFavSearch for properties: it calls deleteListing on the server with the name
	 * and application type and shows the reply in an alert. It then removes the item from the
	 * first section list that holds it and refreshes the adapter.
	 */
	private void deleteFavproperty(final SavedProperty o) {
	     SearchRunnable srh = new SearchRunnable(this,1, getString(R.string.delete_str)){
	       		private String response;

			@Override
			protected void doSearch() {
				response =_server.deleteListing(o.getName(), o.getApplicationType());
			}

			@Override
			protected void doneLoading() {
				ProjectUtil.doAlertDialog(response, SavedFavoritesNew.this, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	//remove from internal list here
				    	  Iterator<Entry<String, List<?>>> it = content.entrySet().iterator();
						  while(it.hasNext() && !((List)it.next().getValue()).remove(o) ); 
						//Now remove from view
					
						ExpandableListAdapter adapter = ((ExpandableListAdapter)lv.getExpandableListAdapter());
						((BaseExpandableListAdapter)adapter).notifyDataSetChanged();
				    }
				});
			}
			
	     };
	     
	    srh.go();
		
	}
	


	
	/**
	 * Opens the details screen for a saved property by building a one-item PlaceResults around a
	 * new Property that carries only the saved property id.
	 */
	protected void handlePropertySelection(SavedProperty prop) {
		
		
		final Property pinfo = new Property(false); 
		final com.lorranix.android.xml.Property propInfo = prop.getProp();
		String trID =propInfo.getPropId();
		pinfo.setId(trID);
		//load new property results here now
		
		SearchRunnable sr = new SearchRunnable(this,1,getString(R.string.fetch_property)) {
			
			PlaceResults results =null;
			@Override
			protected void doneLoading() {
				
				// results stays null if doSearch did not reach its assignment, and then no details
				// screen opens.
				if (results != null)
					ProjectUtil.showPropertyDetails(SavedFavoritesNew.this, results,0);
				
				
			}

			@Override
			protected void doSearch() {
				
				// Called in the background step, before the image count and brand are read from
				// pinfo.
				pinfo.forwardFill();
				//now redirect to results list
				results = new PlaceResults();
				results.init(1, 1, 7, 1);
				results.setTotalProperties(1);
				int cnt = pinfo.getImageCount();
				// The thumbnail is the first image URL, or null when the property has no images.
				pinfo.setThumbnail(cnt>0? pinfo.getImageUrl(0): null);
				results.setBrand(pinfo.getBrand());
				// The property is the only place, so showPropertyDetails is asked for index 0.
				results.addPlace(pinfo);
				
			}
		};
		
		sr.go();
	}
	
	private void handleSearchSelection(SavedSearch search) {
        
		// Earlier advanced parameters are cleared first, so only the saved search's application
		// and name drive the next search on the shared provider.
		_server.clearAdvancedSearchParams();
		_server.setApplication(search.getApplicationType());
		_server.setSavedSearchName(search.getName());
		//get the preferred results view here
		int dorientation = ProjectUtil.readPrefIntParam(SavedFavoritesNew.this, "default_view_new");
	  		ProjectUtil.callSearchResults(this, 7, dorientation);
	}


	private void prepareList() {
		
		// Each step tolerates null, so a missing response or missing saved data leaves both lists
		// null.
		SavedData saveddata = responseObj != null? responseObj.getSaveddata(): null;
		List <SavedProperty> props = saveddata != null? saveddata.getPropertiesList(): null;
		List <SavedSearch> searchlst = saveddata != null? saveddata.getSearchList(): null;
		
		// content is assigned only when at least one list exists; otherwise it keeps its prior
		// value, which is null on first build, and getGroupCount then reports 0. A present but
		// empty list still becomes a group with no children.
		if (props != null || searchlst != null) {
		 content = new HashMap<String, List<?>>();
		 
		 if (searchlst != null) content.put(SEARCHES, searchlst);
		 if (props != null) content.put(PROPERTIES, props);
	
       }
		
	}

   /**
    * Skips all styling when the header bar is absent from the layout or no branding is loaded.
    */
   protected void addHeaderBar() {
	   ViewGroup hbar = (ViewGroup)findViewById(R.id.HeaderBar);
	
	   //set header color here
	   if (hbar == null || _brandConfig == null) return;
	   
	   //put right images
		//back image
	   View back = findViewById(R.id.headerBackAction);
	   if (back != null && back instanceof ImageView) {
		   // Picks the light back arrow on a dark header color and the dark arrow on a light one,
		   // so it stays visible.
		   if (ProjectUtil.isDarkColor(_brandConfig.getHeaderColor()))
			   ((ImageView)back).setImageResource(R.drawable.header_back);
		   else 
			   ((ImageView)back).setImageResource(R.drawable.header_back_dark);
	   }
	   
	   hbar.setBackgroundColor(_brandConfig.getHeaderColor());
	   hbar.setBackgroundColor(_brandConfig.getHeaderColor());

	   ((TextView) hbar.findViewById(R.id.title)).setTextColor(_brandConfig.getHeaderTextColor());
	   
   }
	
	// Expandable List View Adapter here
	class SavedFavoriteAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
           // Groups are the map's keys, so there are 0, 1 or 2 groups.
           return content != null?content.size(): 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			
			// Positions map to keys through the HashMap's iteration order, not insertion order.
			// The order stays the same between calls because deletions change only the lists,
			// never the keys.
			String key= (String) content.keySet().toArray()[groupPosition];
			return content.get(key).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			String key= (String) content.keySet().toArray()[groupPosition];
			return content.get(key);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			String key= (String) content.keySet().toArray()[groupPosition];
			return content.get(key).get(childPosition); 
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are just positions, and hasStableIds returns false, so the list does not rely on
			// ids across data changes.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded,
				View convertView, final ViewGroup parent) {
			return getHeaderView(groupPosition,convertView);
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				final boolean isLastChild, final View convertView, final ViewGroup parent) {
		    
			// Both child layouts come from the activity's getView, which picks the layout by group
			// key.
			return getView(groupPosition,childPosition,convertView,parent);
			
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children must be selectable for the child click listener in setupList to fire.
			return true;
		}
		
		@Override
		public int getChildTypeCount() {

		    return 2;
		}
		
		@Override
		public int getChildType(int groupPosition, int childPosition) {
			 return groupPosition>1 ? 1: 0;
		}

	}
	
    @NonNull
	@SuppressLint("InflateParams")
	protected View getHeaderView(int groupPosition, View convertView) {
    	//return graphical view here
		if (convertView == null)
			convertView = View.inflate(this, R.layout.saved_fav_new_grp_header, null);

         // Header rows reuse the branded header color when branding is present.
         if (_brandConfig != null)
             convertView.setBackgroundColor(_brandConfig.getHeaderColor());
        ((TextView) convertView.findViewById(R.id.title)).setText(((String)content.keySet().toArray()[groupPosition])==PROPERTIES?R.string.saved_prop_str:R.string.saved_sear_str);
		
       
	    return convertView;
	}


    @SuppressLint("InflateParams")
   protected View getView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
	
	 	    	
    // The group key decides the row kind. It is compared by reference with PROPERTIES, which
    // matches because prepareList stored that same constant.
    String key= (String) content.keySet().toArray()[groupPosition].toString();
    List<?> ary = content.get(key);
	 				
	 	//if you get passed property listing prepare one
	 if (key==PROPERTIES) {//saved properties - inflate the location item, fill property info into it and return 
	
		// A recycled view may come from the other group, so it is reused only if it contains the
		// property layout's root id; otherwise a new location_item is inflated.
		if (convertView == null || convertView.findViewById(R.id.locationItemLayout) == null) {
			convertView = View.inflate(this, R.layout.location_item, null);
		}
		
		
		SavedProperty item = (SavedProperty) ary.get(childPosition);
		populateSavedProperty(convertView, item);
		return convertView;
	 }
	 			
	 //saved searches - inflate the search item, fill search info into it and return
	 if (convertView == null || convertView.findViewById(R.id.savedSearchLayout) == null) {
		 ((ExpandableListView)parent).setChildDivider(new ColorDrawable(Color.GRAY));
		 // Inflating a search row also switches the whole list's child divider to gray, replacing
		 // the branded divider set in setupList.
		 convertView = View.inflate(this, R.layout.saved_searches_item, null);
		 convertView.setBackgroundColor(Color.WHITE);
	 }

	 SavedSearch item = (SavedSearch) ary.get(childPosition);
	 populateSavedSearch(convertView, item);
	 return convertView;
	
	}
	
 private void populateSavedProperty(final View itemCvs , SavedProperty item) {
		
		// image and display attributes may be missing
	 	
	   itemCvs.setTag(item); //save this here by default

	   ImageView thumb = (ImageView)itemCvs.findViewById(R.id.ResultThumbnail);
	   TextView ss = (TextView)itemCvs.findViewById(R.id.price);
	   TextView indicatorText = (TextView)itemCvs.findViewById(R.id.indicatorText);
	   CustomTextView pr = (CustomTextView)itemCvs.findViewById(R.id.priceReduced); //prepare for strike through cancel

	   TextView sa = (TextView)itemCvs.findViewById(R.id.address);
	
	   TextView bb = (TextView)itemCvs.findViewById(R.id.bedBath);
	   
	   //put courtesy info
	   TextView voff = (TextView)itemCvs.findViewById(R.id.ResultLister);
	   
	   //brokerage logo
	   ImageView brdIcon = (ImageView)itemCvs.findViewById(R.id.ResultBRLogo);
	   
	   TextView tView=(TextView)itemCvs.findViewById(R.id.propertyType);
	   
	   TextView tstatus = (TextView)itemCvs.findViewById(R.id.status);
	  
	   
	   // PUT INFO HERE
	   com.lorranix.android.xml.Property prop=item.getProp();
	   
	   // A trailing space follows the formatted price. The address line joins street, city and
	   // state with ", ", e.g. "12 Oak St, Springfield, IL".
	   ss.setText(ProjectUtil.formatePrice(prop.getListPrice()) + " ");
	   sa.setText( new StringBuilder(prop.getStreet()).append(", ").append(prop.getCity()).append(", ").append(prop.getState()).toString());
		
	   tView.setText(item.getApplicationType());
	   tView.setVisibility(View.VISIBLE);
	   
	   Courtesy court=prop.getCourtesy();
	   // tmpCb stays null without a courtesy object, which hides the lister line; otherwise the
	   // line shows label and value separated by a space.
	   StringBuilder tmpCb = null;
	   if (court != null) {
		   tmpCb = new StringBuilder(court.getLabel());
		   tmpCb.append(" ");
		   tmpCb.append(court.getValue());
	   } 
	   
	   if (tmpCb != null) {
		   voff.setText(tmpCb.toString());
		   voff.setVisibility(View.VISIBLE);
	   
   	   } else {
	   voff.setVisibility(View.GONE);
   	   }
	   
       PropertyDetail details=prop!=null? prop.getDetails():null;
       Disclaimer disclaim=details!=null? details.getDisclaimer():null;
	   Image brdLogo = disclaim!=null?disclaim.getLogo(): null;
	
	
	   // The brokerage logo shows only when the disclaimer exists, asks for the logo in search
	   // results and supplies one. The size suffix from getBRLogoSize is appended to the logo URL.
	   if (disclaim!=null && disclaim.isLogoInSearchResult() && brdLogo != null) {
	   
	     String imgurl = brdLogo.getImageURL() + ProjectUtil.getBRLogoSize();
	     Log.i("Image Download", imgurl);
	   
	     glide.load(imgurl).into(brdIcon);
	     brdIcon.setVisibility(View.VISIBLE);
	   	
	   } else {
		   brdIcon.setVisibility(View.GONE);
	   }

	   Image img = item.getImage();

	   if (img != null) {
		   // Asks for a half-screen-width, reduced-quality image. For example, a device 1080
		   // pixels wide appends "&width=540&quality=0.5" to the image URL.
		   String imgurl = img.getImageURL() + "&width=" + (ProjectUtil.DEVICE_WIDTH /2) + "&quality=0.5"; 
		   Log.i("Image Download", imgurl);
		   thumb.getLayoutParams().height = (int)getResources().getDimension(R.dimen.search_list_thumb_height);
		   // The crop also takes the property's watermark flag.
		   PositionedCrop pc = ProjectUtil.getPositionedCrop(SavedFavoritesNew.this, item.getProp().getShowWatermark());
		   
		   // Disk caching is turned off for these thumbnails.
		   glide.load(imgurl)
		    	.diskCacheStrategy(DiskCacheStrategy.NONE)
				    .transform(pc)
				    .fallback(R.drawable.no_photo)
	   
				   .listener(new RequestListener<String, GlideDrawable>() {

						@Override
						public boolean onException(Exception e, String model,
								Target<GlideDrawable> target, boolean isFirstResource) {
							// The spinner is hidden on failure as well as on success. Returning
							// false in both callbacks lets Glide go on with its normal handling of
							// the target.
							itemCvs.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
							return false;
						}

						@Override
						public boolean onResourceReady(GlideDrawable resource,
								String model, Target<GlideDrawable> target,
								boolean isFromMemoryCache, boolean isFirstResource) {
							itemCvs.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
							return false;
						}
		             }).into(thumb);
	   } else {
		   // Clearing cancels any load still pending from this row's previous use, which could
		   // otherwise overwrite the no_photo image.
		   Glide.clear(thumb);
		   thumb.setImageResource(R.drawable.no_photo);
	   }

	   DisplayAttributes va = prop.getDisplayAttributes();
	   String bdrms, bthrms;
	   bdrms = va!=null? va.getBeds() : null; 
	   bthrms= va!=null? va.getBaths() : null;
   
	   //mls status here
	   if (tstatus!=null ) {
		   String mlsStatus =  va!=null? va.getListingstatus() : null;
		   // An empty status string is treated like a missing one and hides the view.
		   if (mlsStatus!=null && mlsStatus.length() > 0){
			   tstatus.setText(mlsStatus);
			   tstatus.setVisibility(View.VISIBLE);
		   } else {
			   tstatus.setVisibility(View.GONE);
		   }
	    }
	   
	   
	   // Beds and baths are joined to their symbols with no separator, e.g. "3" and "2" give "3" +
	   // beds_symb + "2" + baths_symb. A null or empty value is left out, and when both are
	   // missing the text is empty.
	   StringBuilder bbTxt = new StringBuilder();
	   
	   if (bdrms !=null && bdrms.length() > 0) {
	     bbTxt.append(bdrms);
	     bbTxt.append(getString(R.string.beds_symb));
	   } 
	   
	   if (bthrms !=null && bthrms.length() > 0) {
	     bbTxt.append(bthrms);
	     bbTxt.append(getString(R.string.baths_symb));
	   } 
	   
	   bb.setText(bbTxt.toString()); //put beds and baths here

	   // Both indicator views are hidden first because rows are recycled, and a previous property
	   // may have shown them.
	   indicatorText.setVisibility(View.GONE);
	   pr.setVisibility(View.GONE);
	   Indicators indicators = prop.getIndicators();
	   Collection<Indicator> propIndicators = indicators!=null? indicators.getIndicators(): null;
	  
	   if (propIndicators!=null && propIndicators.size() > 0){
	   	
		   // Types match case-insensitively. If several indicators share a type the last one wins,
		   // and other types are ignored.
		   for (Indicator ptype: propIndicators) {
		   
	   		String type = ptype.getType();
	   		
	   		if ("NL".equalsIgnoreCase(type)) {
	   			indicatorText.setText(ptype.getMessage());
	   			indicatorText.setVisibility(View.VISIBLE);
	   		}
	   		else if ("PR".equalsIgnoreCase(type)) {
	   			
				//show switched indicator
				pr.setVisibility(View.VISIBLE);
			   	
				//cancel out with a line in the middle for old price
				pr.addStrike = true;
			   	// The previous price is drawn with a strike-through set by addStrike, and
			   	// invalidate makes the custom view redraw with it.
			   	pr.setText(ProjectUtil.formatePrice(ptype.getPchange().getPreviousPrice()) + " ");
			   	pr.invalidate();
	   		}
		}
	   }

}
	
 public void populateSavedSearch(View itemLayout, SavedSearch item) {

     // The tag is what clicks, the context menu and deleteSearch read to recover the saved search.
     itemLayout.setTag(item); // put item here if needed to reference fast
     
     // if it is search object, populate for the search objects
     TextView tv = (TextView) itemLayout.findViewById(R.id.searchParamDisplay1);
     TextView tv1 = (TextView) itemLayout.findViewById(R.id.searchParamDisplay2);
     TextView tv2 = (TextView) itemLayout.findViewById(R.id.searchParamDisplay3);
     TextView tView = (TextView) itemLayout.findViewById(R.id.searchType);
     
     //set the application type here
     tView.setText(item.getApplicationType());
     tView.setVisibility(View.VISIBLE);
     
     
     // put predefined fields here and display if they exists only
     String displayString ;
     
     displayString = item.getName();
     // Each of the three lines is shown only when its value is non-null; an empty string still
     // makes the view visible.
     if (displayString != null) {
    	  tv.setText(displayString); //no need to check text here
    	  tv.setVisibility(View.VISIBLE);
     } else 
    	 tv.setVisibility(View.GONE);
     
     
     
     displayString = item.getAreaInfo();
     if (displayString != null) {
    	  tv1.setText(displayString); //no need to check text here
    	  tv1.setVisibility(View.VISIBLE);
     } else  
    	 tv1.setVisibility(View.GONE);
     
     
     
     displayString = item.getSearchInfo();
     if (displayString != null) {
    	  tv2.setText(displayString); //no need to check text here
    	  tv2.setVisibility(View.VISIBLE);
     } else 
    	 tv2.setVisibility(View.GONE);
     
     
     
     return;
 }
}
