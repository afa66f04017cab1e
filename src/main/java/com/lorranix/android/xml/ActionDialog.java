package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Dialog the server asks the app to show after login, with up to three buttons.
 */
@Root(strict = false)
public class ActionDialog implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "title", required = false)
	protected String title;

	@Element(name = "message", required = false)
	protected String message;

	/**
	 * Each buttonAction element sits directly under the dialog. Null when none are sent.
	 */
	@ElementList(inline = true, entry = "buttonAction", required = false)
	protected List<ButtonAction> buttonList;

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public List<ButtonAction> getButtonList() {
		return buttonList;
	}

}
