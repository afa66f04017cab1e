/*
 * Maps one page of agents from XML with Simple: the number on this page, the overall total, and
 * the agents wrapped in an agentlist element.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One page of agents, laid out like OfficeList: count, totalcount and an "agentlist" of "agent"
 * entries.
 */
@Root(strict = false)
public class AgentsList implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * With required false, a missing element leaves the int at 0.
	 */
	@Element(name = "count", required = false)
	protected int count;

	@Element(name = "totalcount", required = false)
	protected int totalCount;

	/**
	 * Not inline, so the agent entries must sit inside an agentlist element; the list stays null
	 * when that element is absent.
	 */
	@ElementList(name = "agentlist", entry = "agent", required = false)
	protected List<Agent> list;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public List<Agent> getList() {
		return list;
	}

	public void setList(List<Agent> list) {
		this.list = list;
	}

}
