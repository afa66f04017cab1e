// Stand-in for the app's backend: an HTTP server on 127.0.0.1 answering the app's requests from /standin/data.xml.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Backend implements HttpHandler {
	private static final String EXPIRED = "02001", BAD_INPUT = "01001", DENIED = "01002", SHOWCASE_ONLY = "01006", SIGN_IN_LAPSED = "03002";
	private static final String STAMP = "2024-01-01T00:00:00";
	private static final String DISCLAIMER = "Listing information is deemed reliable but is not guaranteed.";
	private static final long IDLE_MILLIS = 30 * 60 * 1000L;
	private static final int PAGE = 10;
	/** Actions answered only inside a session; any other gets 02001. */
	private static final Set<String> SESSION_ACTIONS = new HashSet<>(Arrays.asList("GpsSearch", "AddressSearch", "ZipSearch",
			"CommunitySearch", "ListingNumberSearch", "MapSearch", "MapPointSearch", "MapDrawSearch", "PerformSavedSearch",
			"MainMenuSearch", "ImmediateSearch", "RepeatSearchAsBrokerShowcase", "PropertySearch", "Location",
			"GetCompsForProperty", "SaveListing", "SaveSearch", "DeleteListing", "DeleteSearch", "SavedFavorites", "TrackLead",
			"SignIn", "CreateAccount", "MRISAuthenticate", "WebAuthenticate", "InvalidateTGT"));
	/** Query keys that are not search filters. */
	private static final Set<String> NOT_FILTERS = new HashSet<>(Arrays.asList("page", "resultsPerPage", "returnAll", "sortType",
			"schemaVersion", "platform", "deviceLat", "deviceLon", "clientVersion", "sigapp", "sigId", "showJSON", "name"));
	/** Subscription keys that are not search parameters. */
	private static final Set<String> SUBSCRIPTION_KEYS = new HashSet<>(Arrays.asList("application_snowflake", "user_guid",
			"notification_subscription_snowflake", "frequency_instant", "frequency_daily", "frequency_weekly", "email", "push",
			"sms", "active", "subscription_name", "old_subscription_name", "searchInfo", "notification_type",
			"notification_method", "leadBrand", "subscribe_for_id"));

	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Element root;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, List<Map<String, String>>> saved = new HashMap<>();
	private final Map<String, List<Map<String, String>>> subscriptions = new HashMap<>();
	private final List<Map<String, String>> leads = new ArrayList<>();
	private final Map<String, Element> rebrands = new HashMap<>();

	/** One request and the answer being made for it. */
	private static final class Req {
		String path, action, sid, method, body, base, newSid;
		Map<String, String> q;
		Session s;
		int code = 200;
		String type = "text/xml; charset=UTF-8";
	}

	private static final class Session {
		String guid, summary, info, area;
		Element user;
		long signedIn;
		Map<String, String> last;
		List<List<Element>> locations;
		double[] center;
		long seen = System.currentTimeMillis();
	}

	public static void main(String[] args) throws Exception {
		Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8780);
		System.out.println("Stand-in backend on http://localhost:" + b.port() + "/");
	}

	public static Backend start(int port) throws Exception {
		return new Backend(port);
	}

	private Backend(int port) throws Exception {
		try (InputStream in = Backend.class.getResourceAsStream("/standin/data.xml")) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setIgnoringComments(true);
			root = f.newDocumentBuilder().parse(in).getDocumentElement();
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(pool);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** Saved listings (kind=listing) and searches (kind=search) of a guid. */
	public synchronized List<Map<String, String>> savedItems(String guid) {
		return copy(saved.get(guid));
	}

	/** Leads sent with TrackLead, oldest first. */
	public synchronized List<Map<String, String>> leads() {
		return copy(leads);
	}

	/** Notification subscriptions and device registrations posted for a guid. */
	public synchronized List<Map<String, String>> subscriptions(String guid) {
		return copy(subscriptions.get(guid));
	}

	private static List<Map<String, String>> copy(List<Map<String, String>> list) {
		List<Map<String, String>> out = new ArrayList<>();
		if (list != null) {
			for (Map<String, String> m : list) {
				out.add(new LinkedHashMap<>(m));
			}
		}
		return out;
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		Req r = new Req();
		URI u = x.getRequestURI();
		r.path = u.getRawPath();
		int semi = r.path.indexOf(';');
		if (semi >= 0) {
			String param = r.path.substring(semi + 1);
			r.sid = param.startsWith("jsessionid=") ? param.substring("jsessionid=".length()) : null;
			r.path = r.path.substring(0, semi);
		}
		r.action = r.path.substring(r.path.lastIndexOf('/') + 1);
		r.q = query(u.getRawQuery());
		r.method = x.getRequestMethod();
		r.body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String host = x.getRequestHeaders().getFirst("Host");
		r.base = "http://" + (host != null ? host : "localhost:" + port()) + "/";
		byte[] out;
		try {
			if (r.path.startsWith("/img/") || r.action.equals("PropertyImage.action")) {
				r.type = "image/png";
				out = png(r);
			} else {
				out = answer(r).getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			r.code = 500;
			r.type = "text/plain";
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", r.type);
		if (r.newSid != null) {
			x.getResponseHeaders().set("jsessionid", r.newSid);
		}
		x.sendResponseHeaders(r.code, out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	/** Values are URL-decoded; "?&", "&&" and empty values are skipped; a later key wins. */
	private static Map<String, String> query(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw != null) {
			for (String part : raw.split("[&?]")) {
				int eq = part.indexOf('=');
				String v = eq > 0 ? decode(part.substring(eq + 1)) : "";
				if (v.length() > 0) {
					m.put(decode(part.substring(0, eq)), v);
				}
			}
		}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8").trim();
		} catch (Exception e) {
			return s.trim();
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private synchronized String answer(Req r) {
		Session s = r.sid != null ? sessions.get(r.sid) : null;
		if (s != null && System.currentTimeMillis() - s.seen > IDLE_MILLIS) {
			sessions.remove(r.sid);
			s = null;
		}
		if (s != null) {
			s.seen = System.currentTimeMillis();
		}
		r.s = s;
		if (r.path.startsWith("/api/")) {
			return api(r);
		} else if (r.path.endsWith("/geocode/json")) {
			r.type = "application/json; charset=UTF-8";
			return geocode(r.q.get("address"));
		} else if (r.action.endsWith(".jsp")) {
			r.type = "text/html; charset=UTF-8";
			return page(r);
		} else if (!r.action.endsWith(".action")) {
			r.code = 404;
			r.type = "text/plain";
			return "Not found: " + r.path;
		}
		String body = act(r, r.action.substring(0, r.action.length() - ".action".length()));
		return r.type.startsWith("application/json") ? body
				: "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + body + "</response>";
	}

	private String act(Req r, String a) {
		Map<String, String> q = r.q;
		if (SESSION_ACTIONS.contains(a) && r.s == null) {
			return error("Your session has expired.", EXPIRED);
		}
		switch (a) {
		case "GetGuid":
			return new Xml().e("guid", newId()).toString();
		case "Login":
		case "Register":
			return login(r, a.equals("Register"));
		case "GpsSearch":
		case "AddressSearch":
		case "ZipSearch":
		case "CommunitySearch":
		case "ListingNumberSearch":
		case "MapSearch":
		case "MapPointSearch":
		case "MapDrawSearch":
		case "PerformSavedSearch":
		case "MainMenuSearch":
		case "ImmediateSearch":
		case "RepeatSearchAsBrokerShowcase":
			return search(r, a);
		case "PropertySearch": {
			Element l = byId("listing", q.get("propId"));
			if (l == null) {
				return error("That listing is no longer available.", BAD_INPUT);
			}
			Xml x = new Xml();
			brand(x, r, agent(l));
			return property(x, r, l, r.s.center).toString();
		}
		case "Location":
			return location(r);
		case "GetCompsForProperty":
			return comps(r);
		case "RefineSettings":
			return refine(r);
		case "RefineSettingsFlex":
			r.type = "application/json; charset=UTF-8";
			return flex(q);
		case "InternationalLocations":
			return countries(new Xml().o("refineSettings", "international", "true")).c("refineSettings").toString();
		case "StandardizeAddress": {
			List<Map<String, String>> found = places(q.get("address"));
			return found.isEmpty() ? error("No matching address was found.", BAD_INPUT) : addresses(found);
		}
		case "ReverseGeocode": {
			double[] c = point(q);
			if (c == null) {
				return error("A latitude and longitude are needed.", BAD_INPUT);
			}
			Element l = nearest(kids("listing"), c);
			return address(new Xml(), place(at(l, "street"), l, true)).toString();
		}
		case "SaveListing":
		case "SaveSearch":
		case "DeleteListing":
		case "DeleteSearch":
		case "SavedFavorites":
			return favorites(r, a);
		case "TrackLead":
			return lead(r);
		case "GetEmailListingFriend":
		case "GetEmailListingBody":
		case "GetEmailListingBroker":
		case "GetEmailBroker":
		case "ShareApp":
		case "GetTextListingBody":
		case "GetTextBroker":
			return share(r, a);
		case "SignIn":
		case "CreateAccount":
		case "MRISAuthenticate":
		case "WebAuthenticate":
			return signIn(r, a);
		case "InvalidateTGT":
			r.s.user = null;
			return new Xml().e("message", "You have been signed out.").toString();
		case "OfficeSearch":
		case "AgentSearch":
			return people(r, a.equals("OfficeSearch"));
		case "OfficeAgentRefine": {
			Xml x = new Xml().o("officeagentRefines");
			for (String part : new String[] {"agentSearch", "officeSearch"}) {
				x.o(part, "title", part.equals("agentSearch") ? "Agent" : "Office").o("refineOptionsList");
				Element d = refineNamed("distance");
				refineOptions(x, at(d, "type"), at(d, "label"), "distance", options(d, "selected"), null);
				x.c("refineOptionsList").o("countryList");
				for (Element c : kids("country")) {
					country(x, c);
				}
				x.c("countryList").c(part);
			}
			return x.c("officeagentRefines").toString();
		}
		case "RebrandUser": {
			String code = first(q.get("textCode"), q.get("textcode"), q.get("bcode"));
			Element ag = null;
			for (Element e : kids("agent")) {
				if (at(e, "code").equalsIgnoreCase(code) || at(e, "id").equalsIgnoreCase(code)) {
					ag = e;
				}
			}
			if (ag == null || q.get("guid") == null) {
				return error("That code was not recognized.", BAD_INPUT);
			}
			rebrands.put(q.get("guid"), ag);
			Xml x = new Xml();
			brand(x, r, ag);
			return x.copy(section("mainMenu"), vars(r)).e("message", "You are now connected with " + name(ag) + ".").toString();
		}
		case "GetLeadInfo": {
			Element ag = rebrands.get(q.get("guid"));
			double[] c = point(q);
			if (ag == null) {
				ag = c != null ? agent(nearest(kids("listing"), c)) : kids("agent").get(0);
			}
			Xml x = new Xml();
			brand(x, r, ag);
			return x.toString();
		}
		case "CommunityList": {
			// The rows of the community lists by searchtype: 1 states "TX,Texas"; 0 cities of the state
			// "Austin,<has school districts 0|1>,<has neighborhoods 0|1>"; 2 neighborhoods and 3 school districts of the city.
			String type = q.getOrDefault("searchtype", "0");
			Set<String> rows = new TreeSet<>(), districts = new HashSet<>(), hoods = new HashSet<>();
			for (Element l : kids("listing")) {
				String st = at(l, "state"), ci = at(l, "city"), part = at(l, type.equals("3") ? "district" : "hood");
				if (type.equals("1")) {
					rows.add(st + "," + provinceName(st));
				} else if (type.equals("0") && same(q.get("state"), st)) {
					rows.add(ci);
					if (!at(l, "district").isEmpty()) {
						districts.add(ci);
					}
					if (!at(l, "hood").isEmpty()) {
						hoods.add(ci);
					}
				} else if (same(q.get("state"), st) && same(q.get("city"), ci) && !part.isEmpty()) {
					rows.add(part);
				}
			}
			Xml x = new Xml();
			for (String row : rows) {
				x.e("item", type.equals("0") ? row + "," + (districts.contains(row) ? 1 : 0) + "," + (hoods.contains(row) ? 1 : 0) : row);
			}
			return x.toString();
		}
		case "LocationSearch":
			return areaPage(r);
		case "FindLenders":
		case "FindRealtors": {
			boolean lenders = a.equals("FindLenders");
			Xml x = new Xml();
			for (Element e : kids(lenders ? "lender" : "office")) {
				if (same(q.get("state"), at(e, "state")) && same(q.get("city"), at(e, "city"))) {
					x.o(lenders ? "lender" : "realtor").e("name", at(e, "name")).e("street", at(e, "street")).e("city", at(e, "city"))
							.e("state", at(e, "state")).e("zip", at(e, "zip")).e("phone", at(e, "phone"))
							.e("description", lenders ? at(e, "description") : agentsOf(e) + " at " + at(e, "name"))
							.c(lenders ? "lender" : "realtor");
				}
			}
			return x.toString();
		}
		case "TrackAdvertisementView":
		case "TrackAdvertisementClick":
		case "TrackPropertyCall":
		case "TrackSupportCall":
			return new Xml().e("message", "OK").toString();
		default:
			return error("Unknown request " + a + ".", BAD_INPUT);
		}
	}

	private static String error(String message, String code) {
		return new Xml().o("error").e("errorMessage", message).e("statusCode", code).c("error").toString();
	}

	private String newId() {
		return new java.math.BigInteger(128, random).toString(16);
	}

	// ---- login, branding, sign-in

	private String login(Req r, boolean register) {
		Session s = new Session();
		s.guid = r.q.getOrDefault("guid", newId());
		r.newSid = newId();
		sessions.put(r.newSid, s);
		r.s = s;
		Xml x = new Xml();
		brand(x, r, rebrands.get(s.guid));
		x.copy(section("mainMenu"), vars(r)).o("appConfig");
		for (Element c : kids(section("appConfig"), "config")) {
			String key = at(c, "key");
			x.o("config", "key", key).t(r.q.getOrDefault(key, System.getProperty("standin." + key, c.getTextContent()))).c("config");
		}
		x.c("appConfig").copy(section("authentication"), vars(r));
		return x.e("message", register ? "Welcome to " + text(section("brandingInfo"), "name") + "." : "Welcome back.").toString();
	}

	private Map<String, String> vars(Req r) {
		Map<String, String> v = new HashMap<>();
		v.put("base", r.base);
		v.put("authenticated", String.valueOf(r.s != null && r.s.user != null));
		return v;
	}

	/** The home brand, or for an agent a brand of level 4 carrying the agent's contact info. */
	private void brand(Xml x, Req r, Element agent) {
		Element home = section("brandingInfo");
		if (agent == null) {
			x.copy(home, vars(r));
			return;
		}
		x.o("brandingInfo");
		for (Element ch : kids(home, null)) {
			String tag = ch.getTagName();
			if (tag.equals("name") || tag.equals("displayName")) {
				x.e(tag, name(agent));
			} else if (tag.equals("brandCode")) {
				x.e(tag, at(agent, "id"));
			} else if (tag.equals("brandLevel")) {
				x.e(tag, 4);
			} else if (tag.equals("phone")) {
				x.e(tag, at(agent, "mobile"));
			} else if (tag.equals("email")) {
				x.e(tag, at(agent, "email"));
			} else if (tag.equals("contactInfo")) {
				x.o(tag).e("name", name(agent)).e("phone", at(agent, "mobile")).e("email", at(agent, "email"))
						.e("leadFormType", System.getProperty("standin.LEAD_FORM_TYPE", text(ch, "leadFormType"))).o("image").e("imageUrl", r.base + "img/agent-" + at(agent, "id") + ".png?")
						.e("lastModified", STAMP).c("image").e("message", "Call or text me any time.")
						.e("companyName", at(office(agent), "name")).c(tag);
			} else {
				x.copy(ch, vars(r));
			}
		}
		x.c("brandingInfo");
	}

	private String signIn(Req r, String a) {
		Map<String, String> q = r.q;
		Element u = user(a.equals("MRISAuthenticate") ? q.get("a") : first(q.get("email"), q.get("userid")));
		if (a.equals("CreateAccount")) {
			String password = q.getOrDefault("password", "");
			String rule = text(section("authentication"), "passwordRegx");
			if (q.get("email") == null || !q.get("email").contains("@")) {
				return error("Please enter a valid email address.", BAD_INPUT);
			} else if (u != null) {
				return error("An account with this email address already exists.", BAD_INPUT);
			} else if (!password.matches(rule)) {
				return error("The password does not meet the requirements.", BAD_INPUT);
			}
			u = root.getOwnerDocument().createElement("user");
			u.setAttribute("login", q.get("email"));
			u.setAttribute("password", password);
			u.setAttribute("first", q.getOrDefault("firstName", ""));
			u.setAttribute("last", q.getOrDefault("lastName", ""));
			u.setAttribute("phone", q.getOrDefault("phone", ""));
			root.appendChild(u);
			r.s.user = u;
			r.s.signedIn = System.currentTimeMillis();
			return new Xml().copy(section("authentication"), vars(r)).e("message", "Your account has been created.").toString();
		}
		// a web sign-in confirms the user named by the deep link that carries the web login's ticket
		boolean ok = u != null && (a.equals("MRISAuthenticate") ? hash(at(u, "password"), q.getOrDefault("b", "")).equals(q.get("c"))
				: a.equals("WebAuthenticate") ? q.get("tgt") != null : at(u, "password").equals(q.get("password")));
		if (!ok) {
			return error("The user name or password is incorrect.", DENIED);
		} else if ((a.equals("MRISAuthenticate") || "PRO".equals(q.get("userType"))) && !"true".equals(at(u, "pro"))) {
			return error("This account is not an agent account.", DENIED);
		}
		r.s.user = u;
		r.s.signedIn = System.currentTimeMillis();
		Xml x = new Xml();
		brand(x, r, rebrands.get(r.s.guid));
		return x.copy(section("mainMenu"), vars(r)).copy(section("authentication"), vars(r))
				.e("message", "Welcome back, " + at(u, "first") + ".").toString();
	}

	/** sha256(lower(pw) + ":" + salt + ":" + upper(pw)) in lowercase hex, as the app's priority login sends it. */
	private static String hash(String password, String salt) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(
					(password.toLowerCase() + ":" + salt + ":" + password.toUpperCase()).getBytes(StandardCharsets.UTF_8));
			StringBuilder b = new StringBuilder();
			for (byte v : d) {
				b.append(String.format("%02x", v));
			}
			return b.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private Element user(String login) {
		for (Element u : kids("user")) {
			if (at(u, "login").equalsIgnoreCase(login)) {
				return u;
			}
		}
		return null;
	}

	// ---- searches

	private String search(Req r, String action) {
		Map<String, String> q = r.q, p = new LinkedHashMap<>();
		if (action.equals("PerformSavedSearch")) {
			Map<String, String> item = savedItem(r.s.guid, "search", q.get("name"));
			if (item == null) {
				return error("There is no saved search named " + q.get("name") + ".", BAD_INPUT);
			}
			p.putAll(query(item.get("params")));
		} else if (action.equals("RepeatSearchAsBrokerShowcase")) {
			if (r.s.last == null) {
				return error("There is no search to repeat.", BAD_INPUT);
			}
			p.putAll(r.s.last);
			p.put("showcase", "true");
		} else {
			for (Map.Entry<String, String> e : q.entrySet()) {
				if (!NOT_FILTERS.contains(e.getKey())) {
					p.put(e.getKey(), e.getValue());
				}
			}
			p.put("action", action);
		}
		action = first(p.get("action"), "ImmediateSearch");
		p.put("action", action);
		if ("AddressSearch".equals(action) && p.containsKey("address")) {
			List<Map<String, String>> found = places(p.remove("address"));
			if (found.size() != 1) {
				Xml x = new Xml();
				brand(x, r, null);
				return found.isEmpty() ? error("We could not find that address.", BAD_INPUT) : x.raw(addresses(found)).toString();
			}
			if (!found.get(0).containsKey("street")) {
				found.get(0).remove("latitude");
				found.get(0).remove("longitude");
			}
			p.putAll(found.get(0));
		}
		double[] c = point(p);
		boolean near = Arrays.asList("GpsSearch", "MainMenuSearch", "MapPointSearch").contains(action);
		if ("AddressSearch".equals(action) && p.containsKey("street")) {
			if (c == null) {
				String number = "0".equals(p.get("number")) ? null : p.get("number");
				List<Map<String, String>> found = places(join(" ", number, p.get("street"), p.get("city"), p.get("state"), p.get("zip")));
				if (found.isEmpty()) {
					return error("We could not find that address.", BAD_INPUT);
				}
				p.put("latitude", found.get(0).get("latitude"));
				p.put("longitude", found.get(0).get("longitude"));
				c = point(p);
			}
			near = true;
		}
		double radius = p.containsKey("distance") ? num(p.get("distance"))
				: "MapPointSearch".equals(action) ? 1 : "AddressSearch".equals(action) ? 2 : 10;
		List<Element> hits = new ArrayList<>();
		for (Element l : kids("listing")) {
			if (placeOk(l, action, p, near ? c : null, Double.isNaN(radius) ? Double.MAX_VALUE : radius)
					&& (action.equals("ListingNumberSearch") || refineOk(l, p))) {
				hits.add(l);
			}
		}
		if (action.equals("ListingNumberSearch") && hits.isEmpty()) {
			return error("No listing was found with the number " + p.get("listingNumber") + ".", BAD_INPUT);
		}
		String sort = q.getOrDefault("sortType", c != null ? "DISTANCE_ASCENDING" : "NEWEST");
		hits.sort(order(sort, c));
		Map<String, List<Element>> groups = new LinkedHashMap<>();
		for (Element l : hits) {
			groups.computeIfAbsent(at(l, "building").isEmpty() ? at(l, "id") : at(l, "building"), k -> new ArrayList<>()).add(l);
		}
		List<List<Element>> locations = new ArrayList<>(groups.values());
		int size = "true".equals(q.get("returnAll")) ? Math.max(1, locations.size()) : Math.max(1, (int) val(q, "resultsPerPage", PAGE));
		int page = (int) val(q, "page", 0);
		String where = where(action, p, near);
		Session s = r.s;
		s.last = p;
		// A listing kept out of the shared MLS feed (idx="false") shows only in its brokerage's showcase: a search that finds
		// only such listings offers to repeat itself as the broker showcase.
		if (!"true".equals(p.get("showcase")) && !hits.isEmpty() && hits.stream().allMatch(l -> "false".equals(at(l, "idx")))) {
			return error(text(section("brandingInfo"), "name") + " can show only its own listings here. Would you like to see them?", SHOWCASE_ONLY);
		}
		// Sold data need a sign-in; one older than standin.signInMinutes (8 hours unless set) has lapsed.
		if (s.user != null && hits.stream().anyMatch(l -> app(l).equals("RECENTLY_SOLD"))
				&& System.currentTimeMillis() - s.signedIn >= Long.getLong("standin.signInMinutes", 480) * 60000) {
			s.user = null;
			return error("Your sign-in has expired. Please sign in again.", SIGN_IN_LAPSED);
		}
		s.locations = locations;
		s.center = c;
		s.area = where;
		s.info = info(p);
		String kind = option(refineNamed("applicationType"), p.get("applicationType"));
		s.summary = hits.size() + (hits.size() == 1 ? " listing" : " listings") + (kind != null ? " " + kind.toLowerCase(Locale.US) : "") + (where.isEmpty() ? "" : " " + where);

		Xml x = new Xml();
		brand(x, r, null);
		x.e("summary", s.summary).e("searchInfo", s.info).o("searchParameters");
		for (Map.Entry<String, String> e : p.entrySet()) {
			x.o("parameter", "key", e.getKey()).t(e.getValue()).c("parameter");
		}
		x.c("searchParameters").o("placeHolderImage").e("imageUrl", r.base + "img/placeholder.png?").e("lastModified", STAMP).c("placeHolderImage");
		for (Element ad : kids("advertisement")) {
			if (hits.size() > 0 && at(ad, "city").equalsIgnoreCase(at(hits.get(0), "city"))) {
				x.copy(ad, vars(r));
				break;
			}
		}
		x.o("locations").e("count", locations.size()).e("totalCount", hits.size())
				.e("totalPages", Math.max(1, (locations.size() + size - 1) / size)).e("pageSize", size).o("sortOptions");
		String[][] sorts = {{"DISTANCE_ASCENDING", "Distance"}, {"NEWEST", "Newest"}, {"PRICE_DESCENDING", "Price (High to Low)"},
				{"PRICE_ASCENDING", "Price (Low to High)"}, {"BEDS", "Most Bedrooms"}, {"SQFT", "Largest"}};
		for (String[] o : sorts) {
			if (c != null || !o[0].equals("DISTANCE_ASCENDING")) {
				x.o("sortOption", "isCurrentSort", String.valueOf(o[0].equals(sort))).e("label", o[1]).e("value", o[0]).c("sortOption");
			}
		}
		x.c("sortOptions").o("disclaimer", "logoInSearchResult", "false").e("text", DISCLAIMER)
				.o("logo").e("imageUrl", r.base + "img/brand-logo.png?").c("logo").c("disclaimer");
		for (int i = page * size; i >= 0 && i < Math.min(locations.size(), (page + 1) * size); i++) {
			location(x, r, locations.get(i), c);
		}
		return x.c("locations").toString();
	}

	private boolean placeOk(Element l, String action, Map<String, String> p, double[] c, double radius) {
		double lat = num(at(l, "lat")), lon = num(at(l, "lon"));
		if (action.equals("ListingNumberSearch")) {
			String n = p.getOrDefault("listingNumber", "");
			return n.equalsIgnoreCase(at(l, "mls")) || n.equals(at(l, "id"));
		} else if (action.equals("MapSearch")) {
			return lat >= val(p, "southWestLatitude", 90) && lat <= val(p, "northEastLatitude", -90)
					&& lon >= val(p, "southWestLongitude", 180) && lon <= val(p, "northEastLongitude", -180);
		} else if (action.equals("MapDrawSearch")) {
			String[] o = p.getOrDefault("ordinates", "").split(",");
			boolean in = false;
			for (int i = 0, j = o.length - 2; i + 1 < o.length; j = i, i += 2) {
				double yi = num(o[i]), xi = num(o[i + 1]), yj = num(o[j]), xj = num(o[j + 1]);
				if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
					in = !in;
				}
			}
			return in;
		} else if (c != null) {
			return miles(c, pt(l)) <= radius;
		}
		String zip = p.getOrDefault("zip", "").replace(" ", "");
		return at(l, "zip").replace(" ", "").toUpperCase(Locale.US).startsWith(zip.toUpperCase(Locale.US))
				&& same(p.get("city"), at(l, "city")) && same(p.get("state"), at(l, "state"))
				&& same(p.get("country"), at(l, "country").isEmpty() ? "US" : at(l, "country"))
				&& same(p.get("neighborhood"), at(l, "hood"));
	}

	private boolean refineOk(Element l, Map<String, String> p) {
		String app = p.getOrDefault("applicationType", "");
		double price = num(at(l, "price"));
		return (app.isEmpty() || app.equals("ALL") || app.equals(app(l)))
				&& price >= val(p, "minPrice", 0) && price <= val(p, "maxPrice", Double.MAX_VALUE)
				&& val(at(l, "beds"), 0) >= val(p, "beds", 0) && bathCount(l) >= val(p, "baths", 0)
				&& val(at(l, "sqft"), 0) >= val(p, "minHomeSize", 0) && val(at(l, "acres"), 0) >= val(p, "minLotSize", 0)
				&& chosen(p, "propertyType", at(l, "type")) && chosen(p, "statuses", at(l, "status"))
				&& (!p.containsKey("openHouses") || kids(l, "openHouse").size() > 0)
				&& (!p.containsKey("priceChanges") || kids(l, "priceChange").size() > 0)
				&& (!"true".equals(p.get("newListings")) || val(at(l, "days"), 0) <= 14)
				&& (!"true".equals(p.get("featuredListings")) || "true".equals(at(l, "featured")))
				&& (!"true".equals(p.get("showcase")) || at(office(agent(l)), "brand").equals(text(section("brandingInfo"), "brandCode")));
	}

	/** A multi-select refine value ("1,3"): true when nothing or "All" is chosen, or the listing's value is among the choices. */
	private boolean chosen(Map<String, String> p, String name, String value) {
		String keys = p.get(name);
		for (String key : keys == null ? new String[] {"0"} : keys.split(",")) {
			if (key.equals("0") || value.equalsIgnoreCase(option(refineNamed(name), key))) {
				return true;
			}
		}
		return false;
	}

	private static Comparator<Element> order(String sort, double[] c) {
		switch (sort) {
		case "PRICE_DESCENDING":
			return Comparator.comparingDouble(l -> -num(at(l, "price")));
		case "PRICE_ASCENDING":
			return Comparator.comparingDouble(l -> num(at(l, "price")));
		case "BEDS":
			return Comparator.comparingDouble(l -> -val(at(l, "beds"), 0));
		case "SQFT":
			return Comparator.comparingDouble(l -> -val(at(l, "sqft"), 0));
		case "DISTANCE_ASCENDING":
			if (c != null) {
				return Comparator.comparingDouble(l -> miles(c, pt(l)));
			}
			// falls through
		default:
			return Comparator.comparingDouble(l -> val(at(l, "days"), 0));
		}
	}

	private static String where(String action, Map<String, String> p, boolean near) {
		if (action.equals("ListingNumberSearch")) {
			return "for listing " + p.get("listingNumber");
		} else if (action.equals("MapSearch")) {
			return "in the map area";
		} else if (action.equals("MapDrawSearch")) {
			return "in the drawn area";
		} else if (near) {
			return p.containsKey("street") ? "near " + p.get("street") : "near this location";
		} else if (p.containsKey("zip")) {
			return "in " + p.get("zip");
		} else if (p.containsKey("city") || p.containsKey("state")) {
			return "in " + join(", ", join(", ", p.get("neighborhood"), p.get("city")), p.get("state"));
		}
		return "";
	}

	/** The refine filters of a search in words, e.g. "Price Range: $100,000 - No Max, Beds: 3+". */
	private String info(Map<String, String> p) {
		List<String> parts = new ArrayList<>();
		for (Element ref : kids("refine")) {
			String name = at(ref, "name"), name2 = at(ref, "name2"), v = p.get(name);
			if (!name2.isEmpty() && (p.containsKey(name) || p.containsKey(name2))) {
				parts.add(at(ref, "label") + ": " + first(option(ref, v), "$0") + " - " + first(option(ref, p.get(name2)), "No Max"));
			} else if (v != null && !Arrays.asList("0", "Any", "ALL").contains(v) && !at(ref, "type").matches("DATA_TYPE|SEARCH_BAR")) {
				List<String> values = new ArrayList<>();
				for (String key : v.split(",")) {
					values.add(option(ref, key) != null ? option(ref, key) : key);
				}
				String joined = String.join(", ", values).trim();
				parts.add(joined.isEmpty() ? at(ref, "label") : at(ref, "label") + ": " + joined);
			}
		}
		return String.join(", ", parts);
	}

	private String location(Req r) {
		int i = (int) val(r.q, "locationIndex", -1), page = (int) val(r.q, "page", 0);
		List<List<Element>> all = r.s.locations;
		if (all == null || i < 0 || i >= all.size()) {
			return error("That location is no longer in your results.", BAD_INPUT);
		}
		List<Element> units = all.get(i);
		Xml x = new Xml();
		brand(x, r, agent(units.get(0)));
		x.e("totalPages", (units.size() + PAGE - 1) / PAGE);
		for (int u = page * PAGE; u >= 0 && u < Math.min(units.size(), (page + 1) * PAGE); u++) {
			property(x, r, units.get(u), r.s.center);
		}
		return x.toString();
	}

	/** Up to five listings within 25 miles, sold ones first. */
	private String comps(Req r) {
		Element l = byId("listing", r.q.get("propId"));
		if (l == null) {
			return error("That listing is no longer available.", BAD_INPUT);
		}
		double[] c = pt(l);
		List<Element> others = new ArrayList<>();
		for (Element o : kids("listing")) {
			if (o != l && (at(l, "building").isEmpty() || !at(l, "building").equals(at(o, "building"))) && miles(c, pt(o)) <= 25) {
				others.add(o);
			}
		}
		others.sort(Comparator.comparing((Element o) -> !at(o, "status").equals("Sold")).thenComparingDouble(o -> miles(c, pt(o))));
		Xml x = new Xml();
		brand(x, r, agent(l));
		x.e("totalPages", 1);
		for (Element o : others.subList(0, Math.min(5, others.size()))) {
			property(x, r, o, c);
		}
		return x.toString();
	}

	// ---- listing XML

	private void location(Xml x, Req r, List<Element> units, double[] c) {
		Element l = units.get(0);
		// Sold data is shown to signed-in users only.
		x.o("location", "authenticate", String.valueOf(app(l).equals("RECENTLY_SOLD") && r.s.user == null)).e("propertyCount", units.size());
		x.o("address").e("state", at(l, "state")).e("city", at(l, "city")).e("zip", at(l, "zip"))
				.e("street", units.size() > 1 ? at(l, "street") : street(l)).e("latitude", at(l, "lat")).e("longitude", at(l, "lon"));
		if (c != null) {
			double d = miles(c, pt(l));
			x.e("distance", String.format(Locale.US, "%.2f", d)).e("distanceDisplay", String.format(Locale.US, "%.1f mi", d));
		}
		for (Element u : units.size() > 1 ? java.util.Collections.<Element>emptyList() : units) { // a building's units come from Location.action
			x.e("propId", at(u, "id"));
		}
		x.c("address");
		double low = Double.MAX_VALUE, high = 0;
		for (Element u : units) {
			low = Math.min(low, num(at(u, "price")));
			high = Math.max(high, num(at(u, "price")));
		}
		x.e("price", low == high ? money(low) : money(low) + " - " + money(high))
				.e("description", units.size() > 1 ? units.size() + " units at " + at(l, "street") : at(l, "desc"));
		courtesy(x, l);
		x.o("mapIcon").e("image", r.base + "img/map-icon.png").c("mapIcon");
		x.o("image").e("imageUrl", photo(r, l, 1)).c("image").o("disclaimer", "logoInSearchResult", "false").e("text", DISCLAIMER).c("disclaimer");
		details(x, l);
		x.e("showWatermark", "false").c("location");
	}

	private Xml property(Xml x, Req r, Element l, double[] c) {
		double price = num(at(l, "price"));
		x.o("property", "authenticate", "false").e("propId", at(l, "id")).e("street", at(l, "street"))
				.e("unit", at(l, "unit").isEmpty() ? null : at(l, "unit")).e("city", at(l, "city")).e("state", at(l, "state"))
				.e("zip", at(l, "zip")).e("latitude", at(l, "lat")).e("longitude", at(l, "lon")).e("beds", at(l, "beds"))
				.e("fullBaths", at(l, "baths")).e("halfBaths", first(at(l, "half"), "0")).e("listPrice", money(price))
				.e("phoneNumber", at(agent(l), "mobile")).e("applicationType", app(l));
		courtesy(x, l);
		x.o("propertyInfo", "display", "Property Information");
		info(x, "Type", at(l, "type"));
		info(x, "Year Built", at(l, "year"));
		info(x, "Status", at(l, "status"));
		info(x, "Sale Date", at(l, "sold").isEmpty() ? "" : LocalDate.now().minusDays((long) num(at(l, "sold"))).toString());
		info(x, "Distance", c == null ? "" : String.format(Locale.US, "%.1f mi", miles(c, pt(l))));
		x.c("propertyInfo").o("comparableProperties", "display", "Comparable Sales").t("true").c("comparableProperties");
		details(x, l);
		x.e("showWatermark", "false").o("propertyDetail").o("featureCategory").e("name", "Features")
				.o("subCategory").e("name", "Rooms").e("item", at(l, "beds") + " bedrooms").e("item", baths(l) + " bathrooms").c("subCategory")
				.o("subCategory").e("name", "Building").e("item", at(l, "type")).e("item", at(l, "year").isEmpty() ? "New" : "Built " + at(l, "year")).c("subCategory")
				.c("featureCategory").o("disclaimer", "logoInSearchResult", "false").e("text", DISCLAIMER).c("disclaimer").o("images");
		for (int i = 1; i <= Math.max(1, (int) val(at(l, "photos"), 1)); i++) {
			x.e("imageUrl", photo(r, l, i));
		}
		double rate = 0.065 / 12, payment = price * 0.8 * rate / (1 - Math.pow(1 + rate, -360));
		x.c("images").o("description", "display", "Description").t(at(l, "desc")).c("description").o("headerlist");
		if (app(l).equals("FOR_SALE")) {
			x.o("header", "code", "PA", "type", "action").e("displayname", "Get Pre-Approved").o("actionItem").e("type", "WEBVIEW")
					.e("actionvalue", r.base + "Mortgage.jsp?propId=" + at(l, "id")).e("displaytext", "Thinking of buying?")
					.e("displaytext2", "Estimated payment " + money(payment) + "/mo").e("displaytext3", "Get Pre-Approved")
					.o("image").e("imageUrl", r.base + "img/action-mortgage.png").c("image").c("actionItem").o("subheaderlist")
					.o("subheader", "type", "display").o("contentheaderlist").o("contentheader").o("contentdata", "displaystyle", "paragraph")
					.e("value", "With 20% down and a 30-year loan at 6.5%, the monthly principal and interest on " + money(price) + " is about "
							+ money(payment) + ".")
					.c("contentdata").c("contentheader").c("contentheaderlist").c("subheader").c("subheaderlist").c("header");
		}
		x.o("header", "code", "RM", "type", "display").e("displayname", "Remarks").e("expanded", "false").o("subheaderlist")
				.o("subheader", "type", "display").o("contentheaderlist").o("contentheader").o("contentdata", "displaystyle", "paragraph")
				.e("value", at(l, "desc")).c("contentdata").c("contentheader").c("contentheaderlist").c("subheader").c("subheaderlist").c("header");
		x.o("header", "code", "PD", "type", "display").e("displayname", "Property Details").e("expanded", "true").o("subheaderlist")
				.o("subheader", "type", "display").e("displayname", "Overview").e("expanded", "true").o("contentheaderlist")
				.o("contentheader").o("contentdata", "displaystyle", "table");
		String[][] rows = {{"Price", money(price)}, {"Beds", at(l, "beds")}, {"Baths", baths(l)}, {"Square Feet", at(l, "sqft")},
				{"Lot", at(l, "acres").isEmpty() ? "" : at(l, "acres") + " acres"}, {"Type", at(l, "type")}, {"Year Built", at(l, "year")},
				{"Neighborhood", at(l, "hood")}, {"Days on Market", at(l, "days")}, {"MLS#", at(l, "mls")}};
		for (String[] row : rows) {
			if (!row[1].isEmpty() && !row[1].equals("0")) {
				x.o("labelvalue").e("label", row[0]).e("value", row[1]).c("labelvalue");
			}
		}
		x.c("contentdata").c("contentheader").c("contentheaderlist").c("subheader").o("subheader", "type", "display")
				.e("displayname", "Listed By").e("expanded", "false").o("contentheaderlist").o("contentheader").e("displayname", "Agent")
				.o("contentdata", "displaystyle", "indented list").e("value", name(agent(l))).e("value", at(office(agent(l)), "name"))
				.e("value", at(agent(l), "mobile")).c("contentdata").c("contentheader").c("contentheaderlist").c("subheader")
				.c("subheaderlist").c("header");
		x.o("header", "code", "PI", "type", "display").e("displayname", "Pro Information").e("expanded", "false")
				.e("requiredaction", "AUTHENTICATE").o("subheaderlist").o("subheader", "type", "display").e("displayname", "Listing History")
				.o("contentheaderlist").o("contentheader").o("contentdata", "displaystyle", "table").o("labelvalue").e("label", "Listed")
				.e("value", LocalDate.now().minusDays((long) val(at(l, "days"), 0)).toString()).c("labelvalue").c("contentdata")
				.c("contentheader").c("contentheaderlist").c("subheader").c("subheaderlist").c("header");
		x.o("header", "code", "AI", "type", "action").o("actionItem").e("type", "WEBVIEW")
				.e("actionvalue", r.base + "Area.jsp?city=" + encode(at(l, "city")) + "&state=" + at(l, "state"))
				.e("displaytext", "About " + at(l, "hood")).o("image").e("imageUrl", r.base + "img/action-area.png").c("image")
				.c("actionItem").c("header");
		return x.c("headerlist").c("propertyDetail").c("property");
	}

	private static void info(Xml x, String label, String value) {
		if (!value.isEmpty()) {
			x.o("info").e("label", label).e("value", value).c("info");
		}
	}

	private void courtesy(Xml x, Element l) {
		x.o("courtesy").e("label", "Listing courtesy of").e("value", at(office(agent(l)), "name")).e("requiredForPhoto", "false").c("courtesy");
	}

	/** displayAttributes, displayblocks and indicators of a listing. */
	private static void details(Xml x, Element l) {
		double price = num(at(l, "price"));
		x.o("displayAttributes").o("listingid", "label", "MLS#").t(at(l, "mls")).c("listingid").e("beds", at(l, "beds"))
				.e("baths", baths(l)).e("fullbaths", at(l, "baths")).e("halfbaths", first(at(l, "half"), "0"))
				.e("sqft", String.format(Locale.US, "%,.0f", val(at(l, "sqft"), 0))).e("acres", at(l, "acres").isEmpty() ? null : at(l, "acres"))
				.e("listingstatus", at(l, "status")).e("displayPrice", money(price))
				.e("displayPriceShort", price >= 1e6 ? String.format(Locale.US, "$%.1fM", price / 1e6) : "$" + Math.round(price / 1000) + "K")
				.c("displayAttributes").o("displayblocks");
		String[][] blocks = {{"Beds", at(l, "beds")}, {"Baths", baths(l)}, {"Sq Ft", String.format(Locale.US, "%,.0f", val(at(l, "sqft"), 0))},
				{"Acres", at(l, "acres")}};
		for (String[] b : blocks) {
			if (!b[1].isEmpty() && !b[1].equals("0")) {
				x.o("displayblock").e("label", b[0]).e("value", b[1]).c("displayblock");
			}
		}
		x.c("displayblocks");
		Xml ind = new Xml();
		DateTimeFormatter time = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
		if (price >= 1e6 && app(l).equals("FOR_SALE")) {
			ind.o("indicator", "type", "LX").e("message", "Luxury").c("indicator");
		}
		if (val(at(l, "days"), 99) <= 14 && !at(l, "status").equals("Sold")) {
			ind.o("indicator", "type", "NL").e("message", "New listing").c("indicator");
		}
		for (Element pc : kids(l, "priceChange")) {
			double before = num(at(pc, "previous"));
			ind.o("indicator", "type", "PR").e("message", (before > price ? "Price reduced " : "Price increased ") + money(Math.abs(before - price)))
					.o("priceChange").e("changeDate", LocalDate.now().minusDays((long) num(at(pc, "daysAgo"))).toString())
					.e("changeDirection", before > price ? "D" : "U").e("previousPrice", at(pc, "previous")).e("currentPrice", at(l, "price"))
					.e("percentChange", String.format(Locale.US, "%.1f", (price - before) * 100 / before)).c("priceChange").c("indicator");
		}
		List<Element> opens = kids(l, "openHouse");
		if (!opens.isEmpty()) {
			ind.o("indicator", "type", "OH").e("message", "Open House").o("openHouses");
			for (Element oh : opens) {
				LocalDate day = LocalDate.now().plusDays((long) num(at(oh, "day")));
				LocalTime start = LocalTime.parse(at(oh, "start")), end = LocalTime.parse(at(oh, "end"));
				ind.o("openHouse").e("startTime", day + " " + start).e("endTime", day + " " + end).e("remarks", at(oh, "remarks"))
						.e("type", at(oh, "type")).e("display", day.format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US)) + " "
								+ start.format(time) + " - " + end.format(time)).c("openHouse");
			}
			ind.c("openHouses").c("indicator");
		}
		if (ind.toString().length() > 0) {
			x.o("indicators").raw(ind.toString()).c("indicators");
		}
	}

	private static String street(Element l) {
		return at(l, "unit").isEmpty() ? at(l, "street") : at(l, "street") + " #" + at(l, "unit");
	}

	private static String photo(Req r, Element l, int i) {
		return r.base + "img/" + at(l, "id") + "-" + i + ".png?";
	}

	private static double bathCount(Element l) {
		return val(at(l, "baths"), 0) + 0.5 * val(at(l, "half"), 0);
	}

	private static String baths(Element l) {
		double b = bathCount(l);
		return b == Math.floor(b) ? String.valueOf((long) b) : String.valueOf(b);
	}

	private static String money(double v) {
		return String.format(Locale.US, "$%,.0f", v);
	}

	// ---- refine settings and countries

	private String refine(Req r) {
		Map<String, String> q = r.q;
		String state = q.get("state"), city = q.get("city");
		double[] c = point(q);
		if (state == null && c != null) {
			Element l = nearest(kids("listing"), c);
			state = at(l, "state");
			city = at(l, "city");
		}
		Xml x = new Xml().o("refineSettings", "title", "Refine Search", "international", q.containsKey("countryList") ? "true" : null);
		for (Element ref : kids("refine")) {
			String type = at(ref, "type"), name = at(ref, "name"), name2 = at(ref, "name2");
			if (!name2.isEmpty()) {
				refineOptions(x, "MIN_PRICE", "Min Price", name, options(ref, "selected"), q.get(name));
				refineOptions(x, "MAX_PRICE", "Max Price", name2, options(ref, "selected2"), q.get(name2));
			} else if (!options(ref, "selected").isEmpty()) {
				List<String[]> opts = options(ref, "selected");
				if (at(ref, "display").equals("TOGGLE_BUTTON")) {
					// A toggle's list starts with its off choice: "0", which the refine screens send as no filter.
					opts.add(0, new String[] {"0", "Any", null});
				}
				refineOptions(x, type, at(ref, "label"), name, opts, q.get(name));
			}
			if (type.equals("DATA_TYPE")) {
				Set<String> states = new TreeSet<>(), cities = new TreeSet<>();
				for (Element l : kids("listing")) {
					states.add(at(l, "state"));
					if (at(l, "state").equalsIgnoreCase(state)) {
						cities.add(at(l, "city"));
					}
				}
				List<String[]> so = new ArrayList<>(), co = new ArrayList<>();
				// Both lists lead with the pickers' placeholder, an empty key: AdvancedSearch opens a picker with more than one entry.
				// With no state asked for, CITY is empty: NeighborhoodSearch asks for a state on an empty list.
				so.add(new String[] {"", "Select", null});
				if (!cities.isEmpty()) {
					co.add(new String[] {"", "Select", null});
				}
				for (String st : states) {
					so.add(new String[] {st, provinceName(st), null});
				}
				for (String ci : cities) {
					co.add(new String[] {ci, ci, null});
				}
				refineOptions(x, "STATE", "State", "state", so, state);
				refineOptions(x, "CITY", "City", "city", co, city);
			}
		}
		if (q.containsKey("countryList")) {
			countries(x);
		}
		return x.c("refineSettings").toString();
	}

	/** Options of a data refine as {key, value, "true" when marked by the given attribute}. */
	private static List<String[]> options(Element ref, String mark) {
		List<String[]> out = new ArrayList<>();
		for (Element o : kids(ref, "option")) {
			out.add(new String[] {at(o, "key"), at(o, "value"), at(o, mark)});
		}
		return out;
	}

	private static void refineOptions(Xml x, String type, String label, String name, List<String[]> options, String chosen) {
		x.o("refineOptions", "type", type, "label", label, "name", name);
		List<String> picked = chosen != null ? Arrays.asList(chosen.split(",")) : null;
		for (String[] o : options) {
			boolean sel = picked != null ? picked.contains(o[0]) : "true".equals(o[2]);
			x.o("refineOption", "selected", sel ? "true" : null).e("key", o[0]).e("value", o[1]).c("refineOption");
		}
		x.c("refineOptions");
	}

	/** The JSON of RefineSettingsFlex: "@" marks attributes, a single option is an object, several an array. */
	private String flex(Map<String, String> q) {
		StringBuilder j = new StringBuilder("{\"refineSettings\":{\"refineOptions\":[");
		for (Element ref : kids("refine")) {
			j.append(j.charAt(j.length() - 1) == '[' ? "{" : ",{");
			for (String[] a : new String[][] {{"@label", "label"}, {"@name", "name"}, {"@name2", "name2"}, {"@type", "type"},
					{"@displayType", "display"}, {"@international", "international"}}) {
				if (!at(ref, a[1]).isEmpty()) {
					j.append(Xml.q(a[0])).append(':').append(Xml.q(at(ref, a[1]))).append(',');
				}
			}
			List<Element> opts = kids(ref, "option");
			if (!opts.isEmpty()) {
				j.append("\"refineOption\":").append(opts.size() > 1 ? "[" : "");
				for (Element o : opts) {
					boolean sel = at(ref, "type").equals("DATA_TYPE") && q.containsKey("applicationType")
							? at(o, "key").equals(q.get("applicationType")) : at(o, "selected").equals("true");
					j.append(o == opts.get(0) ? "{" : ",{").append("\"key\":").append(Xml.q(at(o, "key"))).append(",\"value\":")
							.append(Xml.q(at(o, "value"))).append(sel ? ",\"@selected\":\"true\"" : "")
							.append(at(o, "selected2").equals("true") ? ",\"@selected2\":\"true\"" : "").append('}');
				}
				j.append(opts.size() > 1 ? "]" : "");
			}
			j.setLength(j.charAt(j.length() - 1) == ',' ? j.length() - 1 : j.length());
			j.append('}');
		}
		return j.append("],\"@version\":\"1.0\"}}").toString();
	}

	private Xml countries(Xml x) {
		x.o("countryList", "application", "FOR_SALE", "label", "Country", "name", "country");
		for (Element c : kids("country")) {
			country(x, c);
		}
		return x.c("countryList");
	}

	private static void country(Xml x, Element c) {
		x.o("country", "code", at(c, "code"), "name", at(c, "name"), "defaultCountry", first(at(c, "default"), "false"))
				.o("provinceStateList", "name", "state", "label", at(c, "code").equals("CA") ? "Province" : "State");
		for (Element p : kids(c, "province")) {
			x.o("provinceState", "code", at(p, "code"), "name", at(p, "name")).o("cityList");
			for (Element city : kids(p, "city")) {
				x.e("city", city.getTextContent());
			}
			x.c("cityList").c("provinceState");
		}
		x.c("provinceStateList").c("country");
	}

	private String provinceName(String code) {
		for (Element c : kids("country")) {
			for (Element p : kids(c, "province")) {
				if (at(p, "code").equals(code)) {
					return at(p, "name");
				}
			}
		}
		return code;
	}

	// ---- places (typed addresses matched against the data's own addresses)

	/** Cities, then zips, then street addresses whose words hold every word of the text: the first level with a match. */
	private List<Map<String, String>> places(String text) {
		Set<String> words = words(text);
		List<Map<String, String>> hits = new ArrayList<>();
		if (words.isEmpty()) {
			return hits;
		}
		for (int level = 0; level < 3 && hits.isEmpty(); level++) {
			Set<String> seen = new HashSet<>();
			for (Element l : kids("listing")) {
				Map<String, String> place = place(level == 2 ? at(l, "street") : null, l, level > 0);
				String key = join(" ", place.get("street"), place.get("city"), place.get("state"), place.get("zip"), place.get("country"));
				if (words(key + " " + provinceName(place.get("state"))).containsAll(words) && seen.add(key)) {
					hits.add(place);
				}
			}
		}
		return hits;
	}

	private static Map<String, String> place(String street, Element l, boolean zip) {
		Map<String, String> m = new LinkedHashMap<>();
		if (street != null) {
			m.put("street", street);
		}
		m.put("city", at(l, "city"));
		m.put("state", at(l, "state"));
		if (zip) {
			m.put("zip", at(l, "zip"));
		}
		m.put("country", first(at(l, "country"), "US"));
		m.put("latitude", at(l, "lat"));
		m.put("longitude", at(l, "lon"));
		return m;
	}

	private static Set<String> words(String text) {
		Set<String> w = new HashSet<>(Arrays.asList((text == null ? "" : text.toLowerCase(Locale.US)).split("[^a-z0-9]+")));
		w.remove("");
		return w;
	}

	private static String addresses(List<Map<String, String>> places) {
		Xml x = new Xml().o("addresses");
		for (Map<String, String> p : places) {
			address(x, p);
		}
		return x.c("addresses").toString();
	}

	private static Xml address(Xml x, Map<String, String> p) {
		x.o("address");
		for (String k : new String[] {"street", "city", "state", "zip", "latitude", "longitude"}) {
			x.e(k, p.get(k));
		}
		return x.e("displayAddress", join(", ", p.get("street"), join(" ", p.get("city"), p.get("state"), p.get("zip")))).c("address");
	}

	/** The JSON of a geocoding service for the voice search: address_components with their types. */
	private String geocode(String text) {
		// Each result carries only address_components and geometry.location. The public geocoding
		// service this answer imitates also sends formatted_address and place_id in each result,
		// and location_type and viewport inside geometry; this answer leaves all of these out.
		StringBuilder j = new StringBuilder("{\"results\":[");
		List<Map<String, String>> found = places(text);
		for (Map<String, String> p : found) {
			String street = p.getOrDefault("street", ""), number = street.replaceAll("^(\\d*).*", "$1");
			String[][] parts = {{number, "street_number"}, {street.substring(number.length()).trim(), "route"},
					{p.get("city"), "locality"}, {p.get("state"), "administrative_area_level_1"}, {p.get("zip"), "postal_code"},
					{p.get("country"), "country"}};
			j.append(p == found.get(0) ? "" : ",").append("{\"address_components\":[");
			boolean firstPart = true;
			for (String[] part : parts) {
				if (part[0] != null && !part[0].isEmpty()) {
					// long_name and short_name always get the same text here. The public service
					// can give a spelled-out long_name beside an abbreviated short_name, as it
					// does for a state.
					j.append(firstPart ? "" : ",").append("{\"long_name\":").append(Xml.q(part[0])).append(",\"short_name\":")
							.append(Xml.q(part[0])).append(",\"types\":[\"").append(part[1]).append("\"]}");
					firstPart = false;
				}
			}
			j.append("],\"geometry\":{\"location\":{\"lat\":").append(p.get("latitude")).append(",\"lng\":").append(p.get("longitude")).append("}}}");
		}
		// When no address is asked for, words(null) is empty, so places finds nothing and the
		// status is ZERO_RESULTS. The public service answers INVALID_REQUEST for a request with no
		// address.
		return j.append("],\"status\":\"").append(found.isEmpty() ? "ZERO_RESULTS" : "OK").append("\"}").toString();
	}

	// ---- favorites, leads, sharing

	private List<Map<String, String>> savedOf(String guid) {
		return saved.computeIfAbsent(guid, k -> new ArrayList<>());
	}

	private Map<String, String> savedItem(String guid, String kind, String name) {
		for (Map<String, String> m : savedOf(guid)) {
			if (m.get("kind").equals(kind) && (m.get("name").equals(name) || name != null && name.equals(m.get("propId")))) {
				return m;
			}
		}
		return null;
	}

	private String favorites(Req r, String a) {
		Map<String, String> q = r.q;
		List<Map<String, String>> items = savedOf(r.s.guid);
		String name = q.get("name");
		if (a.equals("SaveListing") || a.equals("SaveSearch")) {
			Element l = byId("listing", q.get("propId"));
			boolean listing = a.equals("SaveListing");
			if (listing ? l == null : r.s.last == null) {
				return error(listing ? "That listing is no longer available." : "There is no search to save.", BAD_INPUT);
			}
			name = first(name, listing ? street(l) : r.s.summary);
			Map<String, String> item = savedItem(r.s.guid, listing ? "listing" : "search", name);
			if (item == null) {
				item = new LinkedHashMap<>();
				items.add(item);
			}
			item.put("kind", listing ? "listing" : "search");
			item.put("name", name);
			item.put("brandCode", q.get("brandCode"));
			if (listing) {
				item.put("propId", at(l, "id"));
				item.put("applicationType", app(l));
			} else {
				item.put("applicationType", r.s.last.getOrDefault("applicationType", "FOR_SALE"));
				item.put("params", params(r.s.last));
				item.put("summary", r.s.summary);
				item.put("searchInfo", r.s.info);
				item.put("area", r.s.area);
			}
			return new Xml().e("message", "Saved \"" + name + "\" to your favorites.").toString();
		} else if (a.startsWith("Delete")) {
			Map<String, String> item = savedItem(r.s.guid, a.equals("DeleteListing") ? "listing" : "search", name);
			if (item == null) {
				return error("There is no saved item named " + name + ".", BAD_INPUT);
			}
			items.remove(item);
			return new Xml().e("message", "Deleted \"" + item.get("name") + "\".").toString();
		}
		String type = q.getOrDefault("favType", "");
		Xml x = new Xml().o("saved");
		for (Map<String, String> item : items) {
			Element l = byId("listing", item.get("propId"));
			if (item.get("kind").equals("listing") && l != null && !type.equals("S")) {
				x.o("savedProperty").e("name", item.get("name")).e("applicationType", item.get("applicationType"))
						.o("image").e("imageUrl", photo(r, l, 1)).c("image").o("property").e("propId", at(l, "id")).e("street", street(l))
						.e("city", at(l, "city")).e("state", at(l, "state")).e("zip", at(l, "zip")).e("beds", at(l, "beds"))
						.e("fullBaths", at(l, "baths")).e("halfBaths", first(at(l, "half"), "0")).e("listPrice", at(l, "price"))
						.e("latitude", at(l, "lat")).e("longitude", at(l, "lon")).e("applicationType", app(l));
				details(x, l);
				notificationSettings(x.c("property"), r.s.guid, item).c("savedProperty");
			} else if (item.get("kind").equals("search") && !type.equals("P")) {
				x.o("savedSearch").e("name", item.get("name")).e("applicationType", item.get("applicationType"))
						.e("summary", item.get("summary")).e("searchInfo", item.get("searchInfo")).e("area", item.get("area"));
				notificationSettings(x, r.s.guid, item).c("savedSearch");
			}
		}
		return x.c("saved").toString();
	}

	private Xml notificationSettings(Xml x, String guid, Map<String, String> item) {
		for (Map<String, String> sub : subscriptionsOf(guid)) {
			if (item.get("snowflake") != null && item.get("snowflake").equals(sub.get("notification_subscription_snowflake"))) {
				String delivery = join(",", "true".equals(sub.get("email")) ? "email" : null, "true".equals(sub.get("push")) ? "push" : null,
						"true".equals(sub.get("sms")) ? "sms" : null);
				x.o("notificationSettings").e("active", first(sub.get("active"), "true")).e("instant", first(sub.get("frequency_instant"), "false"))
						.e("daily", first(sub.get("frequency_daily"), "false")).e("weekly", first(sub.get("frequency_weekly"), "false"))
						.e("delivery", delivery).e("notificationMethod", sub.get("notification_method"))
						.e("notificationSubscriptionSnowflake", item.get("snowflake")).e("subscriptionName", item.get("name"))
						.c("notificationSettings");
			}
		}
		return x;
	}

	private static String params(Map<String, String> p) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : p.entrySet()) {
			b.append(b.length() > 0 ? "&" : "").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
		}
		return b.toString();
	}

	private String lead(Req r) {
		Map<String, String> q = r.q;
		if (q.get("email") == null && q.get("phone") == null) {
			return error("Please enter an email address or a phone number.", BAD_INPUT);
		}
		Map<String, String> lead = new LinkedHashMap<>(q);
		lead.keySet().removeAll(Arrays.asList("schemaVersion", "platform", "deviceLat", "deviceLon"));
		lead.put("guid", r.s.guid);
		Element to = contact(q.get("leadBrand"), byId("listing", q.get("propId")));
		lead.put("to", to != null ? at(to, "email") : text(section("brandingInfo"), "email"));
		leads.add(lead);
		// The lead forms count only this answer as sent.
		return new Xml().e("message", "Successful").toString();
	}

	/** The agent a lead or message goes to: the leadBrand agent, else the listing's agent; null means the home brand. */
	private Element contact(String leadBrand, Element listing) {
		Element ag = byId("agent", leadBrand);
		return ag != null ? ag : listing != null ? agent(listing) : null;
	}

	private String share(Req r, String a) {
		Map<String, String> q = r.q;
		Element l = byId("listing", q.get("propId")), home = section("brandingInfo");
		if (l == null && q.containsKey("propId") || l == null && a.contains("Listing")) {
			return error("That listing is no longer available.", BAD_INPUT);
		}
		Element to = contact(q.get("leadBrand"), l);
		String who = to != null ? name(to) : text(home, "name"), mail = to != null ? at(to, "email") : text(home, "email");
		String phone = to != null ? at(to, "mobile") : text(home, "phone");
		String what = l == null ? null : street(l) + ", " + at(l, "city") + ", " + at(l, "state");
		// A lead form is prefilled with what the server knows of the signed-in user.
		Element u = r.s == null ? null : r.s.user;
		String link = l == null ? r.base + "App.jsp?guid=" + q.getOrDefault("guid", "") : r.base + "Listing.jsp?propId=" + at(l, "id");
		String pitch = l == null ? "Search homes for sale with the " + text(home, "name") + " app: " + link
				: "Take a look at " + what + ", " + at(l, "beds") + " beds, " + baths(l) + " baths, listed at " + money(num(at(l, "price"))) + ": " + link;
		Xml x = new Xml();
		switch (a) {
		case "GetTextListingBody":
			return x.e("message", pitch).o("SMSMessage").e("body", pitch).c("SMSMessage").toString();
		case "GetTextBroker":
			return x.o("SMSMessage").e("body", "Hi " + who + ", " + (l == null ? "I have a question about buying or selling a home."
					: "I'm interested in " + what + " (" + at(l, "mls") + "). Is it still available?")).c("SMSMessage").toString();
		case "GetEmailListingBody":
		case "ShareApp":
			x.o("share").e("message", pitch).e("url", link).c("share");
			// falls through
		case "GetEmailListingFriend":
			return x.o("email").e("subject", l == null ? "Try the " + text(home, "name") + " app" : "Take a look at " + what)
					.e("body", pitch + (l == null ? "" : "\n\n" + at(l, "desc"))).e("name", who).e("phone", phone).c("email").toString();
		default:
			String topic = l == null ? "A question for " + who : "Inquiry about " + what + " (" + at(l, "mls") + ")";
			return x.o("email").e("to", mail).e("subject", topic)
					.e("body", "Hello " + who + ",\n\n" + (l == null ? "I would like some help with buying or selling a home."
							: "I would like more information about " + what + "."))
					.e("name", u == null ? null : name(u)).e("phone", u == null ? null : at(u, "phone"))
					.e("replyTo", u == null || !at(u, "login").contains("@") ? null : at(u, "login"))
					.e("trackingParams", "leadType=" + (l == null ? "GENERAL" : "LISTING") + (to != null ? "&agentId=" + at(to, "id") : "")
							+ (q.containsKey("etype") ? "&etype=" + q.get("etype") : ""))
					.c("email").toString();
		}
	}

	// ---- agents and offices

	private String people(Req r, boolean offices) {
		Map<String, String> q = new LinkedHashMap<>(r.q);
		double[] c = point(q);
		if (q.containsKey("address") && c == null) {
			List<Map<String, String>> found = places(q.get("address"));
			if (found.size() != 1) {
				return found.isEmpty() ? error("We could not find that address.", BAD_INPUT) : addresses(found);
			}
			q.putAll(found.get(0));
			c = found.get(0).containsKey("street") ? point(q) : null;
		}
		double radius = q.containsKey("distance") ? num(q.get("distance")) : Double.NaN;
		List<Element> hits = new ArrayList<>();
		for (Element e : kids(offices ? "office" : "agent")) {
			Element of = offices ? e : office(e);
			boolean named = offices ? at(e, "name").toLowerCase(Locale.US).contains(q.getOrDefault("officename", "").toLowerCase(Locale.US))
					: at(e, "first").toLowerCase(Locale.US).startsWith(q.getOrDefault("fName", "").toLowerCase(Locale.US))
							&& at(e, "last").toLowerCase(Locale.US).startsWith(q.getOrDefault("lName", "").toLowerCase(Locale.US));
			boolean area = c != null ? Double.isNaN(radius) || miles(c, pt(of)) <= radius
					: same(q.get("city"), at(of, "city")) && same(q.get("state"), at(of, "state")) && same(q.get("zip"), at(of, "zip"));
			if (named && area) {
				hits.add(e);
			}
		}
		String sort = q.getOrDefault("sortType", c != null ? "3" : "1");
		final double[] center = c;
		hits.sort(sort.equals("3") && c != null ? Comparator.comparingDouble((Element e) -> miles(center, pt(offices ? e : office(e))))
				: Comparator.comparing((Element e) -> at(e, offices ? "name" : "last") + at(e, "first")));
		if (sort.equals("2")) {
			java.util.Collections.reverse(hits);
		}
		int from = Math.max(0, (int) val(q, "startindex", 1) - 1), size = Math.max(1, (int) val(q, "resultsize", PAGE));
		List<Element> page = hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size()));
		String list = offices ? "offices" : "agents";
		Xml x = new Xml().o(list).e("count", page.size()).e("totalcount", hits.size()).o(offices ? "officelist" : "agentlist");
		for (Element e : page) {
			Element of = offices ? e : office(e);
			String dist = c == null ? null : String.format(Locale.US, "%.1f", miles(c, pt(of)));
			if (offices) {
				x.o("office").e("officeId", at(e, "id")).e("officeName", at(e, "name")).e("officeEmail", at(e, "email"))
						.e("officePhone", at(e, "phone"));
			} else {
				x.o("agent").e("agentId", at(e, "id")).e("agentName", name(e)).e("agentEmail", at(e, "email"))
						.e("agentMobilePhone", at(e, "mobile")).e("agentOfficePhone", at(e, "phone")).e("officeId", at(of, "id"))
						.e("officeName", at(of, "name"));
			}
			x.e("distance", dist).o("images").e("imageUrl", r.base + "img/" + (offices ? "office-" : "agent-") + at(e, "id") + ".png?")
					.c("images").e("detailView", r.base + (offices ? "Office" : "Agent") + ".jsp?id=" + at(e, "id"));
			address(x, place(at(of, "street"), of, true)).c(offices ? "office" : "agent");
		}
		return x.c(offices ? "officelist" : "agentlist").c(list).toString();
	}

	private String agentsOf(Element office) {
		List<String> names = new ArrayList<>();
		for (Element ag : kids("agent")) {
			if (at(ag, "office").equals(at(office, "id"))) {
				names.add(name(ag));
			}
		}
		return String.join(", ", names);
	}

	// ---- notification API (JSON)

	private List<Map<String, String>> subscriptionsOf(String guid) {
		return subscriptions.computeIfAbsent(guid, k -> new ArrayList<>());
	}

	private String api(Req r) {
		r.type = "application/json; charset=UTF-8";
		Map<String, String> j = r.method.equals("POST") ? Xml.json(r.body) : new LinkedHashMap<>();
		String guid = j.get("user_guid"), type = j.getOrDefault("notification_type", "");
		boolean register = r.path.endsWith("/notification/register");
		if (!register && !r.path.endsWith("/notification/subscription")) {
			r.code = 404;
			return "{\"message\":\"Not found\"}";
		} else if (guid == null || guid.isEmpty()) {
			r.code = 400;
			return "{\"message\":\"A user_guid is required.\"}";
		}
		List<Map<String, String>> subs = subscriptionsOf(guid);
		if (register) {
			j.put("notification_type", "device_registration");
			subs.add(j);
			return "{\"message\":\"The device is registered for notifications.\"}";
		}
		Element l = byId("listing", j.get("subscribe_for_id"));
		if (type.equals("saved_property") && l == null || !type.matches("saved_property|saved_search")) {
			r.code = 400;
			return "{\"message\":\"The subscription names no known listing or search.\"}";
		}
		String snow = j.getOrDefault("notification_subscription_snowflake", "");
		Map<String, String> sub = null;
		for (Map<String, String> m : subs) {
			if (snow.equals(m.get("notification_subscription_snowflake"))) {
				sub = m;
			}
		}
		r.code = sub == null ? 201 : 200;
		if (sub == null) {
			snow = newId();
			sub = new LinkedHashMap<>();
			subs.add(sub);
		}
		sub.putAll(j);
		sub.put("notification_subscription_snowflake", snow);
		boolean listing = type.equals("saved_property");
		String name = first(j.get("subscription_name"), listing ? street(l) : "Saved search");
		Map<String, String> item = null;
		for (Map<String, String> m : savedOf(guid)) {
			if (snow.equals(m.get("snowflake")) || m.get("kind").equals(listing ? "listing" : "search")
					&& (listing ? at(l, "id").equals(m.get("propId")) : m.get("name").equals(first(j.get("old_subscription_name"), name)))) {
				item = m;
			}
		}
		if (item == null) {
			item = new LinkedHashMap<>();
			savedOf(guid).add(item);
			Map<String, String> p = new LinkedHashMap<>();
			for (Map.Entry<String, String> e : j.entrySet()) {
				if (!SUBSCRIPTION_KEYS.contains(e.getKey())) {
					p.put(e.getKey(), e.getValue());
				}
			}
			item.put("kind", listing ? "listing" : "search");
			item.put(listing ? "propId" : "params", listing ? at(l, "id") : params(p));
		}
		item.put("name", name);
		item.put("applicationType", first(j.get("applicationType"), listing ? app(l) : "FOR_SALE"));
		item.put("snowflake", snow);
		if (!listing) {
			item.put("searchInfo", first(j.get("searchInfo"), item.get("searchInfo")));
		}
		return "{\"message\":" + Xml.q(r.code == 201 ? "Saved \"" + name + "\" with your notification settings." : "Updated \"" + name + "\".")
				+ ",\"notification_subscription_snowflake\":" + Xml.q(snow) + "}";
	}

	// ---- web pages and images

	/** LocationSearch: a web view of the area on this server, when the data knows the area. */
	private String areaPage(Req r) {
		Map<String, String> q = r.q;
		double[] c = point(q);
		Element hit = null;
		for (Element l : kids("listing")) {
			if (q.containsKey("zip") ? at(l, "zip").equalsIgnoreCase(q.get("zip"))
					: q.containsKey("city") && same(q.get("city"), at(l, "city")) && same(q.get("state"), at(l, "state"))) {
				hit = l;
			}
		}
		if (hit == null && c != null) {
			hit = nearest(kids("listing"), c);
		}
		if (hit == null) {
			return error("We have no information about this area.", BAD_INPUT);
		}
		return new Xml().o("webView").e("url", r.base + "Area.jsp;jsessionid=" + r.sid + "?city=" + encode(at(hit, "city")) + "&state="
				+ at(hit, "state") + "&zip=" + encode(at(hit, "zip"))).c("webView").toString();
	}

	/** Any .jsp: a small HTML page about the listings of the area, listing, agent or office it names. */
	private String page(Req r) {
		Map<String, String> q = r.q;
		String title = r.action.replace(".jsp", "");
		Element one = byId("listing", q.get("propId")), person = byId(title.equals("Office") ? "office" : "agent", q.get("id"));
		List<Element> hits = new ArrayList<>();
		for (Element l : kids("listing")) {
			if (one != null ? l == one : person != null ? at(person, "id").equals(at(l, "agent")) || at(person, "id").equals(at(office(agent(l)), "id"))
					: q.containsKey("zip") ? q.get("zip").equalsIgnoreCase(at(l, "zip")) : same(q.get("city"), at(l, "city")) && same(q.get("state"), at(l, "state"))) {
				hits.add(l);
			}
		}
		String about = one != null ? street(one) : person != null ? first(at(person, "name"), name(person))
				: first(q.get("zip"), join(", ", q.get("city"), q.get("state")));
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(Xml.esc(title)).append("</title></head><body><h1>")
				.append(Xml.esc(join(": ", title, about))).append("</h1><p>").append(hits.size()).append(" listings");
		double total = 0;
		for (Element l : hits) {
			total += num(at(l, "price"));
		}
		h.append(hits.isEmpty() ? "" : ", average price " + money(total / hits.size())).append(".</p><ul>");
		for (Element l : hits) {
			h.append("<li>").append(Xml.esc(street(l) + ", " + at(l, "city") + " " + at(l, "state") + " - " + money(num(at(l, "price"))))).append("</li>");
		}
		return h.append("</ul></body></html>").toString();
	}

	/**
	 * A PNG of the asked width and height (default 320x240, a map icon 24x32): a house on a background coloured by the image's
	 * name; a menu icon is a tile of that colour with its menu item's short name on it.
	 */
	private byte[] png(Req r) throws IOException {
		boolean pin = r.path.equals("/img/map-icon.png");
		int w = (int) Math.min(1600, Math.max(1, val(r.q, "width", pin ? 24 : 320))), h = (int) Math.min(1600, Math.max(1, val(r.q, "height", pin ? 32 : 240)));
		String label = shortName(r.path.substring(1));
		if (label != null) {
			return tile(label, w, h, 0x202020 + (r.path.hashCode() & 0x5F5F5F));
		}
		int sky = 0x404040 + (r.path.hashCode() & 0x7F7F7F);
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < h; y++) {
				z.write(0);
				for (int x = 0; x < w; x++) {
					double fx = (x + 0.5) / w, fy = (y + 0.5) / h;
					int rgb = fy > 0.9 ? 0x4C7A3D : fy > 0.55 && Math.abs(fx - 0.5) < 0.2 ? 0xF4F4F6
							: fy > 0.3 && fy <= 0.55 && Math.abs(fx - 0.5) < (fy - 0.3) * 1.1 ? 0x8B2E2E : sky;
					z.write(rgb >> 16);
					z.write(rgb >> 8);
					z.write(rgb);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		chunk(d, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
		chunk(d, "IDAT", pixels.toByteArray());
		chunk(d, "IEND", new byte[0]);
		return out.toByteArray();
	}

	/** The short name of the menu item whose icon is the image, or null. */
	private synchronized String shortName(String image) {
		NodeList items = section("mainMenu").getElementsByTagName("menuItem");
		for (int i = 0; i < items.getLength(); i++) {
			for (Element icon : kids((Element) items.item(i), "icon")) {
				if (text(icon, "imageUrl").startsWith("{base}" + image + "?")) {
					return text((Element) items.item(i), "shortName");
				}
			}
		}
		return null;
	}

	/** A solid rounded tile with the label across it in white, drawn with the JDK's headless AWT. */
	private static byte[] tile(String label, int w, int h, int rgb) throws IOException {
		System.setProperty("java.awt.headless", "true");
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(new Color(rgb));
		g.fillRoundRect(0, 0, w, h, w / 4, h / 4);
		Font font = new Font(Font.SANS_SERIF, Font.BOLD, 100);
		g.setFont(font.deriveFont(Math.min(h / 4f, 100f * w * 0.85f / g.getFontMetrics(font).stringWidth(label))));
		FontMetrics m = g.getFontMetrics();
		g.setColor(Color.WHITE);
		g.drawString(label, (w - m.stringWidth(label)) / 2f, (h - m.getHeight()) / 2f + m.getAscent());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	// ---- data access and small helpers

	private Element section(String tag) {
		return (Element) root.getElementsByTagName(tag).item(0);
	}

	private List<Element> kids(String tag) {
		return kids(root, tag);
	}

	/** Child elements of e with the tag, or all of them for null. */
	private static List<Element> kids(Element e, String tag) {
		List<Element> out = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) {
				out.add((Element) n);
			}
		}
		return out;
	}

	private Element byId(String tag, String id) {
		for (Element e : kids(tag)) {
			if (at(e, "id").equals(id)) {
				return e;
			}
		}
		return null;
	}

	private Element refineNamed(String name) {
		for (Element e : kids("refine")) {
			if (at(e, "name").equals(name) || at(e, "name2").equals(name)) {
				return e;
			}
		}
		return null;
	}

	/** The display value of an option key of a data refine, or null. */
	private static String option(Element ref, String key) {
		for (Element o : kids(ref, "option")) {
			if (at(o, "key").equals(key)) {
				return at(o, "value");
			}
		}
		return null;
	}

	private Element agent(Element listing) {
		return byId("agent", at(listing, "agent"));
	}

	private Element office(Element agent) {
		return byId("office", at(agent, "office"));
	}

	private static String name(Element agent) {
		return at(agent, "first") + " " + at(agent, "last");
	}

	private static String text(Element e, String tag) {
		Node n = e.getElementsByTagName(tag).item(0);
		return n != null ? n.getTextContent().trim() : "";
	}

	/** An attribute, "" when missing. */
	private static String at(Element e, String name) {
		return e.getAttribute(name);
	}

	private static String app(Element l) {
		return first(at(l, "app"), "FOR_SALE");
	}

	private static double[] pt(Element e) {
		return new double[] {num(at(e, "lat")), num(at(e, "lon"))};
	}

	private static double[] point(Map<String, String> p) {
		double lat = val(p, "latitude", Double.NaN), lon = val(p, "longitude", Double.NaN);
		return Double.isNaN(lat) || Double.isNaN(lon) ? null : new double[] {lat, lon};
	}

	private static Element nearest(List<Element> list, double[] c) {
		list.sort(Comparator.comparingDouble(e -> miles(c, pt(e))));
		return list.get(0);
	}

	private static double miles(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 3958.8 * Math.asin(Math.sqrt(h));
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s.replace(",", "").trim());
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	private static double val(String s, double fallback) {
		double v = s == null ? Double.NaN : num(s);
		return Double.isNaN(v) ? fallback : v;
	}

	private static double val(Map<String, String> p, String key, double fallback) {
		return val(p.get(key), fallback);
	}

	/** True when nothing is asked for (or the pickers' placeholder "Select"), or the value matches ignoring case. */
	private static boolean same(String wanted, String value) {
		return wanted == null || wanted.isEmpty() || wanted.equals("Select") || wanted.equalsIgnoreCase(value);
	}

	private static String first(String... values) {
		for (String v : values) {
			if (v != null && !v.isEmpty()) {
				return v;
			}
		}
		return null;
	}

	private static String join(String separator, String... parts) {
		StringBuilder b = new StringBuilder();
		for (String p : parts) {
			if (p != null && !p.isEmpty()) {
				b.append(b.length() > 0 ? separator : "").append(p);
			}
		}
		return b.toString();
	}
}
