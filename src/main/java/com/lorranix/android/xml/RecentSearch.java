/*
 * Extends a saved search with a local record id and a last-access time, defines equality by area
 * and application type, and orders instances newest first.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class RecentSearch extends SavedSearch implements Comparable<RecentSearch>{

	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Not annotated, so it is never read from the XML and is only set through setdBID.
	 */
	protected  long dBID;	
	@Element(name="lastAccess",required=false)
	protected long lastSearched;
	
	
	
	public long getdBID() {
		return dBID;
	}
	public void setdBID(long dBID) {
		this.dBID = dBID;
	}
	
	
	public long getLastSearched() {
		return lastSearched;
	}
	public void setLastSearched(long lastSearched) {
		this.lastSearched = lastSearched;
	}
	 
	
	public int hashCode(){
		return toString().hashCode();
	}
	public boolean equals(Object o){
		if (o==null){
			return false;
		}
		if(o == this){
			return true;
		}
		if(getClass() != o.getClass()){
			return false;
		}
		RecentSearch n = (RecentSearch)o;
		// Two searches are equal when their area matches exactly and their applicationType matches
		// ignoring case; dBID and lastSearched play no part.
		boolean val= n.area.equals(area) && n.applicationType.equalsIgnoreCase(applicationType);
		
		return val;
	}
	// Most recently searched first
	@Override
	public int compareTo(RecentSearch another) {
		long other = another.getLastSearched();
		// With this at 200 and another at 100 the result is -1, so this one sorts ahead of the
		// older one.
		return other > lastSearched ? 1 : (other < lastSearched ? -1 : 0);
	}
}
