package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * The propertyInfo label/value pairs of a property. Nothing reads its content; the DOM reader takes it instead.
 */
@Root(strict = false)
public class PropertyInfo implements Serializable {

	private static final long serialVersionUID = 1L;

}
