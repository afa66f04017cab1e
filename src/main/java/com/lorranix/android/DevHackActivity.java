/*
 * Developer settings screen shown as a non-cancelable dialog over this activity, prefilled from
 * DataProvider's static server URLs, the stored user number (or the device GUID), the signature
 * app id and the crash email preference. Layout buttons call changeServerUrl to fill preset URL
 * pairs and removeGUID to clear the device GUID before uninstalling or relaunching. Save runs
 * saveData, which writes each valid field to preferences and statics. When all four required
 * fields pass, it opens LoginShim; otherwise a Validation dialog appears whose Close finishes the
 * activity, and Cancel finishes without saving.
 */
package com.lorranix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;

public class DevHackActivity extends AppActivity
{
	/**
	 * Assigned in onCreate from the inflated devhack layout; saveData and changeServerUrl read the
	 * entry fields.
	 */
	AlertDialog.Builder winAlert = null;
	EditText url = null;
	EditText api_url = null;
	EditText sigId = null;
	EditText userId = null;
	ToggleButton enableCrashLog =null;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		winAlert = new AlertDialog.Builder( this ).setCancelable( false );
		View view = View.inflate( this , R.layout.devhack , null );
		url = (EditText) view.findViewById( R.id.serverURL );
		api_url = (EditText) view.findViewById( R.id.apiServerURL );
		enableCrashLog = (ToggleButton) view.findViewById( R.id.enableCrashLoging );

		url.setText( DataProvider._baseUrl );
		api_url.setText( DataProvider.api_server_url );
		sigId = (EditText) view.findViewById( R.id.sigId );
		userId = (EditText) view.findViewById( R.id.loginID );
		String usernumber = ProjectUtil.readPrefStringParam( getApplicationContext( ) , "sausernum" );
	
		String guid = ProjectUtil.getGuid(this);
		// Falls back to the device GUID when the "sausernum" preference is missing or empty.
		if( usernumber == null || usernumber.length() <= 0 ) 
			usernumber = guid;
		userId.setText( usernumber );
		sigId.setText( "" + ProjectUtil.signatureAppId );
		
		enableCrashLog.setChecked(ProjectUtil.readPrefBoolParam(getApplicationContext(),"CRASHEMAIL_SETTING"));
		

