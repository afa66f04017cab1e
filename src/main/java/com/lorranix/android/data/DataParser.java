/*
 * Turns parsed XML documents into the app's model objects: branding and contact details, channel
 * and menu entries, address strings, broker and lender maps, search results, comparable
 * properties, property details and refine options. The protected entry points mostly take a
 * Document and find elements by tag name. They then walk child nodes, compare node names against
 * fixed tag strings and pass nested elements to small private helpers, each of which builds one
 * model object. Channel, menu and splash data are not returned but pushed into the ChannelProvider
 * and BrandProvider singletons. Thumbnail URLs of search locations get the session id held in
 * DataProvider._jsessionid spliced into them.
 */
package com.lorranix.android.data;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.ActionItem;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Addresses;
import com.lorranix.android.xml.AgentPhoto;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.ContentData;
import com.lorranix.android.xml.ContentHeader;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.DisplayBlock;
import com.lorranix.android.xml.DisplayBlocks;
import com.lorranix.android.xml.Header;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.OpenHouseSchedules;
import com.lorranix.android.xml.PreDownloadableImage;
import com.lorranix.android.xml.PriceChange;
import com.lorranix.android.xml.PropertyData;
import com.lorranix.android.xml.SortOption;
import com.lorranix.android.xml.SubHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no instance fields, so one instance can serve any number of parse calls. Results depend
 * only on the arguments, the provider singletons and DataProvider._jsessionid.
 */
class DataParser {

	/**
	 * Used for latitude and longitude. Because the catch takes any Exception, a null argument
	 * (which makes Double.parseDouble throw NullPointerException) also gives 0. For example
	 * "30.27" gives 30.27, while a missing tag or "n/a" gives 0.0.
	 */
	private double parseDouble(String val) {
		try {
			return Double.parseDouble(val);
		} catch (Exception ex) {
			// unparsable values fall back to 0
		}
		return 0;
	}

	/**
	 * Every text read in this class goes through this one delegate, so the rules for extracting
	 * element text are the same ones DataProvider uses.
	 */
	private String getNodeValue(Node n) {
		return DataProvider.getNodeValue(n);
	}

	/**
	 * Reads only the first message element found at any depth. A null document returns the empty
	 * string. A document without a message element passes the null from item(0) straight on to
	 * getNodeValue.
	 */
	protected String getMessage(Document d) {
		String msg = "";
		if (d != null) {
			Node messageNode = d.getElementsByTagName("message").item(0);
			msg = getNodeValue(messageNode);

		}
		return msg;
	}

	/**
	 * Only the first brandingInfo element anywhere in the document is used; later ones are
	 * ignored. Returns null when the document is null or has no such element, so callers must
	 * check the result.
	 */
	protected BrandingInformation parseBrandingInfo(Document doc) {

		BrandingInformation briand = null;

		NodeList nl = doc != null ? doc
				.getElementsByTagName("brandingInfo") : null;
		if (nl != null && nl.getLength() > 0) {
			Node node = nl.item(0);
			briand = parseBrandingNode(node);
		}
		return briand;
	}

	/**
	 * Builds a splash bitmap descriptor from the imageUrl and lastModified children. When a tag
	 * repeats, the last occurrence wins because each match overwrites the local.
	 */
	private BrandProvider.BrandBitmap parseSplash(Node node) {

		String imgUrl = null;
		String lstMod = null;
		if (node != null && node.getChildNodes().getLength() > 0) {
			NodeList nl = node.getChildNodes();
			int length = nl.getLength();
			for (int i = 0; i < length; i++) {
				Node nd = nl.item(i);
				if ("imageUrl".equals(nd.getNodeName())) {
					imgUrl = getNodeValue(nd);
				}
				if ("lastModified".equals(nd.getNodeName())) {
					lstMod = getNodeValue(nd);
				}
			}
		}

		BrandProvider.BrandBitmap bb = null;
		// Both values must be present. If either is missing the result is null, and that null is
		// still handed to BrandProvider by processMenuItems.
		if (imgUrl != null && lstMod != null) {
			bb = new BrandProvider.BrandBitmap(imgUrl, lstMod);
		}
		return bb;
	}

	/**
	 * parse the xml Node into BrandingInformation.
	 * 
	 * @param node
	 *            the xml Node
	 * @return the BrandingInformation parsed from the xml Node.
	 */
	private BrandingInformation parseBrandingNode(Node node) {

		NodeList nl = node.getChildNodes();

		int length = nl.getLength();
		// Starts from a BrandingInformation built with a null argument and sets fields only for
		// tags that appear, so absent tags leave whatever the constructor set.
		BrandingInformation bf = new BrandingInformation(null);
		Node nd = null;
		String nodeName = null;
		for (int i = 0; i < length; i++) {
			nd = nl.item(i);
			nodeName = nd.getNodeName();
			// masterImage is read one level deeper: its imageUrl and lastModified children give
			// the master image, and its other children are ignored.
			if ("masterImage".equals(nodeName)) {

				NodeList nodeList = nd.getChildNodes();
				for (int ii = 0; ii < nodeList.getLength(); ii++) {
					Node inodeList = nodeList.item(ii);
					if ("imageUrl"
							.equals(inodeList.getNodeName())) {
						bf.setImageUrl(getNodeValue(inodeList));
					} else if ("lastModified".equals(inodeList.getNodeName())) {
						bf.setLastModified(getNodeValue(inodeList));
					}
				}
			} else if ("color".equals(nodeName)) {
				bf.setBackgroundColor(getNodeValue(nd));
			} else if ("color2".equals(nodeName)) {
				bf.setBackgroundColor2(getNodeValue(nd));
			} else if ("textColor".equals(nodeName)) {
				bf.setTextColor(getNodeValue(nd));
			} else if ("textColor2".equals(nodeName)) {
				bf.setTextColor2(getNodeValue(nd));
			} else if ("highlightedTextColor".equals(nodeName)) {
				bf.setHighlightedText(getNodeValue(nd));
			} else if ("highlightedColor".equals(nodeName)) {
				bf.setHighlightedColor(getNodeValue(nd));
			} else if ("highlightedTextColor2"
					.equals(nodeName)) {
				bf.setButtonsTextColor(getNodeValue(nd));
			} else if ("highlightedColor2".equals(nodeName)) {
				bf.setButtonsColor(getNodeValue(nd));
			} else if ("phone".equals(nodeName)) {
				bf.setBrandPhone(getNodeValue(nd));
			} else if ("name".equals(nodeName)) {
				bf.setBrandName(getNodeValue(nd));
			} else if ("displayName".equals(nodeName)) {
				bf.setDisplayName(getNodeValue(nd));
			} else if ("headerColor".equals(nodeName)) {
				bf.setHeaderColor(getNodeValue(nd));
			} else if ("headerTextColor".equals(nodeName)) {
				bf.setHeaderTextColor(getNodeValue(nd));
			} else if ("splashBackgroundColor".equals(nodeName)) {
				bf.setSplashBackgroundColor(getNodeValue(nd));
			} else if ("splashImage".equals(nodeName)) {
				// Only the first child node of splashImage is read, so the image name is taken
				// from whatever node comes first inside the element.
				Node n = nd.getChildNodes().item(0);
				String imageName = getNodeValue(n);
				bf.setSplashImage(imageName);
			} else if ("email".equals(nodeName)) {
				bf.setEmail(getNodeValue(nd));
			} else if ("brandCode".equals(nodeName)) {
				bf.setBrandCode(getNodeValue(nd));
			} else if ("brandLevel".equals(nodeName)) {
				// Integer.parseInt rejects null, padded or decimal text. For example "3" sets
				// level 3, but "3 " or "3.0" throws, and the level keeps its earlier value.
				String brandLvalString = getNodeValue(nd);
				try {
					bf.setBrandLevel(Integer.parseInt(brandLvalString));
				} catch (Exception ex) {
					// an invalid brand level is ignored
				}
			} else if ("contactInfo".equals(nodeName)) {
				bf.setContactInfo(parseContactNode(nd));
			}
		}
		// Called once after every child has been applied, so it sees the fully populated object.
		bf.finalize();
		return bf;
	}

