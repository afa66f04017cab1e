/*
 * Holds display values for one listing parsed from XML: a nested ListingId, price texts, status,
 * bed and bath counts, square footage and acres, all kept as strings. Accessors return fields as
 * stored except getAcres, which trims the decimal part.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class DisplayAttributes  implements Serializable {
	
	
	private static final long serialVersionUID = 1L;

	@Element(name="listingid",required=false)
	protected ListingId listingid;
	
	@Element(name="displayPrice" , required=false)
	protected String	displayPrice  ;
	
	@Element(name="displayPriceShort" , required=false)
	protected String	displayPriceShort  ;
	
	@Element(name="listingstatus" , required=false)
	protected String	listingstatus  ;
	
	@Element(name="beds" , required=false)
	protected String	beds  ;
	
	@Element(name="baths" , required=false)
	protected String	baths  ;
	
	@Element(name="fullbaths" , required=false)
	protected String	fullbaths  ;
	
	@Element(name="halfbaths" , required=false)
	protected String	halfbaths  ;
	
	@Element(name="sqft" , required=false)
	protected String	sqft  ;
	
	
	/**
	 * Kept as full text; only getAcres shortens it.
	 */
	@Element(name="acres" , required=false)
	protected String	acres  ;

	public String getDisplayPrice() {
		return displayPrice;
	}

	public void setDisplayPrice(String displayPrice) {
		this.displayPrice = displayPrice;
	}

	public String getDisplayPriceShort() {
		return displayPriceShort;
	}

	public void setDisplayPriceShort(String displayPriceShort) {
		this.displayPriceShort = displayPriceShort;
	}

	public String getListingstatus() {
		return listingstatus;
	}

	public void setListingstatus(String listingstatus) {
		this.listingstatus = listingstatus;
	}
	
	

	public String getHalfbaths() {
		return halfbaths;
	}

	public void setHalfbaths(String halfbaths) {
		this.halfbaths = halfbaths;
	}

	/**
	 * Cuts acres to at most two digits after the first dot without rounding: "12.3456" has the dot
	 * at 2 and length 7, above 5, so it returns "12.34"; "3.5" fits within the limit and comes
	 * back whole.
	 */
	public String getAcres() {
		if (this.acres != null)
		{
			int position = this.acres.indexOf(".");
			// position > 0 leaves values with no dot, or with a leading dot such as ".75",
			// unchanged; the stored field is never altered, so getAcres can differ from what
			// setAcres received.
			if (position > 0 )
				return this.acres.substring(0, (this.acres.length() <=position+3 ? this.acres.length():position +3));
				
		}
		return acres;
	}

	public void setAcres(String acres) {
		this.acres = acres;
	}

	public ListingId getListingid() {
		return listingid;
	}

	public void setListingid(ListingId listingid) {
		this.listingid = listingid;
	}

	public String getBeds() {
		return beds;
	}

	public void setBeds(String beds) {
		this.beds = beds;
	}

	public String getBaths() {
		return baths;
	}

	public void setBaths(String baths) {
		this.baths = baths;
	}

	public String getFullbaths() {
		return fullbaths;
	}

	public void setFullbaths(String fullbaths) {
		this.fullbaths = fullbaths;
	}

	public String getSqft() {
		return sqft;
	}

	public void setSqft(String sqft) {
		this.sqft = sqft;
	}
	
	

}
