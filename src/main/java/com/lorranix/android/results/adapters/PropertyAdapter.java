/*
 * Builds the rows of a list that shows one property's details. Position 0 is a header with the
 * address, beds/baths, price and previous/next buttons, and position 1 is a photo gallery. After
 * these come collapsible sections for property info, description and additional features, then an
 * optional comparison section, an optional "Area Schools" row and a closing disclaimer. Each
 * section's expanded state is kept in flagMap, keyed by list position: setClickSelection flips it,
 * and getView reads it whenever that row is built again. Gallery bitmaps arrive through
 * updatePictures and comparison results through setCompareProp.
 */
package com.lorranix.android.results.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.ProjectUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PropertyAdapter extends AbstractResultAdapter {
	
	/**
	 * Number of fixed rows ahead of the sections: the navigation header at position 0 and the
	 * gallery at position 1.
	 */
	public static final int TOP_VIEW_COUNT = 2;
	
	/**
	 * Horizontal padding on each side of every gallery cell, converted by ProjectUtil.getPixels.
	 */
	public static final int GALLERY_PADDING = 12;
	/**
	 * Static, so all adapters share it. setupTopView creates it the first time any header is
	 * built, and gallery cells show it while their real bitmap is missing.
	 */
	protected static Bitmap _downloadingBitmap;
	
    private static final int LEFT_PADDING = 10;
    /**
     * A unit is appended to the street only when it has at most this many characters: "12B" is
     * shown, while "Suite 400" (9 characters) is left off.
     */
    protected static final int UNIT_CUTOFF = 5;
    
	protected final Property _currentProperty;
	protected Activity act;
	/**
	 * Stays null until setupPicView runs, so any images passed to updatePictures before then are
	 * dropped.
	 */
	private GalleryAdapter _galleryData;
	/**
	 * The gallery row is cached here, so the Gallery and its adapter are built only once and every
	 * later request for position 1 returns the same layout.
	 */
	private RelativeLayout glayout = null;
	/**
	 * getCount sets this to 1 when the build flag is true. In getView the getCount() call in the
	 * disclaimer test runs before this field is read, so it is already up to date when the "Area
	 * Schools" row is chosen.
	 */
	protected int c21ItemsCount = 0;
	
	protected final View.OnClickListener _nextlisten, _prevlisten;
	
	private final AdapterView.OnItemClickListener _galleryListen;
    /**
     * Maps list position to expanded state. Positions 2, 3 and 4 are seeded true in the
     * constructor, so those sections start open, while the comparison row at 5 starts closed.
     */
    protected Map<Integer, Boolean> flagMap;
    /**
     * Section content is indented by leftMarginStart alone (10) or by start plus increment (15),
     * both passed through getPixels.
     */
    protected int leftMarginStart = LEFT_PADDING;
    protected int leftMarginIncrement = 5;
    /**
     * Pre-incremented before each use, so the first table built gets id 11. It keeps growing every
     * time a row is rebuilt.
     */
    protected int COMPONENT_IDS = 10;
    /**
     * Comparison results stay null until setCompareProp is called, and the comparison section only
     * expands when they are present.
     */
    private PlaceResults returnArray;
	
	public PropertyAdapter(Activity act, Property watching, View.OnClickListener nextlisten, 
			View.OnClickListener prevlisten, AdapterView.OnItemClickListener listen, BrandingInformation brand) {
		// Every row is built from this property.
		_currentProperty = watching;
		this.act = act;
		
		_nextlisten = nextlisten;
		_prevlisten = prevlisten;
		// Attached to the gallery as its item click listener once setupPicView builds it.
		_galleryListen = listen;
		flagMap = new HashMap<Integer, Boolean>();
		flagMap.put(2 , true);
		flagMap.put(3 , true);
		flagMap.put(4 , true);
		_currentBrand = brand;
		// bgColor, textColor and _currentBrand are inherited fields. Without branding, both colors
		// fall back to app resources.
		bgColor = (brand != null)? brand.getBackgroundColor() : act.getResources().getColor(R.color.app_background);
		textColor = (brand != null)? brand.getTextColor() : act.getResources().getColor(R.color.app_text_color);
	}
	
	/**
	 * Flips the stored flag, treating an absent entry as false. For example, position 5 starts
	 * absent, becomes true after the first call and false after the second. The row only changes
	 * when the list builds it again.
	 */
	public void setClickSelection(Integer position) {
		Boolean value = flagMap.get(position);
		if(value == null || !value)
			value = true;
		else
			value = false;
		flagMap.put(position, value);
	}
	
	/**
	 * An absent entry counts as collapsed.
	 */
	public boolean getSelectFlag(Integer position) {
		Boolean value = flagMap.get(position);
		if(value == null)
			return false;
		else
			return value;
	}
	
	/**
	 * Hands the whole map to the gallery adapter, which then notifies its Gallery to redraw.
	 */
	public void updatePictures(Map<Integer,Bitmap> displayImgs) {
		if(_galleryData != null)
			_galleryData.setBitmaps(displayImgs);
	}
	
	/**
	 * Six base rows: header, gallery, info, description, additional features and disclaimer. One
	 * row is added when the build flag is true and one when a comparison name exists. With both,
	 * the count is 8: rows 0–4 fixed, 5 comparison, 6 Area Schools, 7 disclaimer. With neither,
	 * the count is 6 and the disclaimer sits at 5.
	 */
	@Override
	public int getCount() {
		int c21CompNameCount = 6;
		// Boolean.parseBoolean yields true only for "true", ignoring case. Any other resource text
		// leaves the count at six.
		if(Boolean.parseBoolean(act.getString(R.string.is_c21_build))){
			c21CompNameCount++;
			c21ItemsCount = 1;
		}
		String compName = _currentProperty.getCompName();
		return (compName != null && compName.length() > 0)? 1 + c21CompNameCount : c21CompNameCount;
	}

	/**
	 * Rows are chosen purely by position, so no item objects or ids are provided.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	
	/**
	 * convertView is ignored, so every row except the cached gallery is built fresh each time.
	 * That rebuild is what lets a toggled flag show up.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    Context baseContext = parent.getContext();
	    String compName = _currentProperty.getCompName();
	    View createdView;
	
	    if(position == 0) {
	        createdView = setupNavigationView(baseContext);
	    } else if(position == 1) {
	        createdView = setupPicView(baseContext);
	    } else if( position == 2){
	        createdView = setupPropertyInfo(baseContext,_currentProperty.getInfoHeader(), _currentProperty._propInfoPairs, getSelectFlag(position));
	    } else if( position == 3 ) {
	        // The first detail category serves as the description, with its label at index 0 and
	        // body at index 1. An empty list passes null, which gives an empty label.
	        createdView = setupDiscriptionInfo(baseContext, _currentProperty._detailCategories.size() > 0 ?
	            	_currentProperty._detailCategories.get(0) : null, getSelectFlag(position));
	    } else if( position == 4 ) {
	        // The full category list is passed, and the expanded view skips index 0 because that
	        // entry is the description shown in row 3.
	        createdView = setupAdditionalInfo(baseContext, _currentProperty._detailCategories, getSelectFlag(position));
	    } else if( position == 5 && (compName != null && compName.length() > 0)) {
	        createdView = showCompareProp(baseContext, _currentProperty.getCompName(), returnArray, getSelectFlag(position));
	    } else if(position == getCount() - 1)
	        createdView = getDisclaimerView(_currentProperty.getDisclaimer(), _currentProperty.getDisclaimerLogo(), parent.getContext(), true);
	    else if(c21ItemsCount > 0 && position == getCount() - 2)
	        createdView = makeOptionsView("Area Schools", null, baseContext);
	    else 
	        createdView = new LinearLayout(baseContext);
	    // Every row, including the reused gallery layout, gets a 5-unit top gap.
	    createdView.setPadding(0, ProjectUtil.getPixels(5), 0, 0);
	    return createdView;
	}
	
	/**
	 * The title's id comes from the clock cast to int, which gives the RELATIVE BELOW rule an id
	 * to reference. When details is null, as in getView, only the title is added.
	 */
	private View makeOptionsView(String prop, String details, Context baseContext) {
	    RelativeLayout layout = new RelativeLayout(baseContext);
	    TextView text = new TextView(baseContext);
	    text.setText(prop);
	    text.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    text.setId((int)System.currentTimeMillis());
	    text.setTextColor(textColor);
	    layout.addView(text);
	    if(details != null){
	        TextView subText = new TextView(baseContext);
	        subText.setTextColor(textColor);
	        subText.setPadding(ProjectUtil.getPixels(5), ProjectUtil.getPixels(1), 0, ProjectUtil.getPixels(4));
	        subText.setText(details);
	        RelativeLayout.LayoutParams subText_layout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	        subText_layout.addRule(RelativeLayout.BELOW, text.getId());
	        layout.addView(subText, subText_layout);
	    }
	    return layout;
	}
	
	private LinearLayout setupNavigationView(Context baseContext) {
		// The inflated layout must contain the AddressText, BedsBathsText, PriceText and
		// Prev/NextProperty views that setupTopView and setupPrevNextButtons look up.
		LinearLayout layout = (LinearLayout)View.inflate(baseContext, R.layout.prop_nopic, null);
			
		setupTopView(layout, baseContext);
		
		
		
		return layout;
	}
	
	protected void setupTopView(LinearLayout layout, Context basecontext) {
		TextView addressText = ((TextView) layout.findViewById(R.id.AddressText));
		addressText.setTextColor(textColor);
        // A null unit or one longer than UNIT_CUTOFF leaves just the street.
        if(_currentProperty.getUnit() != null && _currentProperty.getUnit().length() <= UNIT_CUTOFF){
            addressText.setText(_currentProperty.getStreet() + " " + _currentProperty.getUnit());
        }else{
            addressText.setText(_currentProperty.getStreet());
        }

        TextView bbText = (TextView) layout.findViewById(R.id.BedsBathsText);
        String bathsAndBeds = _currentProperty.getBasicDisplay();
        // The beds/baths line is removed from the layout (GONE) when the text is empty, so it
        // takes no space.
        if(bathsAndBeds != null && bathsAndBeds.length() > 0){
            bbText.setText(bathsAndBeds);
     		bbText.setTextColor(textColor);
            bbText.setVisibility(View.VISIBLE);
        }else{
            bbText.setVisibility(View.GONE);
        }

        TextView priceText = ((TextView) layout.findViewById(R.id.PriceText));
        priceText.setText(_currentProperty.getPrice());
        priceText.setTextColor(textColor);
		
		if(_downloadingBitmap == null) {
			// The placeholder is half the device width wide, with height at three quarters of
			// that. A 480-pixel width gives 240×180, the same size getView forces on gallery
			// images.
			_downloadingBitmap = Bitmap.createScaledBitmap(ProjectUtil.RES_DOWNLOADING, ProjectUtil.DEVICE_WIDTH / 2, 
					(int) ((ProjectUtil.DEVICE_WIDTH / 2) * .75f), false);
		}
		setupPrevNextButtons(layout);
		
	}
	
	protected void setupPrevNextButtons(LinearLayout layout) {
		Button prevProp = (Button) layout.findViewById(R.id.PrevProperty);
		// INVISIBLE rather than GONE keeps the hidden button's space, so the other button stays in
		// place. Listeners are set only on visible buttons.
		if(_currentProperty.getIterator().isFirst()) {
			prevProp.setVisibility(View.INVISIBLE);
		}else {
			prevProp.setVisibility(View.VISIBLE);
			prevProp.setOnClickListener(_prevlisten);
		}
		
		Button nextProp = (Button) layout.findViewById(R.id.NextProperty);
		if(_currentProperty.getIterator().isLast()) {
			nextProp.setVisibility(View.INVISIBLE);
		}else {
			nextProp.setVisibility(View.VISIBLE);
			nextProp.setOnClickListener(_nextlisten);
		}
	}

	/**
	 * Wraps each entry in newlines, so {"a","b"} becomes "\na\n\nb\n". An empty array gives the
	 * fallback message instead.
	 */
	private String formatPropertyDetails(String[] bigDetailBuf) {
		StringBuilder strBuild = new StringBuilder();
		if (bigDetailBuf.length > 0) {
			for (int i = 0; i < bigDetailBuf.length; i++) {
				strBuild.append("\n");
				strBuild.append(bigDetailBuf[i]);
				strBuild.append("\n");
			}
		} else {
			strBuild.append("No Information Available.");
		}
		return strBuild.toString();
	}
	private RelativeLayout setupPicView(Context basecontext) {
		if(glayout != null)
			return glayout;
		
		RelativeLayout.LayoutParams genLayout = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		glayout = new RelativeLayout(basecontext);
		Gallery gall = new Gallery(basecontext);
		gall.setLayoutParams(genLayout);
		_galleryData = new GalleryAdapter();
		gall.setOnItemClickListener(_galleryListen);
		gall.setAdapter(_galleryData);
		glayout.addView(gall);
		glayout.setBackgroundColor(bgColor);
		return glayout;
	}
	
	/**
	 * Counts come from the property's image count, and bitmaps are looked up by position in the
	 * map set through setBitmaps.
	 */
	private class GalleryAdapter extends BaseAdapter {
		
		private Map<Integer,Bitmap> _displayImgs = new HashMap<Integer,Bitmap>();
		
		public void setBitmaps(Map<Integer,Bitmap> value) {
			_displayImgs = value;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return _currentProperty.getImageCount();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Bitmap trueBitmap = null;
			
			// Reuses the Gallery's recycled cell when one is offered and inflates a new one
			// otherwise.
			if(convertView == null) convertView = View.inflate(
					parent.getContext(), R.layout.photo_downloading_layout, null);
			
			View prog = convertView.findViewById(R.id.progressBarLayout);
			ImageView imgview = (ImageView) convertView.findViewById(R.id.thumb);
			TextView imgcount = (TextView) convertView.findViewById(R.id.imageCount);
			// The counter swaps the two colors, drawing background-colored text on a text-colored
			// badge, for example "3 of 10".
			imgcount.setTextColor(bgColor);
			imgcount.setBackgroundColor(textColor);
			imgcount.setText((position + 1) + " of " + getCount());
			
			// A lookup happens only when the map holds more entries than the position. With three
			// entries, positions 0–2 are looked up and position 3 shows the placeholder.
			if(_displayImgs.size() > position) {
				trueBitmap = _displayImgs.get(position);
			}
			// Forces each image to the same half-width, 3:4 box as the placeholder, so cells keep
			// their size when the real bitmap arrives.
			imgview.getLayoutParams().width = ProjectUtil.DEVICE_WIDTH / 2;
			imgview.getLayoutParams().height = (int) ((ProjectUtil.DEVICE_WIDTH / 2) * .75f);
			
			
			// A missing bitmap shows the placeholder and the progress overlay. Once the bitmap is
			// present the overlay is hidden.
			if(trueBitmap == null) {
				imgview.setImageBitmap(_downloadingBitmap);
				prog.setVisibility(View.VISIBLE);
			}else {
				imgview.setImageBitmap(trueBitmap);
				prog.setVisibility(View.GONE);
			}
			convertView.setPadding(ProjectUtil.getPixels(GALLERY_PADDING), 0, ProjectUtil.getPixels(GALLERY_PADDING), 0);
			return convertView;
		}
	}
	
	/**
	 * The header text always shows, with an empty string for a null header. The key/value rows are
	 * added only when the section is expanded and the list is not null.
	 */
	protected View setupPropertyInfo(Context basecontext, String propinfo, List<String[]> propInfoPairs, boolean isClicked) {
	    TableLayout keyValPairs = new TableLayout(basecontext);
	    keyValPairs.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    keyValPairs.setId(++COMPONENT_IDS);
	    keyValPairs.setBackgroundColor(bgColor);
	    
	    TextView propinfotext = new TextView(basecontext);
	    propinfotext.setTextColor(textColor);
	    propinfotext.setText(propinfo != null ? propinfo : "");
	    propinfotext.setBackgroundColor(bgColor);
	    keyValPairs.addView(propinfotext);
	
	    Iterator<String[]> rows = propInfoPairs != null? propInfoPairs.iterator() : null;
	    if(rows != null && isClicked){
	        getListingExpandInfo(basecontext, propinfo, keyValPairs, rows);
	    }
	    return keyValPairs;
	}

	/**
	 * Only the first row gets a 7-unit top margin. After each row takes genlayout, a fresh params
	 * object with no top margin replaces it. All rows are indented 15 units.
	 */
	protected void getListingExpandInfo(Context basecontext, String propinfo, TableLayout keyValPairs, Iterator<String[]> rows) {
	    String[] rowelement;
	    TableLayout.LayoutParams genlayout = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    genlayout.setMargins(ProjectUtil.getPixels(leftMarginStart + leftMarginIncrement), ProjectUtil.getPixels(7), 0, 0);
	    while(rows.hasNext())
	    {
	        rowelement = rows.next();
	        TableRow row = new TableRow(basecontext);
	        row.setBackgroundColor(bgColor);
	        row.setLayoutParams(genlayout);
	        genlayout = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	        genlayout.setMargins(ProjectUtil.getPixels(leftMarginStart + leftMarginIncrement), 0, 0, 0);
	
	        TextView keycol = new TextView(basecontext);
	        keycol.setGravity(Gravity.LEFT);
	        // A missing key or value becomes an empty string, so short or null arrays still
	        // produce a row.
	        keycol.setText(rowelement != null && rowelement.length > 0 ? rowelement[0] : "");
	        keycol.setTextColor(textColor);
	        keycol.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	        keycol.setSingleLine(false);
	
	        row.addView(keycol);
	
	        TextView valcol = new TextView(basecontext);
	        valcol.setGravity(Gravity.LEFT);
	        valcol.setText(rowelement != null && rowelement.length > 1 ? rowelement[1] : "");
	        valcol.setTextColor(textColor);
	        // A weight of 1 lets the value column take the width left after the key.
	        TableRow.LayoutParams genRow = new TableRow.LayoutParams(
	            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
	            1);
	        // This 4 is a raw pixel value and is not converted through getPixels.
	        genRow.leftMargin = (int)4;
	        valcol.setLayoutParams(genRow);
	        valcol.setSingleLine(false);
	
	        row.addView(valcol);
	        keyValPairs.addView(row);
	    }
	}
	
	/**
	 * Always shows description[0] as a one-row header. The body at description[1] is added only
	 * when expanded.
	 */
	protected View setupDiscriptionInfo(Context baseContext, String[] description, boolean isClicked) {
	    TableLayout descriptionLayout = new TableLayout(baseContext);
	    descriptionLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    descriptionLayout.setId(++COMPONENT_IDS);
	    descriptionLayout.setBackgroundColor(bgColor);
	    
	    TableRow desRow  = new TableRow(baseContext);
	    desRow.setBackgroundColor(bgColor);
	    desRow.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    TextView desLable = new TextView(baseContext);
	    desLable.setTextColor(textColor);
	    desLable.setText(description != null && description.length > 0 ? description[0] : "");
	    desLable.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    desRow.addView(desLable);
	
	    descriptionLayout.addView(desRow);
	
	    if(isClicked){
	        getExpandedPropertyDesc(baseContext, description, descriptionLayout);
	    }
	    return descriptionLayout;
	}

	protected void getExpandedPropertyDesc(Context baseContext, String[] description, TableLayout descriptionLayout) {
	    TableRow desRow;
	    desRow = new TableRow(baseContext);
	    desRow.setBackgroundColor(bgColor);
	    TableLayout.LayoutParams genLayout = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    // The row gets a 7-unit top gap. The body text is indented 15 units and padded 20 units
	    // (leftMarginStart*2) on the right, so long text wraps away from the edge.
	    genLayout.setMargins(0, ProjectUtil.getPixels(7), ProjectUtil.getPixels(leftMarginStart), 0);
	    desRow.setLayoutParams(genLayout);
	    TextView desLable = new TextView(baseContext);
	    desLable.setTextColor(textColor);
	    desLable.setText(description != null && description.length > 1 ? description[1] : "");
	    desLable.setSingleLine(false);
	    TableRow.LayoutParams setMargin = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    setMargin.setMargins(ProjectUtil.getPixels(leftMarginStart + leftMarginIncrement), ProjectUtil.getPixels(7), 0, 0);
	    desLable.setPadding(0, 0, ProjectUtil.getPixels(leftMarginStart*2), 0);
	    desLable.setLayoutParams(setMargin);
	    desRow.addView(desLable);
	    descriptionLayout.addView(desRow);
	}
	
	/**
	 * The label is the comparison name. Results are listed only when the section is expanded and
	 * setCompareProp has supplied them.
	 */
	protected View showCompareProp(Context baseContext, String comptoprop, PlaceResults returnArray, boolean isClicked) {
	    TableLayout compareLayout = new TableLayout(baseContext);
	    compareLayout.setBackgroundColor(bgColor);
	    TextView compLable = new TextView(baseContext);
	    compLable.setText(comptoprop);
	    compLable.setTextColor(textColor);

	    compareLayout.addView(compLable);
	    if(isClicked && returnArray != null) {
	        getExpandedCompareProp(baseContext, returnArray, compareLayout);
	    }
	
	    return compareLayout;
	}

	protected void getExpandedCompareProp(Context baseContext, PlaceResults returnArray, TableLayout compareLayout) {
	    TableLayout.LayoutParams genLayout = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    genLayout.setMargins(ProjectUtil.getPixels(leftMarginStart + leftMarginIncrement), ProjectUtil.getPixels(7), 0, 0);
	    // Nothing is added when the total is zero.
	    int compCount = returnArray.getTotalPlaces();
	    if(returnArray != null && compCount > 0){
	        LinearLayout disclaim = new LinearLayout(baseContext);
	        LinearLayout.LayoutParams disLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        disLayout.gravity = Gravity.LEFT;
	        disclaim.setGravity(Gravity.LEFT);
	
	        // The source logo is taken from the first place and scaled to 60×15 units.
	        Bitmap sourceImg = returnArray.getPlace(0).getDisclaimerLogo();
	        ImageView imgView = new ImageView(baseContext);
	        if(sourceImg != null){
	            imgView.setImageBitmap(Bitmap.createScaledBitmap(sourceImg, ProjectUtil.getPixels(60), ProjectUtil.getPixels(15), false));
	        }
	        disclaim.addView(imgView, disLayout);
	        compareLayout.addView(disclaim, genLayout);

	        // Adds one row per place, all sharing the same layout params. Each place is cast to
	        // Property, so every entry must be a Property or a ClassCastException is thrown.
	        for(int i = 0; i < compCount; i++) {
	            TableRow infoCont = new TableRow(baseContext);
	            infoCont.setBackgroundColor(bgColor);
	            infoCont.addView(getCompareProp(baseContext, (Property)returnArray.getPlace(i)));
	            compareLayout.addView(infoCont, genLayout);
	        }
	    }
	}

	/**
	 * Lays out a bold address followed by one key/value row per info pair. Both columns have
	 * weight 1 and split the row evenly. A null property or empty pair list returns an empty
	 * table.
	 */
	protected View getCompareProp(Context baseContext,Property rndcomp) {
	    TableLayout compreRow = new TableLayout(baseContext);
	    compreRow.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    if(rndcomp != null && rndcomp._propInfoPairs != null && rndcomp._propInfoPairs.size() > 0){
	        Iterator<String[]> explode = rndcomp._propInfoPairs.iterator();
	        String[] keypair;
	        TextView addressText = new TextView(baseContext);
	        addressText.setText(rndcomp.getAddress());
	        addressText.setTextColor(textColor);
	        addressText.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	        addressText.setTypeface(Typeface.DEFAULT_BOLD);
	        compreRow.addView(addressText);
	
	        while(explode.hasNext()) {
	            keypair = explode.next();
	            TableRow row = new TableRow(baseContext);
	            row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	            row.setBackgroundColor(bgColor);
	
	            TextView keycol = new TextView(baseContext);
	            keycol.setGravity(Gravity.LEFT);
	            keycol.setText(keypair != null && keypair.length > 0 ? keypair[0] : "");
	            keycol.setTextColor(textColor);
	            keycol.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
	            keycol.setSingleLine(false);
	            row.addView(keycol);
	
	            TextView valcol = new TextView(baseContext);
	            valcol.setGravity(Gravity.LEFT);
	            valcol.setText(keypair != null && keypair.length > 1 ? keypair[1] : "" );
	            valcol.setTextColor(textColor);
	            TableRow.LayoutParams genRow = new TableRow.LayoutParams(
	                    LayoutParams.FILL_PARENT,  LayoutParams.WRAP_CONTENT,
	                    1);
	            genRow.leftMargin = (int)4;
	            valcol.setLayoutParams(genRow);
	            valcol.setSingleLine(false);
	            row.addView(valcol);
	            compreRow.addView(row);
	        }
	    }
	    return compreRow;
	}

	/**
	 * The "additional features" header appears whenever the list is non-empty. A one-entry list
	 * shows the header but expands to nothing, because the expansion starts at index 1.
	 */
	protected View setupAdditionalInfo(Context baseContext, List<String[]> additionalDetails, boolean isClicked) {
	    TableLayout addDescTable = new TableLayout(baseContext);
	    addDescTable.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    addDescTable.setId(++COMPONENT_IDS);
	    addDescTable.setBackgroundColor(bgColor);

	    if(additionalDetails != null && additionalDetails.size() > 0){
	        TextView headerText = new TextView(baseContext);
	        headerText.setText(R.string.additional_features);
	        headerText.setId(++COMPONENT_IDS);
	        headerText.setTextColor(textColor);
	        TableLayout.LayoutParams headerTextLayoutParam = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	        headerText.setGravity(Gravity.LEFT);
	        addDescTable.addView(headerText, headerTextLayoutParam);
	    }
	
	    if(additionalDetails != null && additionalDetails.size() > 0 && isClicked){
	        getExpandedAdditionalFeatures(baseContext, additionalDetails, addDescTable);
	    }
	    return addDescTable;
	}

	/**
	 * For each category from index 1 on, adds a bold title from sectCat[0], then a nested table
	 * whose single text holds the remaining entries. The body is indented 15 units, and the title
	 * 10 units on both sides.
	 */
	protected void getExpandedAdditionalFeatures(Context baseContext,
	    List<String[]> additionalDetails, TableLayout addDescTable) {
	    
	    TableLayout.LayoutParams genLayout = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    genLayout.setMargins(ProjectUtil.getPixels(leftMarginStart), ProjectUtil.getPixels(10), ProjectUtil.getPixels(leftMarginStart),
	        ProjectUtil.getPixels(5));
	    String[] sectCat;
	    int size = additionalDetails.size();
	    // the first category is skipped
	    for(int i = 1; i < size; i++) {
	        sectCat = additionalDetails.get(i);
	        TextView categoryText = new TextView(baseContext);
	        categoryText.setTextColor(textColor);
	        categoryText.setText(sectCat != null && sectCat.length > 0 ? sectCat[0] : "");
	        categoryText.setLayoutParams(genLayout);
	
	        // later categories get no top margin
	        genLayout = new TableLayout.LayoutParams(
	            LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	        genLayout.setMargins(ProjectUtil.getPixels(leftMarginStart), 0, ProjectUtil.getPixels(leftMarginStart),
	            ProjectUtil.getPixels(5));
	
	        categoryText.setGravity(Gravity.LEFT);
	        categoryText.setTypeface(Typeface.DEFAULT_BOLD);
	        addDescTable.addView(categoryText);
	
	        TableLayout nestedValTable = new TableLayout(baseContext);
	
	        TableRow nestedValLay = new TableRow(baseContext);
	        TableLayout.LayoutParams nestRowParams = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, 
	            LayoutParams.WRAP_CONTENT);
	        nestRowParams.setMargins(ProjectUtil.getPixels(leftMarginStart + leftMarginIncrement), 0, ProjectUtil.getPixels(leftMarginStart), 0);
	        nestedValLay.setLayoutParams(nestRowParams);
	        TextView value = new TextView(baseContext);
	        value.setTextColor(textColor);
	        value.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
	            LayoutParams.WRAP_CONTENT, 1));
	        StringBuilder strBuild = new StringBuilder();
	        // Each entry is followed by a newline, so {"Heating","Gas","Forced air"} shows
	        // "Gas\nForced air\n" under the title "Heating".
	        for(int ii = 1; ii < sectCat.length; ii++) {
	            strBuild.append(sectCat[ii]);
	            strBuild.append("\n");
	        }
	        value.setText(strBuild.toString());
	        value.setSingleLine(false);
	        value.setGravity(Gravity.LEFT);
	        nestedValLay.addView(value);
	        nestedValTable.addView(nestedValLay);
	        addDescTable.addView(nestedValTable);
	    }
	}

	/**
	 * Only stores the results and does not redraw. They appear the next time position 5 is built
	 * while expanded.
	 */
	public void setCompareProp(PlaceResults returnArray) {
		this.returnArray = returnArray;
	}
}