	/**
	 * Returns null when the contactInfo element has no child nodes at all. Otherwise it returns a
	 * ContactInfo holding whichever known tags appear. message and companyName are checked in
	 * separate if statements outside the else-if chain, which gives the same result because each
	 * node has exactly one name.
	 */
	private ContactInfo parseContactNode(Node node) {
		NodeList nl = node.getChildNodes();
		int length = nl != null ? nl.getLength() : 0;
		ContactInfo cinfo = null;
		Node nd = null;
		String nodeName = null;
		if (length > 0) {
			cinfo = new ContactInfo();
			for (int i = 0; i < length; i++) {
				nd = nl.item(i);
				nodeName = nd.getNodeName();
				if ("name".equals(nodeName)) {
					cinfo.setName(getNodeValue(nd));
				} else if ("phone".equals(nodeName)) {
					cinfo.setPhone(getNodeValue(nd));
				} else if ("email".equals(nodeName)) {
					cinfo.setEmail(getNodeValue(nd));
				} else if ("leadFormType".equals(nodeName)) {
					cinfo.setLeadFormType(getNodeValue(nd));
				} else if ("image".equals(nodeName)) {
					// The image child is parsed as a generic Image, with half the device width and
					// its URL, and then wrapped as an AgentPhoto.
					cinfo.setImage(new AgentPhoto(parseImage(nd)));
				}
				if ("message".equals(nodeName)) {
					cinfo.setMessage(getNodeValue(nd));
				}
				if ("companyName".equals(nodeName)) {
					cinfo.setCompanyName(getNodeValue(nd));
				}

			}
		}
		return cinfo;
	}

	/**
	 * Process an object of type NodeList which represents a collection of XML
	 * Node. For each Node the description of the channels is saved in the
	 * ChannelProvider.
	 * 
	 * @param nl
	 *            the NodeList to be processed.
	 * @param index
	 *            the index passed on to the ChannelProvider.
	 */
	private void processChanList(NodeList nl, int index) {
		Node node = null;
		for (int i = 0; i < nl.getLength(); i++) {
			// These per-channel values are re-declared for each channel element, so a missing tag
			// leaves its value null for that channel instead of carrying over.
			String name = null;
			String brandCode = null;
			String actionKey = null;
			BrandingInformation bi = null;
			String webview = null;

			Node channelNode = nl.item(i);
			NodeList nodes = channelNode.getChildNodes();
			for (int nodeIndex = 0; nodeIndex < nodes.getLength(); nodeIndex++) {
				Node nd = nodes.item(nodeIndex);
				String nodeName = nd.getNodeName();
				if ("brandCode".equals(nodeName)) {
					brandCode = getNodeValue(nd);
				} else if ("name".equals(nodeName)) {
					name = getNodeValue(nd);
				} else if ("actionType".equals(nodeName)) {
					actionKey = getNodeValue(nd);
				} else if ("menuItems".equals(nodeName)) {
					node = nd;
				} else if ("brandingInfo".equals(nodeName)) {
					bi = parseBrandingNode(nd);
				} else if ("webView".equals(nodeName)) {
					webview = getNodeValue(nd);
				}
			}
			// actionType picks how the channel is registered. WEB_VIEW passes the name and web
			// view text, FIND_REALTOR and GET_MORTGAGE pass fixed integer kinds, and any other
			// value, including a missing actionType, registers a branded channel and then its menu
			// items.
			if ("WEB_VIEW".equals(actionKey)) {
				ChannelProvider.getInstance().addChannel(name, webview, index);
			} else if ("FIND_REALTOR"
					.equals(actionKey)) {
				ChannelProvider.getInstance().addChannel(name, index, 2);
			} else if ("GET_MORTGAGE"
					.equals(actionKey)) {
				ChannelProvider.getInstance().addChannel(name, index, 3);
			} else {
				ChannelProvider.getInstance().addChannel(name, brandCode,
						index, bi);
				// Menu items are registered under the same index and channel name as the branded
				// channel just added. Splash images among them are stored against the branding's
				// brand name.
				processMenuItems(node.getChildNodes(), bi.getBrandName(),
						index, name);
			}
		}
	}

	/**
	 * Process an object of type NodeList which represents a collection of XML
	 * Node. The description of the channel Options is saved in the
	 * ChannelProvider.
	 * 
	 * @param nl
	 *            the NodeList to be processed.
	 * @param brandName
	 * @param index
	 * @param channelName
	 */
	protected void processMenuItems(NodeList nl, String brandName, int index,
			String channelName) {

		// menuId, name, type and webview are declared once, outside the loop. A menu item that
		// lacks one of those tags therefore reports the value left by the previous item, and the
		// first item reports 0 or null.
		int menuId = 0;
		Node node = null;
		String name = null;
		String type = null;
		String webview = null;
		for (int i = 0; i < nl.getLength(); i++) {
			Node nd = nl.item(i);
			NodeList nli = nd.getChildNodes();

			// An interstitialSplashImage child is not a menu item. It sets the channel's splash
			// bitmap, which is null when its imageUrl or lastModified is missing.
			if ("interstitialSplashImage".equals(nd
					.getNodeName())) {
				BrandProvider.BrandBitmap bitmap = parseSplash(nd);
				BrandProvider.getInstance().setChannelBitmap(bitmap, brandName,
						index);
			} else {
				for (int ii = 0; ii < nli.getLength(); ii++) {
					node = nli.item(ii);
					if ("menuId".equals(node.getNodeName())) {
						// A non-numeric menuId throws NumberFormatException, which is not caught
						// here and stops the rest of the list.
						menuId = Integer.parseInt(getNodeValue(node));
					} else if ("name".equals(node.getNodeName())) {
						name = getNodeValue(node);
					} else if ("type".equals(node.getNodeName())) {
						type = getNodeValue(node);
					} else if ("webView".equals(node
							.getNodeName())) {
						webview = getNodeValue(node);
						// continue skips the reset below, so the URL survives only when webView is
						// the last child. Children menuId, name, webView keep the URL, while
						// webView followed by type end with null.
						continue;
					}
					// any child other than webView clears the web view
					webview = null;
				}
				// One addChannelOptions call is made for every child of menuItems that is not a
				// splash image.
				ChannelProvider.getInstance().addChannelOptions(channelName,
						index, menuId, name, type, webview);
			}
		}
	}

	/**
	 * Process an object of Document and pulls the addresses from the address
	 * elements.
	 * 
	 * @param doc
	 *            the Document to be processed.
	 * @return string array containing addresses.
	 */
	protected String[] parseAddressList(Document doc) {

		// Builds one line per address element found at any depth in the document. For example
		// street "12 Oak St", city "Austin" and state "TX" give "12 Oak St, Austin TX".
		List<String> l = new ArrayList<String>();
		NodeList nl_ = doc.getElementsByTagName("address");

		String result = null;
		for (int i = 0; i < nl_.getLength(); i++) {
			NodeList nl = nl_.item(i).getChildNodes();
			String city = null, state = null, address = null;

			for (int ii = 0; ii < nl.getLength(); ii++) {
				Node nd = nl.item(ii);
				if (nd.getNodeName().equals("state")) {
					state = getNodeValue(nd);
				} else if (nd.getNodeName().equals("city")) {
					city = getNodeValue(nd);
				} else if (nd.getNodeName().equals("zip")) {
					getNodeValue(nd);
				} else if (nd.getNodeName().equals("street")) {
					address = getNodeValue(nd);
				}
			}
			// Only streets longer than one character produce a line. The city and state are
			// appended as found, even when null.
			if (address.length() > 1) {
				result = address + ", " + city + " " + state;
				l.add(result);
			}
		}
		// The list is copied into a plain array in document order. With no qualifying addresses
		// the array is empty, never null.
		int length = l.size();
		String[] st = new String[length];
		for (int i = 0; i < length; i++) {
			st[i] = l.get(i);
		}
		return st;
	}

	/**
	 * Process an object of Document and pulls the broker descriptions. A key
	 * built from the name and address of the broker is saved in a Map
	 * collection. The value of the Map is an array: the first element
	 * represents the text description of the broker while the second element
	 * represents the phone number of the broker.
	 * 
	 * @param doc
	 *            the Document to be processed.
	 * @return Map containing broker descriptions.
	 */
	protected Map<String, String[]> parseBrokerList(Document doc) {
		NodeList nl_ = doc.getElementsByTagName("realtor");
		return parseAncillarySearch(nl_);
	}

	/**
	 * Same output shape as parseBrokerList, but built from lender elements instead of realtor
	 * elements.
	 */
	protected Map<String, String[]> parseMortgageList(Document doc) {
		NodeList nl_ = doc.getElementsByTagName("lender");
		return parseAncillarySearch(nl_);
	}

