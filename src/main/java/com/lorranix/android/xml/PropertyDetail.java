/*
 * Holds the detail block of a listing, with description, disclaimer, images and feature
 * categories, each optional and parsed by the Simple framework with unknown elements ignored.
 * Property keeps an instance of it in its details field, filled from the propertyDetail element.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class PropertyDetail implements Serializable {
	
	private static final long serialVersionUID = 1201121744186287493L;
	
	@Element(name = "description", required = false)
	private Description description;
	
	@Element(name = "disclaimer", required = false)
	private Disclaimer disclaimer;
	
	/**
	 * Inline means each featureCategory element sits directly inside this element with no wrapping
	 * list element; the field has no initial value, so callers check for null.
	 */
	@ElementList(inline =true,name = "featureCategory", required = false)
	protected List<FeatureCategory> featureCategory;
	
	/**
	 * The images element is read into imagesPot, the name the accessors use.
	 */
	@Element(name = "images", required = false)
	private PropImagesPot imagesPot;
	
	@Element(name = "showWatermark", required = false)
	private String showWatermark;
	

	public Description getDescription() {
		return description;
	}

	public void setDescription(Description description) {
		this.description = description;
	}

	public Disclaimer getDisclaimer() {
		return disclaimer;
	}

	public void setDisclaimer(Disclaimer disclaimer) {
		this.disclaimer = disclaimer;
	}

	public List<FeatureCategory> getFeatureCategory() {
		return featureCategory;
	}

	public void setFeatureCategory(List<FeatureCategory> featureCategory) {
		this.featureCategory = featureCategory;
	}

	public String getShowWatermark() {
		return showWatermark;
	}

	public void setShowWatermark(String showWatermark) {
		this.showWatermark = showWatermark;
	}

	public PropImagesPot getImagesPot() {
		return imagesPot;
	}

	public void setImagesPot(PropImagesPot imagesPot) {
		this.imagesPot = imagesPot;
	}

}
