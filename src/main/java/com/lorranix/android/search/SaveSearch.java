/*
 * Lets the user name and store either the current search or one property on the server. A caller
 * first calls the static setSaveName, which puts a suggested name into static state, then starts
 * the screen with the extras "savetype" and "saveid". onCreate reads those extras, brands the
 * layout and fills the name box. The save button or Enter runs doSave, which rejects an empty
 * name; otherwise it calls the server inside a SearchRunnable, shows the reply or the last error,
 * and closes the screen.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

public class SaveSearch extends ActivityCommon implements View.OnClickListener {

	/**
	 * Static, so the type read from the intent in onCreate stays until the next instance
	 * overwrites it; doSave's runnable reads it at save time.
	 */
	private static int _saveType;
	/**
	 * Written only by setSaveName and shown by setTexts, so setSaveName must run before this
	 * screen is created for the suggestion to appear.
	 */
	private static String _suggestedName;
	private static String _propertyId;
    /**
     * Both flags are set to true after each save attempt that reaches the server, whatever the
     * reply; nothing in this class sets them false.
     */
    public static boolean savePropFlag = true;
    public static boolean saveSearchFlag = true;
	private EditText _saveName;
	private Button _saveButton;
	private TextView _savePrompt;
	private String brandCode;
	
	private static final String PROPERTY_INITIAL = "Save to Favorites";
	private static final String SEARCH_INITIAL = "Save to Favorites";
	private boolean _notSavedYet = true;
	
	public static final int SAVE_PROPERTY = 0;
	public static final int SAVE_SEARCH = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When the app process was killed, the rest of setup is skipped, so no views or extras are
		// touched.
		if(ProjectUtil.isAppKilled(this)) return;

		setContentView(R.layout.save_search);
	     // Must run before the next line: addHeaderBar replaces _brandConfig with the home brand,
	     // which the background colour and the brandCode fallback then read.
	     addHeaderBar();
        findViewById(R.id.save_search_template).setBackgroundColor(_brandConfig.getBackgroundColor2());
		// The extra defaults to SAVE_SEARCH; SAVE_PROPERTY saves the property whose id arrives in
		// "saveid".
		_saveType = getIntent().getIntExtra("savetype", SAVE_SEARCH);
		_propertyId = getIntent().getStringExtra("saveid");
		brandCode =getIntent().getStringExtra("brandCode");
		// No caller sends "brandCode"; the save goes under the home brand.
		if (brandCode == null) brandCode = _brandConfig.getBrandCode();
		_saveName = (EditText) findViewById(R.id.EditSearchName);
		_savePrompt = (TextView) findViewById(R.id.TextView01);
		_savePrompt.setTextColor(_brandConfig.getTextColor2());
		_saveButton = (Button) findViewById(R.id.SaveButton);
		_saveButton.setOnClickListener(this);
		setTexts();
	}
    protected void addHeaderBar()
    {
        ViewGroup header = (ViewGroup) this.findViewById(R.id.HeaderBar);
        if (null != header)
        {
            // Replaces the inherited brand with the home brand whenever a header bar exists, so
            // later colour lookups use it.
            _brandConfig = SearchProvider.getHomeBrand();
            if (null != _brandConfig)
            {
                header.setBackgroundColor(_brandConfig.getHeaderColor());
                Drawable headerImage = null;
                Bitmap dbnHeaderBitmap = _brandConfig.getHeaderImage();
                if (null != dbnHeaderBitmap) headerImage = new BitmapDrawable(this.getResources(), dbnHeaderBitmap);
                // A brand without its own header bitmap falls back to the bundled login_header
                // drawable.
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

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Enter saves only once per instance, on its key-down; the key-up and later Enter events go
		// to the default handling. An empty name does not count as a save, so Enter can try again.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
		{
			if (_notSavedYet && event.getAction() == KeyEvent.ACTION_DOWN)
			{
				_notSavedYet = false;
				doSave();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private void setTexts()
	{
		if (_saveType == SAVE_PROPERTY)
		{
			_saveButton.setText("Save" + " Your Property  ");
			_savePrompt.setText(PROPERTY_INITIAL);
		}
		else
		{
			_saveButton.setText("Save" + " Your Search  ");
			_savePrompt.setText(SEARCH_INITIAL);
		}

		// If setSaveName was never called this is null, and the box is shown empty.
		_saveName.setText(_suggestedName);
	}


	@Override
	public void onRestart() {
		// Close this screen whenever it is restarted.
		super.onRestart();
		finish();
	}

	private void doSave()
	{
		final String txt = ProjectUtil.textFromEntry(_saveName);
		// Empty or missing text shows an error and re-arms _notSavedYet so Enter can retry;
		// nothing is sent to the server.
		if (txt == null || txt.equals(""))
		{
			doAlertDialog(getString(R.string.no_savename_error), false);
			_notSavedYet = true;
		}
		else
		{
			Activity parent = (Activity) this;
			new SearchRunnable(this)
			{
				@Override
				protected void doSearch()
				{
					String resultStr = null;
					// _saveType picks the server call; both calls pass the typed name and
					// brandCode, and the property save also passes _propertyId from the intent.
					if (_saveType == SAVE_SEARCH)
					{
						resultStr = _server.saveCurrentSearch(txt,brandCode);
						saveSearchFlag  = true;
					}
					else
					{
						resultStr = _server.saveProperty(_propertyId, txt, brandCode);
						savePropFlag =true;
					}
					// A null or empty server reply is replaced with DataProvider's last error, so
					// showErrorDialog is called in every case.
					if (resultStr == null || resultStr.length() < 1)resultStr = DataProvider.getLastError() ;
					showErrorDialog(resultStr, null);
				}

				@Override
				protected void doneLoading()
				{
					((Activity) parent).finish();
				}
			}.go();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Unlike Enter, the button does not clear _notSavedYet, so each click starts a new save.
		if (v.equals(_saveButton))
		{
			doSave();

		}
	}
	
	/**
	 * Builds the name from the focused place first, then, when results is non-null, replaces it
	 * with a name from the search type and first place. Example: focus street "12 Oak St", basic
	 * display "Springfield", price "250000" gives "12 Oak St Springfield Price:250000"; results of
	 * search type 5 whose first place has zip "12345" then override it with "Zipcode - 12345".
	 */
	public static void setSaveName(PlaceResults results, AbstractPlace currentFocus)
	{
		_suggestedName = "";
		
		if (currentFocus != null)
		{
		    String city = "";
		    if(currentFocus instanceof Property) {
			city=" "+((Property)currentFocus).getBasicDisplay();
			// Any display text containing "null" is cut down to a single space, so the name
			// becomes the street followed by a space.
			if(city.contains("null")){
			    city=" ";
			}
		    }		    
		    DisplayAttributes displayAttr = null;
		    if(currentFocus!=null) {
			displayAttr = currentFocus.getDisplayAttr();
		    }
		    if(displayAttr!=null){
			_suggestedName = currentFocus.getStreet() + city +(displayAttr.getDisplayPrice()!=null ?" Price:"+ displayAttr.getDisplayPrice() :"");
		    } else {
			_suggestedName = currentFocus.getStreet() + city;
		    }
		}

		if (results != null)
		{
			// Generate a name for the search based on the other information
			// we've accumulated.
			AbstractPlace place0 = results.getPlace(0);
			// A missing first place leaves the street empty; type 2 then yields "Address - ".
			String street = place0 != null ? place0.getStreet() : "";
			switch (results.getSearchType())
			{
			case 0:
				_suggestedName = "GPS - " + street;
				break;
			case 1:
			case 8:
				_suggestedName = "Map - " + street;
				break;
			case 2:
				_suggestedName = "Address - " + street;
				break;
			case 3:
				_suggestedName = "Neighborhood Search - " + street;
				break;
			case 4:
				_suggestedName = "Hot Pick - " + street;
				break;
			case 5:
				_suggestedName = "Zipcode - " + (place0 != null ? place0.getZip() : "");

				break;
			case 6:
			    _suggestedName = "MLS Number for " + street;
			    break;
			// Unlisted search types use the bare street.
			default:
				_suggestedName = street;
				break;
			}
		}
	}

}
