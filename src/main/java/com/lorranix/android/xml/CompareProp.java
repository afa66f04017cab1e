package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * The comparableProperties flag of a property. Nothing reads its content; the DOM reader takes it instead.
 */
@Root(strict = false)
public class CompareProp implements Serializable {

	private static final long serialVersionUID = 1L;

}
