package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One open house. Times are strings such as "yyyy-MM-dd HH:mm"; display is the text shown.
 */
@Root(strict = false)
public class OpenHouseSchedules implements Serializable {

	/**
	 * Java serialization checks this value, so changing it makes saved instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Times are not parsed here. In the fixed zero-padded "yyyy-MM-dd HH:mm" form, string order
	 * matches time order, so "… 09:30" sorts before "… 14:00".
	 */
	@Element(name = "startTime", required = false)
	protected String startTime;

	@Element(name = "endTime", required = false)
	protected String endTime;

	/**
	 * Optional free text, null when the element is missing.
	 */
	@Element(name = "remarks", required = false)
	protected String remarks;

	@Element(name = "type", required = false)
	protected String type;

	/**
	 * display holds ready-made text, whereas startTime, endTime and type are raw values that the
	 * caller formats or interprets.
	 */
	@Element(name = "display", required = false)
	protected String display;

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

}
