/*
 * Keeps refine options in insertion order, finds one by position or by type, and carries a flag
 * for international apps.
 */
package com.lorranix.android.data;

import java.util.ArrayList;
import java.util.Arrays;

public class RefineSettings {
	
	private ArrayList<RefineOption>  refOptionsList ;
	public boolean isInternationalApp;
	
	public RefineSettings(){
		this.refOptionsList=new ArrayList<RefineOption>();
	}

	public void setAppInternational(boolean international){
		isInternationalApp=international;
	}
	
	public boolean isInternationalApp(){
		return this.isInternationalApp;		
	}
	
	public void addRefineOption(RefineOption refineOption){
		refOptionsList.add(refineOption);
	}
	
	public RefineOption getRefineOption(int itemPosition){
		
		// Any position outside 0..size-1 returns null instead of throwing.
		if(itemPosition< 0 || refOptionsList==null ||itemPosition> refOptionsList.size()-1)
			return null;
		return refOptionsList.get(itemPosition);
	}

	public RefineOption getRefineOption(String refineOpt){
		// The type match ignores case and the first option in insertion order wins; null or empty
		// input returns null.
		if(refineOpt!=null && refineOpt.length()>0){
		for (RefineOption optItem : refOptionsList) {
			if(optItem.type!=null  && optItem.type.equalsIgnoreCase(refineOpt))
				return optItem;
		}
		}
		return null;
	}
	
	public String[] getReineOptionValuesArray(String refineOpt){
		RefineOption refOpt= getRefineOption(refineOpt);
		if(refOpt!=null){
			ArrayList<String> values=refOpt.getValues();
			 String[] valRet= values.toArray(new String[values.size()]);
			 // Values are sorted in natural String order, so the result ignores the map's own
			 // ordering.
			 Arrays.sort(valRet);
			 return valRet;
		}
		return null;
	}
	
	/**
	 * @return the refOptionsList
	 */
	public ArrayList<RefineOption> getRefineOptions() {
		return refOptionsList;
	}
	
	
	/**
	 * Matching here is case-sensitive, unlike getRefineOption(String), and only the first match is
	 * removed.
	 */
	public void deleteRefineOptionByType(String type) {

		if (this.refOptionsList == null || type == null)
			return;

		for (RefineOption option : this.refOptionsList) {
			if (option.type.equals(type)) {
				this.refOptionsList.remove(option);

				// Returning right after remove is required, because continuing the for-each over a
				// list that has just changed would throw ConcurrentModificationException.
				return;
			}
		}
	}
	
	
}
