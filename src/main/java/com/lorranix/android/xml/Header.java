/*
 * Describes one header entry parsed from XML: type and code come from attributes, while the action
 * item, required action, display name, expanded flag and inline subheader list come from elements.
 * Accessors read and write the fields with no logic.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Header  implements Serializable {

	private static final long serialVersionUID = -6354996767112511867L;

	@Attribute(required=false, name="type")
	protected String type;

	/**
	 * Nested ActionItem element; null when absent.
	 */
	@Element(required = false, name = "actionItem")
	private ActionItem actionItem = null;

	
	@Attribute(required=false, name="code")
	protected String code;
	 

	@Element(required = false, name = "requiredaction")
	private String requiredaction;

	@Element(required = false, name = "displayname")
	private String displayName;

	/**
	 * Primitive boolean, so a missing expanded element leaves it false.
	 */
	@Element(required = false, name = "expanded")
	private boolean expanded;

	/**
	 * Inline subheaderlist entries; no required=false here, unlike every other member, so Simple
	 * XML treats them as required, and the field is null until set.
	 */
	@ElementList(inline = true, name = "subheaderlist")
	private List<SubHeader> subHeaders = null;

	

	 

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	public ActionItem getActionItem() {
		return actionItem;
	}

	public void setActionItem(ActionItem actionItem) {
		this.actionItem = actionItem;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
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

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public List<SubHeader> getSubHeaders() {
		return subHeaders;
	}

	public void setSubHeaders(List<SubHeader> subHeaders) {
		this.subHeaders = subHeaders;
	}

 
}
