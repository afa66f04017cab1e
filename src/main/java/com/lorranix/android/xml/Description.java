package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * Listing description of a propertyDetail. Nothing reads its content; the DOM reader takes it instead.
 */
@Root(strict = false)
public class Description implements Serializable {

	private static final long serialVersionUID = 1L;

}
