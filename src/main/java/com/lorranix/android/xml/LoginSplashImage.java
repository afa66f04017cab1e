/*
 * An Image of type 13 sized to the device screen, whose URL setter is bound to the imageUrl XML
 * element and trims the value.
 */
package com.lorranix.android.xml;

import com.lorranix.android.util.ProjectUtil;

import org.simpleframework.xml.Element;

public class LoginSplashImage extends Image implements CacheEnable {

	private static final long serialVersionUID = 7904743945872889632L;
	public static final int LOGIN_SPLASH_TYPE = 13;

	public LoginSplashImage() {
		super(LOGIN_SPLASH_TYPE);
		setImageHeight(ProjectUtil.DEVICE_HEIGHT);
		setImageWidth(ProjectUtil.DEVICE_WIDTH);
	}

	@Override
	@Element(name = "imageUrl", required = false, data = false)
	public void setImageURL(String imageURL) {
		// Surrounding whitespace from the XML text is dropped; a null URL is stored as null.
		if (imageURL != null) {
			imageURL = imageURL.trim();
		} else
			imageURL = null;
		this.imageURL = imageURL;
	}
}//ends here the class
