/*
 * Builds request URLs from a shared base URL, sends them to the server and turns the XML replies
 * into either a DOM Document or a Simple XML Response object. One path sends each request straight
 * through the OkHttp client with cookie, token and locale headers and up to three attempts; the
 * others go through ServerCache. Every path shares static state: base URL, application code,
 * cookie, session id, client variables and the last error message and status code. Each request
 * clears the error fields first, so callers that get null or an error-bearing result read
 * getLastError and getLastErrorCode afterwards. initDataProvider must run before any URL is built,
 * because every builder starts from _baseUrl.
 */
package com.lorranix.android.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Log;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ServerCache;
import com.lorranix.android.xml.Authenticate;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SortOption;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Request;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provider class for making server calls and parsing data. This class is to be used as base parent for other DataProvider 
 * classes.
 */
public class DataProvider {
	protected static final String TAG = "DataProvider";
	public static final int SERVER_TIME_OUT = 3000;
	public static final String SESSION_EXPIRE_CODE = "02001";
    public static final int DEFAULT_BUFFER_SIZE = 4096;

	public static final int APPLICATION_FOR_RENT = 1;
	public static final int APPLICATION_FOR_SALE = 2;
	public static final int APPLICATION_RECENTLY_SOLD = 3;
	public static final int APPLICATION_SHOWCASE = 4;
	public static final int APPLICATION_ALL = 5;
	public static final int APPLICATION_UNDEFINED = 6;
	
	/**
	 * Used to read the tgt and st preferences and the error string resources, so every instance
	 * method that sends or reports depends on it.
	 */
	protected final Context appContext;
	protected SortOption _currentSort = null;
	/**
	 * getServerResponse(StringBuilder) uses this parser to read branding information out of each
	 * Document it accepts.
	 */
	protected DataParser _serverParser = new DataParser();	
	/**
	 * Set once by initDataProvider and used as the prefix of every URL built from an Object...
	 * parameter list.
	 */
	public static String _baseUrl = null;
	public static String api_server_url = null;
	/**
	 * Filled from the jsessionid response header and mirrored into clientVariables under the key
	 * {jsessionid} as "jsessionid=<id>".
	 */
	public static String _jsessionid = null;
	/**
	 * When non-blank, this code is appended as applicationType by cashServerURL and
	 * getServerResponse(Object...) and is stored as the data type of parsed Response objects. A
	 * blank value is stored as "".
	 */
	public static String _applicationCode = "FOR_SALE";
	public static String APPLICATION_STATE;
	/**
	 * These two fields are static, so the last error is shared by all providers and is overwritten
	 * by whichever request ran last.
	 */
	protected static String _lastErrorMsg = "";
	protected static String _lastStatusCode = "";
	public static String SECURE_LOGIN_SESSION_ID = "";
	/**
	 * When non-blank, this is appended after "&" by getServerResponse(StringBuilder),
	 * getServerResponseFromCashe and reExecute, but not by the OkHttp overload of
	 * getServerResponseNew.
	 */
	public static String SERVER_PARAMS = "";
	protected static BrandingInformation _lastSelectedBrand = null;
	/**
	 * Holds the default brand for the selected application.
	 */
	protected static BrandingInformation _homeBrand = null;
	/**
	 * Sent as the Cookie header on every request, or as an empty header when null. It is replaced
	 * by the Set-Cookie header of responses.
	 */
	public static String cookie="";
	public static Map<String, String> clientVariables =  new HashMap<String, String>();

	public DataProvider(Context activityContext) {
		appContext = activityContext;
	}

	/**
	 * Runs its body only while _baseUrl is null, so later calls keep the first values. Preference
	 * values win over string resources. Only the resource value of the API URL gets a trailing
	 * "/".
	 */
	protected static void initDataProvider(Context context) {
		if (_baseUrl == null) {
			_baseUrl = ProjectUtil.readPrefStringParam(context, "base_url");
			api_server_url = ProjectUtil.readPrefStringParam(context, "api_base_url");
			if (_baseUrl == null) {
				_baseUrl = context.getString(R.string.base_url);
			}
			if (api_server_url == null) {
				api_server_url = context.getString(R.string.api_server_url)+"/";
			}
		}
	}

