package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.Map;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * Named settings sent at login, e.g. DETAIL_SCREEN_TEMPLATE or NOTIFICATIONS_ENABLED.
 */
@Root(strict = false)
public class AppConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each setting is a config element directly under appConfig, named by its key attribute:
	 * &lt;config key="LEAD_FORM_TYPE"&gt;2&lt;/config&gt;.
	 */
	@ElementMap(entry = "config", key = "key", attribute = true, inline = true, required = false)
	protected Map<String, String> config;

	/**
	 * Returns null for a setting that was not sent, and for every setting of an empty AppConfig.
	 */
	public String getValue(String key) {
		return config != null ? config.get(key) : null;
	}

}
