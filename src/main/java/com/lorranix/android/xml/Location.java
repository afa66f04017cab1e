package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Maps a location element. strict = false lets the parser skip child elements that have no field
 * here, and every mapped element is optional, so any field may stay null.
 */
@Root(strict = false)
public class Location implements Serializable {

	/**
	 * Keep this value fixed so that instances serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = -4381461550375447072L;

	/**
	 * The XML tag is all lower case, unlike the field name.
	 */
	@Element(name = "displayblocks", required = false)
	protected DisplayBlocks displayBlocks;

	@Element(name = "displayAttributes", required = false)
	protected DisplayAttributes displayAttributes;

	@Element(name = "indicators", required = false)
	protected Indicators indicators;

	@Element(name = "disclaimer", required = false)
	protected Disclaimer disclaimer;

	/**
	 * Read from the "address" element, though the field and its accessors use the name addr.
	 */
	@Element(name = "address", required = false)
	protected Address addr;

	@Element(name = "price", required = false)
	protected String price;

	@Element(name = "image", required = false)
	protected Image img;

	/**
	 * When the element is absent the int stays 0, so Locations.placeCount adds nothing for this
	 * location.
	 */
	@Element(name = "propertyCount", required = false)
	protected int propertyCount;

	@Element(name = "description", required = false)
	protected String description;
	
	@Element(name = "courtesy", required = false)
	protected Courtesy courtesy;
	
	@Element(name = "mapIcon", required = false)
	protected MapIcon mapIcon;

	/**
	 * @return the displayBlocks
	 */
	public DisplayBlocks getDisplayBlocks() {
		return displayBlocks;
	}

	/**
	 * @param displayBlocks
	 *            the displayBlocks to set
	 */
	public void setDisplayBlocks(DisplayBlocks displayBlocks) {
		this.displayBlocks = displayBlocks;
	}

	/**
	 * @return the displayAttributes
	 */
	public DisplayAttributes getDisplayAttributes() {
		return displayAttributes;
	}

	/**
	 * @param displayAttributes
	 *            the displayAttributes to set
	 */
	public void setDisplayAttributes(DisplayAttributes displayAttributes) {
		this.displayAttributes = displayAttributes;
	}

	/**
	 * @return the indicators
	 */
	public Indicators getIndicators() {
		return indicators;
	}

	/**
	 * @param indicators
	 *            the indicators to set
	 */
	public void setIndicators(Indicators indicators) {
		this.indicators = indicators;
	}

	/**
	 * @return the disclaimer
	 */
	public Disclaimer getDisclaimer() {
		return disclaimer;
	}

	/**
	 * @param disclaimer
	 *            the disclaimer to set
	 */
	public void setDisclaimer(Disclaimer disclaimer) {
		this.disclaimer = disclaimer;
	}

	/**
	 * @return the addr
	 */
	public Address getAddr() {
		return addr;
	}

	/**
	 * @param addr
	 *            the addr to set
	 */
	public void setAddr(Address addr) {
		this.addr = addr;
	}

	/**
	 * @return the price
	 */
	public String getPrice() {
		return price;
	}

	/**
	 * @param price
	 *            the price to set
	 */
	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * @return the img
	 */
	public Image getImg() {
		return img;
	}

	/**
	 * @param img
	 *            the img to set
	 */
	public void setImg(Image img) {
		this.img = img;
	}

	/**
	 * @return the propertyCount
	 */
	public int getPropertyCount() {
		return propertyCount;
	}

	/**
	 * @param propertyCount
	 *            the propertyCount to set
	 */
	public void setPropertyCount(int propertyCount) {
		this.propertyCount = propertyCount;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the courtesy
	 */
	public Courtesy getCourtesy() {
		return courtesy;
	}

	/**
	 * @param courtesy the courtesy to set
	 */
	public void setCourtesy(Courtesy courtesy) {
		this.courtesy = courtesy;
	}

	/**
	 * @return the mapIcon
	 */
	public MapIcon getMapIcon() {
		return mapIcon;
	}

	/**
	 * @param mapIcon the mapIcon to set
	 */
	public void setMapIcon(MapIcon mapIcon) {
		this.mapIcon = mapIcon;
	}

}
