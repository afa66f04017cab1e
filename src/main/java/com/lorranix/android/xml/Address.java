package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One address. The element names are those DataParser reads for an address; latitude and
 * longitude are kept as the strings sent.
 */
@Root(strict = false)
public class Address implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "street", required = false)
	protected String street;

	@Element(name = "city", required = false)
	protected String city;

	@Element(name = "county", required = false)
	protected String county;

	@Element(name = "state", required = false)
	protected String state;

	@Element(name = "zip", required = false)
	protected String zip;

	@Element(name = "latitude", required = false)
	protected String lat;

	@Element(name = "longitude", required = false)
	protected String lon;

	@Element(name = "displayAddress", required = false)
	protected String displayAddress;

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getDisplayAddress() {
		return displayAddress;
	}

	public void setDisplayAddress(String displayAddress) {
		this.displayAddress = displayAddress;
	}

	/**
	 * Query string of the location, without a leading '?' or '&', e.g.
	 * "street=12 Main St&city=Austin&state=TX&zip=78701&latitude=30.2&longitude=-97.7". Missing
	 * parts are sent empty. Values are not encoded; callers pass the URL through ProjectUtil.encode.
	 */
	public String toURLString() {
		StringBuilder sb = new StringBuilder();
		sb.append("street=").append(orEmpty(street))
			.append("&city=").append(orEmpty(city))
			.append("&state=").append(orEmpty(state))
			.append("&zip=").append(orEmpty(zip))
			.append("&latitude=").append(orEmpty(lat))
			.append("&longitude=").append(orEmpty(lon));
		return sb.toString();
	}

	/**
	 * A location can be searched with a zip, or with a city and a state.
	 */
	public boolean isValid() {
		return hasText(zip) || (hasText(city) && hasText(state));
	}

	/**
	 * "street, city state", the form AddressList splits again, e.g. "12 Main St, Austin TX". A
	 * county, when set, follows the street. Empty parts are left out, so an address without any
	 * part gives "".
	 */
	@Override
	public String toString() {
		return join(join(street, county, " "), join(city, state, " "), ", ");
	}

	private static String join(String a, String b, String separator) {
		if (!hasText(a)) {
			return hasText(b) ? b.trim() : "";
		}
		return hasText(b) ? a.trim() + separator + b.trim() : a.trim();
	}

	private static boolean hasText(String s) {
		return s != null && s.trim().length() > 0;
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

}
