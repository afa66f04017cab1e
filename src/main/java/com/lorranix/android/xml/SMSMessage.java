package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Text message body prepared by the server for sharing a listing.
 */
@Root(strict = false)
public class SMSMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "body", required = false)
	protected String body;

	public String getBody() {
		return body;
	}

}
