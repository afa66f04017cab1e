package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * How one kind of user (userType "PRO" or "USER") logs in: type WEB_VIEW, WEB_VIEW_NO_HEADER,
 * INTERNAL (a login screen chosen by template) or BROWSER, and the actions it calls.
 */
@Root(strict = false)
public class AuthenticationAction implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "userType", required = false)
	protected String userType;

	@Element(name = "type", required = false)
	protected String type;

	@Element(name = "template", required = false)
	protected String template;

	/**
	 * A missing element leaves these false.
	 */
	@Element(name = "professional", required = false)
	protected boolean professional;

	@Element(name = "authenticated", required = false)
	protected boolean authenticated;

	/**
	 * Each action element sits directly under this one. Null when none are sent.
	 */
	@ElementList(inline = true, entry = "action", required = false)
	protected List<Action> actionList;

	public String getUserType() {
		return userType;
	}

	public String getType() {
		return type;
	}

	public String getTemplate() {
		return template;
	}

	public boolean isProfessional() {
		return professional;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public List<Action> getActionList() {
		return actionList;
	}

}
