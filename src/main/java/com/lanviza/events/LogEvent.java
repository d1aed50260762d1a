/*
 * Wraps one log line as an event, storing the level, tag and text strings under fixed keys in its
 * JSON data.
 */
package com.lanviza.events;

import com.lanviza.Event;
import com.lanviza.json.SafeJsonObject;

public class LogEvent extends Event {

	private static final String TAG_KEY = "tag";
	private static final String LEVEL_KEY = "level";
	private static final String TEXT_KEY = "text";

	public LogEvent(String level, String tag, String text) {
		super(1);

		SafeJsonObject data = new SafeJsonObject();
		data.put(LEVEL_KEY, level);
		data.put(TAG_KEY, tag);
		data.put(TEXT_KEY, text);
		setData(data);
	}


}
