package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The address matches of an "addresses" element, one "address" entry each.
 */
@Root(strict = false)
public class Addresses implements Serializable {

	private static final long serialVersionUID = 1L;

	@ElementList(inline = true, entry = "address", required = false)
	protected List<Address> addressList;

	public Addresses() {
	}

	/**
	 * Copies the list, not the addresses in it.
	 */
	public Addresses(Addresses other) {
		if (other.addressList != null) {
			addressList = new ArrayList<Address>(other.addressList);
		}
	}

	public List<Address> getAddressList() {
		return addressList;
	}

	public void setAddressList(List<Address> addressList) {
		this.addressList = addressList;
	}

}
