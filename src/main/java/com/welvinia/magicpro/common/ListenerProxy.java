/*
 * Stores any listener object under a random UUID string, so an Activity can be handed a plain
 * string key and look the listener up later. Entries are held weakly. `addListener` first prunes
 * cleared entries and then issues a key not already in use. `getListener` returns null both for
 * unknown keys and for collected listeners, and all map access goes through `lockObject`.
 */
package com.welvinia.magicpro.common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

// Class for passing listener objects around between Activities
public class ListenerProxy {
	protected static ListenerProxy sharedInstance = null;
	protected final Object lockObject = new Object();
	HashMap<String, WeakReference<Object>> listeners = new HashMap<>();
	protected ListenerProxy() {}

	public static ListenerProxy getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new ListenerProxy();
		}
		return sharedInstance;
	}

	protected void removeInvalidListeners() {
		synchronized (lockObject) {
			ArrayList<String> removeList = new ArrayList<>();
			for (String uuid : listeners.keySet()) {
				if (listeners.get(uuid).get() == null) {
					removeList.add(uuid);
				}
			}
			for (String uuid : removeList) {
				listeners.remove(uuid);
			}
		}
	}

	public String addListener(Object listener) {
		removeInvalidListeners();
		synchronized (lockObject) {
			String uuid = UUID.randomUUID().toString();

			int tries = 0;
			// A collision with an existing key is retried with a new UUID; after more than 100
			// further collisions it gives up with a RuntimeException.
			while (listeners.containsKey(uuid)) {
				uuid = UUID.randomUUID().toString();
				tries++;
				if (tries > 100) {
					throw new RuntimeException("No available UUIDs");
				}

			}

			listeners.put(uuid, new WeakReference<>(listener));

			return uuid;
		}
	}
	public Object getListener(String uuid) {
		synchronized (lockObject) {
			if (!listeners.containsKey(uuid)) {
				return null;
			}
			Object listener = listeners.get(uuid).get();
			// A collected listener's entry is removed on lookup, so later calls with the same key
			// take the unknown-key path.
			if (listener == null) {
				listeners.remove(uuid);
			}
			return listener;
		}
	}
}
