package com.lorranix.android.xml;

import android.graphics.Bitmap;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * This class is for MapIcon image retrieval and online pre-downloading
 * 
 * 
 */
@Root(strict = false)
public class MapIcon implements Serializable {

	private static final long serialVersionUID = 7683298550000345845L;
	
	
	/**
	 * Not annotated itself; filled from the "image" element through the getter and setter below.
	 */
	private String imageURL;
	
	@Element(name = "shadow", required = false)
	private String shadowURL;
	
	private Image img;
	
	

	/**
	 * @return the imageURL
	 */
	@Element(name = "image", required = false)
	public String getImageURL() {

		return imageURL;
	}
	
	/**
	 * @param imageURL
	 *            the imageURL to set
	 */
	@Element(name = "image", required = false)
	public void setImageURL(String imageURL) {
		// Each call replaces img with a new Image for this URL and asks for its bitmap right away.
		this.imageURL = imageURL;
		img = new Image();
		img.setImageURL(imageURL);
		img.getImageBitMap();

	}
	
	
	
	/**
	 * Null until setImageURL has run.
	 */
	public Bitmap getBitmap() {
		if(img != null) {
			return img.getImageBitMap();
		}
		return null;
	}

	/**
	 * @return the shadowURL
	 */
	public String getShadowURL() {
		return shadowURL;
	}

	/**
	 * @param shadowURL the shadowURL to set
	 */
	public void setShadowURL(String shadowURL) {
		this.shadowURL = shadowURL;
	}

}//ends MapIcon