	/**
	 * Builds the key and value map shared by the broker and lender searches. Each field defaults
	 * to the empty string, so a missing tag leaves a gap in the key rather than the text "null".
	 */
	private Map<String, String[]> parseAncillarySearch(NodeList nl_) {
		// HashMap keeps no order, so callers cannot rely on entries coming back in document order.
		Map<String, String[]> listMap = new HashMap<String, String[]>();

		for (int i = 0; i < nl_.getLength(); i++) {
			String name = "";
			String zip = "";
			String address = "";
			String state = "";
			String city = "";
			String phone = "";
			String des = "";
			NodeList nl = nl_.item(i).getChildNodes();
			for (int ii = 0; ii < nl.getLength(); ii++) {
				Node nd = nl.item(ii);
				if ("phone".equals(nd.getNodeName())) {
					phone = getNodeValue(nd);
				} else if ("description".equals(nd.getNodeName())) {
					des = getNodeValue(nd);
				} else if ("state".equals(nd.getNodeName())) {
					state = getNodeValue(nd);
				} else if ("city".equals(nd.getNodeName())) {
					city = getNodeValue(nd);
				} else if ("zip".equals(nd.getNodeName())) {
					zip = getNodeValue(nd);
				} else if ("street".equals(nd.getNodeName())) {
					address = getNodeValue(nd);
				} else if ("name".equals(nd.getNodeName())) {
					name = getNodeValue(nd);
				}
			}
			// The key has the form "name - street, city, state zip". For example "Oak Realty - 1
			// Main St, Dover, DE 19901". Two elements with the same name and address collapse into
			// one entry, and the later element's description and phone replace the earlier ones.
			StringBuilder key = new StringBuilder(name).append(" - ")
					.append(address).append(", ").append(city).append(", ")
					.append(state).append(" ").append(zip);
			String[] valueArray = new String[] { des, phone };
			listMap.put(key.toString(), valueArray);
		}
		return listMap;
	}

	/**
	 * Process an object of Document. The places of the Document are added to
	 * the given {@link PlaceResults}, a container describing the properties
	 * in the Document.
	 * 
	 * @param doc
	 *            the Document to be processed.
	 * @param results
	 *            the container that receives the parsed places.
	 */
	protected void parseSearch(Document doc, PlaceResults results,
			int resultPage, int pageSize, Map<String, SortOption> SortOptions) {
		// Every location element at any depth becomes a result place, in document order.
		NodeList nl = doc.getElementsByTagName("location");

		NodeList phtolderNl = doc
				.getElementsByTagName("placeHolderImage");

		NodeList mainBannerNl = doc
				.getElementsByTagName("locations");
		// The first placeHolderImage element becomes the results' placeholder. When there is none,
		// parseImage receives null and the placeholder is set to null.
		Node imgNode = phtolderNl != null ? phtolderNl.item(0) : null;
		results.setPlaceHolderImage(parseImage(imgNode));
		imgNode = mainBannerNl != null ? mainBannerNl.item(0) : null;
		// Only disclaimer elements that are direct children of the first locations element are
		// applied, and they go to the results object itself.
		NodeList mainBannerContentList = imgNode != null ? imgNode
				.getChildNodes() : null;
		if (mainBannerContentList != null) {
			int len = mainBannerContentList.getLength();
			for (int i = 0; i < len; i++) {
				Node node = mainBannerContentList.item(i);
				String nodeName = node.getNodeName();
				if ("disclaimer".equals(nodeName)) {
					parseDisclaimer(node, results);
				}
			}
		}

		// Only the first addresses element is read. Children without child nodes, such as
		// whitespace text between elements, make parseAddress return null and are dropped.
		NodeList addressesNode = doc
				.getElementsByTagName("addresses");
		int addressSize = addressesNode != null ? addressesNode.getLength() : 0;
		if (addressSize > 0) {
			Addresses addressDisplay = new Addresses();
			List<Address> alist = new ArrayList<Address>();
			NodeList anodeList = addressesNode.item(0).getChildNodes();
			int size = anodeList.getLength();
			for (int i = 0; i < size; i++) {
				Address ad = parseAddress(anodeList.item(i));
				if (ad != null) {
					alist.add(ad);
				}
			}
			addressDisplay.setAddressList(alist);
			results.setAddresses(addressDisplay);
		}
		// Counts, summary, sort options and search parameters are read and init is called only
		// when resultPage is 0. Any other page only adds places to the results object it is given.
		if (resultPage == 0) {
			String count_ = getTopLevelValue(doc, "count");
			String summaryTxt = getTopLevelValue(doc,
					"summary");
			String searchInfo = getTopLevelValue(doc,
					"searchInfo");
			String total = getTopLevelValue(doc,
					"totalPages");
			String pagesize_ = getTopLevelValue(doc, "pageSize");
			String total_ = getTopLevelValue(doc, "totalCount");
			// Missing values fall back to count 0, totalPages 1, totalCount 10 and pageSize 10.
			// Text that is present but not numeric throws NumberFormatException.
			int count = count_ != null ? Integer.parseInt(count_) : 0;
			int total_page = total != null ? Integer.parseInt(total) : 1;
			int total_count = total_ != null ? Integer.parseInt(total_) : 10;
			int pagesize = pagesize_ != null ? Integer.parseInt(pagesize_) : 10;
			int pl = nl.getLength();
			// init receives the number of location elements in this document, the server count,
			// the caller's pageSize argument and the total pages. The page size parsed from the
			// document goes to setResultSize instead.
			results.init(pl, count, pageSize, total_page);
			results.setTotalProperties(total_count);
			results.setResultSize(pagesize);
			// Sort options are written into the caller's map, keyed by label.
			parseSortOptions(doc, SortOptions);
			results.setSearchParameters(parseSearchParameters(doc));
			results.setSummaryText(summaryTxt);
			results.setSearchInfo(searchInfo);
		}
		for (int i = 0; i < nl.getLength(); i++) {

			NodeList nli = nl.item(i).getChildNodes();
			NamedNodeMap map = nl.item(i).getAttributes();

			Location location = parseLocation(nli);
			// An authenticate attribute of "true" (in any case) marks the location as restricted.
			// Without the attribute the location keeps its default.
			Node node = map != null ? map
					.getNamedItem("authenticate") : null;
			if (node != null) {
				location.setRestricted(Boolean.parseBoolean(node.getNodeValue()));
			}
			// A location holding more than one place is added as a group. Otherwise its first
			// Property, created from a propId in the address, receives the location's shared data
			// through copyFrom and is added on its own. This branch needs at least one propId,
			// since getPlace(0) is read.
			if (location.getTotalPlaces() > 1) {
				results.addPlace(location);
			} else {
				Property p = (Property) location.getPlace(0);
				p.copyFrom(location);
				results.addPlace(p);
			}
		}
	}

	/**
	 * Returns null when there is no searchParameters element or it has no child nodes. Otherwise
	 * each child's key attribute maps to its text, and a repeated key keeps the last value.
	 */
	private Map<String, String> parseSearchParameters(Document doc) {
		Map<String, String> keyValueMap = null;
		NodeList nl = doc
				.getElementsByTagName("searchParameters");
		int nlLen = nl != null && nl.getLength() > 0 ? nl.getLength() : 0;
		if (nl != null && nlLen > 0) {
			nl = nl.item(0).getChildNodes();
			nlLen = nl.getLength();
			if (nlLen > 0) {
				keyValueMap = new HashMap<String, String>();
			}
			for (int i = 0; i < nlLen; i++) {
				Node n = nl.item(i);
				// Each child is expected to be an element carrying a key attribute; the value is
				// read from the attribute without a null check.
				String key = n.getAttributes().getNamedItem("key")
						.getNodeValue();
				String value = getNodeValue(n);
				keyValueMap.put(key, value);
			}

		}
		return keyValueMap;
	}

	/**
	 * Builds an Address from tag names matched ignoring case, so "Street" and "STREET" both match.
	 * Returns null for a null node or one without children. Latitude and longitude stay as strings
	 * here, unlike the Location variant, which parses them to doubles.
	 */
	private Address parseAddress(Node anode) {

		NodeList nodeList = null;
		if (anode != null) {
			nodeList = anode.getChildNodes();
		}
		int addressLength = nodeList != null ? nodeList.getLength() : 0;
		Node addNode = null;
		String nodeName = null;
		Address ad = null;
		if (addressLength > 0) {
			ad = new Address();
			for (int i = 0; i < addressLength; i++) {
				addNode = nodeList.item(i);
				nodeName = addNode.getNodeName();
				if ("street".equalsIgnoreCase(nodeName)) {
					ad.setStreet(getNodeValue(addNode));
				} else if ("city".equalsIgnoreCase(nodeName)) {
					ad.setCity(getNodeValue(addNode));
				} else if ("county".equalsIgnoreCase(nodeName)) {
					ad.setCounty(getNodeValue(addNode));
				} else if ("latitude".equalsIgnoreCase(nodeName)) {
					ad.setLat(getNodeValue(addNode));
				} else if ("longitude".equalsIgnoreCase(nodeName)) {
					ad.setLon(getNodeValue(addNode));
				} else if ("zip".equalsIgnoreCase(nodeName)) {
					ad.setZip(getNodeValue(addNode));
				} else if ("state".equalsIgnoreCase(nodeName)) {
					ad.setState(getNodeValue(addNode));
				}
			}
		}
		return ad;
	}

