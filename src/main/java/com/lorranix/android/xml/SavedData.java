package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The user's saved listings and searches. Each list is null when none are sent.
 */
@Root(strict = false)
public class SavedData implements Serializable {

	private static final long serialVersionUID = 1L;

	@ElementList(inline = true, entry = "savedProperty", required = false)
	protected List<SavedProperty> propertiesList;

	@ElementList(inline = true, entry = "savedSearch", required = false)
	protected List<SavedSearch> searchList;

	public List<SavedProperty> getPropertiesList() {
		return propertiesList;
	}

	public List<SavedSearch> getSearchList() {
		return searchList;
	}

}
