/*
 * Holds one process-wide object with the application context, the user's email and password, the
 * dataRoles value and a lazily created FilterManager and CookieManager. `destroy` clears only the
 * static reference, so the next `getSharedInstance` call starts again from defaults while
 * references already held to the old object keep their values.
 */
package com.welvinia.magicpro.common;

import android.content.Context;

import com.welvinia.magicpro.data.filters.FilterManager;

import java.net.CookieManager;

// Singleton variables and helpers
public class SharedData {
	protected static SharedData instance = null;

	public Context applicationContext;
	public String userEmail = "";
	public String userPassword = "";
	public int dataRoles = 0;

	public void destroy() {
		instance = null;
	}

	protected SharedData() {}

	public static SharedData getSharedInstance() {
		if (instance == null) {
			instance = new SharedData();
		}
		return instance;
	}

	protected FilterManager filterManager = null;
	public FilterManager getFilterManager() {
		if (filterManager == null) {
			filterManager = new FilterManager();
		}
		return filterManager;
	}

	protected CookieManager cookieManager = null;
	public CookieManager getCookieManager () {
		if (cookieManager == null) {
			cookieManager = new CookieManager();
		}
		return cookieManager;
	}
}