	/**
	 * Process an object of Document. The Document contains the sorting options
	 * for the search form the SortOptions are saved in a Map. The name fo the
	 * sort option is used as a key while a bean of type SortOption is used as
	 * the value of the map.
	 * 
	 * @param doc
	 *            the Document to be processed.
	 * @param sortOptions
	 *            the Map that receives the sort options.
	 */
	private void parseSortOptions(Document doc,
			Map<String, SortOption> sortOptions) {
		/*
		 * Sort Options
		 */
		NodeList nl = doc.getElementsByTagName("sortOption");
		// name is declared outside the loop. An option without a label is stored under the
		// previous option's label and replaces that entry; the first option falls back to the
		// empty string.
		String value_, name = "";

		for (int i = 0; i < nl.getLength(); i++) {
			SortOption sortOpt = new SortOption();
			Node nli = nl.item(i);
			NodeList nl_ = nli.getChildNodes();
			for (int ii = 0; ii < nl_.getLength(); ii++) {
				Node nod = nl_.item(ii);
				if ("label".equals(nod.getNodeName())) {
					name = getNodeValue(nod);
					sortOpt.setLabel(name);
				} else if ("value".equals(nod.getNodeName())) {
					value_ = getNodeValue(nod);
					sortOpt.setValue(value_);
				}
			}
			// Every sortOption must carry an isCurrentSort attribute. Boolean.parseBoolean is true
			// only for "true" ignoring case, so "yes" or "1" count as false.
			String cS = nl.item(i).getAttributes()
					.getNamedItem("isCurrentSort")
					.getNodeValue();
			sortOpt.setCorrentSort(Boolean.parseBoolean(cS));
			// Options are keyed by label, so two options with the same label leave only the later
			// one in the map.
			sortOptions.put(name, sortOpt);
		}
	}

	/**
	 * Process an object of Document. The Document is transformed into an object
	 * of type {@link PlaceResults}. {@link PlaceResults} is a container
	 * describing the properties in the Document while each property is
	 * described by {@link Property}.
	 * 
	 * @param document
	 * @return PlaceResults containing the properties described in the Document.
	 */
	protected PlaceResults parseComps(Document document) {

		// Only property elements are read. Their count is passed to init as both the page count
		// and the total count, with a page size of 0 and totalPages defaulting to 1.
		NodeList nodeList = document
				.getElementsByTagName("property");
		PlaceResults results = new PlaceResults();
		String total = getTopLevelValue(document, "totalPages");
		int total_page = total != null ? Integer.parseInt(total) : 1;
		results.init(nodeList.getLength(), nodeList.getLength(), 0, total_page);
		for (int i = 0, l = nodeList.getLength(); i < l; i++) {
			// Each property gets the empty string as its id unless it carries its own propId
			// child.
			Property place = parsePropertyInformation(nodeList.item(i), "");
			results.addPlace(place);
		}
		return results;
	}

	/**
	 * Process an object of type NodeList which represents a collection of XML
	 * Node. The relevant information is extracted will be used to populate a
	 * {@link Location} object.
	 * 
	 * @param nl
	 *            the NodeList to be processed.
	 * @return location an object of type Location.
	 */
	protected Location parseLocation(NodeList nl) {
		// The Location is sized from its propertyCount child before any other child is parsed.
		// When that child is missing or not numeric, getLocationSize logs it and the size is 0.
		int df = getLocationSize(nl);
		Location location = new Location(df);
		for (int h = 0; h < nl.getLength(); h++) {
			Node n = nl.item(h);
			String nodeName = n.getNodeName();
			if ("address".equals(nodeName)) {
				// Besides the street, city, state and zip, the address element also creates a
				// Property stub for each propId child, through parseAddress(Node, Location).
				parseAddress(n, location);
			} else if ("price".equals(nodeName)) {
				location.setPrice(getNodeValue(n));
			} else if ("description".equals(nodeName)) {
				location.setDescription(getNodeValue(n));
			} else if ("courtesy".equals(nodeName)) {
				parselistingOffice(location, n);
			} else if ("mapIcon".equals(nodeName)) {
				doMapIcon(n, location);
			} else if ("image".equals(nodeName)) {
				NodeList nodeList = n.getChildNodes();
				// The first child of the image element must hold a URL containing '?'. Without
				// one, indexOf returns -1 and substring throws.
				String imgUrl = getNodeValue(nodeList.item(0));
				int indx = imgUrl.indexOf('?');
				// the session id is inserted before the query string
				String updImg = imgUrl.substring(0, indx) + ";jsessionid="
						+ DataProvider._jsessionid + imgUrl.substring(indx);
				location.setThumbnail(updImg);
			} else if ("disclaimer".equals(nodeName)) {
				NodeList nodeList = n.getChildNodes();
				// A location disclaimer must carry a logoInSearchResult attribute, read here with
				// Node.getNodeValue. parseDisclaimer reads it through getNodeValue(Node) instead.
				location.setShowDisclimerInSearch(Boolean.parseBoolean(n
						.getAttributes()
						.getNamedItem("logoInSearchResult")
						.getNodeValue()));
				for (int i = 0; i < nodeList.getLength(); i++) {
					if ("logo".equals(nodeList.item(i)
							.getNodeName())) {
						// The logo's location is the value of its first child node.
						location.setDisclaimerLogo(getNodeValue(nodeList.item(
								i).getFirstChild()));
					}
					if ("text".equals(nodeList.item(i)
							.getNodeName())) {
						location.setDisclaimer(parseDisclaimerText(nodeList
								.item(i)));
					}
				}
			} else if ("displayAttributes".equals(nodeName)) {
				// Tags are compared exactly here. displayblocks must be all lower case, whereas
				// parsePropertyInformation matches it ignoring case.
				location.setDisplayAttr(parseDisplayAttributes(n));
			} else if ("displayblocks".equals(nodeName)) {
				location.setDisplayBlocks(parseDisplayBlocks(n));
			} else if ("indicators".equals(nodeName)) {
				// Indicators on a location are stored as the short form; parsePropertyInformation
				// stores the same structure as the long form.
				location.setShortIndicators(parseIndicators(n));
			} else if("showWatermark".equals(nodeName)){
				location.setShowWatermark(getNodeValue(n));
			}
		}
		return location;
	}

	/**
	 * Returns null for a null node or one without children. Otherwise every child, element or not,
	 * adds a DisplayBlock, and the block stays empty when the child has no label, value or icon.
	 */
	private DisplayBlocks parseDisplayBlocks(Node n) {
		DisplayBlocks dblocks = null;
		if (n != null) {
			if (n.hasChildNodes()) {
				NodeList nodeList = n.getChildNodes();
				int length = nodeList.getLength();
				if (length > 0) {
					dblocks = new DisplayBlocks();
					List<DisplayBlock> blocks = new ArrayList<DisplayBlock>(
							length);
					for (int i = 0; i < length; i++) {
						NodeList nList = nodeList.item(i).getChildNodes();
						DisplayBlock db = new DisplayBlock();
						Node nd = null;
						String nodeName = null;
						int childLen = nList != null ? nList.getLength() : 0;
						for (int j = 0; j < childLen; j++) {
							nd = nList.item(j);
							nodeName = nd.getNodeName();
							if ("label"
									.equalsIgnoreCase(nodeName)) {
								db.setLabel(getNodeValue(nd));
							} else if ("value"
									.equalsIgnoreCase(nodeName)) {
								db.setValue(getNodeValue(nd));
							} else if ("icon"
									.equalsIgnoreCase(nodeName)) {
								db.setIcon(parseImage(nd));
							}
						}
						blocks.add(db);
					}
					dblocks.setDisplayBlocks(blocks);
				}
			}
		}
		return dblocks;
	}

	/**
	 * Returns null for a null or childless node. parseIndicator returns null only for a null node,
	 * so the list has exactly one entry per child node.
	 */
	private Indicators parseIndicators(Node n) {
		Indicators indicators = null;
		if (n != null) {
			if (n.hasChildNodes()) {
				NodeList nl = n.getChildNodes();
				int length = nl.getLength();
				indicators = new Indicators();
				List<Indicator> indicatorList = new ArrayList<Indicator>();
				for (int i = 0; i < length; i++) {
					Node nd = nl.item(i);
					Indicator ind = parseIndicator(nd);
					indicatorList.add(ind);
				}
				indicators.setIndicators(indicatorList);
			}
		}
		return indicators;
	}

