package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Indicators implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each child of "indicators" is one indicator, read here as "indicator" entries.
	 */
	@ElementList(inline = true, entry = "indicator", required = false)
	protected List<Indicator> indicators;

	public List<Indicator> getIndicators() {
		return indicators;
	}

	public void setIndicators(List<Indicator> indicators) {
		this.indicators = indicators;
	}

}
