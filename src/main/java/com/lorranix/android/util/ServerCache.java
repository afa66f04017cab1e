/*
 * Fetches XML from the server over OkHttp and keeps two process-wide caches: an in-memory map of
 * URLs by key, and response bodies stored through DBhelper under the URL with its session part
 * removed. getServerResponseAsString serves the two refine paths from the database when a cached
 * body of at least 100 characters exists. Otherwise it fetches and stores the body in the
 * background with a one-day expiry. Every other URL always goes to the network.
 * getResponseFromServer adds location and platform parameters, sends cookie and token headers,
 * retries I/O failures and records session values in DataProvider's static state.
 */
package com.lorranix.android.util;

import android.location.Location;
import android.util.Log;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.db.DBhelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Request;
import okhttp3.Response;

import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ServerCache {


    String xmlResp;
    /**
     * Built from a long literal because 30 days is 2,592,000,000 ms, beyond int's 2,147,483,647;
     * ONE_DAY, at 86,400,000 ms, fits in int arithmetic.
     */
    public static final long THIRTY_DAYS = 30L * 24 * 60 * 60 * 1000;
    public static final long ONE_DAY = 24 * 60 * 60 * 1000;
    /**
     * Set at class load and possibly null, so both database paths retry getDefaultInstace before
     * use.
     */
    public static DBhelper db = DBhelper.getDefaultInstace();
    /**
     * Static and shared by all callers; filled by cacheServerURL and emptied by clearURLsCash.
     */
    public static Map<String, String> urlCache = new HashMap<String, String>();
    final public static String TAG = ServerCache.class.getSimpleName();

    /**
     * Counts total attempts, not extra retries: the loop sends at most three requests.
     */
    public static final int RETRY_LIMIT = 3;

    /**
     * Replaces the text from jsessionid up to the next '?' with a placeholder, so
     * x.action;jsessionid=AB?id=5 becomes x.action;<SESSIONID>?id=5. A '?' must follow the marker,
     * since otherwise indexOf passes -1 to substring. A marker at index 0 is left in place.
     * Returns false only for a null URL; an earlier entry for the key is replaced and logged.
     */
    public static boolean cacheServerURL(String key, String url) {
        if (url != null) {
            //remove session portion of url and replace with <SESSIONID>
            int offset = url.indexOf("jsessionid");
            if (offset > 0) {
                String part1 = url.substring(0, offset);
                url = part1 + "<SESSIONID>" + url.substring(url.indexOf("?", offset));
            }
            String exising = urlCache.put(key, url);
            Log.i(TAG, "Cached URL:" + url);
            if (exising != null) {
                Log.i(TAG, "OLD URL:" + exising);
            }
            return true;
        }
        return false;
    }

    public static void clearURLsCash() {
        if (urlCache != null) {
            urlCache.clear();
        }
    }

    public static String getCachedURL(String key) {
        return urlCache.get(key);
    }

    /**
     * The write runs on a new thread so the caller is not blocked. It is skipped whenever
     * DataProvider reports a last error or status code, and database exceptions are only logged.
     */
    public static void cacheServerInteraction(final URL serverURL, final StringBuilder xmlData, final long expirationDate) {
        (new Thread(new Runnable() {
            public void run() {
                String lastError = DataProvider.getLastError();
                String lastStatusCode = DataProvider.getLastStatusCode();

                if ((lastError == null || lastError.length() < 1) && (lastStatusCode == null || lastStatusCode.length() < 1)) { //no previous error
                    if (db == null) {
                        db = DBhelper.getDefaultInstace();
                    }
                    if (db != null) { //cache open?
                        try {
                            String noSessionURL = getNoSessionURL(serverURL.toString());
                            Log.i(TAG, "Caching:" + noSessionURL + "expres in" + expirationDate);
                            db.insertXMLResponse(noSessionURL, xmlData, expirationDate);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }
            }
        })).start();
    }

    /**
     * Unlike cacheServerURL, this drops the session part entirely: x.action;jsessionid=AB?id=5
     * becomes x.action;?id=5. The same request made under different sessions therefore maps to one
     * cache key.
     */
    protected static String getNoSessionURL(String serverURL) {
        //remove session portion of url
        String noSessionURL = serverURL;
        int offset = serverURL.indexOf("jsessionid");
        if (offset > 0) {
            String part1 = serverURL.substring(0, offset);
            noSessionURL = part1 + serverURL.substring(serverURL.indexOf("?", offset));
        }
        return noSessionURL;
    }

    /**
     * Returns null when no database is available or the lookup throws; otherwise it returns
     * whatever DBhelper gives for the session-free URL.
     */
    public static StringBuilder getCachedResponse(URL url) {
        StringBuilder returnVal = null;
        if (db == null) {
            db = DBhelper.getDefaultInstace();
        }
        if (db != null) { //cache open?
            try {
                String noSessionURL = getNoSessionURL(url.toString());
                returnVal = db.getCacheXMLResponse(noSessionURL);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return returnVal;
    }

    /**
     * Only these two path fragments are cached, and getCachePolicyFromURL gives both a one-day
     * lifetime.
     */
    private static boolean isUrlCachable(URL url) {
        if (url != null) {
            if (url.getPath().contains("RefineSettings.action")) {
                return true;
            } else if (url.getPath().contains("OfficeAgentRefine.action")) {
                return true;
            }
        }
        return false;
    }

    public static Document getServerResponse(URL url) throws Exception, ParserConfigurationException, FactoryConfigurationError, SAXException {
        return convertToDocumentObj(ServerCache.getServerResponseAsString(url));

    }

    /**
     * A cached body shorter than 100 characters counts as a miss and is refetched. The expiry
     * passed to the cache is absolute: a fetch at time t ms expires at t + 86,400,000.
     */
    public static StringBuilder getServerResponseAsString(URL url) throws Exception, ParserConfigurationException, FactoryConfigurationError, SAXException {
        if (isUrlCachable(url)) {
            StringBuilder xmlStr = ServerCache.getCachedResponse(url);
            if (xmlStr != null && xmlStr.length() >= 100) {
                // Use the cached response
                Log.i(TAG, "Got data from cache:" + url.toString());
                Log.i("URL", url.toString());

            } else {
                xmlStr = getResponseFromServer(url);
                if (xmlStr != null) {
                    ServerCache.cacheServerInteraction(url, xmlStr, (getCachePolicyFromURL(url) + System.currentTimeMillis()));
                }

            }
            return xmlStr;
        } else {
            return getResponseFromServer(url);
        }
    }

    /**
     * Returns a duration, not a timestamp, and 0 for other paths; getServerResponseAsString calls
     * it only for cachable URLs.
     */
    private static long getCachePolicyFromURL(URL url) {
        if (url != null && url.getPath().contains("RefineSettings.action")) {
            Log.i(TAG , "Cache policy:"+ONE_DAY);
            return ONE_DAY;
        } else if (url != null && url.getPath().contains("OfficeAgentRefine.action")) {
            Log.i(TAG , "Cache policy:"+ONE_DAY);
            return ONE_DAY;
        }
        Log.i(TAG , "Cache policy:nil");
        return 0;
    }

    /**
     * A null builder yields a null Document; the text is turned into UTF-8 bytes for the parser.
     */
    public static Document convertToDocumentObj(StringBuilder xmlResp) throws ParserConfigurationException, FactoryConfigurationError, SAXException, IOException {
        Document doc = null;
        if (xmlResp != null) {
            InputStream is = new ByteArrayInputStream(xmlResp.toString().getBytes("UTF-8"));
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities where the parser allows turning them off
            try {
                // If the factory rejects these features, the warning is logged and parsing goes
                // ahead with the factory's defaults.
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                Log.w(TAG, "External entity features not supported", e);
            }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(is);
        }
        return doc;
    }

    /**
     * The given URL must already contain a query string, because every parameter is appended with
     * '&'.
     */
    public static StringBuilder getResponseFromServer(URL url) throws Exception {

        StringBuilder xmlStr = null;
        StringBuilder urlStringBuffer = new StringBuilder(url.toString());

        // Passing the Device Lat & Lon
        Location location = GPSManager.getCurrentLocation();
        // Location is added only when GPSManager has one; the platform parameter is always
        // appended.
        if (location != null) {
            urlStringBuffer.append("&deviceLat=").append(location.getLatitude());
            urlStringBuffer.append("&deviceLon=").append(location.getLongitude());

        }
        urlStringBuffer.append("&platform=Android");
        String requestURL = ProjectUtil.encode(urlStringBuffer.toString());
        CrashReporter.logCrashLyticsLog("Network Activity");
        CrashReporter.logCrashLyticsLog(requestURL);
        Log.i("URL", requestURL);
        long startTime = System.currentTimeMillis();

        Log.d(TAG, "getServerResponseNew: starting with okhttp");
        Response okHttpResponse = null;
        Request.Builder builder = null;
        // Each attempt rebuilds the request, so the headers pick up the latest cookie and token
        // preferences. An IOException on the first or second attempt is swallowed and retried; on
        // the third it is logged and rethrown. A non-success status also moves on to the next
        // attempt, and if all three get one, the last response is still read below.
        for(int i=0; i<RETRY_LIMIT;i++) {
            try {
                builder = new Request.Builder().url(requestURL);
                // An empty Cookie header is sent when no cookie is held.
                builder.header("Cookie", DataProvider.cookie != null ? DataProvider.cookie : "");
                String tgt = ProjectUtil.readPrefStringParam(ProjectUtil.appContext, "tgt");
                String st = ProjectUtil.readPrefStringParam(ProjectUtil.appContext, "st");
                if (tgt != null) {
                    builder.header("X-LORRANIX-TGT", tgt);
                }
                if (st != null) {
                    builder.header("X-LORRANIX-ST", st);
                }
                builder.addHeader("Accept-Language", ProjectUtil.getAppLocale());
                Request okHttpRequest = builder.build();

                // Blocking call
                Log.d(TAG,"getServerResponseNew: Sending okhttp request!");
                // Closes the previous attempt's response before replacing it, which releases its
                // connection.
                if (okHttpResponse != null) {
                    okHttpResponse.close();
                }
                okHttpResponse = ProjectUtil.getOkHttpInstance().newCall(okHttpRequest).execute();
                if (okHttpResponse.isSuccessful()) {
                    // Overwrites the stored cookie on each success, with null if the response had
                    // no Set-Cookie header.
                    DataProvider.cookie = okHttpResponse.header("Set-Cookie");
                    Log.i("URL Cookie", DataProvider.cookie != null ? "received" : " ");
                    CrashReporter.logCrashLyticsLog("Connection Time:" + (System.currentTimeMillis() - startTime) + " milli seconds");
                    break;
                }
            } catch (IOException e) {
                if(i>=RETRY_LIMIT-1) {
                    CrashReporter.logCrashLyticsLog("Server Connection failed: " + CrashReporter.getStackTrace(e));
                    throw e;
                }
            }
        }

        // The session id is captured only while none is known, from the first response that
        // follows; clientVariables then maps {jsessionid} to jsessionid= plus that value.
        if ((DataProvider._jsessionid == null || DataProvider._jsessionid.length() == 0) && okHttpResponse != null) {
            String cookie = okHttpResponse.header("jsessionid");
            DataProvider._jsessionid = cookie;
            if (cookie != null)
                DataProvider.clientVariables.put("{jsessionid}", "jsessionid=" + cookie);
        }

        if (okHttpResponse != null) {
            Log.d(TAG,"getServerResponseNew: okhttp received and it was not null!");
            new Persister();
            try {
                // Reads the whole body into memory; a read failure is logged and rethrown rather
                // than returning partial data.
                xmlStr = new StringBuilder(okHttpResponse.body().string());
                CrashReporter.logCrashLyticsLog("Activity Time:" + (System.currentTimeMillis() - startTime) + " milli seconds");
            } catch (Exception e) {
                CrashReporter.logCrashLyticsLog("Data read failed: " + CrashReporter.getStackTrace(e));
                throw e;
            }
        } else {
            return (null);
        }

        return xmlStr;
    }
}