	private Indicator parseIndicator(Node node) {
		Indicator indicator = null;
		if (node != null) {
			// Every indicator child needs a type attribute, which is read before any child
			// content. A child without attributes, such as a text node, has no attribute map at
			// all.
			String type = node.getAttributes()
					.getNamedItem("type").getNodeValue();
			indicator = new Indicator(type);
			NodeList nl = node.getChildNodes();
			String nodeName = null;
			int childLength = nl != null ? nl.getLength() : 0;
			Node nd = null;
			for (int i = 0; i < childLength; i++) {
				nd = nl.item(i);
				nodeName = nd.getNodeName();
				if ("message".equalsIgnoreCase(nodeName)) {
					indicator.setMessage(getNodeValue(nd));
				} else if ("priceChange"
						.equalsIgnoreCase(nodeName)) {
					indicator.setPchange(parsePriceChange(nd));
				} else if ("openHouses"
						.equalsIgnoreCase(nodeName)) {
					indicator.setSchedules(parseOpenHouseSchedules(nd));
				}
			}
		}
		return indicator;
	}

	/**
	 * Returns null for a null or childless node. Otherwise it returns one schedule per child, with
	 * startTime, endTime, remarks, type and display matched ignoring case.
	 */
	private List<OpenHouseSchedules> parseOpenHouseSchedules(Node n) {
		List<OpenHouseSchedules> schedulesList = null;
		if (n != null) {
			if (n.hasChildNodes()) {
				schedulesList = new ArrayList<OpenHouseSchedules>();
				NodeList nl = n.getChildNodes();
				String nodeName = null;
				int childLength = nl != null ? nl.getLength() : 0;
				Node nd = null;
				Node nChild = null;
				NodeList nodeList = null;
				int length = 0;
				for (int i = 0; i < childLength; i++) {
					nd = nl.item(i);
					OpenHouseSchedules schedule = new OpenHouseSchedules();
					nodeList = nd.getChildNodes();
					length = nodeList != null ? nodeList.getLength() : 0;
					for (int j = 0; j < length; j++) {
						nChild = nodeList.item(j);
						nodeName = nChild.getNodeName();
						if ("startTime"
								.equalsIgnoreCase(nodeName)) {
							schedule.setStartTime(getNodeValue(nChild));
						} else if ("endTime"
								.equalsIgnoreCase(nodeName)) {
							schedule.setEndTime(getNodeValue(nChild));
						} else if ("remarks"
								.equalsIgnoreCase(nodeName)) {
							schedule.setRemarks(getNodeValue(nChild));
						} else if ("type"
								.equalsIgnoreCase(nodeName)) {
							schedule.setType(getNodeValue(nChild));
						} else if ("display"
								.equalsIgnoreCase(nodeName)) {
							schedule.setDisplay(getNodeValue(nChild));
						}
					}
					schedulesList.add(schedule);
				}
			}
		}
		return schedulesList;
	}

	/**
	 * Returns null for a null or childless node. Values are kept as raw strings, with no date or
	 * number parsing, so a percentChange of "-2.5" stays text.
	 */
	private PriceChange parsePriceChange(Node n) {
		PriceChange pchange = null;
		if (n != null) {
			if (n.hasChildNodes()) {
				pchange = new PriceChange();
				NodeList nl = n.getChildNodes();
				int length = nl != null ? nl.getLength() : 0;
				Node nd = null;
				String nodeName = null;
				for (int i = 0; i < length; i++) {
					nd = nl.item(i);
					nodeName = nd.getNodeName();
					if ("changeDate"
							.equalsIgnoreCase(nodeName)) {
						pchange.setChangeDate(getNodeValue(nd));
					} else if ("changeDirection"
							.equalsIgnoreCase(nodeName)) {
						pchange.setChangeDirection(getNodeValue(nd));
					} else if ("previousPrice"
							.equalsIgnoreCase(nodeName)) {
						pchange.setPreviousPrice(getNodeValue(nd));
					} else if ("currentPrice"
							.equalsIgnoreCase(nodeName)) {
						pchange.setCurrentPrice(getNodeValue(nd));
					} else if ("percentChange"
							.equalsIgnoreCase(nodeName)) {
						pchange.setPercentChange(getNodeValue(nd));
					}
				}
			}
		}
		return pchange;
	}

	/**
	 * Unlike the other helpers, this one returns a non-null object for any non-null node, even one
	 * without children, in which case every field is left unset. Tags match ignoring case, so
	 * listingId and listingid both reach parseListingId.
	 */
	private DisplayAttributes parseDisplayAttributes(Node n) {
		DisplayAttributes displayAttributes = null;
		if (n != null) {
			displayAttributes = new DisplayAttributes();
			NodeList nl = n.getChildNodes();
			String nodeName = null;
			int length = nl.getLength();
			Node node = null;
			for (int i = 0; i < length; i++) {
				node = nl.item(i);
				nodeName = node.getNodeName();
				if ("listingid".equalsIgnoreCase(nodeName)) {
					displayAttributes.setListingid(parseListingId(node));
				} else if ("beds".equalsIgnoreCase(nodeName)) {
					displayAttributes.setBeds(getNodeValue(node));
				} else if ("baths"
						.equalsIgnoreCase(nodeName)) {
					displayAttributes.setBaths(getNodeValue(node));
				} else if ("fullbaths"
						.equalsIgnoreCase(nodeName)) {
					displayAttributes.setFullbaths(getNodeValue(node));
				} else if ("sqft"
						.equalsIgnoreCase(nodeName)) {
					displayAttributes.setSqft(getNodeValue(node));
				} else if ("halfbaths"
						.equalsIgnoreCase(nodeName)) {
					displayAttributes.setHalfbaths(getNodeValue(node));
				} else if ("acres"
						.equalsIgnoreCase(nodeName)) {
					displayAttributes.setAcres(getNodeValue(node));
				} else if ("listingstatus"
						.equalsIgnoreCase(nodeName)) {
					displayAttributes.setListingstatus(getNodeValue(node));
				} else if ("displayPrice"
						.equalsIgnoreCase(nodeName)) {
					displayAttributes.setDisplayPrice(getNodeValue(node));
				} else if ("displayPriceShort"
						.equalsIgnoreCase(nodeName)) {
					displayAttributes.setDisplayPriceShort(getNodeValue(node));
				}
			}
		}
		return displayAttributes;
	}

	/**
	 * The value is the element's text. The label attribute is optional and is copied only when
	 * present.
	 */
	private ListingId parseListingId(Node liNode) {
		ListingId lid = null;
		Node atNode = null;
		if (liNode != null) {
			lid = new ListingId();
			NamedNodeMap attMap = liNode.getAttributes();
			if (attMap != null) {
				atNode = attMap
						.getNamedItem("label");
			}
			if (atNode != null) {
				lid.setLabel(atNode.getNodeValue());
			}
			lid.setValue(getNodeValue(liNode));
		}
		return lid;
	}

	/**
	 * Only the first image child sets the map icon; the break stops the scan there.
	 */
	private void doMapIcon(Node n, AbstractPlace place) {
		NodeList nodeList = n.getChildNodes();
		for (int h = 0; h < nodeList.getLength(); h++) {
			Node dNode = nodeList.item(h);
			if (dNode.getNodeName().equals("image")) {
				place.setMapIcon(getNodeValue(dNode));
				break;
			}
		}
	}

