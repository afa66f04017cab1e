/*
 * Simple XML fills a brandingInfo element into this object, skipping unknown children because
 * strict is off. Every element is optional, so a missing string stays null and brandLevel stays 0.
 * Plain fields are set directly. masterImage and image instead pass through annotated getter and
 * setter pairs, so a subclass's setter sees each parsed image before it is stored. Nothing here
 * parses or checks the colour strings, and every getter returns the field exactly as it was read.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A brand's look and contact details, read from a brandingInfo element. Colors are kept as the
 * strings sent, e.g. "#1A2B3C", for Color.parseColor.
 */
@Root(strict = false)
public class BrandingInfo implements Serializable {

	/**
	 * Java serialization checks this value, so changing it makes instances serialized earlier fail
	 * to load, subclasses included.
	 */
	private static final long serialVersionUID = 1L;

	@Element(name = "name", required = false)
	protected String name;

	/**
	 * Stored apart from name and returned as sent; nothing here falls back from one to the other
	 * when either is missing.
	 */
	@Element(name = "displayName", required = false)
	protected String displayName;

	@Element(name = "brandCode", required = false)
	protected String brandCode;

	/**
	 * A missing element leaves this 0.
	 */
	@Element(name = "brandLevel", required = false)
	protected int brandLevel;

	@Element(name = "phone", required = false)
	protected String phone;

	@Element(name = "email", required = false)
	protected String email;

	/**
	 * Each colour below is an independent optional string; a missing one stays null, and callers
	 * must handle null before converting it.
	 */
	@Element(name = "color", required = false)
	protected String color;

	@Element(name = "color2", required = false)
	protected String color2;

	@Element(name = "textColor", required = false)
	protected String textColor;

	@Element(name = "textColor2", required = false)
	protected String textColor2;

	@Element(name = "highlightedColor", required = false)
	protected String highlightedColor;

	@Element(name = "highlightedTextColor", required = false)
	protected String highlightedTextColor;

	@Element(name = "highlightedColor2", required = false)
	protected String highlightedColor2;

	@Element(name = "highlightedTextColor2", required = false)
	protected String highlightedTextColor2;

	@Element(name = "headerColor", required = false)
	protected String headerColor;

	@Element(name = "headerTextColor", required = false)
	protected String headerTextColor;

	@Element(name = "splashBackgroundColor", required = false)
	protected String splashBackgroundColor;

	@Element(name = "menuBackgroundColor", required = false)
	protected String menuBackgroundColor;

	@Element(name = "menuTextColor", required = false)
	protected String menuTextColor;

	@Element(name = "gridBackgroundColor", required = false)
	protected String gridBackgroundColor;

	@Element(name = "gridBorderColor", required = false)
	protected String gridBorderColor;

	/**
	 * The nested contactInfo element is parsed into its own ContactInfo under the same lenient
	 * rules; the field stays null when the element is absent.
	 */
	@Element(name = "contactInfo", required = false)
	protected ContactInfo contactInfo;

	/**
	 * The two header images are mapped through the annotated getters and setters below, so a
	 * subclass can override the setters to keep its own image type.
	 */
	protected BrandInfoImage masterImage;

	/**
	 * Has no annotation of its own; only the image getter and setter pair maps it.
	 */
	protected BrandInfoImage image;

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getBrandCode() {
		return brandCode;
	}

	public int getBrandLevel() {
		return brandLevel;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getColor() {
		return color;
	}

	public String getColor2() {
		return color2;
	}

	public String getTextColor() {
		return textColor;
	}

	public String getTextColor2() {
		return textColor2;
	}

	public String getHighlightedColor() {
		return highlightedColor;
	}

	public String getHighlightedTextColor() {
		return highlightedTextColor;
	}

	public String getHighlightedColor2() {
		return highlightedColor2;
	}

	public String getHighlightedTextColor2() {
		return highlightedTextColor2;
	}

	public String getHeaderColor() {
		return headerColor;
	}

	public String getHeaderTextColor() {
		return headerTextColor;
	}

	public String getSplashBackgroundColor() {
		return splashBackgroundColor;
	}

	public String getMenuBackgroundColor() {
		return menuBackgroundColor;
	}

	public String getMenuTextColor() {
		return menuTextColor;
	}

	public String getGridBackgroundColor() {
		return gridBackgroundColor;
	}

	public String getGridBorderColor() {
		return gridBorderColor;
	}

	public ContactInfo getContactInfo() {
		return contactInfo;
	}

	/**
	 * The getter and the setter carry the same element name and required flag, so Simple XML
	 * treats them as one property; renaming only one of them breaks the pairing.
	 */
	@Element(name = "masterImage", required = false)
	public BrandInfoImage getMasterImage() {
		return masterImage;
	}

	@Element(name = "masterImage", required = false)
	public void setMasterImage(BrandInfoImage masterImage) {
		this.masterImage = masterImage;
	}

	@Element(name = "image", required = false)
	public BrandInfoImage getImage() {
		return image;
	}

	@Element(name = "image", required = false)
	public void setImage(BrandInfoImage image) {
		this.image = image;
	}

}
