/*
 * The type attribute arrives through the constructor, while the message, price change and
 * open-house schedules come from child elements. Those three can also be replaced through setters
 * afterwards. Any part may be null when it was not sent.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One listing indicator (new listing, price change, open house ...), named by its type attribute.
 */
@Root(strict = false)
public class Indicator implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(name = "type", required = false)
	protected String type;

	@Element(name = "message", required = false)
	protected String message;

	@Element(name = "priceChange", required = false)
	protected PriceChange pchange;

	/**
	 * A wrapped list: an openHouses element whose openHouse children each become one
	 * OpenHouseSchedules. The field stays null when the wrapper is absent.
	 */
	@ElementList(name = "openHouses", entry = "openHouse", required = false)
	protected List<OpenHouseSchedules> schedules;

	/**
	 * Simple XML passes the type attribute through this constructor too.
	 */
	public Indicator(@Attribute(name = "type", required = false) String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public PriceChange getPchange() {
		return pchange;
	}

	public void setPchange(PriceChange pchange) {
		this.pchange = pchange;
	}

	public List<OpenHouseSchedules> getSchedules() {
		return schedules;
	}

	public void setSchedules(List<OpenHouseSchedules> schedules) {
		this.schedules = schedules;
	}

}
