package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Server call behind an authentication step, e.g. type "AUTHENTICATE" or "CREATE": url plus the
 * query parameters to send with it.
 */
@Root(strict = false)
public class Action implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "type", required = false)
	protected String type;

	@Element(name = "url", required = false)
	protected String url;

	@Element(name = "parameters", required = false)
	protected String parameters;

	/**
	 * Regular expression a new password must match; null when the server sets no rule.
	 */
	@Element(name = "passwordRegx", required = false)
	protected String passwordRegx;

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public String getParameters() {
		return parameters;
	}

	public String getPasswordRegx() {
		return passwordRegx;
	}

}
