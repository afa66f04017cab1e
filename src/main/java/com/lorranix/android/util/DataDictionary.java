/*
 * Single shared key-value store, created lazily on the first initiate or getInstance call, that
 * holds objects under the string keys declared here so different parts of the app can reach them.
 * reset empties it by swapping in a new map while keeping the same instance.
 */
package com.lorranix.android.util;

import java.util.HashMap;

public final class DataDictionary
{
  public final static String LOCATION_LIST             ="locationlist";
  public final static String RESULT_LIST               ="searchresults";
  public final static String PROP_DETAILS              ="details";
  public final static String SAVE_PROPERTY             ="saveprop";
  public final static String SAVE_SEARCH               ="savesearch";
  public final static String CACHE_PARAM_KEY           ="chacheParam";
  public final static String OFFICE_AGENT_SCREEN       ="officeagentScreenXML";
  public final static String FAV_LIST                  ="favResults";
  public final static String AGENT_OFFICE_LIST         ="agentofficeResults";
  public final static String REFINE_PARAMS             ="refineParams";
  public final static String PAGE_BRANDING             ="branding";
  
  static DataDictionary instance;
  private HashMap<String, Object> data = null;
  
  private DataDictionary()
  {  
    data= new HashMap<String, Object>();
  }
  
  public static void initiate()
  {
    instance= instance!=null?instance: new DataDictionary();
  }
  
  public static DataDictionary getInstance()
  {
    instance= instance!=null?instance: new DataDictionary();
    return instance;
  }
  
  public void reset()
  {
    data= new HashMap<String, Object>();
  }
  
  public boolean putData(String key,Object obj)
  {
    // Returns true only when the key already held a non-null value that has now been replaced; a
    // first put returns false.
    return data.put(key,obj)!=null;
  }
  
  public Object getData(String key)
  {
    return data.get(key);
  }
}
