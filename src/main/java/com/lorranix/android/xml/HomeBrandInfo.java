package com.lorranix.android.xml;

import org.simpleframework.xml.Root;

/**
 * The home brand of the login reply. Its header images are kept as HomeBrandInfoImage, which the
 * image cache stores.
 */
@Root(strict = false)
public class HomeBrandInfo extends BrandingInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * Simple XML calls this for the masterImage element.
	 */
	@Override
	public void setMasterImage(BrandInfoImage masterImage) {
		super.setMasterImage(new HomeBrandInfoImage(masterImage));
	}

	@Override
	public void setImage(BrandInfoImage image) {
		super.setImage(new HomeBrandInfoImage(image));
	}

}
