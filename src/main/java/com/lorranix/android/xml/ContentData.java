/*
 * Holds a block of content parsed from XML: an optional displaystyle attribute plus inline lists
 * of labelvalue and value entries, exposed through plain accessors.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class ContentData implements Serializable {

	private static final long serialVersionUID = -5950576931800363654L;

	@Attribute(required = false, name = "displaystyle")
	private String displayStyle;

	/**
	 * Neither inline collection sets required=false, unlike displayStyle, so Simple XML treats
	 * them as required when reading; both start null until parsing or a setter fills them.
	 */
	@ElementList(inline=true , name="labelvalue")
	private Map<String,String> lvContentDate=null;
	
	@ElementList(inline=true , name="value")
	private List<String> contentData=null;

	public String getDisplayStyle() {
		return displayStyle;
	}

	public void setDisplayStyle(String displayStyle) {
		this.displayStyle = displayStyle;
	}

	public List<String> getContentData() {
		return contentData;
	}

	public void setContentData(List<String> contentData) {
		this.contentData = contentData;
	}

	public Map<String, String> getlvContentDate() {
		return lvContentDate;
	}

	public void setlvContentDate(Map<String, String> lvContentDate) {
		this.lvContentDate = lvContentDate;
	}

}
