/*
 * Keeps one shared registry that maps event names to weakly held listeners. `on` adds a listener
 * under a name, and `trigger` calls each still-live listener for that name in registration order,
 * passing optional data. Collected listeners are dropped during `trigger`, so a caller must keep
 * its own strong reference for as long as it wants events.
 */
package com.welvinia.magicpro.common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

// Dispatches named events to weakly held listeners
public class EventDispatcher {
	public static final String EVENT_FILTERS_UPDATED = "filters-updated";
	public static final String EVENT_PRODUCT_DETAIL_CLOSED = "product-detail-closed";

	protected static EventDispatcher instance = null;
	protected HashMap<String, ArrayList<WeakReference<EventListener>>> eventListeners = new HashMap<>();

	protected EventDispatcher() {}

	public static EventDispatcher getSharedInstance() {
		if (instance == null) {
			instance = new EventDispatcher();
		}
		return instance;
	}

	/**
	 * Registering the same listener twice stores two references, so it then runs twice per
	 * trigger.
	 */
	public void on(String name, EventListener listener) {
		if (!eventListeners.containsKey(name)) {
			eventListeners.put(name, new ArrayList<WeakReference<EventListener>>());
		}
		eventListeners.get(name).add(new WeakReference<EventListener>(listener));
	}

	public void trigger(String name) {
		trigger(name, null);
	}
	public void trigger(String name, Object data) {
		// Cleared references are gathered here and removed after the loop, not during it, since
		// removing from the list inside a for-each loop would throw a
		// ConcurrentModificationException.
		ArrayList<WeakReference<EventListener>> removeList = new ArrayList<>();
		if (eventListeners.containsKey(name)) {
			for (WeakReference<EventListener> ref : eventListeners.get(name)) {
				EventListener listener = ref.get();
				if (listener == null) {
					removeList.add(ref);
				} else {
					listener.onEvent(name, data);
				}
			}
		}

		for (WeakReference<EventListener> ref : removeList) {
			eventListeners.get(name).remove(ref);
		}
	}

	public interface EventListener {
		void onEvent(String name, Object data);
	}
}
