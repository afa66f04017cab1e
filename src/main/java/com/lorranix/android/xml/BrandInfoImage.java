package com.lorranix.android.xml;

import com.lorranix.android.util.ProjectUtil;

/**
 * This Image is used for "BrandingInfo" on display_main and display settings page
 */
 public class BrandInfoImage extends Image   implements PreDownloadable {

	private static final long serialVersionUID = 7171735214055008383L;
	
	public static final int BRANDINFO_TYPE = 10; 
	
	/**
	 * Type 10, header height by device width. These sizes become query parameters on the download
	 * URL.
	 */
	public BrandInfoImage()
	{
		this(BRANDINFO_TYPE) ;
		setImageHeight( ProjectUtil.getHeaderHeight() );
		setImageWidth(ProjectUtil.DEVICE_WIDTH);
	} 
	
	public BrandInfoImage(int type) {
		super(type);
	}
 

}
