/*
 * Wraps a hit map under "data" with source "analytics" and queues it on the shared EventManager.
 * Screenview hits also get the last screen name set through setScreenName.
 */
package com.lanviza.analytics;

import com.lanviza.Event;
import com.lanviza.events.EventManager;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsTracker extends AbstractTracker {

	private static String screenName = null;

	public AnalyticsTracker(EventManager sdk) {
		super(sdk);
	}

	public void sendEvent(Map values) {

		Map map = new HashMap(2);

		// "&t" must be present, since a missing key gives null and throws here, outside the try.
		String t = (String) values.get("&t");

		if (t.equals("screenview")) {
			// Writes into the caller's own map.
			values.put("screenName", screenName);
		}

		map.put("data", values);
		map.put("source", "analytics");

		try {
			Event e = new Event(22, map);
			sdk.addEvent(e);
		} catch (Exception e) {
			// ignore
		}

	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

}
