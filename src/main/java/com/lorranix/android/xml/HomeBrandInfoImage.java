/*
 * Cache-enabled brand image with its own type number 11, sized to header height by device width,
 * that can also be built from an existing BrandInfoImage.
 */
package com.lorranix.android.xml;

import com.lorranix.android.util.ProjectUtil;

import org.simpleframework.xml.Root;

/**
 *BrandInfoImage used in Menu 
 */
@Root(strict = false)
public class HomeBrandInfoImage extends BrandInfoImage implements CacheEnable {
	
	private static final long serialVersionUID = 1L;
	
	public static final int BRANDINFO_TYPE = 11; 
	
	public HomeBrandInfoImage()
	{
		super(BRANDINFO_TYPE) ;
		setImageHeight( ProjectUtil.getHeaderHeight() );
		setImageWidth(ProjectUtil.DEVICE_WIDTH);
	} 

	
	public HomeBrandInfoImage(BrandInfoImage image)
	{
		// this() sets the size first; the copied fields then include type, so the source's type
		// replaces 11.
		this(); 
		
		this.image = image.image;
		this.imageURL = image.imageURL;		
		
		this.lastModifed = image.lastModifed;
		this.type = image.type;
		this.xsiType = image.xsiType; 
	}
  

}
