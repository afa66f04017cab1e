/*
 * Shows the values of a RefineOption passed in the intent as a list with a touch-driven letter
 * strip beside it, and on a pick stores the chosen country, state or city in AdvancedSearch's
 * static fields and the server's advanced search params before going back to the advanced search
 * screen. onCreate builds the labels; each window focus change rebuilds the index from them with
 * createIndex and fills the strip. Touches on the strip and scroll gestures on the activity update
 * the shared coordinates, which displayListItem maps to a list row.
 */
package com.lorranix.android.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.RefineOption;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;

import java.util.ArrayList;

public class SideIndex extends ActivityCommon implements AdapterView.OnItemClickListener {

	private ArrayList<Object[]> indexList = null;
	/**
	 * Static, so every instance of this activity shares the last touch point; scroll gestures move
	 * it relative to the last strip touch.
	 */
	private static float sideIndexX;
	private static float sideIndexY;
	private GestureDetector mGestureDetector;

	/**
	 * Strip height in pixels, captured at focus change; displayListItem divides it among all index
	 * entries, not only the labels drawn.
	 */
	private int sideIndexHeight;
	private int indexListSize;
	private int bgColor;
	private int textColor;
	private String[] labels = null;
	private RefineOption opt;
	private String type = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index_layout);
		
		Intent callingIntent = getIntent();	

		BrandingInformation brand = DataProvider.getHomeBrand();
		bgColor = (brand != null ? brand.getBackgroundColor() : getResources().getColor(R.color.app_background));
		textColor= (brand != null ? brand.getTextColor() : getResources().getColor(R.color.app_text_color));   
		opt = (RefineOption)callingIntent.getSerializableExtra("REFINEOPT");
		// Instance of ListView with Cache hint( add children of ListView to a cache to improve rendering performance).
		type = opt.type;
		// Finds and deletes the entry for "Select" so the prompt is not a row; labels are then
		// built from the same opt, so a list position indexes both labels and opt.
		String prompt = opt.getKeyByVal("Select");
		opt.delete(prompt);
		ArrayList<String> list = opt.getValues();
		labels=list.toArray(new String[list.size()]);
		ListView lv=(ListView)findViewById(R.id.ListView01);
		lv.setCacheColorHint(0);

		// Setting the adapter to the listView        
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		lv.setOnItemClickListener(this);

		mGestureDetector = new GestureDetector(this, new SideIndexGestureListener());
	}

	// dispatch the events.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity-level touches go to the gesture detector, whose only overridden callback is
		// onScroll.
		if (mGestureDetector.onTouchEvent(event))
			return true;
		else
			return false;
	}

	// Gesture listener class to sense scroll gestures.
	class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Update the value of X Co-ord
			sideIndexX = sideIndexX - distanceX;

			// Update the value of Y Co-ord
			sideIndexY = sideIndexY - distanceY;

			// check if the values are with the side index bounds. 
			if (sideIndexX >= 0 && sideIndexY >= 0)
				displayListItem();

			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	// On ListView item click.
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
		// Each branch changes state only when the picked value differs, ignoring case, from the
		// stored selection: it clears the server params, re-adds the levels above, sets the new
		// level and resets lower levels to "Select". The intent is started either way.
		if( "COUNTRY".equals(type)){
			if(!AdvancedSearch.selCountry.equalsIgnoreCase(opt.getValue(position))){
				_server.clearAdvancedSearchParams();
				AdvancedSearch.selCountry = opt.getValue(position);
				AdvancedSearch.selCountryKey = opt.getKey(position);
				AdvancedSearch.selState = "Select";
				AdvancedSearch.selStateKey = "";
				AdvancedSearch.selCity = "Select";
				AdvancedSearch.selCityKey = "";
				AdvancedSearch.cleanBeforeCallingIntent();
				_server.setAdvancedSearchParams(opt.getName(), opt.getKey(position));
			}
			// Categories are the package name and the ADVANCED_SEARCH_SCREEN_TEMPLATE value, or
			// "0" when unset; with FLAG_ACTIVITY_CLEAR_TOP an existing advanced search screen in
			// the task is brought back, and finish removes this one.
			Intent i = ProjectUtil.getIntentForFilterString(this, "AdvancedSearch", null);
			i.addCategory(getPackageName());
			String templateNum = ProjectUtil.APP_CONFIG.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
			i.addCategory((templateNum==null?"0":templateNum));
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}else if( "STATE".equals(type)){
			if(!AdvancedSearch.selState.equalsIgnoreCase(opt.getValue(position))){
				String country = _server.getAdvancedSearchParams("country");				
				_server.clearAdvancedSearchParams();
				if(country != null)
					_server.setAdvancedSearchParams("country", country);
				AdvancedSearch.selState = opt.getValue(position);
				AdvancedSearch.selStateKey = opt.getKey(position);
				AdvancedSearch.selCity = "Select";
				AdvancedSearch.selCityKey = "";
				// After a GPS-based lookup only the zip and address are cleared and the flag
				// reset; otherwise cleanBeforeCallingIntent runs.
				if(AdvancedSearch.isLastCallGPS)
				{
					AdvancedSearch.inputZip = "";
					AdvancedSearch.inputAddr = "";
					AdvancedSearch.isLastCallGPS = false;
				}
				else
					AdvancedSearch.cleanBeforeCallingIntent();
				AdvancedSearch.advSettings = null;
				_server.setAdvancedSearchParams(opt.getName(), opt.getKey(position));
			}
			Intent i = ProjectUtil.getIntentForFilterString(this, "AdvancedSearch", null);
			i.addCategory(getPackageName());
			String templateNum = ProjectUtil.APP_CONFIG.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
			i.addCategory((templateNum==null?"0":templateNum));
			i.putExtra("loadingString", getString(R.string.loading_cities));
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}else if("CITY".equals(type)){
			if(!AdvancedSearch.selCity.equalsIgnoreCase(opt.getValue(position))){
				String country = _server.getAdvancedSearchParams("country");
				String state = _server.getAdvancedSearchParams("state");
				_server.clearAdvancedSearchParams();
				if(country != null)
					_server.setAdvancedSearchParams("country", country);
				if(state != null)
					_server.setAdvancedSearchParams("state", state);
				AdvancedSearch.selCity = opt.getValue(position);
				AdvancedSearch.selCityKey = opt.getKey(position);
				// The extra cleanup on a city pick happens only when the country key is "US".
				if("US".equalsIgnoreCase(AdvancedSearch.selCountryKey))
					AdvancedSearch.cleanBeforeCallingIntent();
				_server.setAdvancedSearchParams(opt.getName(), opt.getKey(position));
			}
			Intent i = ProjectUtil.getIntentForFilterString(this, "AdvancedSearch", null);
			i.addCategory(getPackageName());
			String templateNum = ProjectUtil.APP_CONFIG.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
			i.addCategory((templateNum==null?"0":templateNum));
			i.putExtra("loadingString", getString(R.string.load_refine_settings));
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}

	//Generate an array of unique side elements such as 'A','B',...
	private ArrayList<Object[]> createIndex(String inlist[]) {

		// Each entry is [first character, first row, last row], both inclusive. For
		// ["Apple","Avocado","Banana"]: i=0 pushes ["",-1,-1]; i=2 pushes ["A",0,1]; the tail
		// pushes ["B",2,2]; the placeholder is then removed.
		ArrayList<Object[]> tmpIndexList = new ArrayList<Object[]>();
		String prvSideIndexLabel = "";
		int indexCount = 0;
		Object indexObj[];

		for (int i = 0; i < inlist.length; i++) {
			// Each label needs at least one character; labels sharing a first character form one
			// entry only when adjacent, and the comparison is case-sensitive.
			String indexLabel = inlist[i].substring(0, 1);

			// Extract the unique index array, with start and end positions.
			if (!indexLabel.equals(prvSideIndexLabel)) {
				indexObj = new Object[3];
				indexObj[0] = prvSideIndexLabel;
				indexObj[1] = indexCount - 1;
				indexObj[2] = i - 1;
				tmpIndexList.add(indexObj);

				indexCount = i + 1;
				prvSideIndexLabel = indexLabel;
			}
		}

		//Add the last element to index list
		indexObj = new Object[3];
		indexObj[0] = prvSideIndexLabel;
		indexObj[1] = indexCount - 1;
		indexObj[2] = inlist.length - 1;
		tmpIndexList.add(indexObj);

		// Drops the placeholder pushed at i=0; with no labels only the tail ["",-1,-1] exists, so
		// the result is empty.
		if (tmpIndexList.size() > 0)
			tmpIndexList.remove(0);

		return tmpIndexList;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		LinearLayout sideIndex = (LinearLayout)findViewById(R.id.sideIndex);
		sideIndexHeight = sideIndex.getHeight();
		sideIndex.removeAllViews();

		//Create the dynamic side index elements.
		indexList = createIndex(labels);
		indexListSize = indexList.size();

		//Display the side index.
		//Note : SideIndex height and no.of index elements defines the display height of elements on the side index.
		//		 Display as many as possible based on side index height.
		int count;
		// One label needs about 20 pixels; count is halved until it fits. A 200-pixel strip with
		// 26 entries gives maxElement 10 and count 26, 13, 6.
		int maxElement = (int)Math.floor(sideIndex.getHeight() / 20);
		count = indexListSize;
		while (count > maxElement)
			count /= 2;

		// Stride between drawn labels, at least 1 because count never exceeds the entry count;
		// with 26 and 6 the stride is 4, drawing entries 1, 5, 9 ... 25. A strip under 20 pixels
		// drives count to 0, giving one label.
		int showIndex = indexListSize / (count < 1?1:count);
		String indexLabel;
		double i = 1;
		while (i <= indexListSize) {
			indexLabel = (String) indexList.get((int)i - 1)[0];
			TextView indxLable = new TextView(this);
			indxLable.setText(indexLabel);
			indxLable.setGravity(Gravity.CENTER);
			indxLable.setTextSize(15);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
			indxLable.setLayoutParams(params);

			sideIndex.addView(indxLable);
			i += showIndex;
		}

		sideIndex.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {				
				// Strip touches set the point absolutely; returning false keeps the strip from
				// consuming the event.
				sideIndexX = event.getX();
				sideIndexY = event.getY();
				displayListItem();
				return false;
			}
		});
	}

	public void displayListItem() {

		if (indexListSize < 1)
			return;

		// Compute the item index for given event position belongs to
		double itemPosition = (double) sideIndexHeight / indexListSize;  
		// Slot height is strip height over entry count. With 400 pixels and 4 entries each slot is
		// 100; Y=250 picks entry 2, whose slot starts at 200.
		int listPosition = (int)(sideIndexY / itemPosition);
		int indxPosition = (int)(listPosition * itemPosition);

		if (listPosition > indexListSize - 1) 
			listPosition = indexListSize - 1;
		Object[] indexData = indexList.get(listPosition);
		int myListPosition = Integer.parseInt(indexData[1].toString());
		// Rows are spread evenly across the slot: for entry [C,10,14], subCount 4 gives 25 pixels
		// per row, so Y=250 selects row 10 + 50/25 = 12.
		int subCount = Math.max(1, Integer.parseInt(indexData[2].toString()) - myListPosition);
		double subIndexPosition = itemPosition / subCount;
		//Gets the list position from listview
		int mListPosition = (int)(myListPosition + (sideIndexY - indxPosition) / subIndexPosition);
		ListView lview = (ListView) findViewById(R.id.ListView01);
		lview.setSelection(mListPosition);
	}	

}
