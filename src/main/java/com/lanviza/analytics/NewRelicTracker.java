/*
 * Reports actions and metrics to the EventManager as maps under "data" with source "newrelic".
 * Unit objects are reduced to their labels by reflection, so no unit type is needed at compile
 * time.
 */
package com.lanviza.analytics;

import android.util.Log;

import com.lanviza.Event;
import com.lanviza.events.EventManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class NewRelicTracker extends AbstractTracker {

	public NewRelicTracker(EventManager sdk) {
		super(sdk);
	}

	public void trackAction(String actionName) {
		
		Map map = new HashMap(2);
		Map data = new HashMap(1);
		data.put("actionName", actionName);

		map.put("data", data);
		map.put("source", "newrelic");

		try {
			Event e = new Event(22, map);
			sdk.addEvent(e);
		} catch (Exception e) {
			// ignore
		}

	}

	public void trackMetric(String name, String category, int count,
			double totalValue, double exclusiveValue, Object countUnit,
			Object valueUnit) {

		// Either label may be null, and it is stored that way.
		String countUnitLabel = readLabel(countUnit);
		String valueUnitLabel = readLabel(valueUnit);

		Map map = new HashMap(2);
		Map data = new HashMap(7);

		data.put("name", name);
		data.put("category", category);
		data.put("count", count);
		data.put("totalValue", totalValue);
		data.put("exclusiveValue", exclusiveValue);
		data.put("countUnit", countUnitLabel);
		data.put("valueUnit", valueUnitLabel);

		map.put("data", data);
		map.put("source", "newrelic");

		try {
			Event e = new Event(22, map);
			sdk.addEvent(e);
		} catch (Exception e) {
			// ignore
		}

	}

	/**
	 * getDeclaredMethod finds only a getLabel declared on the object's own class, not an inherited
	 * one. A null unit returns null, and so does any failed lookup or call, which is also logged.
	 */
	private String readLabel(Object countUnit) {
		String label = null;

		if (countUnit != null) {
			Class cls = countUnit.getClass();
			try {
				Method m = cls.getDeclaredMethod("getLabel");
				// A result that is not a String throws ClassCastException, which is caught below.
				label = (String) m.invoke(countUnit);
			} catch (Throwable t) {
				Log.w("TESTFAIRYSDK", t);
			}
		}

		return label;
	}

}
