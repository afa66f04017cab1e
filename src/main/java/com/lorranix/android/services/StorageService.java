/*
 * Background service that saves one RecentSearch per intent, passed as a Serializable extra under
 * RECENTSEARCH_STRING_PARAM_KEY. It matches the search against the in-memory Recent Searches list
 * in ProjectUtil.searches: a match is updated in the database under the stored entry's id, while a
 * new search is inserted and appended to the list. The DBhelper is created in onCreate and dropped
 * in onDestroy.
 */
package com.lorranix.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.lorranix.android.db.DBhelper;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.RecentSearch;

import java.util.List;

public class StorageService extends IntentService
{
  public final static String  RECENTSEARCH_STRING_PARAM_KEY="recent";
  
  DBhelper db = null;
  
  public StorageService(String name) 
  {
    super(name);
  }

  public StorageService()
  {
    super("StorageService");
  }
  
  @Override
  public void onCreate() 
  {
    super.onCreate();
    db= DBhelper.getNewInstace(this);
  }

  @Override
  public void onDestroy() 
  {
    db=null;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) 
  {
    RecentSearch search = (RecentSearch)intent.getExtras().getSerializable(RECENTSEARCH_STRING_PARAM_KEY);
    try
    {
      List<RecentSearch> recent = (List<RecentSearch>) ProjectUtil.searches.get("Recent Searches");
      if(recent.contains(search))
      {
        for(RecentSearch tmp : recent)
        {
          if(tmp.equals(search))
          {
            // Copies the database id from the equal stored entry so updateSearch targets that
            // existing row.
            search.setdBID(tmp.getdBID());
            break;
          }
        }
        db.updateSearch(search);
      }
      else
      {
        db.insertSearch(search);
        recent.add(search);
      }
    }
    catch(Exception e)
    {
      
      // Failures inside the try, such as a missing Recent Searches list, are logged and dropped so
      // the intent ends quietly.
      Log.i("AddressValidateAndSearch", "Fail to insert the RecentSearch",e);
    }
  }
}
