/*
 * Holds one contactInfo element, with each child optional and left null when missing. Every field
 * has a public setter, so the object can be filled field by field outside Simple XML with the same
 * result the annotations give. The getters return the stored values unchanged.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The brand's contact person, filled by Simple XML or by DataParser from the same contactInfo
 * element.
 */
@Root(strict = false)
public class ContactInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "name", required = false)
	protected String name;

	@Element(name = "phone", required = false)
	protected String phone;

	@Element(name = "email", required = false)
	protected String email;

	/**
	 * Kept as the string sent, because nothing here maps it to a fixed set of values.
	 */
	@Element(name = "leadFormType", required = false)
	protected String leadFormType;

	/**
	 * The image element, read as the agent's 100x100 photo.
	 */
	@Element(name = "image", required = false)
	protected AgentPhoto image;

	@Element(name = "message", required = false)
	protected String message;

	@Element(name = "companyName", required = false)
	protected String companyName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLeadFormType() {
		return leadFormType;
	}

	public void setLeadFormType(String leadFormType) {
		this.leadFormType = leadFormType;
	}

	public AgentPhoto getAgentPhoto() {
		return image;
	}

	/**
	 * Writes the same field that getAgentPhoto reads, so code that fills the object by hand must
	 * call this method, not a setter named for the photo.
	 */
	public void setImage(AgentPhoto image) {
		this.image = image;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

}
