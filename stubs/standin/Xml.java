// Stand-in backend helper: builds compact XML (no whitespace between elements) and reads/writes flat JSON.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class Xml {
	private final StringBuilder sb = new StringBuilder();

	/** Opens a tag; attrs are name/value pairs, a null value leaves the attribute out. */
	Xml o(String tag, String... attrs) {
		sb.append('<').append(tag);
		for (int i = 0; i + 1 < attrs.length; i += 2) {
			if (attrs[i + 1] != null) {
				sb.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
			}
		}
		sb.append('>');
		return this;
	}

	Xml c(String tag) {
		sb.append("</").append(tag).append('>');
		return this;
	}

	/** Escaped text inside the open tag. */
	Xml t(Object text) {
		sb.append(esc(String.valueOf(text)));
		return this;
	}

	/** Already-built XML. */
	Xml raw(String xml) {
		sb.append(xml);
		return this;
	}

	/** An element holding text; nothing is written for null. */
	Xml e(String tag, Object text) {
		return text == null ? this : o(tag).t(text).c(tag);
	}

	/** Copies a data element and its subtree, trimming whitespace text and replacing each {key} of vars. */
	Xml copy(Element el, Map<String, String> vars) {
		NamedNodeMap map = el.getAttributes();
		String[] attrs = new String[map.getLength() * 2];
		for (int i = 0; i < map.getLength(); i++) {
			attrs[2 * i] = map.item(i).getNodeName();
			attrs[2 * i + 1] = fill(map.item(i).getNodeValue(), vars);
		}
		o(el.getTagName(), attrs);
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				copy((Element) n, vars);
			} else if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() > 0) {
				sb.append(esc(fill(n.getNodeValue().trim(), vars)));
			}
		}
		return c(el.getTagName());
	}

	static String fill(String s, Map<String, String> vars) {
		for (Map.Entry<String, String> v : vars.entrySet()) {
			s = s.replace("{" + v.getKey() + "}", v.getValue());
		}
		return s;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A JSON string literal. */
	static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') {
				b.append('\\').append(ch);
			} else if (ch < 0x20) {
				b.append(String.format("\\u%04x", (int) ch));
			} else {
				b.append(ch);
			}
		}
		return b.append('"').toString();
	}

	/** Reads a flat JSON object; arrays of scalars become comma-joined text, null values are left out. */
	static Map<String, String> json(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		int[] at = {s.indexOf('{') + 1};
		while (true) {
			skip(s, at, ", \t\r\n");
			if (at[0] >= s.length() || s.charAt(at[0]) != '"') {
				return m;
			}
			String key = value(s, at);
			skip(s, at, " \t\r\n:");
			String val;
			if (s.charAt(at[0]) == '[') {
				at[0]++;
				StringBuilder list = new StringBuilder();
				while (true) {
					skip(s, at, ", \t\r\n");
					if (s.charAt(at[0]) == ']') {
						break;
					}
					list.append(list.length() > 0 ? "," : "").append(value(s, at));
				}
				at[0]++;
				val = list.toString();
			} else {
				val = value(s, at);
			}
			if (!"null".equals(val)) {
				m.put(key, val);
			}
		}
	}

	private static void skip(String s, int[] at, String chars) {
		while (at[0] < s.length() && chars.indexOf(s.charAt(at[0])) >= 0) {
			at[0]++;
		}
	}

	private static String value(String s, int[] at) {
		StringBuilder b = new StringBuilder();
		if (s.charAt(at[0]) == '"') {
			for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
				char ch = s.charAt(at[0]);
				if (ch == '\\') {
					ch = s.charAt(++at[0]);
					if (ch == 'u') {
						ch = (char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16);
						at[0] += 4;
					} else if (ch == 'n') {
						ch = '\n';
					} else if (ch == 't') {
						ch = '\t';
					}
				}
				b.append(ch);
			}
			at[0]++;
		} else {
			while (at[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(at[0])) < 0) {
				b.append(s.charAt(at[0]++));
			}
		}
		return b.toString();
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}
