/*
 * Feeds XML written in the test to DataParser and checks the model it builds. The first test
 * passes a search answer to parseSearch and checks the places in PlaceResults. The second passes
 * realtor elements to parseBrokerList and checks the map of name keys to string arrays. The parse
 * helper turns a UTF-8 string into a DOM Document for both.
 */
package com.lorranix.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import com.lorranix.android.model.Location;
import com.lorranix.android.model.PlaceResults;

@RunWith(RobolectricTestRunner.class)
public class DataParserTest {

	/**
	 * Builds a DOM Document from the string's UTF-8 bytes with a default DocumentBuilderFactory.
	 */
	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void searchAnswerBecomesPlacesWithPricesAndABuilding() throws Exception {
		String xml = "<response><count>2</count><totalPages>1</totalPages><totalCount>3</totalCount>"
				+ "<location><propertyCount>1</propertyCount><address><street>12 Oak St</street><city>Austin</city>"
				+ "<state>TX</state><zip>78701</zip><latitude>30.27</latitude><longitude>-97.74</longitude>"
				+ "<propId>P1</propId></address><price>$350,000</price>"
				+ "<displayAttributes><displayPrice>$350,000</displayPrice></displayAttributes></location>"
				+ "<location><propertyCount>2</propertyCount><address><street>5 Lake Ave</street><city>Austin</city>"
				+ "<state>TX</state><zip>78702</zip><latitude>30.26</latitude><longitude>-97.72</longitude>"
				+ "<propId>U1</propId><propId>U2</propId></address><price>$200,000+</price></location></response>";
		// The SearchProvider is created with the application context before parseSearch runs.
		SearchProvider.getInstance(RuntimeEnvironment.getApplication());
		PlaceResults results = new PlaceResults();
		new DataParser().parseSearch(parse(xml), results, 0, 10, new HashMap<>());

		assertEquals(2, results.placeCount());
		assertEquals("12 Oak St", results.getPlace(0).getStreet());
		assertEquals("$350,000", results.getPlace(0).getPrice());
		// The second location has propertyCount 2 and two propIds, and is parsed as a Location
		// holding 2 places.
		assertTrue(results.getPlace(1) instanceof Location);
		assertEquals(2, results.getPlace(1).getTotalPlaces());
		// 3 matches both totalCount and the sum 1 + 2 of the two propertyCounts.
		assertEquals(3, results.getTotalProperties());
	}

	@Test
	public void aRealtorWithoutPhoneOrDescriptionKeepsThemEmpty() throws Exception {
		String xml = "<r><realtor><name>A</name><phone>5125550110</phone><description>Downtown</description></realtor>"
				+ "<realtor><name>B</name></realtor></r>";
		Map<String, String[]> brokers = new DataParser().parseBrokerList(parse(xml));

		// Each realtor's key is its name followed by " - , ,  ", and its value holds the
		// description, then the phone.
		assertEquals("Downtown|5125550110", String.join("|", brokers.get("A - , ,  ")));
		// Realtor B has neither element, so both entries are empty strings and join to "|".
		assertEquals("|", String.join("|", brokers.get("B - , ,  ")));
	}
}
