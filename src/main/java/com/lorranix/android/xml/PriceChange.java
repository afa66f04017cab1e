/*
 * Holds the priceChange element of an indicator. Its five optional child values are read by Simple
 * XML and can be overwritten through setters; any of them stays null when it was not sent.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Price change of a listing; all values are kept as the strings sent.
 */
@Root(strict = false)
public class PriceChange implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "changeDate", required = false)
	protected String changeDate;

	/**
	 * A separate string, so the direction is not derived here by comparing previousPrice with
	 * currentPrice.
	 */
	@Element(name = "changeDirection", required = false)
	protected String changeDirection;

	/**
	 * Prices keep whatever formatting the server put in them, such as separators or a currency
	 * symbol, and any arithmetic needs the caller to parse them.
	 */
	@Element(name = "previousPrice", required = false)
	protected String previousPrice;

	@Element(name = "currentPrice", required = false)
	protected String currentPrice;

	/**
	 * Not normalised: a value like "5.2" or "5.2%" is stored as sent, so the caller decides how to
	 * parse it.
	 */
	@Element(name = "percentChange", required = false)
	protected String percentChange;

	public void setChangeDate(String changeDate) {
		this.changeDate = changeDate;
	}

	public String getChangeDirection() {
		return changeDirection;
	}

	public void setChangeDirection(String changeDirection) {
		this.changeDirection = changeDirection;
	}

	public String getPreviousPrice() {
		return previousPrice;
	}

	public void setPreviousPrice(String previousPrice) {
		this.previousPrice = previousPrice;
	}

	public void setCurrentPrice(String currentPrice) {
		this.currentPrice = currentPrice;
	}

	public String getPercentChange() {
		return percentChange;
	}

	public void setPercentChange(String percentChange) {
		this.percentChange = percentChange;
	}

}
