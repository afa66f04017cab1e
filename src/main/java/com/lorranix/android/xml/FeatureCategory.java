package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * One feature category of a propertyDetail. Nothing reads its content; the DOM reader takes it instead.
 */
@Root(strict = false)
public class FeatureCategory implements Serializable {

	private static final long serialVersionUID = 1L;

}
