package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * The properties section of a response. Nothing reads its content.
 */
@Root(strict = false)
public class Properties implements Serializable {

	private static final long serialVersionUID = 1L;

}
