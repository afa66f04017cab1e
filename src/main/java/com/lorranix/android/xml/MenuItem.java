package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One menu entry. An entry with a nested menu acts as a group: Menu.getMenuItemsBySegment descends
 * into it instead of matching the entry itself.
 */
@Root(strict = false)
public class MenuItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * data = false on these elements means their text is written as plain text rather than CDATA.
	 */
	@Element(name = "menuId", required = false, data = false)
	protected String menuId;
	@Element(name = "name", required = false, data = false)
	protected String name;
	@Element(name = "shortName", required = false, data = false)
	protected String shortName;
	/**
	 * The "icon" element fills the MenuImage field named image, and the "image" element fills the
	 * IconImage field named icon.
	 */
	@Element(name = "icon", required = false, data = false)
	protected MenuImage image;
	@Element(name = "image", required = false, data = false)
	protected IconImage icon;
	@Element(name = "webView", required = false, data = false)
	protected String webView;

	/**
	 * The "type" element is a String here, separate from the int menuType kept by Menu.
	 */
	@Element(name = "type", required = false, data = false)
	protected String menuType;

	@Element(name = "menu", required = false, data = false)
	protected Menu menu;

	@Element(name = "dataType", required = false, data = false)
	protected String dataType;

	/**
	 * Read from an attribute, not a child element; when absent it stays false.
	 */
	@Attribute(name = "authenticate", required = false)
	protected boolean authenticate;

	@Element(name = "parameters", required = false, data = false)
	protected String parameters;

	/**
	 * Attribute holding segment codes. Menu matches it with contains, so a value such as "12"
	 * matches both Menu.GRID_SEGMENT and Menu.FLYOUT_SEGMENT.
	 */
	@Attribute(name = "segment", required = false)
	protected String segment;

	@Element(name = "refineSettings", required = false, data = false)
	protected RefineSettings refineSettings;

	/**
	 * @return the refineSettings
	 */
	public RefineSettings getRefineSettings() {
		return refineSettings;
	}

	/**
	 * @param refineSettings
	 *            the refineSettings to set
	 */
	public void setRefineSettings(RefineSettings refineSettings) {
		this.refineSettings = refineSettings;
	}

	/**
	 * @return the segment
	 */
	public String getSegment() {
		return segment;
	}

	/**
	 * @param segment
	 *            the segment to set
	 */
	public void setSegment(String segment) {
		this.segment = segment;
	}

	/**
	 * @return the authenticate
	 */
	public boolean isAuthenticate() {
		return authenticate;
	}

	/**
	 * @param authenticate
	 *            the authenticate to set
	 */
	public void setAuthenticate(boolean authenticate) {
		this.authenticate = authenticate;
	}

	/**
	 * @return the parameters
	 */
	public String getParameters() {
		return parameters;
	}

	/**
	 * @param parameters
	 *            the parameters to set
	 */
	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	/**
	 * @return the dataType
	 */
	public String getDataType() {
		return dataType;
	}

	/**
	 * @param dataType
	 *            the dataType to set
	 */
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * @return the webView
	 */
	public String getWebView() {
		return webView;
	}

	/**
	 * @param webView
	 *            the webView to set
	 */
	public void setWebView(String webView) {
		this.webView = webView;
	}

	/**
	 * @return the menuType
	 */
	public String getMenuType() {
		return menuType;
	}

	/**
	 * @return the menuId
	 */
	public String getMenuId() {
		return menuId;
	}

	/**
	 * @param menuId
	 *            the menuId to set
	 */
	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the shortName
	 */
	public String getShortName() {
		return shortName;
	}

	/**
	 * @param shortName
	 *            the shortName to set
	 */
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	/**
	 * @return the image
	 */
	public MenuImage getImage() {
		return image;
	}

	/**
	 * @param image
	 *            the image to set
	 */
	public void setImage(MenuImage image) {
		this.image = image;
	}

	/**
	 * @return the icon
	 */
	public IconImage getIcon() {
		return icon;
	}

	/**
	 * @param icon
	 *            the icon to set
	 */
	public void setIcon(IconImage icon) {
		this.icon = icon;
	}

	/**
	 * @return the menuType
	 */
	public String geMenutType() {
		// Returns the same field as getMenuType.
		return menuType;
	}

	/**
	 * @param menuType
	 *            the menuType to set
	 */
	public void setMenuType(String menuType) {
		this.menuType = menuType;
	}

	/**
	 * @return the menu
	 */
	public Menu getMenu() {
		return menu;
	}

	/**
	 * @param menu
	 *            the menu to set
	 */
	public void setMenu(Menu menu) {
		this.menu = menu;
	}

}
