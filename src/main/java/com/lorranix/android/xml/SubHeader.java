/*
 * Holds one sub-header parsed from XML: a display name and image, an action item, a type
 * attribute, an expanded flag, a required-action string and an inline list of ContentHeader
 * entries. It carries no logic beyond accessors, and the expanded flag can be changed after
 * parsing through setExpanded.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class SubHeader implements Serializable {

	private static final long serialVersionUID = -2295701389737157583L;

	@Element(name = "displayimage", required = false)
	private Image displayImage;

	@Element(name = "actionItem", required = false)
	private ActionItem actionItem;

	@Element(name = "displayname", required = false)
	private String displayName;
	@Attribute(name="type",required=false)
	private String type;

	/**
	 * A missing expanded element leaves the flag false.
	 */
	@Element(name = "expanded", required = false)
	private boolean expanded;
	
	@Element(name ="requiredaction", required=false)
	private String requiredaction;
	
	/**
	 * Unlike the other members, this list leaves required at its default of true, so the parser
	 * expects contentheaderlist entries here; the explicit null is what the field holds before
	 * parsing.
	 */
	@ElementList(inline=true,name="contentheaderlist")
	private List<ContentHeader> contentHeader = null;

	public Image getDisplayImage() {
		return displayImage;
	}

	public void setDisplayImage(Image displayImage) {
		this.displayImage = displayImage;
	}

	public ActionItem getActionItem() {
		return actionItem;
	}

	public void setActionItem(ActionItem actionItem) {
		this.actionItem = actionItem;
	}
	

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded){
		this.expanded = expanded;
	}
	
	
	
	public String getRequiredaction() {
		return requiredaction;
	}

	public void setRequiredaction(String requiredaction) {
		this.requiredaction = requiredaction;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public List<ContentHeader> getContentHeader() {
		return contentHeader;
	}

	public void setContentHeader(List<ContentHeader> contentHeader) {
		this.contentHeader = contentHeader;
	}
	

}
