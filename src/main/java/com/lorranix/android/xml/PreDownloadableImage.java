/*
 * Builds a PreDownloadable copy of an existing Image, taking over its XML type, bitmap, size,
 * type, modification stamp and URL.
 */
package com.lorranix.android.xml;

public class PreDownloadableImage extends Image implements PreDownloadable {

	private static final long serialVersionUID = 1L;

	public PreDownloadableImage(Image image) {
		this.xsiType = image.xsiType;
		setImageBitMap(image.getImageBitMap());
		setImageHeight(image.getImageHeight());
		setImageWidth(image.getImageWidth());
		setType(image.getType());
		setLastModifed(image.getLastModifed());
		setImageURL(image.getImageURL());
	}

}
