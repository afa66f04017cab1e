/*
 * Image used for saved-property thumbnails, whose size is fixed to ProjectUtil.getPixels of 80 by
 * 80 whenever its URL is set.
 */
package com.lorranix.android.xml;

import com.lorranix.android.util.ProjectUtil;

import org.simpleframework.xml.Element;

public class SavedPropThumbImage extends Image implements PreDownloadable {

	private static final long serialVersionUID = 1L;
	public static final int ICON_HEIGHT=80;
	public static final int ICON_WIDTH=80;
	/**
	 * Annotating the setter makes Simple call it during parsing, so the size is set before the URL
	 * reaches Image.
	 */
	@Override
	@Element(name = "imageUrl", required = false,data=false)
	public void setImageURL(String imageURL) {
		setImageHeight( ProjectUtil.getPixels(ICON_HEIGHT) );
		setImageWidth( ProjectUtil.getPixels(ICON_WIDTH) );
		super.setImageURL(imageURL);
	}

}
