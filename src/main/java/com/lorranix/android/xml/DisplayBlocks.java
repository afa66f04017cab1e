/*
 * Wraps the displayblock entries parsed from XML into one collection with a getter and a setter.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.Collection;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class DisplayBlocks implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Inline entries named displayblock; optional, so with none present the collection stays null
	 * rather than empty.
	 */
	@ElementList(inline = true, required = false, entry = "displayblock")
	private Collection<DisplayBlock> displayBlocks;

	/**
	 * @param displayBlocks the displayBlocks to set
	 */
	public void setDisplayBlocks(Collection<DisplayBlock> displayBlocks) {
		this.displayBlocks = displayBlocks;
	}

	/**
	 * @return the displayBlocks
	 */
	public Collection<DisplayBlock> getDisplayBlocks() {
		return displayBlocks;
	}



}
