package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Office record parsed from XML; every element is optional.
 */
@Root(strict = false)
public class Office implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "officeId", required = false)
	private String officeId;

	@Element(name = "officeName", required = false)
	private String officeName;

	@Element(name = "officeEmail", required = false)
	private String officeEmail;

	@Element(name = "officePhone", required = false)
	private String officePhone;

	@Element(name = "address", required = false)
	private Address address;

	@Element(name = "distance", required = false)
	private String distance;

	/**
	 * The "images" element holds the office's image URL list.
	 */
	@Element(name = "images", required = false)
	private PropImagesPot officeImages;

	/**
	 * Read from the "detailView" element.
	 */
	@Element(name = "detailView", required = false)
	private String webURL;

	/**
	 * @return the webURL
	 */
	public String getWebURL() {
		return webURL;
	}

	/**
	 * @param webURL the webURL to set
	 */
	public void setWebURL(String webURL) {
		this.webURL = webURL;
	}

	/**
	 * @return the officeImages
	 */
	public PropImagesPot getOfficeImages() {
		return officeImages;
	}

	/**
	 * @param officeImages
	 *            the officeImages to set
	 */
	public void setOfficeImages(PropImagesPot officeImages) {
		this.officeImages = officeImages;
	}

	/**
	 * @return the distance
	 */
	public String getDistance() {
		// Keeps the first three characters (or the whole integer part if longer) and appends " mi": "12.345" becomes "12. mi" and "0.25"
		// becomes "0.2 mi". Null or blank values are returned as they are, without the suffix.
		if (distance != null && distance.trim().length() > 0) {
			// This does not exactly truncate to certain number of digits
			int dot = distance.indexOf('.');
			int len = Math.min(distance.length(), Math.max(3, dot < 0 ? distance.length() : dot));
			return distance.substring(0, len) + " mi";
		} else {
			return distance;
		}

	}

	/**
	 * @param distance
	 *            the distance to set
	 */
	public void setDistance(String distance) {
		this.distance = distance;
	}

	/**
	 * @return the officeId
	 */
	public String getOfficeId() {
		return officeId;
	}

	/**
	 * @param officeId
	 *            the officeId to set
	 */
	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}

	/**
	 * @return the officeName
	 */
	public String getOfficeName() {
		return officeName;
	}

	/**
	 * @param officeName
	 *            the officeName to set
	 */
	public void setOfficeName(String officeName) {
		this.officeName = officeName;
	}

	/**
	 * @return the officeEmail
	 */
	public String getOfficeEmail() {
		return officeEmail;
	}

	/**
	 * @param officeEmail
	 *            the officeEmail to set
	 */
	public void setOfficeEmail(String officeEmail) {
		this.officeEmail = officeEmail;
	}

	/**
	 * @return the officePhone
	 */
	public String getOfficePhone() {
		return officePhone;
	}

	/**
	 * @param officePhone
	 *            the officePhone to set
	 */
	public void setOfficePhone(String officePhone) {
		this.officePhone = officePhone;
	}

	/**
	 * @return the address
	 */
	public Address getAddress() {
		return address;
	}

	/**
	 * @param address
	 *            the address to set
	 */
	public void setAddress(Address address) {
		this.address = address;
	}

}