	/**
	 * Returns the concatenated values of all children of <CODE>node</CODE>, or null if the node is null.
	 * @param node
	 * @return
	 */
	protected static String getNodeValue(Node node) { 
	    if (node == null) return null;
		// Per DOM, text children give their text, while element children have a null node value,
		// which StringBuilder appends as the four letters "null".
		NodeList childNodes = node.getChildNodes();		
	    StringBuilder result = new StringBuilder();
	    for (int x = 0; x < childNodes.getLength(); x++) {
	      Node data = childNodes.item(x);
	      result.append(data.getNodeValue());
	    }
	    return result.toString();	  
	}

	public static String getLastError() {
		return _lastErrorMsg;
	}

	/**
	 * Returns the same field as getLastStatusCode.
	 */
	public static String getLastErrorCode() {
		return _lastStatusCode;
	}

	public static void clearError() {
		_lastErrorMsg = "";
		_lastStatusCode = "";
	}
	public static String getLastStatusCode(){
		return _lastStatusCode;
	}

	/**
	 * Writes a static field, so the change applies to every provider instance and to all later
	 * requests.
	 */
	public void setApplication(String appcode) {
		DataProvider._applicationCode = appcode;
	}
	
	public static String getBaseURL() {
		return _baseUrl;
	}
	/**
	 * Appends each param's string form to the base URL and adds schemaVersion but no
	 * applicationType, then fetches through ServerCache rather than OkHttp. Example: params
	 * "list?", "zip=12345-6789", "&a=1" give base+"list?zip=12345-6789&a=1&schemaVersion=…", which
	 * getServerResponseFromCashe trims to zip=12345.
	 */
	protected Response getServerResponseNew(Object... params) {
		StringBuilder builder = new StringBuilder(_baseUrl);
		for (Object p : params) {
			builder.append(p);
		}
		String v=ProjectUtil.SCHEMA_VERSION;
		builder.append("&schemaVersion=").append(v);
		return getServerResponseFromCashe(builder);
	}

