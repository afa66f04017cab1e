package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Advertisement shown with search results: inline content (url or html), an image, a click link
 * and the minimum display time in the timer element.
 */
@Root(strict = false)
public class Advertisement implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "id", required = false)
	protected String id;

	@Element(name = "name", required = false)
	protected String name;

	@Element(name = "phoneNumber", required = false)
	protected String phoneNumber;

	@Element(name = "text", required = false)
	protected String text;

	@Element(name = "contentUrl", required = false)
	protected String contentUrl;

	@Element(name = "contentHtml", required = false)
	protected String contentHtml;

	@Element(name = "link", required = false)
	protected String link;

	/**
	 * Kept as the string sent; AdProvider parses it as an int.
	 */
	@Element(name = "timer", required = false)
	protected String timer;

	@Element(name = "image", required = false)
	protected Image image;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getText() {
		return text;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public String getContentHtml() {
		return contentHtml;
	}

	public String getLink() {
		return link;
	}

	public String getTimer() {
		return timer;
	}

	public Image getImage() {
		return image;
	}

}