	/**
	 * Shared by the search results and property details because both are AbstractPlace. A
	 * disclaimer without the logoInSearchResult attribute passes null to getNodeValue.
	 */
	private void parseDisclaimer(Node n, AbstractPlace place) {
		NodeList nodeList = n.getChildNodes();
		place.setShowDisclimerInSearch(Boolean.parseBoolean(getNodeValue(n
				.getAttributes().getNamedItem(
						"logoInSearchResult"))));
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node dNode = nodeList.item(i);
			if ("text".equals(dNode.getNodeName())) {
				place.setDisclaimer(parseDisclaimerText(dNode));
			} else if ("logo".equals(dNode.getNodeName())) {
				// The logo location is the text of the logo element's first child.
				String imgLocation = getNodeValue(dNode.getFirstChild());
				place.setDisclaimerLogo(imgLocation);
			}
		}

	}

	/**
	 * Concatenates the node values of the direct children. Text and CDATA nodes return their
	 * content, while element children return null and are skipped, so text split across several
	 * nodes is joined but text inside nested elements is left out.
	 */
	private String parseDisclaimerText(Node n) {
		StringBuilder dis = new StringBuilder();
		NodeList disNodeList = n.getChildNodes();
		for (int i = 0; i < disNodeList.getLength(); i++) {
			Node node = disNodeList.item(i);
			if (node.getNodeValue() != null) {
				dis.append(node.getNodeValue());
			}
		}
		return dis.toString();
	}

	/**
	 * Latitude and longitude default to 0 when missing or not numeric, through parseDouble. Every
	 * propId child adds a stub Property, built with false, that holds only its id; parseSearch
	 * later either groups these stubs or copies the location into the single one.
	 */
	private void parseAddress(Node node, Location location) {
		NodeList nodeList = node.getChildNodes();
		String state = null, city = null, zip = null, street = null;
		double lat = 0d, lon = 0d;
		for (int h = 0; h < nodeList.getLength(); h++) {
			Node n = nodeList.item(h);
			if ("state".equals(n.getNodeName())) {
				state = getNodeValue(n);
			} else if ("city".equals(n.getNodeName())) {
				city = getNodeValue(n);
			} else if ("zip".equals(n.getNodeName())) {
				zip = getNodeValue(n);
			} else if ("street".equals(n.getNodeName())) {
				street = getNodeValue(n);
			} else {
				// latitude and longitude sit in the else branch with the distance tags. They are
				// tested before that chain, so one node can be matched by at most one of these
				// names.
				if ("latitude".equals(n.getNodeName())) {
					lat = parseDouble(getNodeValue(n));
				}
				if ("longitude".equals(n.getNodeName())) {
					lon = parseDouble(getNodeValue(n));
				}
				if ("distance".equals(n.getNodeName())) {
					String distStr = getNodeValue(n);
					location.setDistance(distStr);

				} else if ("distanceDisplay".equals(n
						.getNodeName())) {
					String distStr = getNodeValue(n);
					location.setDistanceDisplay(distStr);
				} else if ("propId".equals(n.getNodeName())) {
					String propId = getNodeValue(n);
					Property nPlace = new Property(false);
					nPlace.setId(propId);
					location.addPlace(nPlace);
				}
			}
		}
		// Coordinates and address are applied once after the loop, so the order of tags inside the
		// address does not matter.
		location.setPlaceCoordinates(lat, lon);
		location.setAddress(street, city, state, zip);
	}

	/**
	 * Process an object of Node which represents a property and builds a
	 * Property object from its information.
	 * 
	 * @param node
	 *            the Node to be processed.
	 * @param location
	 *            the id assigned to the property unless the Node carries one.
	 * @return property
	 */
	protected Property parsePropertyInformation(Node node, String location) {

		if (node == null)
			return null;
		// Built with true, unlike the stubs that parseAddress(Node, Location) builds with false.
		Property property = new Property(true);
		NodeList prList = node.getChildNodes();
		int proLength = prList != null ? prList.getLength() : 0;
		// The id passed in is set first, so a propId child found later in the loop overrides it.
		property.setId(location);
		NamedNodeMap map = node.getAttributes();
		Node resNode = map != null ? map
				.getNamedItem("authenticate") : null;
		if (resNode != null) {
			property.setRestricted(Boolean.parseBoolean(resNode.getNodeValue()));
		}
		// Basic info, address, coordinates, unit and application type are collected in locals and
		// applied together after the loop, whatever the order of the tags.
		String beds = null;
		String fullBaths = null;
		String halfBaths = null;
		String listPrice = null;

		String city = null;
		String state = null;
		String zip = null;
		String street = null;

		double lat = 0;
		double lon = 0;
		String unit = null;
		String appType = null;

		for (int i = 0; i < proLength; i++) {
			Node n = prList.item(i);
			String nodeName = n.getNodeName();

			if ("beds".equals(nodeName)) {
				beds = getNodeValue(n);
			} else if ("fullBaths".equals(nodeName)) {
				fullBaths = getNodeValue(n);
			} else if ("halfBaths".equals(nodeName)) {
				halfBaths = getNodeValue(n);
			} else if ("listPrice".equals(nodeName)) {
				listPrice = getNodeValue(n);
			} else if ("phoneNumber".equals(nodeName)) {
				String callNumber = getNodeValue(n);
				property.setCallNumber(callNumber);
			} else if ("city".equals(nodeName)) {
				city = getNodeValue(n);
			} else if ("street".equals(nodeName)) {
				street = getNodeValue(n);
			} else if ("state".equals(nodeName)) {
				state = getNodeValue(n);
			} else if ("zip".equals(nodeName)) {
				zip = getNodeValue(n);
			} else if ("courtesy".equals(nodeName)) {
				parselistingOffice(property, n);
			} else if ("propertyDetail".equals(nodeName)) {
				Node detailNode = n;
				NodeList nodeList1 = detailNode.getChildNodes();
				processPropertyDetails(nodeList1, property);
			} else if ("propId".equals(nodeName)) {
				String propId = getNodeValue(n);
				property.setId(propId);
			} else if ("latitude".equals(nodeName)) {
				lat = parseDouble(getNodeValue(n));

			} else if ("longitude".equals(nodeName)) {
				lon = parseDouble(getNodeValue(n));
			} else if ("unit".equals(nodeName)) {
				unit = getNodeValue(n);
			} else if ("applicationType".equals(nodeName)) {
				appType = getNodeValue(n);
			} else if ("propertyInfo".equals(nodeName)) {
				// A propertyInfo element must carry a display attribute, which becomes the info
				// section's name before its label and value pairs are added.
				String detailType = n.getAttributes()
						.getNamedItem("display").getNodeValue();
				property.setInfoDisplayName(detailType);
				Node propInfoNode = n;
				NodeList nodeList1 = propInfoNode.getChildNodes();
				processPropertyInfo(nodeList1, property);
			} else if ("comparableProperties".equals(nodeName)) {
				Node cNode = n;
				// comparableProperties: the element text decides whether comparables are shown.
				// Only when the text is exactly "true" is the display attribute stored; for
				// example display="Nearby" with text "true" stores "Nearby", and text "TRUE"
				// stores nothing.
				Node cAttNode = cNode.getAttributes().getNamedItem(
						"display");
				String compDisplay = getNodeValue(cNode);
				if ("true".equals(compDisplay)) {
					property.setCompDisplay(cAttNode.getNodeValue());
				}
			} else if ("displayAttributes".equals(nodeName)) {
				property.setDisplayAttr(parseDisplayAttributes(n));
			} else if("displayblocks".equalsIgnoreCase(nodeName)){
				// Display blocks found directly on a property go to the detail display block and
				// are matched ignoring case.
				property.setDetailDisplayBlock(parseDisplayBlocks(n));
			} else if("indicators".equals(nodeName)){
				// Indicators on a property go to the long form, unlike the short form used for
				// locations.
				property.setLongIndicators(parseIndicators(n));
			} else if("showWatermark".equals(nodeName)){
				property.setShowWatermark(getNodeValue(n));
			}	
		}
		
		// With no beds, baths or price tags, setBasicInfo still runs and receives nulls.
		property.setBasicInfo(beds, fullBaths, halfBaths, listPrice);
		property.setAddress(street, city, state, zip);
		property.setPlaceCoordinates(lat, lon);
		property.setUnit(unit);
		property.setApplicationType(appType);
		return property;
	}

	/**
	 * Returns null when headerlist has no child nodes. Otherwise each child becomes a Header, and
	 * a child without children of its own, such as whitespace text, adds a null entry to the list.
	 */
	private PropertyData parsePropertyData(Node n) {
		PropertyData pdata = null;
		NodeList nl = n != null ? n.getChildNodes() : null;
		int length = nl != null ? nl.getLength() : 0;
		if (length > 0) {
			pdata = new PropertyData();
			List<Header> headerList = new ArrayList<Header>();
			for (int i = 0; i < length; i++) {
				headerList.add(parsePropertyHeader(nl.item(i)));
			}
			pdata.setHeaders(headerList);
		}
		return pdata;
	}

	/**
	 * Returns null for a childless node. The code and type attributes are optional. Child names
	 * are matched exactly and must be lower case, for example displayname and subheaderlist.
	 */
	private Header parsePropertyHeader(Node n) {
		Header header = null;
		NodeList nl = n != null ? n.getChildNodes() : null;
		int length = nl != null ? nl.getLength() : 0;
		if (length > 0) {
			header = new Header();
			NamedNodeMap map = n != null ? n.getAttributes() : null;
			Node code = map != null ? map.getNamedItem("code")
					: null;
			Node type = map != null ? map.getNamedItem("type")
					: null;
			if (code != null) {
				header.setCode(code.getNodeValue());
			}
			if (type != null) {
				header.setType(type.getNodeValue());
			}
			for (int i = 0; i < length; i++) {
				Node node = nl.item(i);
				String nName = node.getNodeName();
				if ("displayname".equals(nName)) {
					header.setDisplayName(getNodeValue(node));
				} else if ("expanded".equals(nName)) {
					String value = getNodeValue(node);
					// Boolean.parseBoolean gives true only for "true" ignoring case; missing text
					// or "yes" give false.
					header.setExpanded(Boolean.parseBoolean(value));
				} else if ("requiredaction".equals(nName)) {
					header.setRequiredaction(getNodeValue(node));
				} else if ("subheaderlist".equals(nName)) {
					header.setSubHeaders(parseSubHeaders(node));
				} else if ("actionItem".equals(nName)) {
					header.setActionItem(parseActionItem(node));
				}

			}

		}
		return header;
	}

	/**
	 * Returns null when the list element has no children. Otherwise it returns one entry per child
	 * node, including nulls for children that have no children of their own.
	 */
	private List<SubHeader> parseSubHeaders(Node n) {
		List<SubHeader> list = null;
		NodeList nodeList = n != null ? n.getChildNodes() : null;
		int length = nodeList != null ? nodeList.getLength() : 0;
		SubHeader subHeader = null;
		if (length > 0) {
			list = new ArrayList<SubHeader>();
			for (int i = 0; i < length; i++) {
				subHeader = parseSubHeader(nodeList.item(i));
				list.add(subHeader);
			}
		}
		return list;
	}

	/**
	 * Returns null for a childless node. The type attribute is optional. The display image goes
	 * through parseImage, so it also gets the default half-device width.
	 */
	private SubHeader parseSubHeader(Node n) {
		SubHeader subHeader = null;
		NodeList nl = n != null ? n.getChildNodes() : null;
		int length = nl != null ? nl.getLength() : 0;
		if (length > 0) {
			subHeader = new SubHeader();
			NamedNodeMap map = n != null ? n.getAttributes() : null;
			Node type = map != null ? map.getNamedItem("type") : null;
			if (type != null) {
				subHeader.setType(type.getNodeValue());
			}
			for (int i = 0; i < length; i++) {
				Node node = nl.item(i);
				String nodeName = node.getNodeName();
				if ("displayname".equals(nodeName)) {

					subHeader.setDisplayName(getNodeValue(node));
				} else if ("expanded".equals(nodeName)) {
					subHeader.setExpanded(Boolean.parseBoolean(getNodeValue(node)));
				} else if ("contentheaderlist".equals(nodeName)) {
					subHeader.setContentHeader(parseContentHeaderList(node));
				} else if ("actionItem".equals(nodeName)) {
					subHeader.setActionItem(parseActionItem(node));
				} else if ("displayimage".equals(nodeName)) {
					subHeader.setDisplayImage(parseImage(node));
				}
			}
		}
		return subHeader;
	}

	/**
	 * Returns null for a null or childless node. The image child is parsed as a generic Image and
	 * wrapped as a PreDownloadableImage. Other child names are ignored.
	 */
	private ActionItem parseActionItem(Node n) {
		if (n != null) {
			if (n.hasChildNodes()) {
				ActionItem actionItem = null;
				String nodeName = null;
				Node nd = null;
				NodeList nl = n != null ? n.getChildNodes() : null;
				int length = nl != null ? nl.getLength() : 0;
				if (length > 0) {
					actionItem = new ActionItem();
					for (int i = 0; i < length; i++) {
						nd = nl.item(i);
						nodeName = nd.getNodeName();
						if ("actionvalue".equals(nodeName)) {
							actionItem.setActionvalue(getNodeValue(nd));
						} else if ("type".equals(nodeName)) {
							actionItem.setType(getNodeValue(nd));
						} else if ("image".equals(nodeName)) {
							actionItem
									.setImage(new PreDownloadableImage(
											parseImage(nd)));
						} else if ("displaytext"
								.equals(nodeName)) {
							actionItem.setDisplaytext(getNodeValue(nd));
						} else if ("displaytext2"
								.equals(nodeName)) {
							actionItem.setDisplaytext2(getNodeValue(nd));
						} else if ("displaytext3"
								.equals(nodeName)) {
							actionItem.setDisplaytext3(getNodeValue(nd));
						}
					}
					return actionItem;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null for a null node or one without children. Otherwise the image always gets a URL
	 * and last-modified value when those tags are present.
	 */
	private Image parseImage(Node n) {
		Image image = null;
		Node type = null;
		if (n != null) {
			if (n.hasChildNodes()) {
				NodeList nl = n != null ? n.getChildNodes() : null;
				int length = nl != null ? nl.getLength() : 0;
				if (length > 0) {
					String value = null;
					String nName = null;
					Node node = null;
					image = new Image();
					// The width is half of ProjectUtil.DEVICE_WIDTH, cut down to an int. For
					// example a width of 1080 gives 540, and 1081 also gives 540 because the cast
					// drops the .5.
					image.setImageWidth((int) (ProjectUtil.DEVICE_WIDTH * 0.50));
					NamedNodeMap map = n != null ? n.getAttributes() : null;
					// The attribute is looked up by its literal qualified name "xsi:type", so only
					// that exact prefix matches.
					type = map != null ? map.getNamedItem("xsi:type") : null;
					if (type != null) {
						image.setXsiType(type.getNodeValue());
					}
					for (int i = 0; i < length; i++) {
						node = nl.item(i);
						nName = node.getNodeName();
						if ("imageUrl".equals(nName)) {
							value = getNodeValue(node);
							image.setImageURL(value);
						} else if ("lastModified"
								.equals(nName)) {
							value = getNodeValue(node);
							image.setLastModifed(value);
						}
					}
				}
			}
		}
		return image;
	}

	/**
	 * Returns null when the node has no children. Otherwise it returns one ContentHeader per child
	 * node, null for childless children.
	 */
	private List<ContentHeader> parseContentHeaderList(Node n) {
		Node node = null;
		NodeList nl = n != null ? n.getChildNodes() : null;
		List<ContentHeader> list = null;
		int length = nl != null ? nl.getLength() : 0;
		if (length > 0) {
			list = new ArrayList<ContentHeader>();
			for (int i = 0; i < length; i++) {
				node = nl.item(i);
				list.add(parseContentHeader(node));
			}
		}
		return list;
	}

	/**
	 * Returns null for a childless node. Only displayname and contentdata children are read.
	 */
	private ContentHeader parseContentHeader(Node n) {
		ContentHeader content = null;
		Node node = null;
		String nName = null;
		NodeList nl = n != null ? n.getChildNodes() : null;
		int length = nl != null ? nl.getLength() : 0;
		if (length > 0) {
			content = new ContentHeader();
			for (int i = 0; i < length; i++) {
				node = nl.item(i);
				nName = node.getNodeName();
				if ("displayname".equals(nName)) {
					content.setDisplayName(getNodeValue(node));
				} else if ("contentdata".equals(nName)) {
					content.setCdata(parseContentData(node));
				}
			}

		}
		return content;
	}

	/**
	 * A ContentData is created when the displaystyle attribute exists or the node has children. It
	 * is null only when neither holds.
	 */
	private ContentData parseContentData(Node n) {
		ContentData content = null;
		String value = null;
		NamedNodeMap map = n != null ? n.getAttributes() : null;
		Node dStyle = map != null ? map
				.getNamedItem("displaystyle") : null;
		if (dStyle != null) {
			content = new ContentData();
			content.setDisplayStyle(dStyle.getNodeValue());
		}
		NodeList nl = n != null ? n.getChildNodes() : null;
		int length = nl != null ? nl.getLength() : 0;
		if (length > 0) {
			value = null;
			Node node = null;
			String nName = null;
			List<String> datalist = new ArrayList<String>();
			// LinkedHashMap keeps the labels in document order for display.
			Map<String, String> lvdatalist = new LinkedHashMap<String, String>();

			if (content == null) {
				content = new ContentData();
			}
			for (int i = 0; i < length; i++) {
				node = nl.item(i);
				nName = node.getNodeName();
				if ("value".equalsIgnoreCase(nName)) {
					value = getNodeValue(node);
					datalist.add(value);
				} else if ("labelvalue".equalsIgnoreCase(nName)) {
					NodeList nli = node.getChildNodes();
					// Label and value are taken by position as the first two child nodes, so they
					// must follow each other with no whitespace text in between.
					Node lvalue = nli.item(0);
					Node lvalue2 = nli.item(1);
					String name = getNodeValue(lvalue);
					value = getNodeValue(lvalue2);
					// A repeated label keeps the later value but stays at its first position in
					// the map.
					lvdatalist.put(name, value);
				}
			}
			// Each collection is set only when it is non-empty, so the object keeps its own
			// defaults otherwise.
			if (datalist.size() > 0) {
				content.setContentData(datalist);
			}
			if (lvdatalist.size() > 0) {
				content.setlvContentDate(lvdatalist);
			}
		}
		return content;
	}

	/**
	 * Both parts default to the empty string.
	 */
	private void parselistingOffice(AbstractPlace place, Node n) {
		String type = "";
		String nodeValue = "";
		NodeList nodeList = n.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node cN = nodeList.item(i);
			if (cN.getNodeName().equals("label")) {
				type = getNodeValue(cN);
			} else if (cN.getNodeName().equals("value")) {
				nodeValue = getNodeValue(cN);
			} else if (cN.getNodeName().equals(
					"requiredForPhoto")) {
				boolean d = Boolean.parseBoolean(getNodeValue(cN));
				place.setShowListerInBigPhoto(d);
			}
		}
		// The office text is the label, a space and the value. For example "Courtesy of" and
		// "Office 12" give "Courtesy of Office 12"; a value with no label gives " Office 12".
		place.setListingOffice(type + " " + nodeValue);
	}

	/**
	 * Each child of propertyInfo gives one pair from its label and value children. A missing half
	 * is passed as null, and the pair is still added.
	 */
	private void processPropertyInfo(NodeList nodeList1, Property property) {
		String nodeName;
		Node n;
		String name;
		String value;
		for (int i = 0; i < nodeList1.getLength(); i++) {
			NodeList nodeList2 = nodeList1.item(i).getChildNodes();
			name = null;
			value = null;
			for (int ii = 0; ii < nodeList2.getLength(); ii++) {
				n = nodeList2.item(ii);
				nodeName = n.getNodeName();
				if ("label".equals(nodeName)) {
					name = getNodeValue(nodeList2.item(ii));
				} else if ("value".equals(nodeName)) {
					value = getNodeValue(nodeList2.item(ii));
				}
			}
			property.addKeyValue(name, value);
		}
	}

	private void processPropertyDetails(NodeList nodeList1, Property property) {
		String nodeName;
		Node subChildNode;
		// One String[] is added for each featureCategory. The list is set once after the loop,
		// even when it is empty.
		ArrayList<String[]> details = new ArrayList<String[]>();
		for (int h = 0; h < nodeList1.getLength(); h++) {
			Node childNode = nodeList1.item(h);
			nodeName = childNode.getNodeName();
			if ("featureCategory".equals(nodeName)) {
				NodeList nodeList2 = childNode.getChildNodes();
				details.add(processFeatureCategory(nodeList2));
			} else if ("disclaimer".equals(nodeName)) {
				parseDisclaimer(childNode, property);
			} else if ("images".equals(nodeName)) {
				subChildNode = childNode;
				NodeList subNode = subChildNode.getChildNodes();
				if (subNode.getLength() > 0) {
					// The first image becomes the thumbnail and is still added to the image list,
					// so three image children give a list of three.
					property.setThumbnail(getNodeValue(subNode.item(0)));
					for (int j = 0; j < subNode.getLength(); j++) {
						property.addImage(getNodeValue(subNode.item(j)));
					}
				}
			} else if ("description".equals(nodeName)) {
				// The optional display attribute defaults to the empty string and is stored
				// alongside the description text.
				Node nAtt = childNode.getAttributes() != null ? childNode
						.getAttributes().getNamedItem("display")
						: null;
				String display = nAtt != null ? nAtt.getNodeValue() : "";
				property.setPropertyDescription(display,
						getNodeValue(childNode));
			} else if ("headerlist".equals(nodeName)) {
				property.setPropertyData(parsePropertyData(childNode));
			} else if("showWatermark".equals(nodeName)){
				property.setShowWatermark(getNodeValue(childNode));
			}
		}
		property.setPropDetails(details);
	}

	/**
	 * Each name child becomes a plain entry. Each subCategory becomes one string: its first child
	 * is the heading and the following children become lines, each preceded by a newline, a space
	 * and a tab.
	 */
	private String[] processFeatureCategory(NodeList nodeList2) {
		ArrayList<String> prList = new ArrayList<String>();
		for (int i = 0; i < nodeList2.getLength(); i++) {
			Node cNode = nodeList2.item(i);
			String name = cNode.getNodeName();
			if (name.equals("name")) {
				prList.add(getNodeValue(cNode));
			} else if (name.equals("subCategory")) {
				NodeList subNode = cNode.getChildNodes();
				Node sub = subNode.item(0);
				int len = subNode.getLength();
				StringBuilder sProp = new StringBuilder();
				// For example children Heating, Gas, Radiant give "Heating:" followed by the
				// indented lines Gas and Radiant. A heading with no further children still ends
				// with the newline, space and tab from the line below.
				for (int prop = 1; prop < len; prop++) {
					sProp.append(getNodeValue(subNode.item(prop)));
					if (prop != len - 1) {
						sProp.append("\n \t");
					}
				}
				StringBuilder prt = new StringBuilder();
				prt.append(getNodeValue(sub));
				prt.append(":\n \t");
				prt.append(sProp.toString());
				prList.add(prt.toString());
			}
		}
		String[] detStr = new String[prList.size()];
		for (int ps = 0; ps < prList.size(); ps++) {
			detStr[ps] = prList.get(ps);
		}
		return detStr;
	}

	/**
	 * Process an object of Document and saves the search refinements.
	 */
	protected RefineSettings parseRefineOptions(Document doc) {
		// A null document gives null. Otherwise the result holds one RefineOption per
		// refineOptions element, and each element must carry type, label and name attributes.
		if (doc == null) {
			return null;
		}
		RefineSettings refineSettings = new RefineSettings();
		NodeList nl = doc
				.getElementsByTagName("refineOptions");
		for (int index = 0; index < nl.getLength(); index++) {
			NodeList nlc = (nl.item(index)).getChildNodes();
			NamedNodeMap map = (nl.item(index)).getAttributes();
			String sType = map.getNamedItem("type")
					.getNodeValue();
			String sLabel = map.getNamedItem("label")
					.getNodeValue();
			String sName = map.getNamedItem("name")
					.getNodeValue();

			RefineOption roption = null;
			// Only the exact type COUNTRY, which is case-sensitive, passes true as the last
			// constructor argument.
			if (sType.equals("COUNTRY"))
				roption = new RefineOption(sLabel, sType, sName, true);
			else
				roption = new RefineOption(sLabel, sType, sName, false);

			// Every child node adds a key and a value taken from its first and second child nodes.
			for (int ii = 0; ii < nlc.getLength(); ii++) {
				NodeList nlli = nlc.item(ii).getChildNodes();
				NamedNodeMap refineMap = (nlc.item(ii)).getAttributes();
				if (refineMap != null) {
					Node nodeItem = refineMap
							.getNamedItem("selected");
					// A child with selected="true" records its key and its index ii, which counts
					// all child nodes of the refineOptions element.
					if (nodeItem != null
							&& Boolean.parseBoolean(nodeItem.getNodeValue())) {
						roption.selectedItemKey = getNodeValue(nlli.item(0));
						roption.selectedItemPosition = ii;
					}
				}

				roption.addKeyVal(getNodeValue(nlli.item(0)),
						getNodeValue(nlli.item(1)));

			}
			// Runs after every item is added; selectedItemPosition was recorded in document order
			// before this call.
			roption.sortRefineData();
			refineSettings.addRefineOption(roption);
		}
		return refineSettings;
	}

	/**
	 * Searches the whole document, so the first matching element at any depth wins. When there is
	 * none, the null from item(0) is passed to getNodeValue.
	 */
	protected String getTopLevelValue(Document document, String elementName) {
		Node emt = document.getElementsByTagName(elementName).item(0);
		return getNodeValue(emt);
	}

	/**
	 * True only when the default attribute is exactly "true"; the comparison is case-sensitive,
	 * unlike Boolean.parseBoolean. The node must be an element, because its attribute map is used
	 * without a null check.
	 */
	protected boolean isDefaultApp(Node node) {
		NamedNodeMap map = node.getAttributes();
		Node nd = map.getNamedItem("default");
		boolean isDeftaultApp = false;
		if (nd != null) {
			isDeftaultApp = "true".equals(nd.getNodeValue());
		}
		return isDeftaultApp;
	}

	/**
	 * Any exception while reading or parsing propertyCount, including a missing tag, is logged to
	 * CrashReporter, and 0 is returned.
	 */
	private int getLocationSize(NodeList nl) {
		int locationSize = 0;
		Node n = searchNodeList(nl, "propertyCount");
		try {
			locationSize = Integer.parseInt(getNodeValue(n));
		} catch (Exception ex) {
			CrashReporter.Log("Exception getting location size");
		}
		return locationSize;
	}

	/**
	 * Scans only the direct children, in order, and returns the first node with a matching name,
	 * or null when there is none.
	 */
	private Node searchNodeList(NodeList nl, String tagName) {
		for (int index = 0; index < nl.getLength(); index++) {
			Node n = nl.item(index);
			if (tagName.equals(n.getNodeName()))
				return n;

		}
		return null;
	}
}
