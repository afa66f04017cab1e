/*
 * Singleton that keeps splash-image descriptors (a URL plus a server timestamp) and refreshes the
 * login splash file in app-private storage when the server copy is newer or its URL has changed.
 * For each stored file, the preferences file saprefs records the timestamp and URL under the file
 * key with -timestamp and -url suffixes, and these records drive the next comparison. Channel
 * splashes are collected in a map keyed by app code plus a filtered channel name.
 */
package com.lorranix.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorranix.android.CrashReporter;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class BrandProvider {
	
	private final static String PREFSNAME = "saprefs";
	private final static String URLSUFFIX = "-url";
	private final static String TIMESUFFIX = "-timestamp";	
	private final static String SPLASHFILE = "login.PNG";
	
	private static BrandProvider _thisRef = new BrandProvider();
	
	private Map<String, BrandBitmap> _channelSplashes = new HashMap<String, BrandBitmap>();
	private BrandBitmap _loginSplash;
	
	private BrandProvider()
	{
		
	}
	
	public static BrandProvider getInstance()
	{
		return _thisRef;
	}
	
	protected static class BrandBitmap
	{
		private final String _imgUrl;
		private final String _timestamp;
		
		public BrandBitmap(String imgUrl, String timestamp)
		{
			_imgUrl = imgUrl;
			_timestamp = timestamp;
		}
		
		/**
		 * Both parts are needed: the URL to download and the timestamp to compare.
		 * updateLoginSplash skips descriptors that fail this check.
		 */
		public boolean isValid()
		{
			return _imgUrl != null && _timestamp != null; 
		}
		
	}
	
	public void updateLoginSplash(Context ctx)
	{
		if(_loginSplash != null && _loginSplash.isValid())
			updateSplashFile(ctx, SPLASHFILE, _loginSplash);
	}
	
	/**
	 * Maps space, slash, backslash and comma to underscore, then collapses each double underscore
	 * once. For example "A, B" becomes "A__B" and then "A_B", while three underscores in a row
	 * collapse only to two.
	 */
	private String filterFileName(String source)
	{
		return source.replace(' ', '_').replace('/', '_').replace('\\', '_').replace(',', '_').replace("__", "_");
	}
	
	/**
	 * The key is both the file name and the preferences prefix. A download happens when the remote
	 * stamp is later than the stored one or when the URL differs. With nothing stored, the stamp
	 * parses to a cleared calendar and the URL reads as "", so a first descriptor with a non-empty
	 * URL downloads.
	 */
	private void updateSplashFile(Context ctx, String key, BrandBitmap splash)
	{
		Calendar remoteTimeStamp = parseTimeStamp(splash._timestamp);
		Calendar currentTimeStamp = getStoredTimestamp(ctx, key);
		String lastUrl = getStoredUrl(ctx, key);
		if(remoteTimeStamp.after(currentTimeStamp) || !splash._imgUrl.equals(lastUrl))
			downloadFile(ctx, key, key, splash);
	}
	
	protected void setLoginBitmap(BrandBitmap bb)
	{
		_loginSplash = bb;
	}
	
	/**
	 * With no channel name, the home brand's name is used instead. The key is the app code
	 * followed by the filtered name, so app code 3 and "Main St" give "3Main_St". A later call
	 * with the same key replaces the earlier descriptor.
	 */
	protected void setChannelBitmap(BrandBitmap bb, String channelName, int appcode)
	{				
		String fileName;
		if(channelName == null || channelName.equals(""))
		{
			SearchProvider.getInstance();
			BrandingInformation info = SearchProvider.getHomeBrand();
			String instCode = info.getBrandName();
			fileName =  Integer.toString(appcode) + filterFileName(instCode);
		}
		else
		{
			fileName = Integer.toString(appcode) + filterFileName(channelName);
		}
		
		_channelSplashes.put(fileName, bb);
	}
	
	/**
	 * Preferences are committed only after the file write finishes, so a failed write leaves the
	 * old record in place and the next update tries again. Null bytes write nothing, and
	 * exceptions are logged through CrashReporter rather than rethrown.
	 */
	private void downloadFile(Context ctx, String key, String originName, BrandBitmap bmp)
	{
		byte [] bytes = DataProvider.downloadBitmapBytes(bmp._imgUrl);		
		if (bytes != null)
		{
			try {

				FileOutputStream fos = ctx.openFileOutput(key, Context.MODE_PRIVATE);
				try {
					fos.write(bytes);
				} finally {
					fos.close();
				}
				SharedPreferences sp = ctx.getSharedPreferences(PREFSNAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor eddy = sp.edit();
				eddy.putString(originName + TIMESUFFIX, bmp._timestamp);
				eddy.putString(originName + URLSUFFIX, bmp._imgUrl);
				eddy.commit();
			} catch (Exception ex) {
				CrashReporter.Log("error downloading splash " + CrashReporter.getStackTrace(ex));
			}
		}
	}
	
	private Calendar getStoredTimestamp(Context ctx, String key){
		SharedPreferences sp = ctx.getSharedPreferences("saprefs", Context.MODE_PRIVATE);
		String time = sp.getString(key + "-timestamp", "");
		Calendar result = parseTimeStamp(time);		
		return result;
	}
	
	private String getStoredUrl(Context ctx, String key){
		SharedPreferences sp = ctx.getSharedPreferences("saprefs", Context.MODE_PRIVATE);
		String result = sp.getString(key + "-url", "");		
		return result;
	}
	
	/**
	 * Splits at the first 'T' into date fields separated by '-' and time fields separated by ':',
	 * which are passed in order to Calendar.set. Null or one-character input returns the cleared
	 * calendar, and input without a 'T' makes substring throw. Stored and remote stamps both go
	 * through this parse, so they compare consistently.
	 */
	private Calendar parseTimeStamp(String timeStamp){
		Calendar result = Calendar.getInstance();
		result.clear();
		if(timeStamp != null && timeStamp.length() > 1 ){						
			String datePart = timeStamp.substring(0, timeStamp.indexOf('T'));
			String timePart = timeStamp.substring(timeStamp.indexOf('T') + 1);
			String [] dateDecomposed = datePart.split("-");
			String [] timeDecomposed = timePart.split(":");
			result.set(Integer.parseInt(dateDecomposed[0]), Integer.parseInt(dateDecomposed[1]), Integer.parseInt(dateDecomposed[2]),
					Integer.parseInt(timeDecomposed[0]), Integer.parseInt(timeDecomposed[1]), Integer.parseInt(timeDecomposed[2]));			
		}
		return result;
	}
}
