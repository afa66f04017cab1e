/*
 * Holds one listing the user saved, as read by Simple XML: the user's name for it, its application
 * type, a thumbnail, the listed property and its notification settings. The root is not strict and
 * all five elements are optional, so unknown elements are skipped and absent ones stay null.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A listing the user saved, with the user's name for it and a thumbnail.
 */
@Root(strict = false)
public class SavedProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The user's own name for the listing; setName lets it be changed after parsing.
	 */
	@Element(name = "name", required = false)
	protected String name;

	@Element(name = "applicationType", required = false)
	protected String applicationType;

	@Element(name = "image", required = false)
	protected SavedPropThumbImage image;

	@Element(name = "property", required = false)
	protected Property prop;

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

	public SavedPropThumbImage getImage() {
		return image;
	}

	public Property getProp() {
		return prop;
	}

	public NotificationSettings getNotificationSettings() {
		return notificationSettings;
	}

	/**
	 * Changes only this object in memory.
	 */
	public void setNotificationSettings(NotificationSettings notificationSettings) {
		this.notificationSettings = notificationSettings;
	}

}
