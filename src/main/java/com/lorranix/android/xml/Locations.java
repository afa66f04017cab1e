package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One page of location results, with paging counts and optional sort options and disclaimer.
 */
@Root(strict = false)
public class Locations implements Serializable {

	private static final long serialVersionUID = -7186256831492700650L;

	@Element(name = "count", required = false)
	private int count;

	@Element(name = "totalCount", required = false)
	private int totalCount;

	@Element(name = "totalPages", required = false)
	private int totalPages;

	@Element(name = "sortOptions", required = false)
	private SortOptions sortOptions;

	/**
	 * Inline list: each "location" element sits directly under the root with no wrapper. It has no
	 * required = false, so it keeps the annotation's default of required.
	 */
	@ElementList(name = "location", inline = true)
	protected List<Location> locationList;

	@Element(name = "disclaimer" , required = false)
	private Disclaimer disc;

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
	 * @return the totalPages
	 */
	public int getTotalPages() {
		return totalPages;
	}

	/**
	 * @param totalPages
	 *            the totalPages to set
	 */
	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	/**
	 * @return the sortOptions
	 */
	public SortOptions getSortOptions() {
		return sortOptions;
	}

	/**
	 * @param sortOptions
	 *            the sortOptions to set
	 */
	public void setSortArray(SortOptions sortOptions) {
		this.sortOptions = sortOptions;
	}

	/**
	 * @return the locationList
	 */
	public List<Location> getLocationList() {
		return locationList;
	}

	/**
	 * @param locationList
	 *            the locationList to set
	 */
	public void setLocationList(List<Location> locationList) {
		this.locationList = locationList;
	}

	/**
	 * @return the disc
	 */
	public Disclaimer getDisc() {
		return disc;
	}

	/**
	 * @param disc
	 *            the disc to set
	 */
	public void setDisc(Disclaimer disc) {
		this.disc = disc;
	}

	/**
	 * Builds a label such as "View 7 of 40", where 7 is the summed propertyCount of the listed
	 * locations, not the number of locations.
	 */
	public String getPositionText() {
		return "View " + placeCount() + " of " + totalCount;
	}

	/**
	 * Sums propertyCount over locationList, e.g. counts 2, 0 and 5 give 7. A null or empty list
	 * gives 0.
	 */
	private int placeCount() {
		Iterator<Location> locs = null;
		int cnt = 0;
		if (locationList != null) {
			locs = locationList.iterator();
		}
		if (locs != null) {
			while (locs.hasNext()) {
				Location loc = locs.next();
				cnt = cnt + loc.getPropertyCount();
			}
			return cnt;
		} else {
			return 0;
		}

	}

}
