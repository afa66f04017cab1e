/*
 * Holds one action entry read from XML through Simple XML annotations: three display texts, an
 * action value, a type string and a nested PreDownloadableImage. Every element is optional, so one
 * missing from the XML leaves its field null, and the accessors only read and write the fields
 * with no checks.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;

public class ActionItem implements Serializable { 

	private static final long serialVersionUID = -8685206441223575114L;
	@Element(required = false, name = "displaytext")
	private String displaytext;
	@Element(required = false, name = "displaytext2")
	private String displaytext2;
	@Element(required = false, name = "displaytext3")
	private String displaytext3;
	@Element(required = false, name = "actionvalue")
	private String actionvalue;
	
	@Element(required = false, name = "type")
	private String type;
	
	/**
	 * Nested image element bound as a PreDownloadableImage object rather than a URL string; null
	 * when the element is absent.
	 */
	@Element(required = false, name = "image")
	private PreDownloadableImage image;
	

	public String getDisplaytext() {
		return displaytext;
	}

	public void setDisplaytext(String displaytext) {
		this.displaytext = displaytext;
	}

	public String getDisplaytext2() {
		return displaytext2;
	}

	public void setDisplaytext2(String displaytext2) {
		this.displaytext2 = displaytext2;
	}

	public String getDisplaytext3() {
		return displaytext3;
	}

	public void setDisplaytext3(String displaytext3) {
		this.displaytext3 = displaytext3;
	}

	public String getActionvalue() {
		return actionvalue;
	}

	public void setActionvalue(String actionvalue) {
		this.actionvalue = actionvalue;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public PreDownloadableImage getImage() {
		return image;
	}

	public void setImage(PreDownloadableImage image) {
		this.image = image;
	}
	
	
}
