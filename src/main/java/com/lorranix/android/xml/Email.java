package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Email prepared by the server: recipients, subject and body, the sender's details to prefill a
 * contact form, and the tracking parameters a lead sent from that form carries.
 */
@Root(strict = false)
public class Email implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "to", required = false)
	protected String to;

	@Element(name = "cc", required = false)
	protected String cc;

	@Element(name = "subject", required = false)
	protected String subject;

	@Element(name = "body", required = false)
	protected String body;

	@Element(name = "name", required = false)
	protected String name;

	@Element(name = "phone", required = false)
	protected String phone;

	@Element(name = "replyTo", required = false)
	protected String replyTo;

	/**
	 * Query text such as "a=1&b=2", appended as is to the TrackLead request.
	 */
	@Element(name = "trackingParams", required = false)
	protected String trackingParams;

	public String getTo() {
		return to;
	}

	public String getCc() {
		return cc;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public String getTrackingParams() {
		return trackingParams;
	}

}
