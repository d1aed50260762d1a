/*
 * Base class that holds the shared EventManager its trackers send events to.
 */
package com.lanviza.analytics;

import com.lanviza.events.EventManager;

public abstract class AbstractTracker {
	EventManager sdk = null;

	public AbstractTracker(EventManager sdk) {
		this.sdk = sdk;
	}

}
