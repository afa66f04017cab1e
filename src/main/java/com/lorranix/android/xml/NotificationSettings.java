/*
 * Simple XML fills these subscription settings from optional child elements, and the setters let
 * code change them in place. The four flags and the two list strings are independent fields.
 * Nothing here enforces that only one of instant, daily or weekly is set, and nothing splits the
 * comma-separated lists.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Alert subscription of a saved property or search. delivery and notificationMethod are
 * comma-separated lists, e.g. "email,sms" and "price_change,open_house".
 */
@Root(strict = false)
public class NotificationSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A missing element leaves these false.
	 */
	@Element(name = "active", required = false)
	protected boolean active;

	@Element(name = "instant", required = false)
	protected boolean instant;

	@Element(name = "daily", required = false)
	protected boolean daily;

	@Element(name = "weekly", required = false)
	protected boolean weekly;

	@Element(name = "delivery", required = false)
	protected String delivery;

	@Element(name = "notificationMethod", required = false)
	protected String notificationMethod;

	/**
	 * An opaque identifier kept as the string sent; nothing here parses or generates it.
	 */
	@Element(name = "notificationSubscriptionSnowflake", required = false)
	protected String notificationSubscriptionSnowflake;

	@Element(name = "subscriptionName", required = false)
	protected String subscriptionName;

	public boolean isActive() {
		return active;
	}

	/**
	 * Changes only this flag, so instant, daily, weekly and delivery keep their values while a
	 * subscription is turned off.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isInstant() {
		return instant;
	}

	public void setInstant(boolean instant) {
		this.instant = instant;
	}

	public boolean isDaily() {
		return daily;
	}

	public void setDaily(boolean daily) {
		this.daily = daily;
	}

	public boolean isWeekly() {
		return weekly;
	}

	public void setWeekly(boolean weekly) {
		this.weekly = weekly;
	}

	public String getDelivery() {
		return delivery;
	}

	/**
	 * Stored exactly as given, with no splitting or trimming: setting "email, sms" keeps the space
	 * after the comma for any later reader.
	 */
	public void setDelivery(String delivery) {
		this.delivery = delivery;
	}

	public String getNotificationMethod() {
		return notificationMethod;
	}

	/**
	 * Same rule as delivery: the caller builds the comma-separated string.
	 */
	public void setNotificationMethod(String notificationMethod) {
		this.notificationMethod = notificationMethod;
	}

	public String getNotificationSubscriptionSnowflake() {
		return notificationSubscriptionSnowflake;
	}

	public void setNotificationSubscriptionSnowflake(String notificationSubscriptionSnowflake) {
		this.notificationSubscriptionSnowflake = notificationSubscriptionSnowflake;
	}

	public void setSubscriptionName(String subscriptionName) {
		this.subscriptionName = subscriptionName;
	}

}