	protected Response getServerResponseNew(StringBuilder requestURL) {
		Log.d(TAG, "getServerResponseNew: starting with okhttp");
		URL _url;
		try {
			// only send first zipcode part
			int pos = requestURL.indexOf("zip=");
			if (pos > 0) {
				pos += "zip=".length();
				int end = requestURL.indexOf("&", pos);
				String zip = requestURL.substring(pos, end);
				if (zip.contains("-")) {
					int dash = zip.indexOf('-');
					requestURL.replace(pos, end, zip.substring(0, dash));
				}
			}
			// append Gps Location params if set.
			Location lastLoc = GPSManager.getCurrentLocation();
			if (lastLoc != null) {
				requestURL.append("&deviceLat=").append(lastLoc.getLatitude());
				requestURL.append("&deviceLon=").append(lastLoc.getLongitude());
			}
			// append platform param
			requestURL.append("&platform=Android");
			// Encoding runs once, on the whole URL, after every parameter has been appended.
			String urlStr = ProjectUtil.encode(requestURL.toString());
			Log.i("URL", urlStr);
			CrashReporter.logCrashLyticsLog("Network Activity");
			CrashReporter.logCrashLyticsLog(urlStr);
			_url = new URL(urlStr);
			long conStartTime = System.currentTimeMillis();
			okhttp3.Response network_request = null;

			// up to 3 attempts until a successful response
			for (int i = 0; i < 3; i++) {
				_lastErrorMsg = "";
				_lastStatusCode = "";

				try {
					okhttp3.Request.Builder builderb = new okhttp3.Request.Builder().url(_url);

					if (cookie != null)
						builderb.header("Cookie", cookie);
					else builderb.header("Cookie", "");

					// Tokens are reread from preferences on each attempt, and each header is added
					// only when its preference exists.
					String tgt = ProjectUtil.readPrefStringParam(appContext, "tgt");
					String st = ProjectUtil.readPrefStringParam(appContext, "st");

					if (tgt != null) {
						builderb.header("X-LORRANIX-TGT", tgt);
					}

					if (st != null) {
						builderb.header("X-LORRANIX-ST", st);
					}
					builderb.addHeader("Accept-Language", ProjectUtil.getAppLocale());

					Request request = builderb.build();
					Log.d(TAG, "getServerResponseNew: Sending okhttp request!");
					okhttp3.Response attempt = ProjectUtil.getOkHttpInstance().newCall(request).execute();
					// Closes the previous attempt's response before keeping the new one, so at
					// most one stays open. After the loop this holds the last response even if its
					// status was unsuccessful.
					closeQuietly(network_request);
					network_request = attempt;
					if(network_request.isSuccessful()) {
						// A successful response without Set-Cookie sets cookie to null, so later
						// requests send an empty Cookie header.
						cookie = network_request.header("Set-Cookie");
						Log.i("URL Cookie", cookie != null ? "set" : " ");
						CrashReporter.logCrashLyticsLog("Connection Time:" + (System.currentTimeMillis() - conStartTime) + " milli seconds");
						break;
					}
				} catch (IOException e) {					
					Log.e(TAG, e.toString());
					CrashReporter.logCrashLyticsLog("Server Connection failed: "+CrashReporter.getStackTrace(e));
					_lastErrorMsg = appContext.getString(R.string.network_fail);
				}				
			}

			// take the session id from the response header if none was set before
			if (DataProvider._jsessionid==null || DataProvider._jsessionid.length()==0) {
				if(network_request != null) {
					_jsessionid = network_request.header("jsessionid");
					clientVariables.put("{jsessionid}","jsessionid="+_jsessionid);
				}
			}	
			
			Log.d(TAG, "getServerResponseNew: getting okhttp response!");
			// The body is parsed whatever the HTTP status. A Response carrying an Error element is
			// still returned, with the error fields set by checkServerError. The finally block
			// closes the response on every outcome.
			if(network_request!=null) {
				Log.d(TAG, "getServerResponseNew: okhttp received and it was not null!");
				Serializer serializer = new Persister();
				try {
					InputStream test = network_request.body().byteStream();
                    Response response = serializer.read(Response.class, test);

					// keep dataType
					response.setDataType(_applicationCode!=null && _applicationCode.trim().length()>0 ? _applicationCode : "");
					checkServerError(response);
					CrashReporter.logCrashLyticsLog("Activity Time:" + (System.currentTimeMillis() - conStartTime) + " milli seconds");
					return response;
				} catch (Exception e) {
					Log.e("DataProvider", e.getMessage(), e);
					// A parse failure leaves the message trouble_server_response and falls through
					// to return null.
					_lastErrorMsg = appContext.getString(R.string.trouble_server_response);
					CrashReporter.logCrashLyticsLog("Data read failed: "+CrashReporter.getStackTrace(e));
				} finally {
					closeQuietly(network_request);
				}
			}
		} catch (MalformedURLException e) {
			Log.e("DataProvider", e.getMessage(), e);
			// Only a URL built from a malformed string reaches here, reporting url_error.
			_lastErrorMsg = appContext.getString(R.string.url_error);
		}
		return null;
	}

