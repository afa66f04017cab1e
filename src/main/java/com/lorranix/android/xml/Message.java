package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Server message shown in a dialog, with one button per command.
 */
@Root(strict = false)
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "title", required = false)
	protected String title;

	@Element(name = "message", required = false)
	protected String message;

	/**
	 * Each command element sits directly under the message. Null when none are sent.
	 */
	@ElementList(inline = true, entry = "command", required = false)
	protected List<Command> commandList;

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public List<Command> getCommandList() {
		return commandList;
	}

}
