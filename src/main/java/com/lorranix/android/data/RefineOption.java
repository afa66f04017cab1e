/*
 * Holds one refine filter: a label, type and name, plus a SortableValueMap from option keys to
 * display values. The user's choice sits in the public selectedItemPosition and selectedItemKey
 * fields, which no method here updates. Lookups work by key, by value, or by position in the map's
 * iteration order.
 */
package com.lorranix.android.data;

import com.lorranix.android.util.SortableValueMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RefineOption implements Serializable {
	
	 
	private static final long serialVersionUID = 1L;
	 
	public String label,type,name; 
	public int selectedItemPosition;
	public String selectedItemKey;
	 SortableValueMap<String, String> map ;
	 /**
	  * Label, type and name start empty; d is the flag handed to SortableValueMap.
	  */
	 public RefineOption(boolean d){
		 this("","","",d);
	 }
 
	public RefineOption(String label, String type,String name , boolean sored) {
		super();
		this.label = label;
		this.type = type;
		this.name = name;
		this.map= new SortableValueMap<String, String>(sored);
	} 
	
	/**
	 * @return the map
	 */
	public SortableValueMap<String, String> getMap() {
		return map;
	}
	
	public void delete(String o) {
		this.map.remove(o);
	}
	
	public int getSize() {
		int size = 0;
		if(this.map != null){
			size = map.size();
		}
		return size;
	}
	
	public int getSelectedIndex(){
		return this.selectedItemPosition;
	}
	
	public String getSelectedItemKey(){
		return this.selectedItemKey;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		
		return name;
	}
	
	/**
	 * @return the label
	 */
	public String getLabel() {
		
		return label;
	}
	
	public void addKeyVal(String key, String value) {
		map.put(key, value);
	}
	
	
	public ArrayList<String> getValues(){
		return new ArrayList<String>(map.values());
	}
	
	public ArrayList<String> getKeys(){
		return new ArrayList<String>(map.keySet());
	}
	
	/**
	 * Each call copies all values into a new list and indexes it, so the position follows the
	 * map's current iteration order and an out-of-range itemPos throws IndexOutOfBoundsException.
	 */
	public String getValue(int itemPos){
		return new ArrayList<String>(map.values()).get(itemPos);
	}
	
	public String getKey(int itemPos){
		return new ArrayList<String>(map.keySet()).get(itemPos);
	}
	
	
	public String getValue(String key){
		return (String)map.get(key);
	}
	
	public void sortRefineData(){
		 map.sortByValue();
	}
	
	/**
	 * Scans keys in iteration order and returns the first whose value equals val, or an empty
	 * string when none matches or map is null. For {a=Yes, b=Yes} with val Yes, the result is
	 * whichever of a and b iterates first.
	 */
	public String getKeyByVal(String val){
		String selectedKey = "";
		Set<String> keys = null;
		if(map != null){
			keys = map.keySet();
		}
		Iterator<String> keysItr = null;
		if(keys != null){
			keysItr = keys.iterator();
		}
		if(keysItr != null){
			while (keysItr.hasNext()) {
				String key = (String) keysItr.next();
				if(val.equals(map.get(key))){
					selectedKey = key;
					break;
				}
			}
		}
		return selectedKey;
	}
	
	/**
	 * Despite the parameter name, this looks the argument up among the keys and returns its
	 * position in entrySet iteration, or -1 if absent. For example, keys k1, k2, k3 with value k2
	 * give 1.
	 */
	public int getValueIndex(String value){
		int index = -1;
		if(map != null){
			boolean isKeyFound = map.keySet().contains(value);
			
			if(isKeyFound){
				int itr = 0;
				for(Map.Entry<String, String> key : map.entrySet()){
					if(key.getKey().equals(value.trim())){
					    index = itr;
					    break;
					}
					itr++;
				}
			}
		}
		return index;
	}

}
