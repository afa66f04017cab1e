package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The "headerlist" of a listing: its detail sections, one "header" entry each.
 */
@Root(strict = false)
public class PropertyData implements Serializable {

	private static final long serialVersionUID = 1L;

	@ElementList(inline = true, entry = "header", required = false)
	protected List<Header> headers;

	public List<Header> getHeaders() {
		return headers;
	}

	public void setHeaders(List<Header> headers) {
		this.headers = headers;
	}

}