	/**
	 * Sends the request again with SERVER_PARAMS, location and platform appended. Returns true
	 * only when the last response's jsessionid header is non-null, non-empty and differs, ignoring case, from
	 * the stored one; in that case the stored id and the {jsessionid} client variable are updated.
	 */
	public boolean reExecute(String requestURL) {
		URL _url = null;
		if (SERVER_PARAMS!=null && SERVER_PARAMS.trim().length()>0) {
			requestURL += "&"+SERVER_PARAMS;
		}
		// append GPS Location params if set.
		Location lastLoc = GPSManager.getCurrentLocation();
		if (lastLoc!=null) {
			requestURL += "&deviceLat="+lastLoc.getLatitude();
			requestURL += "&deviceLon="+lastLoc.getLongitude();
		}
		// append platform param
		requestURL += "&platform=Android";
		String urlStr = ProjectUtil.encode(requestURL);
		CrashReporter.Log("Re Executing URL:" + urlStr);
		CrashReporter.logCrashLyticsLog("Faking session");
		CrashReporter.logCrashLyticsLog("Network Activity");
		CrashReporter.logCrashLyticsLog(urlStr);
		// Starts empty and takes each attempt's jsessionid header, so the comparison below uses
		// the last response received.
		String jsessionid = "";
		Log.i(TAG, "Reexecuted Server action");
		Log.i("URL", "URL: " + urlStr);
		// Unlike getServerResponseNew, the cookie is replaced on every response, not only
		// successful ones. A parse failure moves on to the next attempt even for a successful
		// status.
		for (int i=0; i< 3; i++) {
			long conStartTime = System.currentTimeMillis();
			try {
				_lastErrorMsg = "";
				_lastStatusCode = "";

				_url = new URL(urlStr);
				okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(_url);

				if (cookie != null)
					builder.header("Cookie", cookie);
				else builder.header("Cookie", "");

				String tgt = ProjectUtil.readPrefStringParam(appContext, "tgt");
				String st = ProjectUtil.readPrefStringParam(appContext, "st");

				if (tgt != null) {
					builder.header("X-LORRANIX-TGT", tgt);
				}

				if (st != null) {
					builder.header("X-LORRANIX-ST", st);
				}
				builder.addHeader("Accept-Language", ProjectUtil.getAppLocale());

				okhttp3.Request request = builder.build();
				Log.d(TAG, "getServerResponseNew: Sending okhttp request!");
				okhttp3.Response network_request = ProjectUtil.getOkHttpInstance().newCall(request).execute();
				cookie = network_request.header("Set-Cookie");
				jsessionid = network_request.header("jsessionid");
				Log.i("URL Cookie",cookie!=null?"set":" ");
				CrashReporter.logCrashLyticsLog("Connection Time:" + (System.currentTimeMillis() - conStartTime) + " milli seconds");

				Log.i("URL Cookie", cookie != null ? "set" : "");
				CrashReporter.logCrashLyticsLog("Activity Time:" + (System.currentTimeMillis() - conStartTime) + " milli seconds");

				try {
					InputStream test = network_request.body().byteStream();
					Serializer serializer = new Persister();
					Response resp =serializer.read(Response.class, test);
					Authenticate auth = null;
					if(resp != null){
						auth = resp.getAuthenticate();
					}
					// Only an authenticated reply stores this response's session header as the
					// secure login session id.
					if(auth!=null?auth.isAuthenticated():false){
						DataProvider.SECURE_LOGIN_SESSION_ID = jsessionid;
					}
				} catch (ParserConfigurationException e) {
					_lastErrorMsg = appContext.getString(R.string.server_communication_error);
					Log.e(TAG, "Parsing Exception", e);
					continue;
				} catch (Exception e){
					_lastErrorMsg = appContext.getString(R.string.server_communication_error);
					Log.e(TAG, "Exception", e);
					continue;
				} finally {
					closeQuietly(network_request);
				}
				// The status code is read after the finally block closed the response; only the
				// body was consumed.
				if(!network_request.isSuccessful()) {
					continue;
				} else break;
			} catch (IOException e) {
				_lastErrorMsg = appContext.getString(R.string.network_fail);
				Log.e("DataProvider", e.getMessage(), e);
				CrashReporter.logCrashLyticsLog("Server Connection failed: "+CrashReporter.getStackTrace(e));
			}
		}
		// Example: stored id "ABC" and header "abc" give false with nothing changed; header "XYZ"
		// gives true and replaces both the id and the client variable.
		boolean changed = (jsessionid!=null && jsessionid.length()>0 && !jsessionid.equalsIgnoreCase(_jsessionid));
		if (changed) {
			_jsessionid = jsessionid;
			DataProvider.clientVariables.put("{jsessionid}", "jsessionid=" + DataProvider._jsessionid);
		}
		return changed;
	}
	public static BrandingInformation getHomeBrand() {
		return DataProvider._homeBrand;
	}

