package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One button of a server dialog. The type is UPDATE, BROWSER or WEB_VIEW, each opening url.
 */
@Root(strict = false)
public class ButtonAction implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "text", required = false)
	protected String text;

	@Element(name = "type", required = false)
	protected String type;

	@Element(name = "url", required = false)
	protected String url;

	public String getText() {
		return text;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

}
