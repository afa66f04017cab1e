/*
 * Tracks the device location through Android's LocationManager and caches the latest fix. All
 * state is static and shared by every instance. The constructor installs the one LocationListener,
 * startListening registers it with the best enabled provider or, failing that, with every enabled
 * provider, and stopListening unregisters it. Each update reaches the registered GPSCallback and
 * is then kept in currentLocation, which getBestLastKnownLocation can also fill from last-known
 * fixes. getBetterLocation ranks two fixes by age and accuracy, and the static helpers check
 * provider state and offer the location settings screen.
 */
package com.lorranix.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.lorranix.android.lib.R;

import java.util.List;

public class GPSManager
{
  /**
   * 120,000 ms; fixes further apart in time than this are judged on age alone in
   * getBetterLocation.
   */
  private static final int TWO_MINUTES=1000*60*2;
  /**
   * Updates are requested at most every 500 ms, with a 0 m minimum distance so movement of any
   * size is reported.
   */
  private static final int gpsMinTime=500;
  private static final int gpsMinDistance=0;

  
	private static LocationManager locationManager;
	private static LocationListener locationListener;
	private static GPSCallback gpsCallback;
	public static Location currentLocation;
	
	public static Location getCurrentLocation()
	{
	  return currentLocation;
	}
	
	public GPSManager()
	{
	   // Replaces the shared static listener each time a GPSManager is built, so startListening
	   // and stopListening use the listener of the most recent instance; startListening needs one
	   // instance to have been built first.
	   locationListener = new LocationListener()
	   {
			@Override
			public void onLocationChanged(Location location) 
			{
				// With no callback set, the fix is neither forwarded nor cached, so
				// currentLocation stays unchanged.
				if(gpsCallback != null)  
	        {
				  long timeStamp = location.getTime();
					gpsCallback.onGPSUpdate(location);
	        currentLocation=location;					
				}
			}
			@Override
			public void onProviderDisabled(String provider) {}
			@Override
			public void onProviderEnabled(String provider) {}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
	   };
	}
	@SuppressLint("MissingPermission")
  public Location getBestLastKnownLocation(Context context)
	{
	  Location bestLocation=null;
	  LocationManager lm=(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	  // Queries providers only when nothing is cached. The first enabled provider with a non-null
	  // last-known fix wins, in the order getProviders returns them, without comparing age or
	  // accuracy, and the result may still be null.
	  if(currentLocation==null && lm!=null)
	  {
	    List<String> providers=lm.getProviders(true);
	    for(String provider : providers)
	    {
	      bestLocation=lm.getLastKnownLocation(provider);
	      if(bestLocation!=null)
	      {
	        currentLocation=bestLocation;
	        break;
	      }
	    }
	  }
	  return currentLocation;
	}
	
	private void updateBestLocation(List<Location> locations)
	{
	  // Folds the list through getBetterLocation: with fixes a and b, currentLocation becomes
	  // better(a, current) and then better(b, that result).
	  if(locations!=null && locations.size()>0)
	  {
	    for (int locNum=0;locNum<locations.size();locNum++)
      {
	      currentLocation=getBetterLocation(locations.get(locNum),currentLocation);
      }
	  }
	}
  /** Determines whether one Location reading is better than the current Location fix
   * @param location  The new Location that you want to evaluate
   * @param currentBestLocation  The current Location fix, to which you want to compare the new one
   */
  protected Location getBetterLocation(Location location, Location currentBestLocation) 
  {
      if (currentBestLocation == null) 
      {
          // A new location is always better than no location
          return location;
      } 
      else
      {
          // Check whether the new location fix is newer or older
          long timeDelta = location.getTime() - currentBestLocation.getTime();
          boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
          boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
          boolean isNewer = timeDelta > 0;

          // If it's been more than two minutes since the current location, use the new location
          // because the user has likely moved
          if (isSignificantlyNewer) 
          {
              return location;
          // If the new location is more than two minutes older, it must be worse
          } 
          else if (isSignificantlyOlder) 
          {
              return currentBestLocation;
          }
          else
          {
            // Check whether the new location fix is more or less accurate
            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
            // Accuracy is a radius in meters, so a larger value is worse. The float difference is
            // truncated to int, so 250.0 minus 30.0 gives 220, which exceeds 200 and counts as
            // significantly less accurate.
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > 200;
  
            // Check if the old and new location are from the same provider
            boolean isFromSameProvider = isSameProvider(location.getProvider(),
                  currentBestLocation.getProvider());
  
            // Determine location quality using a combination of timeliness and accuracy
            if (isMoreAccurate) 
            {
                return location;
            } else if (isNewer && !isLessAccurate) 
            {
                return location;
            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) 
            {
              // Example: a fix 30 s newer from the same provider that is 150 m worse is taken. At
              // 220 m worse, or from another provider, the current fix is kept.
              return location;
            }
            else
            {
              // Also reached when both fixes have the same time and accuracy, since isNewer and
              // isMoreAccurate are then both false.
              return currentBestLocation;
            }
          }     
      }
  }
  
  private boolean isSameProvider(String provider1, String provider2) 
  {
      // Two null providers count as the same.
      if (provider1 == null) 
      {
        return provider2 == null;
      }
      return provider1.equals(provider2);
  }
  
  public GPSCallback getGPSCallback()
  {
    return gpsCallback;
  }
  public void setGPSCallback(GPSCallback callback)
  {
   gpsCallback=callback; 
  }
  
  public static boolean isGPSEnabled(Context ctx)
  {
    LocationManager manager =  (LocationManager)ctx.getSystemService( Context.LOCATION_SERVICE );
    Criteria criteria = createFineCriteria();
    // Returns true when the provider picked by the fine criteria is enabled, which need not be the
    // GPS provider, and false when no enabled provider is returned.
    String bestProvider = manager.getBestProvider(criteria, true);
    if(bestProvider!=null)
    {
      return manager.isProviderEnabled(bestProvider);
    }
    else
    {
      return false;
    }
  }
  
  private static Criteria createFineCriteria() 
  {
    // Shared by isGPSEnabled and startListening so both choose a provider by the same rules: fine
    // accuracy and speed required, low power, cost allowed, altitude and bearing not needed.
    Criteria criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_FINE);
    criteria.setSpeedRequired(true);
    criteria.setAltitudeRequired(false);
    criteria.setBearingRequired(false);
    criteria.setCostAllowed(true);
    criteria.setPowerRequirement(Criteria.POWER_LOW);

    return criteria;
  }
	@SuppressLint("MissingPermission")
  public void startListening(Context context) 
	{
	   // The manager is fetched once and reused until stopListening clears it.
	   if (locationManager == null)
	   {
	      locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	   }
		 
   	//get the best provider (GPS or NETWORK)
		final Criteria criteria = createFineCriteria(); 
	    
    final String bestProvider = locationManager.getBestProvider(criteria, true);
    //register for updates
    if(bestProvider!=null && bestProvider.length()>0)
    {
     locationManager.requestLocationUpdates(bestProvider, gpsMinTime, gpsMinDistance, locationListener);
    }
    else 
    {
     //no best provider, listen on every enabled provider
     List<String> providers = locationManager.getProviders(true);
     // Registers the same listener on each provider, so fixes from several providers arrive
     // interleaved; with no enabled provider nothing is registered.
     for(String prov:providers)
     {
       locationManager.requestLocationUpdates(prov, gpsMinTime, gpsMinDistance, locationListener);
     }
    }
   
	}


	
	public void stopListening() 
	{
		try 
		{
			if (locationManager != null && locationListener != null) 
			{
				locationManager.removeUpdates(locationListener);
			}
			// Cleared so the next startListening fetches the manager again. currentLocation and
			// the callback are kept, and any exception in this block is ignored.
			locationManager = null;

		} 
		catch (final Exception ex) 
		{
		}
	}
	public static void buildAlertMessageNoGps(final Activity activity) 
	{
	  // Default buttons: No closes the dialog, Yes opens the system location settings.
	  DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
      public void onClick(final DialogInterface dialog, final int id)
      {
           dialog.cancel();
      }
    };
    DialogInterface.OnClickListener launchListener = new DialogInterface.OnClickListener()
    {
      public void onClick(final DialogInterface dialog, final int id)
      {
        launchGPSOptions(activity);
      }
    };
		buildAlertMessageNoGps(activity,cancelListener,launchListener);
	}
	
  public static void buildAlertMessageNoGps(final Activity activity, DialogInterface.OnClickListener no, DialogInterface.OnClickListener yes)
  {
    // Not cancelable, so back or an outside tap does not close it; the user must press Yes or No.
    final AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false);
    builder.setMessage(R.string.no_gps)
       .setCancelable(false)
       .setPositiveButton(activity.getString(R.string.dialog_yes),yes)
       .setNegativeButton(activity.getString(R.string.dialog_no),no);
    final AlertDialog alert = builder.create();
    alert.show();
  }
	
	public static void launchGPSOptions(final Activity activity)
	{
		// Opens the system location source settings screen; no result is awaited, so the app sees
		// a change only by checking again.
		final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		activity.startActivity(intent);
	}

}
