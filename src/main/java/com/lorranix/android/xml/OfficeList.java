package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class OfficeList implements Serializable {

	private static final long serialVersionUID = 4285024733499823849L;

	@Element(name = "count", required = false)
	private int count;
	/**
	 * The tag is "totalcount" in lower case, unlike Locations, which reads "totalCount".
	 */
	@Element(name = "totalcount", required = false)
	private int totalCount;

	/**
	 * Mapped through the annotated getter and setter below, which Simple needs as a pair with the
	 * same name. It is a wrapped list: an "officelist" element containing "office" entries.
	 */
	private List<Office> officelist;

	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @param count
	 *            the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * @return the totalCount
	 */
	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * @param totalCount
	 *            the totalCount to set
	 */
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	/**
	 * @return the officelist
	 */
	@ElementList(name = "officelist", entry = "office")
	public List<Office> getOfficeList() {
		return officelist;
	}

	/**
	 * @param officelist
	 *            the officelist to set
	 */
	@ElementList(name = "officelist", entry = "office")
	public void setOfficeList(List<Office> officelist) {
		this.officelist = officelist;
	}

}
