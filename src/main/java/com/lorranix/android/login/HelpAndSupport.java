/*
 * Shows the home_screen layout with a branded header bar added at runtime. addHeaderBar inflates
 * header_bar, colours it from the home brand configuration and shows the brand's header image,
 * falling back to the login_header drawable. It then adds the header to the HeaderBar container
 * with a height of the image's minimum height plus ten. The brand configuration is read again in
 * onCreate, in onRestart and, when _server is set, in onStart. onStart and onStop open and close
 * the Flurry session.
 */
package com.lorranix.android.login;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;

public class HelpAndSupport extends AppActivity {
	protected SearchProvider _server;
	private BrandingInformation _brandConfig;
	/**
	 * 30 minutes in milliseconds: 30*60*1000 = 1,800,000.
	 */
	private static final int FLURRY_MILLIS = 30*60*1000;//30min

    @Override
    public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            _brandConfig = null;
            setContentView(R.layout.home_screen);
    		_brandConfig = SearchProvider.getHomeBrand();
            
            //add header bar
    		addHeaderBar(false);
    }    
    /**
     * Nothing is added when the layout has no HeaderBar container or no home brand configuration
     * is available.
     */
    protected void addHeaderBar(boolean isTab)
    {
            RelativeLayout headerBar = (RelativeLayout)findViewById(R.id.HeaderBar);
            if(headerBar != null)
            {
                    RelativeLayout header = (RelativeLayout) findViewById(R.layout.header_bar);
                    //dynamically add header bar layout here
                    header = (RelativeLayout)View.inflate(this,R.layout.header_bar, null);
                    RelativeLayout.LayoutParams headerLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,60);
                    header.setLayoutParams(headerLP);
                    _brandConfig = SearchProvider.getHomeBrand();
                    if(_brandConfig!=null && header!=null) {
                         //set header background color
                         header.setBackgroundColor( _brandConfig.getHeaderColor());
                         //set header image from brand config object
                         ImageView headerImageLogo = (ImageView) header.findViewById(R.id.headerimage);
                         BitmapDrawable billboard = null;
                         Bitmap headerImage = _brandConfig.getHeaderImage();
                         if(headerImage!=null) {
                        	 billboard = new BitmapDrawable(getResources(), headerImage);
                         }
                         // Falls back to the bundled login_header image when the brand supplies
                         // none.
                         if(billboard == null) {
                        	 billboard = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.login_header));
                         }
                         if(billboard!=null) {
                        	 headerImageLogo.setImageDrawable(billboard);
                         }
                         // The height is the image's minimum height plus 10, so a 50-pixel logo
                         // gives a 60-pixel header. These params replace the ones set on the
                         // header earlier.
                         headerBar.addView(header, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, billboard.getMinimumHeight()+10));
                    }
            }
    }
	@Override
    public void onStart(){
         super.onStart();
         FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
         FlurryAgent.setContinueSessionMillis(FLURRY_MILLIS);
         //refresh the brand config
         if(_server!=null) {
        	 // The brand configuration is refreshed only when a server instance is present.
        	 _brandConfig = _server.getHomeBrand();
         }
    }
	@Override
    public void onStop(){
         super.onStop();
         FlurryAgent.onEndSession(this);
    }
	@Override
	public void onLowMemory(){
		 super.onLowMemory();
		 CrashReporter.Log("LOW MEMORY CALLED");		 
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		_brandConfig = SearchProvider.getHomeBrand();
		
	}
}
