package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Home menu sent at login, with the splash shown at the next start.
 */
@Root(strict = false)
public class MainMenu implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "menu", required = false)
	protected Menu menu;

	@Element(name = "loginSplashImage", required = false)
	protected LoginSplashImage loginSplashImage;

	/**
	 * Not mapped to XML. True until the home screen has been built from this menu once.
	 */
	protected boolean virgin = true;

	public Menu getMenu() {
		return menu;
	}

	public LoginSplashImage getLoginSplashImage() {
		return loginSplashImage;
	}

	public boolean isVirgin() {
		return virgin;
	}

	public void setVirgin(boolean virgin) {
		this.virgin = virgin;
	}

}
