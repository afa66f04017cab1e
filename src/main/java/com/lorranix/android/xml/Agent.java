/*
 * Carries one agent record parsed from XML by Simple XML: contact details, office identifiers, a
 * distance, an image holder, an address and a detail-view link. All elements are optional and
 * stored as received; only getDistance reshapes its value, adding a unit on the way out.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict = false lets parsing skip XML elements and attributes that have no matching field here.
 */
@Root(strict = false)
public class Agent implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(required = false, name = "agentId")
	private String agentId;

	@Element(required = false, name = "agentName")
	private String agentName;

	@Element(required = false, name = "agentEmail")
	private String agentEmail;

	@Element(required = false, name = "agentMobilePhone")
	private String agentMobilePhone;

	@Element(required = false, name = "agentOfficePhone")
	private String agentOfficePhone;

	@Element(required = false, name = "officeId")
	private String officeId;
	
	@Element(required = false, name = "officeName")
	private String officeName;
	
	/**
	 * Stored raw; getDistance formats it on read, so passing a getDistance result back into
	 * setDistance would store the " mi" suffix as well.
	 */
	@Element(required = false, name = "distance")
	private String distance;
	
	@Element(required = false, name = "images")
	private PropImagesPot agentImages;
	
	/**
	 * Bound to the detailView element, so the XML name differs from the field and accessor names.
	 */
	@Element(required = false, name = "detailView")
	private String webURL;
	
	@Element(required = false, name = "address")
	private Address address;
	
	
	
	
	public String getWebURL() {
		return webURL;
	}



	public void setWebURL(String webURL) {
		this.webURL = webURL;
	}



	public String getAgentId() {
		return agentId;
	}



	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}



	public String getAgentName() {
		return agentName;
	}



	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}



	public String getAgentEmail() {
		return agentEmail;
	}



	public void setAgentEmail(String agentEmail) {
		this.agentEmail = agentEmail;
	}



	public String getAgentMobilePhone() {
		return agentMobilePhone;
	}



	public void setAgentMobilePhone(String agentMobilePhone) {
		this.agentMobilePhone = agentMobilePhone;
	}



	public String getAgentOfficePhone() {
		return agentOfficePhone;
	}



	public void setAgentOfficePhone(String agentOfficePhone) {
		this.agentOfficePhone = agentOfficePhone;
	}



	public String getOfficeId() {
		return officeId;
	}



	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}



	public String getOfficeName() {
		return officeName;
	}



	public void setOfficeName(String officeName) {
		this.officeName = officeName;
	}



	/**
	 * Keeps at most the first three characters of the raw value (or the whole integer part if
	 * longer) and appends " mi", e.g. "1.234" gives "1.2 mi", "1716.3" gives "1716 mi" and "5"
	 * gives "5 mi". A null, empty or whitespace-only value is returned
	 * unchanged, with no unit.
	 */
	public String getDistance() {
		if (distance != null && distance.trim().length()>0)
		{
			int dot = distance.indexOf('.');
			// dot is the index of the first '.', or the full length when there is none, so "12345"
			// keeps all five digits; Math.max(3, ...) lets one decimal survive when the integer
			// part is short, and Math.min stops substring running past strings shorter than three,
			// as with "5".
			String res = distance.substring(0, Math.min(distance.length(), Math.max(3, dot < 0 ? distance.length() : dot)));
			return res + " mi";
		}
		return distance;
	}



	public void setDistance(String distance) {
		this.distance = distance;
	}



	public PropImagesPot getAgentImages() {
		return agentImages;
	}



	public void setAgentImages(PropImagesPot agentImages) {
		this.agentImages = agentImages;
	}

	

	public Address getAddress() {
		return address;
	}



	public void setAddress(Address address) {
		this.address = address;
	}



	
	
}
