/*
 * Serves as the root object a server reply is parsed into with the Simple framework. Every
 * section, from locations and properties to errors, menus, configuration, authentication and
 * dialogs, is an optional element. A reply fills only the fields for the sections it carries and
 * leaves the rest null, and the non-strict root skips unknown elements. Callers read the parsed
 * sections through getters, and the only getter with logic is getAppConfig, which never returns
 * null. dataType is the one field outside the XML mapping and is set by code.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Response implements Serializable {

	private static final long serialVersionUID = 3905699901186731398L;
	
	@Element(name="locations" , required=false)
	protected Locations locations;
	
	/**
	 * A single property and a list of properties come from separate elements, property and
	 * properties, so either or both may be null.
	 */
	@Element(name="property" , required=false)
	protected Property property;
	
	@Element(name="properties" , required=false)
	protected Properties properties;
	
	
	
	@Element(name="advertisement", required = false)
	protected Advertisement advertisement;
	
	
	@Element(name="error",required = false)	
	protected Error error;
	
	/**
	 * The field is typed HomeBrandInfo while getBrinfo returns BrandingInfo, so HomeBrandInfo must
	 * be assignable to BrandingInfo; setBrinfo accepts only the narrower type.
	 */
	@Element(name="brandingInfo",required = false)	
	protected HomeBrandInfo brinfo;
	
	
	@Element(name="message",required = false)
	protected  String message;
	
	@Element(name="mainMenu",required = false)
	protected  MainMenu mainMenu;
	
	
	/**
	 * Read from an attribute on the root element, not from a child element.
	 */
	@Attribute(name="schemaLocation",required = false)
	protected String schemaLocation;
	
	
	@Element(name="refineSettings", required=false)
	protected RefineSettings refineSettings;
	
	@Element(name="agents", required=false)
	protected AgentsList agents;
	
	/**
	 * The names cross here: the addresses element fills the field address, exposed as
	 * getAddresses, while the address element fills addr.
	 */
	@Element(name="addresses", required=false)
	protected Addresses address;
	

	@Element(name="email", required=false)
	protected Email email;
	
	@Element(name="address", required=false)
	protected Address addr;
	
	@Element(name="offices", required=false)
	protected OfficeList offices;
	
	@Element(name="appConfig", required=false)
	protected AppConfig appConfig;
	
	
	@Element(name="authentication", required=false)
	protected Authenticate authenticate;
	
	/**
	 * Has no annotation, so parsing never sets it, and it stays null until setDataType is called.
	 */
	protected String dataType;
	
	@Element(name="guid" , required= false)
	protected String guid;

	@Element(name="share" , required= false)
	protected Share share;
	
	@Element(name="webView" , required= false)
	protected WebView webView;
	
	@Element(name="SMSMessage" , required= false)
	protected SMSMessage smsMessage;
	
	@Element(name="dialog" , required= false)
	protected ActionDialog dialog;
	
		
	@Element(name = "officeagentRefines", required = false)
	private OfficeagentRefines officeagentRefines;
	
	@Element(name = "saved", required = false)
	protected SavedData saveddata;
	
	public SMSMessage getSmsMessage() {
		return smsMessage;
	}

	public void setSmsMessage(SMSMessage smsMessage) {
		this.smsMessage = smsMessage;
	}

	public ActionDialog getDialog() {
		return dialog;
	}

	public void setDialog(ActionDialog dialog) {
		this.dialog = dialog;
	}

	public RefineSettings getRefineSettings() {
		return refineSettings;
	}

	public void setRefineSettings(RefineSettings refineSettings) {
		this.refineSettings = refineSettings;
	}

	/**
	 * When no appConfig element was parsed, returns a new default AppConfig on each call instead
	 * of null. That object is not stored, so changes made to it are lost and two calls give
	 * different instances.
	 */
	public AppConfig getAppConfig() {
		if(appConfig ==null){
			return new AppConfig();
		}
		return appConfig;
	}

	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}

	public Authenticate getAuthenticate() {
		return authenticate;
	}

	public void setAuthenticate(Authenticate authenticate) {
		this.authenticate = authenticate;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public OfficeList getOffices() {
		return offices;
	}

	public void setOffices(OfficeList offices) {
		this.offices = offices;
	}

	public AgentsList getAgents() {
		return agents;
	}

	public void setAgents(AgentsList agents) {
		this.agents = agents;
	}

	
	public Share getShare() {
		return share;
	}

	public void setShare(Share share) {
		this.share = share;
	}

	public WebView getWebView() {
		return webView;
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	

	public void setAddresses(Addresses address) {
		this.address = address;
	}

	public Addresses getAddresses() {
		return address;
	}

	public Email getEmail() {
		return email;
	}

	public void setEmail(Email email) {
		this.email = email;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public Locations getLocations() {
		return locations;
	}

	public void setLocations(Locations locations) {
		this.locations = locations;
	}
	public Advertisement getAdvertisement() {
		return advertisement;
	}
	public void setAdvertisement(Advertisement advertisement) {
		this.advertisement = advertisement;
	}
	public Address getAddr() {
		return addr;
	}

	public void setAddr(Address addr) {
		this.addr = addr;
	}

	
	public Error getError() {
		return error;
	}
	
	public Property getProperty() {
		return property;
	}

	public void setProperty(Property property) {
		this.property = property;
	}

	public void setError(Error error) {
		this.error = error;
	}

	public BrandingInfo getBrinfo() {
		return brinfo;
	}

	public void setBrinfo(HomeBrandInfo brinfo) {
		this.brinfo = brinfo;
	}

	 
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	 

	public MainMenu getMainMenu() {
		return mainMenu;
	}

	public void setMainMenu(MainMenu mainMenu) {
		this.mainMenu = mainMenu;
	}

	public String getSchemaLocation() {
		return schemaLocation;
	}

	public void setSchemaLocation(String schemaLocation) {
		this.schemaLocation = schemaLocation;
	}

	public SavedData getSaveddata() {
		return saveddata;
	}

	public void setSaveddata(SavedData saveddata) {
		this.saveddata = saveddata;
	}

	public OfficeagentRefines getOfficeagentRefines() {
		return officeagentRefines;
	}

	public void setOfficeagentRefines(OfficeagentRefines officeagentRefines) {
		this.officeagentRefines = officeagentRefines;
	}

	 
}
