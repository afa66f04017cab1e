package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * Sort options of a locations page. Nothing reads its content; the DOM reader takes the sortOption elements instead.
 */
@Root(strict = false)
public class SortOptions implements Serializable {

	private static final long serialVersionUID = 1L;

}
