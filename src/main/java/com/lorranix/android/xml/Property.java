/*
 * Holds one property listing as read from XML by the Simple framework. Every field maps to an
 * optional element, so a missing element leaves the field null, and the non-strict root lets
 * unknown elements be skipped. Numeric data such as price, beds, baths and coordinates are kept as
 * the raw strings from the response, while nested elements are parsed into their own types. Apart
 * from plain accessors, the only logic is getBasicDisplay, which builds the bed and bath summary
 * line. The fixed serialVersionUID keeps serialized instances compatible while that id is
 * unchanged.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Property implements Serializable {
	private static final long serialVersionUID = 8168837277231692995L;
	
	/**
	 * Price, size, counts and coordinates below are stored as the strings received, so any
	 * arithmetic on them needs parsing by the caller, who must also handle null for absent
	 * elements.
	 */
	@Element(name= "listPrice", required=false)
	private String listPrice;
	@Element(name= "housesize",required=false)
	private String housesize;
	@Element(name= "propId", required = false)
	private String propId;
	@Element(name= "distance", required= false)
	private String distance;
	@Element(name= "street", required = false)
	private String street;
	@Element(name= "unit", required = false)
	private String unit;
	@Element(name= "zip", required=false)
	private String zip;
	@Element(name= "county", required=false)
	private String county;
	@Element(name= "city",required=false)
	private String city;
	@Element(name= "state",required=false)
	private String state;
	@Element(name= "beds",required=false)
	private String beds;
	@Element(name = "summary" , required = false)
	private String summary;
	/**
	 * fullBaths and halfBaths are joined by getBasicDisplay into a single figure such as 2.1.
	 */
	@Element(name= "fullBaths",required=false)
	private String fullBaths;
	@Element(name = "showWatermark",required=false)
	private String showWatermark;
	@Element(name= "halfBaths",required=false)
	private String halfBaths;
	@Element(name= "latitude", required = false)
	private String latitude;
	@Element(name= "longitude", required = false)
	private String longitude;
	@Element(name= "applicationType", required = false)
	private String applicationType;
	/**
	 * The field names differ from the XML names here: propertyDetail fills details,
	 * comparableProperties fills compareProp and propertyInfo fills info, and the accessors follow
	 * the field names.
	 */
	@Element(name= "propertyDetail", required =false)
	private PropertyDetail details;
	@Element(name= "courtesy", required =false)
	private Courtesy courtesy;
	@Element(name= "mapIcon", required =false)
	private MapIcon mapIcon;
	@Element(name= "comparableProperties", required =false)
	private CompareProp compareProp;
	@Element(name= "propertyInfo", required =false)
	private PropertyInfo info;
	@Element(name= "imageCount", required =false)
	private String imageCount;
	@Element(name= "nextPropId", required =false)
	private String nextPropId;
	@Element(name= "distanceDisplay", required =false)
	private String distanceDisplay;
	@Element(name= "phoneNumber", required = false)
	private String phoneNumber;
	
	/**
	 * The headerlist element is read into propertyData, so renaming either side breaks the
	 * mapping.
	 */
	@Element(name = "headerlist", required = false)
	private PropertyData propertyData;
	
	/**
	 * These three are protected, unlike the rest, so subclasses can reach them directly.
	 */
	@Element(name= "displayAttributes", required =false)
	protected DisplayAttributes displayAttributes;
	@Element(name= "displayblocks", required =false)
	protected DisplayBlocks displayBlocks;
	@Element(name= "indicators", required =false)
	protected Indicators indicators;

	public DisplayBlocks getDisplayBlocks() {
		return displayBlocks;
	}

	public void setDisplayBlocks(DisplayBlocks displayBlocks) {
		this.displayBlocks = displayBlocks;
	}

	public Indicators getIndicators() {
		return indicators;
	}

	public void setIndicators(Indicators indicators) {
		this.indicators = indicators;
	}

	public DisplayAttributes getDisplayAttributes() {
		return displayAttributes;
	}

	public void setDisplayAttributes(DisplayAttributes displayAttributes) {
		this.displayAttributes = displayAttributes;
	}

	public PropertyData getPropertyData() {
		return propertyData;
	}

	public void setPropertyData(PropertyData propertyData) {
		this.propertyData = propertyData;
	}

	public String getHousesize() {
		return housesize;
	}

	public void setHousesize(String housesize) {
		this.housesize = housesize;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getNextPropId() {
		return nextPropId;
	}

	public void setNextPropId(String nextPropId) {
		this.nextPropId = nextPropId;
	}

	public String getImageCount() {
		return imageCount;
	}

	public void setImageCount(String imageCount) {
		this.imageCount = imageCount;
	}

	public String getApplicationType() {
		return applicationType;
	}

	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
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

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getDistanceDisplay() {
		return distanceDisplay;
	}

	public void setDistanceDisplay(String distanceDisplay) {
		this.distanceDisplay = distanceDisplay;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getPropId() {
		return propId;
	}

	public void setPropId(String propId) {
		this.propId = propId;
	}

	public String getBeds() {
		return beds;
	}

	public void setBeds(String beds) {
		this.beds = beds;
	}

	public String getFullBaths() {
		return fullBaths;
	}

	public void setFullBaths(String fullBaths) {
		this.fullBaths = fullBaths;
	}

	public String getHalfBaths() {
		return halfBaths;
	}

	public void setHalfBaths(String halfBaths) {
		this.halfBaths = halfBaths;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getListPrice() {
		return listPrice;
	}

	public String getShowWatermark() {
		return showWatermark;
	}

	public void setListPrice(String listPrice) {
		this.listPrice = listPrice;
	}

	public void setShowWatermark(String showWatermark) {
		this.showWatermark = showWatermark;
	}

	public PropertyDetail getDetails() {
		return details;
	}

	public void setDetails(PropertyDetail details) {
		this.details = details;
	}

	public PropertyInfo getInfo() {
		return info;
	}

	public void setInfo(PropertyInfo info) {
		this.info = info;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public Courtesy getCourtesy() {
		return courtesy;
	}

	public void setCourtesy(Courtesy courtesy) {
		this.courtesy = courtesy;
	}

	

	public CompareProp getCompareProp() {
		return compareProp;
	}

	public void setCompareProp(CompareProp compareProp) {
		this.compareProp = compareProp;
	}

	 

	public MapIcon getMapIcon() {
		return mapIcon;
	}

	public void setMapIcon(MapIcon mapIcon) {
		this.mapIcon = mapIcon;
	}
	
	
	/**
	 * Builds the bed and bath line for a listing from the beds, fullBaths and halfBaths strings,
	 * appending them as received without parsing.
	 */
	public String getBasicDisplay(){
		StringBuilder bdisplay=new StringBuilder();
		
		// The summary is left empty only when both beds and fullBaths are exactly "0"; any other
		// pair, including a value written differently such as "0.0", produces text.
		if(!"0".equals(beds) ||!"0".equals( fullBaths)){
			bdisplay.append(beds);
			bdisplay.append(" Beds, ");
			// A non-empty halfBaths is appended after a dot: beds "3", fullBaths "2", halfBaths
			// "1" gives "3 Beds, 2.1 Baths", and with halfBaths null or "" the result is "3 Beds,
			// 2 Baths".
			if( halfBaths !=null && !halfBaths.equals("")){
				bdisplay.append(fullBaths);
				bdisplay.append(".");
				bdisplay.append(halfBaths);
			}else{
				bdisplay.append(fullBaths);
			}
			bdisplay.append(" Baths");
		}
		// Returns "" rather than null when nothing was appended.
		return bdisplay.toString();
	}
	

 
}
