/*
 * Groups city names by their first character and shows one sorted summary row per letter. Choosing
 * a row stores the cities under that letter in _results. nextScreen then passes them to
 * CommunityLetterList and carries the featuredListings extra over.
 */
package com.lorranix.android.search;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CommunityCityList extends ListSelectionAction {
	protected String _suffix;
	/**
	 * Maps each first character to the names that start with it, in input order.
	 */
	protected Map<Character,List<String>> _lettermap;
	private String[] _results;
	
	/**
	 * Word used in the summary rows. processResults calls this, so a subclass can override it to
	 * change the word.
	 */
	protected void setSuffix() {
		_suffix = "cities";
	}
	

	@Override
	protected void setTitle(TextView tv) {
	}

	@Override
	protected void nextScreen() {
		int featuredListings = getIntent().getIntExtra("featuredListings", 0);
		sendIntent("com.lorranix.android.search.CommunityLetterList","results",_results,"featuredListings",featuredListings);
	}
	protected void getServerString(String viewString) {
		// The first character of the chosen summary row is the letter key; this works because
		// getViewString returns the row unchanged.
		Character c = viewString.charAt(0);
		_results = new String[_lettermap.get(c).size()];
		_lettermap.get(c).toArray(_results);
	}
	/**
	 * Replaces _ajaxResults with the letter summaries, skipping null or empty names. Example:
	 * Austin, Albany and Boston give "A (2 cities)" and "B (1 cities)". Sorting the strings orders
	 * them by their leading letter.
	 */
	protected void processResults() {
		String[] results = _ajaxResults;

		_lettermap = new Hashtable<Character,List<String>>();
		setSuffix();

		for(int i = 0 ; i < results.length ; i ++ ) {
			if(results[i] == null || results[i].length()==0) continue;
			Character c = results[i].charAt(0);
			if (_lettermap.containsKey(c)) {
				_lettermap.get(c).add(results[i]);
			} else {
				List<String> list = new ArrayList<String>();
				list.add(results[i]);
				_lettermap.put(c, list);
			}
		}
		_ajaxResults = new String[_lettermap.size()];
		List<String> list;
		int count = 0;
		for(Character c : _lettermap.keySet()) {
				list = _lettermap.get(c);
				_ajaxResults[count] = c + " (" + list.size() + " " + _suffix +")";
				count++;			
		}
		Arrays.sort(_ajaxResults, 0,_ajaxResults.length);
	}
	protected String getViewString(String printString) {
		return printString;
	}
}
