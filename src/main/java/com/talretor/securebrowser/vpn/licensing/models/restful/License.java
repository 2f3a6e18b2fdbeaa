package com.talretor.securebrowser.vpn.licensing.models.restful;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A licence resource: {id, type:"licenses", attributes{...}, relationships{app, user}}. Licences of one product
 * compare by expiration date.
 */
public class License extends Resource implements Comparable<License>
{
	public static final DateFormat iso8601format = utc(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US));
	public static final DateFormat serverFormat = utc(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US));

	private static DateFormat utc(DateFormat format)
	{
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/** The id of the app the licence is for (e.g. AVPN0); "" when missing. */
	public String getProductAcronym()
	{
		if (relationships == null || relationships.app == null || relationships.app.data == null
				|| relationships.app.data.id == null) {
			return "";
		}
		return relationships.app.data.id;
	}

	/** Drops the licence key, which the app must not keep. */
	public void clearKey()
	{
		if (attributes != null) {
			attributes.key = "";
		}
	}

	/** Rewrites a server-format expiration date ("yyyy-MM-dd HH:mm:ss") in ISO 8601, the form the app stores. */
	public void adjustExpirationDate()
	{
		if (attributes == null || attributes.expirationDate == null) {
			return;
		}
		try {
			synchronized (serverFormat) {
				Date date = serverFormat.parse(attributes.expirationDate);
				synchronized (iso8601format) {
					attributes.expirationDate = iso8601format.format(date);
				}
			}
		} catch (ParseException e) {
			// already ISO 8601 or unreadable: kept as it is
		}
	}

	@Override
	public int compareTo(License other)
	{
		return Long.compare(expirationTime(), other.expirationTime());
	}

	/** Expiration in ms, or 0 when there is no readable date. */
	private long expirationTime()
	{
		if (attributes == null || attributes.expirationDate == null) {
			return 0;
		}
		for (DateFormat format : new DateFormat[]{iso8601format, serverFormat}) {
			try {
				synchronized (format) {
					return format.parse(attributes.expirationDate).getTime();
				}
			} catch (ParseException e) {
				// try the next form
			}
		}
		return 0;
	}
}
