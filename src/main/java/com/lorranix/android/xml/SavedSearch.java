package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A search the user saved, as listed by the server. RecentSearch extends it for searches kept on
 * the device.
 */
@Root(strict = false)
public class SavedSearch implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "name", required = false)
	protected String name;

	@Element(name = "applicationType", required = false)
	protected String applicationType;

	@Element(name = "summary", required = false)
	protected String summary;

	@Element(name = "searchInfo", required = false)
	protected String searchInfo;

	/**
	 * Text naming the searched area; RecentSearch compares searches by it.
	 */
	@Element(name = "area", required = false)
	protected String area;

	@Element(name = "notificationSettings", required = false)
	protected NotificationSettings notificationSettings;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getApplicationType() {
		return applicationType;
	}

	public String getSummary() {
		return summary;
	}

	public String getSearchInfo() {
		return searchInfo;
	}

	public String getAreaInfo() {
		return area;
	}

	public NotificationSettings getNotificationSettings() {
		return notificationSettings;
	}

	public void setNotificationSettings(NotificationSettings notificationSettings) {
		this.notificationSettings = notificationSettings;
	}

}
