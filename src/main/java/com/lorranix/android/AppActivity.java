/*
 * Base FragmentActivity that writes each lifecycle step to logcat and, while includeInCrash is
 * true, leaves Crashlytics breadcrumbs on create, resume and stop. onCreate asks ProjectUtil to
 * set the app up again and relaunch it when ProjectUtil reports the app destroyed. The window is
 * forced to 32-bit RGBA once attached, and a static helper stores a listing's position in a
 * Bundle. A push-message receiver, with private register and unregister helpers, shows incoming
 * messages as alert dialogs.
 */
package com.lorranix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.util.ProjectUtil;

public abstract class AppActivity extends FragmentActivity
{
	/**
	 * Read in onCreate, onResume and onStop. For the onCreate breadcrumb to follow it, a subclass
	 * must set it in a field initializer or constructor; setting it in its own onCreate after
	 * super is too late.
	 */
	protected boolean includeInCrash = true;
	private static final String TAG = "AppActivity";
	/**
	 * Action codes are not unique: GPS_SEARCH_ACTION shares 1 with APP_EXIT, and
	 * ADVANCE_SEARCH_ACTION shares 2 with APP_SETTINGS. A comparison against one of a pair also
	 * matches the other.
	 */
	protected static final int APP_EXIT = 1;
	protected static final int APP_SETTINGS = 2;
	protected static final int WEB_VIEW_ACTION = 3;
	protected static final int SAVED_FAVORITES_ACTION = 4;
	protected static final int CALL_ACTION = 5;
	protected static final int SETTINGS_ACTION = 6;
	protected static final int MAP_SEARCH_ACTION = 7;
	protected static final int ADDRESS_SEARCH_ACTION = 8;
	protected static final int COMMUNITY_SEARCH_ACTION = 9;
	protected static final int ZIP_SEARCH_ACTION = 10;
	private static final int REQUEST_PERMISSIONS = 100;
	protected static final int GPS_SEARCH_ACTION = 1;
	protected static final int LISTING_NUMBER_SEARCH_ACTION = 11;
	protected static final int HOT_PICKS_ACTION = 12;
	protected static final int FEEDBACK_ACTION = 13;
    protected static final int LOCATION_SEARCH_ACTION = 15;
	protected static final int OFFICE_AGENT_SEARCH = 16;
	public static final String ADVANCE_SEARCH_USER_DEFAULTS = "adv_search_defaults";
	protected static final int ADVANCE_SEARCH_ACTION = 2;
	protected static final int AUTHENTICATE = 17;
	protected static final int OFFICE_ONLY_SEARCH = 18;
	protected static final int AGENT_ONLY_SEARCH = 19;
	protected static final int EXTERNAL_WEB_VIEW = 23;
	protected static final int REBRAND = 24;
	protected static final int IMMEDIATE_SEARCH = 25;
	protected static final int WEB_VIEW_NO_HEADER = 26;
	protected static final int APP_SHARE = 27;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		Log.d(TAG, "onCreate: " + getClass().getName() );

