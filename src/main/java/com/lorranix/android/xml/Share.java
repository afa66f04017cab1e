package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Text and link the server prepares for sharing by text, Twitter or Facebook.
 */
@Root(strict = false)
public class Share implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "message", required = false)
	protected String message;

	@Element(name = "url", required = false)
	protected String url;

	public String getMessage() {
		return message;
	}

	public String getUrl() {
		return url;
	}

}
