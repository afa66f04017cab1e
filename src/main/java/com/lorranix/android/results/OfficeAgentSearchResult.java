/*
 * Shows a paged list of offices or agents found by a server search, with the mode extra choosing
 * which. onCreate either uses a Response cached in DataDictionary under the chacheParam key or
 * fetches one through fetchServerData, which may first ask the user to choose among several
 * matching addresses. setupScreen then shows a no-results alert, opens a single result's web page,
 * or builds the list with OfficeAgentsAdapter. getSearchParams rebuilds each request from the
 * intent extras plus the mutable search fields, and sorting and the footer's next-page button both
 * reuse it. A background thread pops image holders from a shared stack and refreshes the list
 * after each bitmap arrives.
 */
package com.lorranix.android.results;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.results.adapters.MultiAddressAdapter;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Addresses;
import com.lorranix.android.xml.Agent;
import com.lorranix.android.xml.AgentsList;
import com.lorranix.android.xml.Office;
import com.lorranix.android.xml.OfficeList;
import com.lorranix.android.xml.PropImagesPot;
import com.lorranix.android.xml.Response;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class OfficeAgentSearchResult extends AppActivity implements View.OnClickListener {
	private Response pageData = null;
	protected SearchProvider server = null;
	private static final int MENU_HOME = 4;
	private static final int MENU_SORT = 3;

	/**
	 * One-based index of the first result on the current page; it is sent as startindex and
	 * advanced by resultSize on each next page, so 1 becomes 11, then 21.
	 */
	private int startIndex = 1;
	/**
	 * Sort code sent as sortType: -1 means none and is left out of the request, while 1, 2 and 3
	 * come from the sort dialog.
	 */
	private int sortType = -1;
	/**
	 * Page size sent as resultsize; it also caps the number shown on the "load more" button.
	 */
	private int resultSize = 10;
	String officeName = "";
	String address = "";
	String latitude = "";
	String longitude = "";
	String fName = "";
	String lName = "";
	String street = "";
	String zip = "";
	String city = "";
	String state = "";
	String number = "";
	ListView list = null;
	public static final int RESULTS_MODE_AGENT = 0;
	public static final int RESULTS_MODE_OFFICE = 1;

	/**
	 * Chooses office or agent handling throughout; it is read from the mode extra, and a missing
	 * extra gives 0, the agent mode.
	 */
	int mode = RESULTS_MODE_AGENT;
	OfficeAgentsAdapter adapter = null;
	protected AlertDialog dialog = null;
	View footer = null;
	TextView countText = null;
	Button nextPageButton = null;

	/**
	 * Filled on the UI thread by initiatePhotoDownload and drained by the downloader thread, which
	 * pops under a lock on this stack; being a stack, the last queued holder is fetched first.
	 */
	private Stack<PropImagesPot> imageDownloadRequest = new Stack<PropImagesPot>();
	Thread imageDownloader = null;

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		CrashReporter.Log("LOW MEMORY CALLED");
	}

	@Override
	public void onStart() {
		super.onStart();
		// The session may continue for 30 × 60 × 1000 = 1,800,000 ms, that is 30 minutes, after
		// the activity stops.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		FlurryAgent.setContinueSessionMillis(30 * 60 * 1000);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	/**
	 * Queues the image holder of every office or agent in the current page data that has one, then
	 * starts a download thread only if something was queued.
	 */
	private void initiatePhotoDownload() {
		List<?> list = null;
		if (mode == OfficeAgentSearchResult.RESULTS_MODE_OFFICE) {
			OfficeList ofList = (pageData != null ? pageData.getOffices()
					: null);
			if (ofList != null)
				list = ofList.getOfficeList();

			if (list != null) {
				Iterator<Office>it = ((List<Office>) list).iterator();
				while (it.hasNext()) {
					Office ofc = it.next();
					PropImagesPot pimages = ofc.getOfficeImages();
					if (pimages != null) {
						imageDownloadRequest.push(pimages);
					}
				}
			}
		} else {
			AgentsList alist = (pageData != null ? pageData.getAgents() : null);
			if (alist != null)
				list = alist.getList();

			if (list != null) {
				Iterator<Agent> it = ((List<Agent>) list).iterator();
				while (it.hasNext()) {
					Agent ag = it.next();
					PropImagesPot pimages = ag.getAgentImages();
					if (pimages != null) {
						imageDownloadRequest.push(pimages);
					}
				}
			}
		}
		
		if (!imageDownloadRequest.empty() ) {
				downloadInNewThread();
				
		}
	}
	
	// Downloads the queued images and refreshes the list after each loaded image.
	private synchronized void downloadInNewThread() {
			imageDownloader = new Thread(new Runnable() {

			@Override
			public void run() {
				int imageWidth = ProjectUtil.getPixels(170);
				// The size check is repeated under the lock before popping, so an empty stack ends
				// the loop instead of throwing.
				while ( imageDownloadRequest.size() > 0 ) {
					PropImagesPot pot;
					synchronized (imageDownloadRequest) {
						if (imageDownloadRequest.empty()) break;
						pot = imageDownloadRequest.pop();
					}
					// Requests the first image at the width returned by getPixels(170); a null
					// bitmap skips the refresh and the loop moves on.
					Bitmap bm = pot.getImageAt(0,imageWidth);
					if (bm != null) {
						// Adapter notifications have to run on the UI thread, so the refresh is
						// posted there from the worker.
						runOnUiThread(new Runnable() {
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}					
				}
				
			}	
		});
		imageDownloader.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// special handle for search results.
		if (SearchRunnable.isServerCallActive) {
			return false;
		}
		
		menu.add(0, MENU_SORT, 4, "Sort results").setIcon(R.drawable.menu_sort);
		menu.add(0, MENU_HOME, 6, "Home").setIcon(R.drawable.menu_home);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Delegates to handleOptionsItemSelection so the menu ids can also be handled from an int.
		return handleOptionsItemSelection(item.getItemId());
	}

	protected boolean handleOptionsItemSelection(int id) {
		switch (id){
		case MENU_SORT:
			showSortDialog();
			return true;
		case MENU_HOME:
			ProjectUtil.goHome(this);
			return true;
		default:
			return false;	
		}
	}
	
	/**
	 * Offers name ascending and descending, plus Distance only when both latitude and longitude
	 * are non-empty, because distance needs a known position.
	 */
	private void showSortDialog() {
		
		final String[] items;
		
		// The label prefix is the office text in office mode and the last-name text in agent mode.
		String str = (mode == RESULTS_MODE_OFFICE ? getString(R.string.office_str):getString(R.string.last_str) );
		// Maps each label shown back to its sort code, so the clicked item's text finds the code;
		// items and ids must use the same strings.
		final HashMap<String, Integer> ids = new HashMap<String, Integer>();
		ids.put( str + getString(R.string.name_asc) , 1); //Name ascending
		ids.put( str + getString(R.string.name_desc) , 2); //name desending

		if (latitude!= null && latitude.length() > 0 && longitude != null && longitude.length() > 0) {
			items = new String[]{str + getString(R.string.name_asc) , str + getString(R.string.name_desc), "Distance"};
			ids.put( "Distance" , 3);
		} else {
			items = new String[]{str + getString(R.string.name_asc) , str + getString(R.string.name_desc)};
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle(R.string.sort_results);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	dialog.cancel();
		    	sortType = ids.get(items[item]).intValue();
		    	Map<String, Object> params = getSearchParams();
		    	// A new sort always asks for the first page again, whatever page was showing.
		    	params.put("startindex", 1);
		    	fetchServerData(params);
		    }
		});
		
		builder.setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Gets the shared SearchProvider that both fetchServerData and nextPage use for their
		// requests.
		server = SearchProvider.getInstance();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mode = bundle.getInt("mode");
			// getString returns null for a missing key, which is why every later use of these
			// fields checks for null as well as for empty.
			latitude = bundle.getString("latitude");
			longitude = bundle.getString("longitude");
			officeName = bundle.getString("officename");
			address = bundle.getString("address");
			fName = bundle.getString("fName");
			lName = bundle.getString("lName");
			street = bundle.getString("street");
			zip = bundle.getString("zip");
			city = bundle.getString("city");
			state = bundle.getString("state");
			number = bundle.getString("number");
		}

		// The footer is inflated once and kept, because setupScreen may attach it to a fresh list
		// each time it runs.
		footer  = (View.inflate(this, R.layout.search_list_footer, null));
		countText = (TextView)footer.findViewById(R.id.countText);
		nextPageButton = (Button)footer.findViewById(R.id.nextPageButton);
		nextPageButton.setOnClickListener(this);
		
		footer.findViewById(R.id.disclimerLogo).setVisibility(View.INVISIBLE);
		footer.findViewById(R.id.courtesyText).setVisibility(View.INVISIBLE);
		

		Intent i = getIntent();
		// The key names a Response kept in DataDictionary; when one is found the screen is shown
		// at once without a server call.
		String chachekey = i.getStringExtra("chacheParam");
		pageData = (Response) DataDictionary.getInstance().getData(chachekey);
		
        if (ProjectUtil.isAppKilled(this)) return;

		Map<String, Object> params = getSearchParams();

		// With no cached data the screen shows nothing until the fetch finishes and setupScreen or
		// the address dialog runs.
		if(pageData == null) {
			fetchServerData(params);
		} else {
			setupScreen();
		}
	}

	/**
	 * Sends params to the office or agent search action; doneLoading shows any error message,
	 * otherwise stores the response, resets paging to 1 and shows either the address choice or the
	 * results. A null response leaves the screen as it was.
	 */
	protected void fetchServerData(final Map<String, Object> params) {
		
		new SearchRunnable(this, 1,"Retrieving...") {
			Response serverResponse = null;

			@Override
			protected void doneLoading() {
				if (serverResponse != null) {
					// The xml Error type is fully qualified so it is not confused with
					// java.lang.Error.
					com.lorranix.android.xml.Error err = serverResponse.getError();
					String emsg = (err != null ? err.getErrorMessage() : null);
					if (emsg != null && emsg.length() > 0) {
						showError(emsg);
					} else {
						pageData = serverResponse;
						// A new search or sort shows its first page, so paging starts again from 1.
						startIndex = 1;
						Addresses addr = null;
						if (pageData != null) {
							addr = pageData.getAddresses();
						}
						if (addr == null) {
							setupScreen();
						} else {
							setupaaAddressSelectionScreen(addr);
						}
					}
				}
			}

			@Override
			protected void doSearch() {
				if (mode == OfficeAgentSearchResult.RESULTS_MODE_OFFICE) {
					serverResponse = server.getOfficeAgentList("OfficeSearch.action", params);
				} else {
					serverResponse = server.getOfficeAgentList("AgentSearch.action", params);
				}
			}
		}.go();

	}
	
	/**
	 * Shows a non-cancelable list of candidate addresses; with a null or empty list nothing is
	 * shown. The dialog is kept in the field so the item click can close it.
	 */
	private void setupaaAddressSelectionScreen(Addresses addresses) {
		final List<Address> addressList = (addresses != null ? addresses.getAddressList() : null);
		int addressSize = (addressList != null ? addressList.size() : 0);
		if (addressSize > 0) {
			View content = View.inflate(this, R.layout.address_selection_screen, null);
			ListView addrList = (ListView)content.findViewById(R.id.addressList);
			MultiAddressAdapter adp = new MultiAddressAdapter(addressList);
			addrList.setAdapter(adp);
			addrList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Address address  = (Address)(parent.getItemAtPosition(position));
					dialog.cancel();
					// Clearing the coordinates makes getSearchParams drop them, so the new search
					// uses only the chosen address text.
					latitude = "";
					longitude = "";
					OfficeAgentSearchResult.this.address = address.toString();
					Map<String, Object> params = getSearchParams();
					fetchServerData(params);
				}
	        });
		
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
			builder.setIcon(R.drawable.icon);
			builder.setTitle(R.string.select_address);
			builder.setView(content);
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// Cancelling the address choice closes the whole results screen, since no
					// search can go on without an address.
					finish();
				}
			});
		
			dialog = builder.create();
			dialog.show();		
		}		
	}
	
	/**
	 * Builds a new map for each request: it copies every intent extra, removes keys this screen
	 * manages itself, then adds each non-empty field. A field added later replaces a copied extra
	 * of the same key, as the address chosen from the dialog does.
	 */
	protected Map<String, Object> getSearchParams() {
		Map<String, Object> params = new HashMap<String, Object>();
		// The search screen's refine values and country go with every fetch, so a sort keeps them.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) params.put(key, extras.get(key));
			// Removing latitude and longitude here lets the fields decide; after an address is
			// chosen they are empty, so the original coordinates from the extras are not sent.
			params.keySet().removeAll(Arrays.asList("mode", "chacheParam", "latitude", "longitude"));
		}
		
		if (latitude != null && latitude.length() > 0) {
			params.put("latitude", latitude);
		}
		if (longitude != null && longitude.length() > 0) {
			params.put("longitude", longitude);
		}		
		// Office mode sends the office name only, and agent mode sends first and last names only.
		if (mode == RESULTS_MODE_OFFICE) {
			if (officeName != null && officeName.length() > 0) {
				params.put("officename", officeName);
			}
		} else {
			if (fName != null && fName.length() > 0) {
				params.put("fName", fName);
			}
			if (lName != null && lName.length() > 0) {
				params.put("lName", lName);
			}
		}
		if (address != null && address.length() > 0) {
			params.put("address", address);
		}
		
		if (number != null && number.length() > 0)  {
			params.put("number", number);
		}
		if (street != null && street.length() > 0)  {
			params.put("street", street);
		}
		if (zip != null && zip.length() > 0)  {
			params.put("zip", zip);
		}
		
		if (city != null && city.length() > 0)  {
			params.put("city", city);
		}
		if(state!=null && state.length() >0)  {
			params.put("state", state);
		}
		
		params.put("resultsize", resultSize);
		// Callers may override startindex afterwards: sorting sets 1 and nextPage sets startIndex
		// plus resultSize.
		params.put("startindex", startIndex);
		if (sortType > 0) params.put("sortType", sortType);
		params.put("showJSON", false);
		return params;
	}

	/**
	 * When results are already on screen the message is a toast, so the list stays usable; with no
	 * data yet an alert dialog is shown instead.
	 */
	protected void showError(String emsg) {
		if (pageData != null) {
			Toast.makeText(this, emsg, Toast.LENGTH_LONG).show();	
		} else {
			ProjectUtil.doAlertDialog(emsg, this, true);	
		}
	}

	/**
	 * Counts the results for the current mode: zero shows a no-results alert, exactly one opens
	 * that result's web page and closes this screen, and more builds the list. nextPage calls this
	 * again after merging, so the list and adapter are rebuilt over the merged data.
	 */
	private void setupScreen() {
		int size = 0;
		if (mode == RESULTS_MODE_OFFICE) {
			OfficeList ofList = (pageData != null ? pageData.getOffices()
					: null);
			List<Office> oList = (ofList != null ? ofList.getOfficeList()
					: null);
			size = (oList != null ? oList.size() : 0);

		} else {

			AgentsList alist = (pageData != null ? pageData.getAgents() : null);
			List<Agent> oList = (alist != null ? alist.getList() : null);
			size = (oList != null ? oList.size() : 0);
		}

		if (size == 0) {
			ProjectUtil.doAlertDialog(getString(R.string.no_results), this, true);
		} else if (size == 1) {
			String url = null;
			if (mode == RESULTS_MODE_OFFICE) {
				OfficeList ofList = (pageData != null ? pageData.getOffices()
						: null);
				Office office = (Office)ofList.getOfficeList().get(0);
				url = office.getWebURL();
			} else {
				AgentsList alist = (pageData != null ? pageData.getAgents()
						: null);
				Agent agent = alist.getList().get(0);
				url = agent.getWebURL();
			}
			// With a null URL no page is opened and the single result is not shown as a list
			// either.
			if (url != null) {
				Intent i = new Intent();
				i.setClassName(this, ProjectUtil.getWebViewActivityClass());
				i.putExtra("url", url);
				i.putExtra("popup", "true");
				i.putExtra("area", false);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		} else {
			setContentView(R.layout.office_agent_list);
			list = (ListView) findViewById(R.id.resultList);

			adapter = new OfficeAgentsAdapter(mode);


			updateFooter();
			
			// On a rebuild the footer still belongs to the previous list, and a view can have only
			// one parent, so it is detached before being added again.
			if (footer.getParent() instanceof ViewGroup) {
				((ViewGroup) footer.getParent()).removeViewInLayout(footer);
			}
			list.addFooterView(footer);
			
			list.setAdapter(adapter);
			// A cache color hint of 0 makes the list draw rows over a transparent background while
			// scrolling.
			list.setCacheColorHint(0);
			list.setOnItemClickListener(new OfficeAgentItemListener());
			
			// Runs after the adapter is set, because the downloader thread refreshes that adapter
			// after each image.
			initiatePhotoDownload();
		}
	}

	/**
	 * Compares the loaded count with the server's total count. With 10 loaded of 25, 15 remain,
	 * more than resultSize 10, so the button offers 10; after the next page 20 are loaded, 5
	 * remain and it offers 5. When all are loaded the button is hidden.
	 */
	protected void updateFooter() {
		int totalResult;
		int retResult;
		
		if (mode == RESULTS_MODE_OFFICE) {
			OfficeList ofList = (pageData != null ? pageData.getOffices()
					: null);
			
			totalResult = ((ofList != null ? ofList.getCount(): 0));
			retResult = (ofList != null ? ofList.getTotalCount(): 0);

		} else {

			AgentsList alist = (pageData != null ? pageData.getAgents() : null);

			totalResult = ((alist != null ? alist.getCount(): 0));
			retResult = (alist != null ? alist.getTotalCount(): 0);

		}
		
		if (totalResult < retResult) {
			nextPageButton.setVisibility(View.VISIBLE);
			int size  = retResult - totalResult;
			String str = null;
			if (size > resultSize){ 
				str = " " + getString(R.string.load_str) + " " + resultSize + " " + getString(R.string.more_str);
			} else {
				str = " " + getString(R.string.load_str) + " " + size + " " + getString(R.string.more_str);
			}
			nextPageButton.setText(str);
		} else {
			nextPageButton.setVisibility(View.GONE);						
		}
		
		// The "viewing N of M" text shows only when something is loaded; for 10 of 25 it reads
		// viewing 10 of 25.
		if (totalResult > 0) {
			countText.setText(" " + getString(R.string.viewing_str) + " " + totalResult + "  " + getString(R.string.of_str)
				+ " " + retResult);
		


		countText.setVisibility(View.VISIBLE);
		} else {
			countText.setVisibility(View.GONE);
		}
	}

	/**
	 * Registered only on the footer's next-page button, so other views are ignored.
	 */
	public void onClick(View view) {
		if (view.getId() == R.id.nextPageButton) {
			nextPage();
		} 
	}

	/**
	 * Requests the page after the current one, e.g. startindex 11 when startIndex is 1 and
	 * resultSize is 10, then appends the new items to the lists in pageData and adds their count
	 * before rebuilding the screen.
	 */
	private void nextPage() {
		final Map<String, Object> params = getSearchParams();
		params.put("startindex", startIndex+resultSize);

		new SearchRunnable(this, 1,getString(R.string.fetch_info)) {
			Response serverResponse = null;
			@Override
			protected void doneLoading() {
				if (serverResponse != null) {
					com.lorranix.android.xml.Error err = serverResponse.getError();
					String emsg = (err != null ? err.getErrorMessage() : null);
					if (emsg != null && emsg.length() > 0) {
						showError(emsg);
					} else {

						if (mode == RESULTS_MODE_OFFICE) {
							OfficeList nextList =(serverResponse != null ? serverResponse.getOffices():null);
							if (nextList != null) {
								OfficeList ofList = pageData.getOffices();
								// The adapter's getCount reads this stored count, so it has to
								// grow with the list or the new rows would not be shown.
								ofList.setCount(ofList.getCount()+nextList.getCount());						
								List<Office> list = ofList.getOfficeList();
								List<Office> nextList1 = nextList.getOfficeList();
								if (nextList1 != null) list.addAll(nextList1);
								nextList.setOfficeList(list);
								adapter.notifyDataSetChanged();
							}

						} else {
							AgentsList nextList =(serverResponse != null ? serverResponse.getAgents():null);
							if (nextList != null) {
								AgentsList alist = pageData.getAgents();
								alist.setCount(alist.getCount()+nextList.getCount());						
								List list = alist.getList();
								List<Agent> nextList1 = nextList.getList();
								if (nextList1 != null) list.addAll(nextList1);
								nextList.setList(list);
								adapter.notifyDataSetChanged();
							}
						}
						
						// startIndex advances only after a successful merge, so a failed request
						// leaves paging where it was and the button asks for the same page again.
						startIndex += resultSize;
						setupScreen();
						// After the rebuild the list scrolls to the position equal to the new
						// startIndex, near the first newly loaded row.
						list.setSelection(startIndex);
					}
				}
			}

			@Override
			protected void doSearch() {
				if (mode == OfficeAgentSearchResult.RESULTS_MODE_OFFICE) {
					serverResponse = server.getOfficeAgentList("OfficeSearch.action", params);
				} else {
					serverResponse = server.getOfficeAgentList("AgentSearch.action", params);
				}
				
			}
		}.go();
	}

	/**
	 * Opens the web page of the tapped row, using the Office or Agent that fillView stored as the
	 * view's tag. The footer has no tag, so tapping it opens nothing here; unlike the
	 * single-result case this screen stays open.
	 */
	class OfficeAgentItemListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			String url = null;
			if (mode == RESULTS_MODE_OFFICE) {
				Office office = (Office)(view.getTag());
				url = (office != null ? office.getWebURL() : null);
			} else {
				Agent agent = (Agent)(view.getTag());
				url = (agent != null ? agent.getWebURL() : null);
			}
			
			if (url != null) {
				Intent i = new Intent();
				i.setClassName(OfficeAgentSearchResult.this, ProjectUtil.getWebViewActivityClass());
				i.putExtra("url", url);
				i.putExtra("popup", "true");
				i.putExtra("area", false);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		}
	}

	/**
	 * Shows rows for the page data present when it is built; it keeps references to pageData's
	 * lists, so rows appended to them appear after notifyDataSetChanged.
	 */
	class OfficeAgentsAdapter extends BaseAdapter {
		int mode = RESULTS_MODE_AGENT;

		Bitmap noAgentPhoto = null;
		Bitmap noOfficePhoto = null;
		OfficeList ofList = null;
		AgentsList aList = null;
		List<Office> officeList = null;
		List<Agent> agentList = null;

		OfficeAgentsAdapter(int mode) {
			this.mode = mode;

			if (mode == RESULTS_MODE_OFFICE) {
				ofList = (pageData != null ? pageData.getOffices() : null);
				officeList = (ofList != null ? ofList.getOfficeList() : null);
				// The placeholder bitmap is decoded once per adapter and is shown for every item
				// that has no image holder.
				noOfficePhoto = BitmapFactory.decodeResource(
						getResources(), R.drawable.no_office_photo);
			} else {
				aList = (pageData != null ? pageData.getAgents() : null);
				agentList = (aList != null ? aList.getList() : null);
				noAgentPhoto = BitmapFactory.decodeResource(
						getResources(), R.drawable.no_agent_photo);
			}
			
		}

		@Override
		public int getCount() {
			int sz = 0;
			if (mode == RESULTS_MODE_OFFICE) {
				sz = (ofList != null ? ofList.getCount() : 0);
			} else {
				sz = (aList != null ? aList.getCount() : 0);
			}
			return sz;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				Context context = parent.getContext();
				view = View.inflate(context, R.layout.office_agent_list_item,null);
			} else {
				view = convertView;
			}
			fillView(position, view);
			return view;
		}

		/**
		 * A missing image holder shows the no-photo bitmap; a holder whose bitmap is not ready
		 * shows the downloading image and the progress bar until the download thread refreshes the
		 * list. The item is stored as the view's tag for the click listener.
		 */
		private void fillView(int position, View view) {

			ImageView imageView = (ImageView) view.findViewById(R.id.photo);
			TextView distance = (TextView) view.findViewById(R.id.distance);
			TextView title1 = (TextView) view.findViewById(R.id.title1);
			TextView title2 = (TextView) view.findViewById(R.id.title2);
			TextView address = (TextView) view.findViewById(R.id.address);

			Bitmap bm = null;
			PropImagesPot pot = null;
			if (mode == RESULTS_MODE_OFFICE) {
				// Office rows have no second title, so it is hidden; agent rows show the office
				// name there.
				title2.setVisibility(View.GONE);

				Office office = officeList.get(position);
				pot = (office != null ? office.getOfficeImages() : null);
				
				bm = (pot != null ? pot.getImageAt(0, false, ProjectUtil.getPixels(65)) : null);
				
				if (pot == null) {
					bm = noOfficePhoto;					
				}

				if (bm != null) {
					view.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
					imageView.setImageBitmap(bm);
				} else {
					imageView.setImageResource(R.drawable.downloading_new);
					view.findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
				}

				// The distance label is hidden when the item has no distance text, e.g. when the
				// search had no coordinates.
				String distanceStr = (office != null ? office.getDistance() : null);
				if (distanceStr != null && distanceStr.length() > 0) {
					distance.setText(distanceStr);
					distance.setVisibility(View.VISIBLE);
				} else {
					distance.setVisibility(View.GONE);
				}

				title1.setText(office != null ? office.getOfficeName() : "");
				Address addr = office != null ? office.getAddress() : null;
				address.setText(addr != null ? addr.toString() : "");
				view.setTag(office);
			} else {
				// Rows are recycled between modes' shared layout, so visibility is set explicitly
				// each time instead of relying on the row's previous state.
				title2.setVisibility(View.VISIBLE);
				Agent agent = agentList.get(position);
				pot = (agent != null ? agent.getAgentImages() : null);
				bm = ((pot != null) ? pot.getImageAt(0, false, ProjectUtil.getPixels(65)) : null);
				if (pot == null) {
					bm = noAgentPhoto;					
				}
				if (bm != null) {
					view.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
					imageView.setImageBitmap(bm);
				} else {
					imageView.setImageResource(R.drawable.downloading_new);
					view.findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
				}

				String distanceStr = ((agent != null) ? agent.getDistance() : null);
				if (distanceStr != null && distanceStr.length() > 0) {
					distance.setText(distanceStr);
					distance.setVisibility(View.VISIBLE);
				} else {
					distance.setVisibility(View.GONE);
				}
				title1.setText(agent != null ? agent.getAgentName() : "");
				title2.setText(agent != null ? agent.getOfficeName() : "");

				Address addr = agent != null ? agent.getAddress() : null;
				address.setText(addr != null ? addr.toString() : "");

				view.setTag(agent);
			}
		}
	}
}
