/*
 * Groups two refine blocks of the same AgentOfficeRefines type, read from the agentSearch and
 * officeSearch elements. Either block is null when its element is missing.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The refine settings of the agent search and of the office search.
 */
@Root(strict = false)
public class OfficeagentRefines implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "agentSearch", required = false)
	protected AgentOfficeRefines agentSearch;

	@Element(name = "officeSearch", required = false)
	protected AgentOfficeRefines officeSearch;

	public AgentOfficeRefines getAgentSearch() {
		return agentSearch;
	}

	public AgentOfficeRefines getOfficeSearch() {
		return officeSearch;
	}

}