	public static void setHomeBrand(BrandingInformation CurrentlySelectedBranding) {
		DataProvider._homeBrand = CurrentlySelectedBranding;
	}

	/**
	 * Builds the same URL as getServerResponse(Object...), without zip trimming, SERVER_PARAMS or
	 * encoding, and registers it in ServerCache under key, returning ServerCache's result.
	 */
	protected boolean cashServerURL(String key, Object... params) {
		StringBuilder builder = new StringBuilder(_baseUrl);
		for (Object p : params) {
			builder.append(p);
		}
		if (_applicationCode!=null && _applicationCode.trim().length()>0) {
			builder.append("&applicationType=");
			builder.append(_applicationCode);
		}
		String v=ProjectUtil.SCHEMA_VERSION;
		builder.append("&schemaVersion=").append(v);
		return ServerCache.cacheServerURL(key, builder.toString());
	}

	public Document getServerResponse(Object... params) {
		StringBuilder builder = new StringBuilder(_baseUrl);		
		for (Object p : params) {
			builder.append(p);
		}
		if (_applicationCode!=null && _applicationCode.trim().length()>0) {
			builder.append("&applicationType=");
			builder.append(_applicationCode);
		}
		String v=ProjectUtil.SCHEMA_VERSION;
		builder.append("&schemaVersion=").append(v);
		return getServerResponse(builder);
	}

	/**
	 * Uses the same zip trimming and SERVER_PARAMS appending as the Response path, but receives a
	 * DOM Document from ServerCache.
	 */
	protected Document getServerResponse(StringBuilder requestURL) {
		String urlStr;
		try {
			_lastErrorMsg = "";
			_lastStatusCode = "";
			// only send first zipcode part
			int pos = requestURL.indexOf("zip=");
			if (pos > 0) {
				pos += "zip=".length();
				int end = requestURL.indexOf("&", pos);
				String zip = requestURL.substring(pos, end);
				if (zip.contains("-")) {
					int dash = zip.indexOf('-');
					requestURL.replace(pos, end, zip.substring(0, dash));
				}
			}
			if (SERVER_PARAMS!=null && SERVER_PARAMS.trim().length()>0) {
				requestURL.append("&");
				requestURL.append(SERVER_PARAMS);
			}
			urlStr = ProjectUtil.encode(requestURL.toString());
			Document document = ServerCache.getServerResponse(new URL(urlStr));
			// Accepts the document only when it has no errorMessage element and both error fields
			// are still empty. Otherwise it returns null with the fields set by
			// checkServerResponse.
			if (checkServerResponse(document) && (_lastErrorMsg==null || _lastErrorMsg.length()<1) 
					&& (_lastStatusCode==null || _lastStatusCode.length()<1)) {
				_serverParser.parseBrandingInfo(document);
				return document;
			}
		} catch(Exception e) {
			CrashReporter.Log("exception in getServerResponse: "+CrashReporter.getStackTrace(e));
			Log.e("DataProvider", e.getMessage(), e);
			String errString = appContext.getString(R.string.server_communication_error);
			// Sets the message only when the resource string is non-empty, which keeps any earlier
			// error text otherwise.
			if (errString!=null && errString.length()>0) {
				_lastErrorMsg = errString;
			}
		}
		return null;
	}

