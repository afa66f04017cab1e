package com.lorranix.android.xml;

import com.lorranix.android.util.ProjectUtil;

/**
 *    Image of Agent, use this image for preview , since size of this image is 
 *need to be 100x100 pixel you might have image slighlty small that image received from server. 
 */

public class AgentPhoto extends   Image  implements CacheEnable  , PreDownloadable{
	private static final long serialVersionUID = 1L;
	public static final int AGENT_PHOTO_TYPE = 13; 
	
	/**
	 * Fixes type 13 and a 100x100 size, converted to device pixels. The size is appended to the
	 * URL when the bitmap is downloaded.
	 */
	public AgentPhoto()
	{
		this(AGENT_PHOTO_TYPE);
	 
		setImageHeight(ProjectUtil.getPixels(100f));
		setImageWidth(ProjectUtil.getPixels(100f));
	}

	public AgentPhoto(int type) {
		super(type);
	}
 
	
	/**
	 * Construction for Agent Photo from base image 
	 * Warning: type and size's of image is overwritten in this track
	 */
	public AgentPhoto(Image image)
	{ 		 
		// Only xsiType, lastModified and the URL are taken from the source. The bitmap is not
		// copied, so it is fetched again at the 100x100 size.
		this.xsiType = image.xsiType;		
		setImageHeight(ProjectUtil.getPixels(100f));
		setImageWidth(ProjectUtil.getPixels(100f));
		setType(AGENT_PHOTO_TYPE);
		// getLastModifed fills in the current time when the source value is shorter than two
		// characters, so the copy never starts empty.
		this.setLastModifed(image.getLastModifed());
		this.setImageURL(image.getImageURL());
	}
	
}
