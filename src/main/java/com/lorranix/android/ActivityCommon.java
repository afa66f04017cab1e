/*
 * Base activity that removes the title bar, binds the shared SearchProvider into DataFacade and
 * then hands creation to the doOnCreate hook. Any exception from that hook becomes an error dialog
 * that closes the screen. A Flurry session is opened in onStart and closed in onStop, and onStart
 * also fetches the provider again. Any Back key event cancels the search splash. A static
 * landscape flag is updated on configuration changes before the onOrientationChanged hook runs,
 * and the alert helpers build non-cancelable dialogs whose goBack variants finish the activity and
 * can then open search results.
 */
package com.lorranix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.DataFacade;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;

public abstract class ActivityCommon extends Activity
{
	public static final int TAB_PADDING = 7;
    public static final int LIST_ITEM_HEIGHT = 55;
    public static final int LIST_FONT_PADDING = 11;
    public static final int USER_LOGIN_MODE = 0;
    public static final int USER_REGISTRATION_MODE = 1;
    public static final String USER_MODE = "USER_MODE";
    public static final int ITEM_WIDTH = 420;
	public static final int LIST_FONT_SIZE = 20;
	public static final int PREFIXED_NUMBER_LENGTH = 11;
	public static final int NUMBER_LENGTH = 10;
	
	public static final int RANDOM_ID_1 = 23498;
	public static final int RANDOM_ID_2 = 92873;
	public static final int RANDOM_ID_3 = 43509;
	
	/**
	 * Static, so every ActivityCommon subclass shares it. It is written only in
	 * onConfigurationChanged, so it stays false until the first configuration change reaches a
	 * screen.
	 */
	protected static boolean _landscapeMode;
	/**
	 * Static like userId: it is set through an instance method but read statically, so the value
	 * outlives any one activity.
	 */
	private static int _loginCount;
	private static String userId;
	
	protected SearchProvider _server;
	protected BrandingInformation _brandConfig;
	protected BrandingInformation _savedBrand;
	
	/**
	 * 1,800,000 ms is 30 minutes; onStart passes it to FlurryAgent.setContinueSessionMillis on
	 * every start.
	 */
	public static final int FLURRY_MILLIS = 1800000;
	protected boolean _showCallButton=false;
	protected View _headerBar;
	
    public void onBackPressed( View v )
    {
        onBackPressed();
    }

	protected void onSaveInstanceState(Bundle outState)
	{
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(outState);
	}
	
	public static String getUserId_2()
	{
		return userId;
	}
	
	public static void setUserId(String userId)
	{
		ActivityCommon.userId = userId;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// requestWindowFeature must be called before content is added, so it runs before the
		// doOnCreate hook.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		_server = SearchProvider.getInstance();
		// DataFacade receives the same provider instance that this activity keeps in _server.
		DataFacade.setDataObj(_server);

		CrashReporter.Log( this.getClass( ).getName( ) );

		// Anything a subclass throws from doOnCreate ends up here. It is logged, sent to
		// CrashReporter and shown with goBack true, so pressing OK finishes the activity.
		try
		{
			doOnCreate( );
		}
		catch( Exception e )
		{
			Log.e( "ActivityCommon" , e.getLocalizedMessage( ) , e );
			CrashReporter.Log( CrashReporter.getStackTrace( e ) );
			doAlertDialog( getString( R.string.general_exception_error ) ,
			        true );
		}
	}

	public void onLowMemory()
	{
	    super.onLowMemory();
	    CrashReporter.Log("LOW MEMORY CALLED");
	}

	/**
	 * Hook for subclass setup. It runs inside onCreate's try block after _server is set, so
	 * anything it throws becomes the general error dialog.
	 */
	protected void doOnCreate( )
	{

	}

	@Override
	public void onStart( )
	{
		super.onStart( );
		FlurryAgent.onStartSession( this , getString( R.string.flurry_key ) );
		FlurryAgent.setContinueSessionMillis( FLURRY_MILLIS );
		_server = SearchProvider.getInstance();
		
		// If getInstance() still returns null here, the overload that takes the application
		// context is used instead.
		if ( _server == null )
		    _server = SearchProvider.getInstance( this.getApplicationContext() );
	}

	@Override
	public void onStop( )
	{
		super.onStop( );
		FlurryAgent.onEndSession( this );
	}

	public void onResume( )
	{
	  super.onResume( );
	}

	protected void onDestroy( )
	{
		super.onDestroy( );
	}

	/**
	 * Calls the framework onRestart directly, skipping the crash-log line that this class's
	 * onRestart adds.
	 */
	protected void doRestart( )
	{
		super.onRestart( );
	}

	public void onRestart( )
	{
		super.onRestart( );
		CrashReporter.Log( "onRestart in " + this.getClass( ).getName( ) );
	}