	/**
	 * Same URL preparation as getServerResponse(StringBuilder), but the cached body string is
	 * parsed into a Response and no branding is read from it.
	 */
	protected Response getServerResponseFromCashe(StringBuilder requestURL) {
		String urlStr;
		try {
			_lastErrorMsg = "";
			_lastStatusCode = "";
			// only send first zipcode part
			int pos = requestURL.indexOf("zip=");
			if (pos > 0) {
				pos += "zip=".length();
				int end = requestURL.indexOf("&", pos);
				String zip = requestURL.substring(pos, end);
				if (zip.contains("-")) {
					int dash = zip.indexOf('-');
					requestURL.replace(pos, end, zip.substring(0, dash));
				}
			}
			if (SERVER_PARAMS!=null && SERVER_PARAMS.trim().length()>0) {
				requestURL.append("&");
				requestURL.append(SERVER_PARAMS);
			}
			urlStr = ProjectUtil.encode(requestURL.toString());
			StringBuilder document = ServerCache.getServerResponseAsString(new URL(urlStr));
			if (document!=null) {
				Serializer serializer = new Persister();
				try {
					Response response = serializer.read(Response.class, document.toString());
					// keep dataType
					response.setDataType(_applicationCode!=null && _applicationCode.trim().length()>0 ? _applicationCode : "");
					// A Response holding a server error is still returned, with the error fields
					// set.
					checkServerError(response);
					return response;
				} catch (Exception e) {
					Log.e("DataProvider", e.getMessage(), e);
					_lastErrorMsg = appContext.getString(R.string.server_communication_error);
				}
			}
		} catch(Exception e) {
			CrashReporter.Log("exception in getServerResponse: "+CrashReporter.getStackTrace(e));
			Log.e("DataProvider", e.getMessage(), e);
			_lastErrorMsg = appContext.getString(R.string.server_communication_error); 
		}
		return null;
	}

	/**
	 * Copy bytes from an <tt>InputStream</tt> to an <tt>OutputStream</tt>.
	 *
	 * @param input the <tt>InputStream</tt> to read from
	 * @param output the <tt>OutputStream</tt> to write to
	 * @throws NullPointerException if the input or output is null
	 * @throws IOException if an I/O error occurs
	 */
	private static void copy(final InputStream input, final OutputStream output) throws IOException {
		// Reads until end of stream (-1) and writes only the count read each time. Neither stream
		// is closed here.
		final byte[] bytes = new byte[DEFAULT_BUFFER_SIZE];
		int count = 0;
		while ((count = input.read(bytes)) != -1) {
			output.write(bytes, 0, count);
		}
	}

	/**
	 * Skips nulls, and an IOException from close is logged but not thrown, so cleanup in finally
	 * blocks cannot raise.
	 */
	private static void closeQuietly(Closeable... args) {
		if (null == args) {
			return;
		}
		for (Closeable closeable : args) {
			if (null != closeable) {
				try {
					closeable.close();
				} catch (IOException e) {
					CrashReporter.Log("Could not close stream");
				}
			}
		}
	}

	/**
	 * A null or empty url returns null without a request. Being static, it reads tokens through
	 * ProjectUtil.appContext. The body is read whatever the HTTP status, and any Exception or
	 * OutOfMemoryError leaves data null.
	 */
	public static byte[] downloadBitmapBytes(String url) {
		Log.i("Image Download", "URL: "+url);
		long start = System.currentTimeMillis();
		byte[] data = null;
        if (url!=null && url.length()>0) {
			URL curURL;
			InputStream inputStream = null;
			OutputStream bOutstream = null;

			try {
				curURL = new URL(url);
				okhttp3.Response network_request = null;

				Request.Builder builder = new Request.Builder().url(curURL);

				if (cookie != null)
					builder.header("Cookie", cookie);
				else builder.header("Cookie", "");

				String tgt = ProjectUtil.readPrefStringParam(ProjectUtil.appContext, "tgt");
				String st = ProjectUtil.readPrefStringParam(ProjectUtil.appContext, "st");

				if (tgt != null) {
					builder.header("X-LORRANIX-TGT", tgt);
				}

				if (st != null) {
					builder.header("X-LORRANIX-ST", st);
				}
				builder.addHeader("Accept-Language", ProjectUtil.getAppLocale());

				Request request = builder.build();
				Log.d(TAG, "getServerResponseNew: Sending okhttp request!");
				network_request = ProjectUtil.getOkHttpInstance().newCall(request).execute();

				inputStream = new BufferedInputStream(network_request.body().byteStream(), DEFAULT_BUFFER_SIZE);

				// read the whole body into a byte array
				ByteArrayOutputStream byteOutstream = new ByteArrayOutputStream();
				bOutstream = new BufferedOutputStream(byteOutstream, DEFAULT_BUFFER_SIZE);
				copy(inputStream, bOutstream);
				// Pushes the bytes still held in the 4096-byte buffer into byteOutstream; without
				// it toByteArray could miss the tail.
				bOutstream.flush();

				data = byteOutstream.toByteArray();
			} catch (Exception e) {
				CrashReporter.Log("downloading bitmap in common " + CrashReporter.getStackTrace(e));
			} catch (OutOfMemoryError outOfMem) {
				CrashReporter.Log("out of memory downloading bitmap in common");
			} finally {
				closeQuietly(inputStream, bOutstream);
			}
        }

		Log.i("Image Download", "Download time: " + (System.currentTimeMillis() - start) + " milliseconds");
		Log.i("Image Download", "Download size: " + (data != null ? data.length : 0) + " bytes");
		return data;
	}

