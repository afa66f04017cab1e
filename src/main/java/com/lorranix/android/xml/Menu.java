/*
 * A menu tree read from XML, in which each MenuItem may hold a nested Menu. getMenuItemsBySegment
 * walks that tree to collect the leaf items tagged for one segment. The menu type and the
 * reorganize flag are in-memory state with no XML binding.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Menu implements Serializable {
	public static final int MENU_TYPE_PLAIN = 0;
	public static final int MENU_TYPE_GROUP = 1;
	public static final String GRID_SEGMENT = "1";
	public static final String FLYOUT_SEGMENT = "2";
	private boolean reorganizeDone = false;

	private static final long serialVersionUID = 1L;

	@ElementList(name = "menuItem", inline = true)
	protected List<MenuItem> menuItems;

	/**
	 * Not XML-bound, so it stays MENU_TYPE_PLAIN until setMenuType is called.
	 */
	protected int menuType = MENU_TYPE_PLAIN;

	/**
	 * @return the menuType
	 */
	public int getMenuType() {
		return menuType;
	}

	/**
	 * @param menuType
	 *            the menuType to set
	 */
	public void setMenuType(int menuType) {
		this.menuType = menuType;
	}

	/**
	 * @return the menuItems
	 */
	public List<MenuItem> getMenuItems() {
		return menuItems;
	}
	
	/**
	 * Returns null when this menu has no items, otherwise a list that may be empty. An item with a
	 * nested menu adds only that menu's matches, never itself.
	 */
	public List<MenuItem> getMenuItemsBySegment(String segment) {
		List<MenuItem> list = null;
		if(menuItems != null && menuItems.size() > 0) {
			list = new ArrayList<MenuItem>();
			for(MenuItem item : menuItems) {
				if(item.getMenu() != null) {
					List<MenuItem> temList = item.getMenu().getMenuItemsBySegment(segment);
					if(temList != null) {
						list.addAll(temList);
					}
				}  else {
					String tempSeg = item.getSegment();
					// This is a substring test, so an item whose segment is "1,2" matches both
					// GRID_SEGMENT and FLYOUT_SEGMENT.
					if(tempSeg != null && tempSeg.contains(segment)) {
						list.add(item);
					}
				}
					
			}
					
		}
		return list;
	}

	/**
	 * @param menuItems
	 *            the menuItems to set
	 */
	public void setMenuItems(List<MenuItem> menuItems) {
		this.menuItems = menuItems;
	}

	public void setReorganizeDone(boolean reorganizeDone) {
		this.reorganizeDone = reorganizeDone;
	}

	public boolean isReorganizeDone() {
		return reorganizeDone;
	}

}
