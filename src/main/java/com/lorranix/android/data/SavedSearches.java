package com.lorranix.android.data;

import com.lorranix.android.xml.Image;

/**
 * One row of the saved list: a saved search (type 1), a saved listing (type 0) or a section
 * heading (type 2). dataType is the application type it belongs to; id is the listing's property
 * id.
 */
public class SavedSearches {

	private String searchName;
	private int type;
	private String dataType;
	private String id;
	private Image icon;

	public SavedSearches(String searchName, int type, String dataType) {
		this.searchName = searchName;
		this.type = type;
		this.dataType = dataType;
	}

	public String getSearchName() {
		return searchName;
	}

	public int getType() {
		return type;
	}

	public String getDataType() {
		return dataType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Image getIcon() {
		return icon;
	}

	public void setIcon(Image icon) {
		this.icon = icon;
	}
}
