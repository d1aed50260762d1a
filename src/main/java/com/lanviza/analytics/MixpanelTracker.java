/*
 * Builds a JSON payload of the form {"data": properties plus eventName, "source": "mixpanel"} and
 * queues it on the EventManager. trackEvent first turns a Map of properties into a JSONObject
 * before calling sendEvent.
 */
package com.lanviza.analytics;

import com.lanviza.Event;
import com.lanviza.events.EventManager;

import java.util.Map;

import org.json.JSONObject;

public class MixpanelTracker extends AbstractTracker {

	public MixpanelTracker(EventManager sdk) {
		super(sdk);
	}

	public void trackEvent(String eventName, Object properties) {
		JSONObject jsonObject = null;
		if (properties != null) {
			// A properties value that is not a Map throws here, outside sendEvent's catch.
			jsonObject = new JSONObject((Map)properties);
		}
		sendEvent(eventName, jsonObject);
	}

	public void sendEvent(String eventName, Object properties) {
		try {
			JSONObject json = new JSONObject();
			JSONObject data = new JSONObject();
			
			if (properties != null) {
				// The caller's object is used directly, so eventName is added to it. A value that
				// is not a JSONObject throws here and is swallowed.
				data = (JSONObject)properties;
			}
			
			data.put("eventName", eventName);
			json.put("data", data);
			json.put("source", "mixpanel");
			Event e = new Event(22, json);
			sdk.addEvent(e);
		} catch (Throwable e) {
			// ignore
		}

	}

}
