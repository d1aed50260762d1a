/*
 * Builds an event whose JSON data holds only a type value of 2.
 */
package com.lanviza.events;

import com.lanviza.Event;
import com.lanviza.json.SafeJsonObject;

public class SessionEvent extends Event {

	public SessionEvent() {
		super(16);
		SafeJsonObject data = new SafeJsonObject();
		data.put("type", 2);
		setData(data);
	}
}
