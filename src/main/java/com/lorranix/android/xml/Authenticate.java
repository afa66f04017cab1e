package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Authentication block of a reply: whether the session is logged in, and the ways to log in.
 */
@Root(strict = false)
public class Authenticate implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A missing element leaves this false.
	 */
	@Element(name = "authenticated", required = false)
	protected boolean authenticated;

	/**
	 * Each authenticationAction element sits directly under this one. Null when none are sent.
	 */
	@ElementList(inline = true, entry = "authenticationAction", required = false)
	protected List<AuthenticationAction> authenticationActionList;

	public boolean isAuthenticated() {
		return authenticated;
	}

	public List<AuthenticationAction> getAuthenticationActionList() {
		return authenticationActionList;
	}

}
