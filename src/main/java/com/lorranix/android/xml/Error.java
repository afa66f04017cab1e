/*
 * Carries the two error fields of a reply as strings and never parses either one.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Error block of a server reply, e.g. statusCode "02001" for an expired session.
 */
@Root(strict = false)
public class Error implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "errorMessage", required = false)
	protected String errorMessage;

	/**
	 * Compare this as a string: turning "02001" into an int would give 2001 and lose the leading
	 * zero that tells it apart.
	 */
	@Element(name = "statusCode", required = false)
	protected String statusCode;

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

}