		// Relaunch the app if it was destroyed
		if( ProjectUtil.isAppDestroyed() )
		{
			// initApp runs before relaunchApp, so the app is set up before the relaunch starts.
			// This onCreate still continues afterward.
			ProjectUtil.initApp(this);
			ProjectUtil.relaunchApp(this);
		}
		if(includeInCrash) {
			CrashReporter.logCrashLyticsLog("OnCreate Screen:" + getClass().getSimpleName());
		}

	}

	@Override
	public android.support.v4.app.FragmentManager getSupportFragmentManager() {
		// Each screen returns its own fragment manager, even when a newer AppActivity exists.
		return super.getSupportFragmentManager();
	}

	public void onResume()
	{
		super.onResume();
		Log.d( TAG , "onResume: " + getClass().getName() );
		if(includeInCrash) {
			CrashReporter.logCrashLyticsLog("Entering Screen:" + getClass().getSimpleName());
		}

	}

	public void onPause( )
	{
		super.onPause( );
		Log.d( TAG , "onPause: " + getClass().getName() );
	}

	public void onStop( )
	{
		super.onStop( );
		Log.d( TAG , "onStop: " + getClass().getName() );
		if(includeInCrash) {
			CrashReporter.logCrashLyticsLog("Exiting Screen:" + getClass().getSimpleName());
		}
	}

	protected void onDestroy( )
	{
		super.onDestroy( );
		Log.d( TAG , "onDestroy: " + getClass().getName() );
	}

	public void onRestart()
	{
		super.onRestart();
		Log.d( TAG , "onRestart: " + getClass().getName() );
	}

	protected void onSaveInstanceState( Bundle outState )
	{
		// Only logs. super is not called, so the framework saves no view or fragment state for
		// these screens, and subclasses must put what they need into outState themselves, for
		// example with saveListingPosition.
		Log.i( "Restore" , "onSaveInstanceState: " + this.toString() );
	}

	/**
	 * Stores where the listing on screen lies in its results, so that a details screen that moved
	 * with Prev/Next shows the same listing when re-created: "searchpos" is its place, "unitpos"
	 * its unit inside a Location (0 for a place of its own).
	 */
	protected static void saveListingPosition( Bundle outState , AbstractPlace shown )
	{
		if( shown == null )
			return;
		// Example: unit 3 of a Location at index 5 stores searchpos 5 and unitpos 3, while a
		// standalone place at index 2 stores searchpos 2 and unitpos 0.
		if( shown._parent instanceof Location )
		{
			outState.putInt( "searchpos" , shown._parent._myIndex );
			outState.putInt( "unitpos" , shown._myIndex );
		}
		else
		{
			outState.putInt( "searchpos" , shown._myIndex );
			outState.putInt( "unitpos" , 0 );
		}
	}

	protected void onRestoreInstanceState( Bundle inState )
	{
		super.onRestoreInstanceState( inState );
		Log.i( "Restore" , "onRestoreInstanceState: " + this.toString() );
	}

	public void onLowMemory()
	{
	    super.onLowMemory();
	    CrashReporter.Log("LOW MEMORY CALLED");
	    this.isTaskRoot();
	}

    public void onBackPressed( View v )
    {
        onBackPressed();
    }

	@Override
	public void onAttachedToWindow()
	{
		    super.onAttachedToWindow();
		    Window window = getWindow();
		    // Requests 32-bit RGBA pixels once the window exists.
		    window.setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * Android throws IllegalArgumentException when the receiver is not registered. It is caught
	 * and logged, so unregistering twice does not crash.
	 */
	private void unregisterReceiver()
	{
		try
		{
			Log.i("NotificationService", "Un Registering Receiver");
			unregisterReceiver(mReceivedPushReceiver);
		}
		catch (IllegalArgumentException e)
		{
			Log.i(TAG, e.getMessage());
		}
		
	}

	/**
	 * Handles intents matched by the filter in registerReceiver. It logs every extra as a string
	 * and shows a non-empty "message" extra in a dialog titled Notification on this activity.
	 */
	private final BroadcastReceiver mReceivedPushReceiver = new BroadcastReceiver()
	{
	      @Override
	      public void onReceive(Context context, Intent intent)
	      {
    	  
	    	  if(intent != null)
	    	  {
	    		  Bundle bundle = intent.getExtras();

	  	    	  String message = bundle.getString("message");

	  			for (String key : bundle.keySet()) {
	  				Log.i("NotificationService", "App reveiver:" + key + "=" + bundle.getString(key) + "\n");
	  			}
		    	  
	  			if(message != null && message.length() > 0)
	  			{
	  				ProjectUtil.doAlertDialog(message ,"Notification", AppActivity.this, false);
	  			}
	  			// Stops lower-priority receivers from getting this ordered broadcast once it is
	  			// handled here.
	  			abortBroadcast();
	    	  }
	   }
	};
	
	private void registerReceiver()
	{
		try
		{
			Log.i("NotificationService", "Registering Receiver");
			// The filter takes the two push actions only with this app's package as category.
			// Priority 10 puts this receiver ahead of lower-priority receivers of the same ordered
			// broadcast.
			IntentFilter intentFilter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
			intentFilter.addAction("com.google.android.c2dm.intent.REGISTRATION");
			intentFilter.addCategory(getPackageName());
			intentFilter.setPriority(10);
			registerReceiver(mReceivedPushReceiver, intentFilter);
		}
		catch (IllegalArgumentException e)
		{
			Log.i(TAG, e.getMessage());
		}
	}
	
}
