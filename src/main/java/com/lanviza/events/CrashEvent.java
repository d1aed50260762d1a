/*
 * Builds an event whose JSON data records type 16 and the caller's integer reason.
 */
package com.lanviza.events;

import com.lanviza.Event;
import com.lanviza.json.SafeJsonObject;

public class CrashEvent extends Event {

	public CrashEvent(int reason) {
		super(16);
		SafeJsonObject data = new SafeJsonObject();
		data.put("type", 16);
		data.put("reason", reason);
		setData(data);
	}
}