	public boolean dispatchKeyEvent( KeyEvent event )
	{
		switch( event.getKeyCode( ) )
		{
		// Both the down and the up event of a Back press reach this case, so cancelSplash runs for
		// each. The event is then dispatched normally.
		case KeyEvent.KEYCODE_BACK:
			SearchRunnable.cancelSplash( );
			break;
		}
		return super.dispatchKeyEvent( event );
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		// Any other orientation value, including undefined, clears the flag.
		if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			_landscapeMode = true;
		}
		else
		{
			_landscapeMode = false;
		}
		// Runs after the flag is updated, so overrides can read the new _landscapeMode.
		onOrientationChanged( );

	}

	protected void onOrientationChanged( )
	{

	}

	public void addHeaderBar( boolean option )
	{

	}

	/**
	 * Instance setter for a static field: every screen sees the last count set.
	 */
	public void setLoginCount( int count )
	{
		_loginCount = count;
	}

	public static int getLoginCount( )
	{
		return _loginCount;
	}

	protected void setAppBackground( View bgLayout )
	{
	}

	protected void configureBrand( BrandingInformation data )
	{

	}


	protected void doAlertDialog( final String title , final String message ,
	        final boolean goBack )
	{
		final Activity handle = this;
		DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener( )
		{
			public void onClick( DialogInterface dialog , int id )
			{
				dialog.cancel( );

				// Only when goBack is true does OK finish the activity. It then opens
				// SearchResults with searchtype 9 only if a message was given and DataProvider's
				// trimmed last status code equals the code checked here.
				if ( goBack )
				{
					((Activity) handle).finish( );
					String lastStatusCode = DataProvider.getLastStatusCode().trim();
					if(message != null && ("01006".equals(lastStatusCode)))
						sendIntent("com.lorranix.android.results.SearchResults","searchtype",9);
				}
			}
		};
		doAlertDialog( title , message , btnListener );
	}

	protected void doAlertDialog( final String title , final String message ,
	        final DialogInterface.OnClickListener btnListener )
	{
		// Because the dialog is not cancelable, Back and outside taps do not dismiss it; only the
		// OK button, which runs btnListener, closes it.
		AlertDialog.Builder winAlert = new AlertDialog.Builder( this )
		        .setCancelable( false );
		winAlert.setIcon( R.drawable.icon );
		winAlert.setTitle( title );
		winAlert.setMessage( message );
		winAlert.setNeutralButton( getString( R.string.btn_ok ), btnListener );

		AlertDialog alertDialog;
		alertDialog = winAlert.create( );
		alertDialog.show( );
	}

	protected void doAlertDialog( String message , boolean goBack )
	{
		// Uses the error_title string as the title; onCreate calls this form with goBack true when
		// doOnCreate fails.
		doAlertDialog( getString( R.string.error_title ) , message , goBack );
	}

	/**
	 * Two-button error dialog. With goBack, Yes finishes and opens search results through
	 * ProjectUtil with arguments 9 and -1, and No only finishes. Without goBack, both buttons just
	 * close the dialog.
	 */
	protected void doAlertDialogSplMsg(String message , final boolean goBack )
	{
		final Activity handle = this;
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener( )
		{
			public void onClick( DialogInterface dialog , int id )
			{
				dialog.cancel( );

				if ( goBack )
				{
					((Activity) handle).finish( );
					ProjectUtil.callSearchResults(ActivityCommon.this, 9, -1);
				}
			}
		};
		
		
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener( )
		{
			public void onClick( DialogInterface dialog , int id )
			{
				dialog.cancel( );

				if ( goBack )
					((Activity) handle).finish( );
			}
		};

		AlertDialog.Builder winAlert = new AlertDialog.Builder( this )
		        .setCancelable( false );
		winAlert.setIcon( R.drawable.icon );
		winAlert.setTitle( getString( R.string.error_title ) );
		winAlert.setMessage( message );
		winAlert.setNeutralButton(getString(R.string.dialog_yes) ,yesListener);
		winAlert.setNegativeButton(getString(R.string.dialog_no) ,noListener);
		

		AlertDialog alertDialog;
		alertDialog = winAlert.create( );
		alertDialog.show( );

	}
	/**
	 * Reads values as alternating key/value pairs; for example, sendIntent(cls, "searchtype", 9)
	 * adds the int extra searchtype=9. A pair whose key is not a String is skipped, and a value
	 * that is not an Integer, String, Boolean, Float or String[] adds no extra.
	 */
	public void sendIntent( String cls , Object... values )
	{
		Intent test = new Intent( );
		test.setClassName( this , cls );
		for( int i = 0 ; i < values.length ; i += 2 )
		{
			if(!(values[i] instanceof String )) continue;
			if( values[i + 1] instanceof Integer )
				test.putExtra((String)values[i]  ,((Integer) values[i + 1]).intValue() );
			if( values[i + 1] instanceof String )
				test.putExtra((String) values[i] ,(String) values[i + 1] );
				// These checks are separate ifs, not nested under the String check, so each value
				// matches at most one of the types.
				if(values[i+1] instanceof Boolean )
					test.putExtra((String) values[i] ,(boolean) values[i + 1] );
				if(values[i+1] instanceof Float )
					test.putExtra((String) values[i] ,(float) values[i + 1] );
				if (values[i+1] instanceof String[])
					test.putExtra((String) values[i] ,(String[]) values[i + 1] );
		}
		startActivity( test );
	}

	/**
	 * Finishes only this activity; other activities in the back stack stay.
	 */
	public void terminateApp()
	{
		finish();
	}
}