		TextView details = (TextView) view.findViewById( R.id.details );
		details.setText(getAdditionalInfo());
		winAlert.setTitle( "Developer Settings" );
		winAlert.setNeutralButton( "Save" , new DialogInterface.OnClickListener( )
		{
			public void onClick( DialogInterface dialog , int id )
			{
				// saveData stores each valid field before it returns. Even when it returns false,
				// those values are already saved and only the LoginShim step is skipped.
				if( saveData( ) )
				{
					dialog.cancel( );
					ProjectUtil.sendIntentWithFilters(DevHackActivity.this, "LoginShim", null, true);
				}
				else
				{
					AlertDialog.Builder winAlert = new AlertDialog.Builder( DevHackActivity.this )
							.setCancelable( false );
					winAlert.setIcon( R.drawable.icon );
					winAlert.setTitle( "Validation" );
					winAlert.setMessage( "Validation check failed" );
					winAlert.setNeutralButton( "Close" , new DialogInterface.OnClickListener( )
					{
						public void onClick( DialogInterface dialog , int id )
						{
							dialog.cancel( );
							DevHackActivity.this.finish( );
						}
					} );
					 
					winAlert.create( ).show( );
				}

			}
		});
		winAlert.setNegativeButton( "Cancel" , new DialogInterface.OnClickListener( )
		{
			public void onClick( DialogInterface dialog , int id )
			{
				dialog.cancel( );
				DevHackActivity.this.finish( );
			}
		} );
		winAlert.setView( view );
		// show() creates and displays the dialog. The returned dialog is kept as the tag of the
		// removeGUID view so removeGUID can cancel it.
		AlertDialog dlog = winAlert.show( );
		view.findViewById( R.id.removeGUID ).setTag( dlog );
	}

	/**
	 * Called from layout buttons. An id other than dev, qa or prod leaves both fields unchanged,
	 * and only the fields change; nothing is saved until Save.
	 */
	public void changeServerUrl( View view )
	{
		int id = view.getId( );
		if( id == R.id.dev )
		{
			url.setText( "http://dev-m.listings.example/rest/" );
			api_url.setText( "http://dev-api.listings.example/1.0/" );
		}
		else if( id == R.id.qa )
		{
			url.setText( "http://qa-m.listings.example/rest/" );
			api_url.setText( "http://qa-api.listings.example/1.0/" );
		}
		else if( id == R.id.prod )
		{
			url.setText( "http://m.listings.example/rest/" );
			api_url.setText( "http://api.listings.example/1.0/" );
		}
	}
	
	/**
	 * Returns the builder itself as the CharSequence shown in the details text. The international
	 * flag comes from ProjectUtil.APP_CONFIG.
	 */
	private CharSequence getAdditionalInfo()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Additional settings:");
		sb.append("\n\t DB Version: " + getString(R.string.db_version_number));
		sb.append("\n\t App Name: " + getString(R.string.app_name));
		sb.append("\n\t Flurry Key: " + getString(R.string.flurry_key));
		sb.append("\n\t Build: " + getString(R.string.build));
		sb.append("\n\t Has International Support: " + ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"));
		
		return sb;
	}

	/**
	 * Relies on being called with the removeGUID view, whose tag onCreate set to the settings
	 * dialog. Both confirmation listeners remove the GUID from the device. The first then opens
	 * the uninstall screen; the second relaunches the app and deletes the "guid" preference.
	 */
	public void removeGUID( View view )
	{
		AlertDialog alertDialog = (AlertDialog) view.getTag( );

		alertDialog.cancel( );
		ProjectUtil.doAlertDialog( "Do you also want to uninstall the app? OK to remove guid and uninstall the app, Cancel to renew Guid" ,
		        "Confirmation" , this , new DialogInterface.OnClickListener( )
		        {
			        public void onClick( DialogInterface dialog , int id ) 
			        {
				        ProjectUtil.removeGUIDFromDevice( DevHackActivity.this );
				        uninstallApp( );
			        }
		        } , new DialogInterface.OnClickListener( )
		        {
			        public void onClick( DialogInterface dialog , int id ) 
			        {
				        ProjectUtil.removeGUIDFromDevice( DevHackActivity.this );
				        ProjectUtil.relaunchApp( DevHackActivity.this );
				        ProjectUtil.removePrefParam( DevHackActivity.this , "guid" );
			        }
		        } );
	}

	private void uninstallApp( )
	{
		Intent intent = new Intent( );
		// API 14 and up use the uninstall-package action, and older versions use ACTION_DELETE.
		// Both get this app's package URI as data.
		if( Build.VERSION.SDK_INT >= 14 )
		{
			String UNINSTALL_PACKAGE = "android.intent.action.UNINSTALL_PACKAGE";
			intent = new Intent( UNINSTALL_PACKAGE );
		}
		else
		{
			intent = new Intent( Intent.ACTION_DELETE );
		}
		
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
		intent.setData( Uri.fromParts( "package" , getPackageName( ) , null ) );
		
		// resolveActivity returns null when no activity handles the intent, so the alert is shown
		// instead of calling startActivity.
		if( intent.resolveActivity( getPackageManager( ) ) != null )
			startActivity( intent );
		else
			ProjectUtil.doAlertDialog( "Not able able to send you to uninstall screen, please do it manually" , this , false );
	}

	/**
	 * Returns true only when base URL, API URL, signature id and user number were all stored. An
	 * empty field keeps its old value and makes the result false.
	 */
	private boolean saveData( )
	{
		boolean urlset = false, smaurlset = false, sigIdset = false, sausernumset = false;
		if( url != null ) 
		{
			String nurl = ProjectUtil.textFromEntry( url );
			if( nurl != null && nurl.length( ) > 0 )
			{

				DataProvider._baseUrl = nurl.trim( );
				ProjectUtil.updatePrefStringParam( this , "base_url" , DataProvider._baseUrl );
				urlset = true;
			}
		}
		if( api_url != null ) 
		{
			String smaurl = ProjectUtil.textFromEntry( api_url );
			// A new API URL also deletes the "reg_status" preference, right after the URL is
			// stored.
			if( smaurl != null && smaurl.length( ) > 0 )
			{
				DataProvider.api_server_url = smaurl.trim( );
				ProjectUtil.updatePrefStringParam( this , "api_base_url" , DataProvider.api_server_url );
				smaurlset = true;
				// clear the push registration status
				Log.i(TAG, "Removing Device id from PUSH");
				ProjectUtil.removePrefParam(getApplicationContext(),"reg_status");
			}
		}
		if( sigId != null )
		{
			String nsigId = ProjectUtil.textFromEntry( sigId );
			if( nsigId != null && nsigId.length() > 0 )
			{
				// Must be decimal int text. Otherwise nothing is stored and the check fails.
				try
				{
					ProjectUtil.signatureAppId = Integer.parseInt( nsigId );
					ProjectUtil.updatePrefIntParam( this , "sig_appid" , ProjectUtil.signatureAppId );
					sigIdset = true;
				}
				catch( NumberFormatException e )
				{
					Log.w( TAG , "Signature id is not a valid int: " + nsigId );
				}
			}

			
		}
		
		// The crash toggle is saved whatever the other fields hold and does not affect the result.
		if (enableCrashLog != null)
			ProjectUtil.updatePrefBoolParam(getApplicationContext(),"CRASHEMAIL_SETTING",enableCrashLog.isChecked());

		if( userId != null )
		{
			String susrnum = ProjectUtil.textFromEntry( userId );
			if( susrnum != null )
			{
				// Text longer than 25 characters replaces the "guid" preference, and 1 to 25
				// characters is stored as "sausernum". For example, a 36-character GUID goes to
				// guid and "12345" to sausernum; empty text stores nothing and fails the check.
				if( susrnum.length( ) > 25 )
				{
					ProjectUtil.updatePrefStringParam( getApplicationContext( ) , "guid" , susrnum );
					
					sausernumset = true;
				}else if( susrnum.length( ) > 0 )
				{
					ProjectUtil.updatePrefStringParam( getApplicationContext( ) , "sausernum" , susrnum );
					sausernumset = true;
				}
			}
		}

		return urlset && sigIdset && sausernumset && smaurlset;
	}
	/**
	 * Full class name. It is declared below its uses, but static fields are set before any
	 * instance method runs.
	 */
	private static final String TAG = DevHackActivity.class.getName();
}
