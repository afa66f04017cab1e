/*
 * Holds a named, labelled list of province or state entries, parsed from XML attributes and inline
 * provinceState elements, and looks entries up by their code.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ProvinceStateList implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@Attribute(name="name", required = false)
	protected String name;
	
	@Attribute(name="label", required = false)
	protected String label;

	@ElementList(inline =true,name = "provinceState",entry ="provinceState", required = false)
	protected List<ProvienceState> provienceList;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ProvienceState> getProvienceList() {
		return provienceList;
	}

	public void setProvienceList(List<ProvienceState> provienceList) {
		this.provienceList = provienceList;
	}
	
	/**
	 * Returns the first entry whose code equals the argument ignoring case, so "on" finds an entry
	 * coded "ON". A null list, a null code or a code under two characters gives null without
	 * searching, as does no match.
	 */
	public ProvienceState getProvienceByCode(String code){
		if(provienceList ==null){
			return null;
		}
		if(code ==null || code.length() <2 ){
			return null;
		}
		for(ProvienceState p: provienceList){
			if(code.equalsIgnoreCase(p.getCode())){
				return p;
			}
			
		}
		return null;
	}
}