	public static Bitmap downloadBitmap(String url) {
		Bitmap bmp = null;
		byte[] data = null;
		// Retries up to three times until more than 10 bytes arrive. Example: three empty
		// downloads leave data at length 0, so no decode is tried and null is returned.
		for (int i = 0; i < 3; i++) {
			data = downloadBitmapBytes(url);
			if (data!=null && data.length>10) {
				break;
			}
		}

		if (data!=null && data.length>10) {
			// BitmapFactory returns null when the bytes are not a decodable image.
			bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return bmp;
	}
	
	/**
	 * A null document counts as error-free and returns true. Otherwise the text of the first
	 * errorMessage and first statusCode elements is stored, and any errorMessage element makes it
	 * return false.
	 */
	public static boolean checkServerResponse(Document response) {
		NodeList el = null;
		if (response!=null) {
		    el = response.getElementsByTagName("errorMessage");
		}
	    if (el!=null && el.getLength()>0) {
	       _lastErrorMsg = DataProvider.getNodeValue(el.item(0));
	       el = response.getElementsByTagName("statusCode");
	       if (el.getLength()>0) {
	    	   _lastStatusCode = DataProvider.getNodeValue(el.item(0));
				Log.i("URL", "StatusCode:" + _lastStatusCode);
	       }
	       return false;
	    }
		return true;
	}

	public static boolean checkServerResponse(StringBuilder response) {
		// A tag starting at index 0 is treated as absent. Each value runs up to the first closing
		// tag in the buffer.
		int pos = response.indexOf("<errorMessage>");
	    if (pos>0) {
	    	_lastErrorMsg = response.substring(pos+"<errorMessage>".length(), response.indexOf("</errorMessage>"));
	    	if ((pos=response.indexOf("<statusCode>"))>0) {
	    		_lastStatusCode = response.substring(pos+"<statusCode>".length(), response.indexOf("</statusCode>"));
	    	}
	    	return false;
	    }
		return true;
	}

	private boolean checkServerError(Response response) {
		// Copies the Response's Error element, if any, into the shared error fields; the callers
		// read those fields rather than the boolean.
		com.lorranix.android.xml.Error error = response.getError();
		if (error!=null) {
			_lastErrorMsg = error.getErrorMessage();
			_lastStatusCode = error.getStatusCode();
			return false;
		}
		return true;
	}

	protected String encodeString(String input){
		String Results = null;
		try {
		 	 // Form-encodes with UTF-8, so a space becomes "+". On an exception it logs and
		 	 // returns null.
		 	 Results = URLEncoder.encode(input, "UTF-8");
	    } catch (Exception e) {
			CrashReporter.Log("exception in DataProvider.encodeString: "+input+" : "+CrashReporter.getStackTrace(e));
	    }
	    return Results;
	}
	
	public String getApplication() {
		return _applicationCode;	
	}
}
