package com.welvinia.magicpro.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The tests' base: runs the backend stand-in once for all tests, gives each test fresh app state,
 * and drives the main looper while the app's requests run on their background threads; a test
 * ends only when the requests it started have answered.
 */
public abstract class AppHarness {
	public static final BackendServer SERVER = new BackendServer("stubs/backend-data.json");
	private static final ExecutorService POOL = Executors.newCachedThreadPool();
	private static final AtomicInteger PENDING = new AtomicInteger();
	/** Runs the app's AsyncTasks, counting those not yet done. */
	private static final Executor REQUESTS = task -> {
		// Counted before the task is queued, so settle never sees zero while a task waits for a
		// thread.
		PENDING.incrementAndGet();
		POOL.execute(() -> {
			try {
				task.run();
			} finally {
				// In finally, so a task that throws still counts down instead of holding settle
				// until the timeout.
				PENDING.decrementAndGet();
			}
		});
	};

	static {
		// Runs once when this class is initialised; every test shares the one server.
		SERVER.start();
	}

	@Before
	public void resetApp() {
		reset();
	}

	@After
	public void settle() {
		// Idling can run callbacks that start further requests, so this repeats until none are
		// pending after an idle.
		do {
			waitFor(() -> PENDING.get() == 0);
			shadowOf(Looper.getMainLooper()).idle();
		} while (PENDING.get() > 0);
	}

	/** Drops the singletons the app keeps across screens, as a fresh process would have none. */
	public static void reset() {
		// Set again with the rest of the state so every AsyncTask the app starts is counted in
		// PENDING.
		ShadowPausedAsyncTask.overrideExecutor(REQUESTS);
		// Cleared first so the getSharedInstance calls below find no instance from an earlier
		// test.
		SharedData.instance = null;
		EventDispatcher.instance = null;
		ListenerProxy.sharedInstance = null;
		SharedData.getSharedInstance().getCookieManager();
		java.net.CookieHandler.setDefault(SharedData.getSharedInstance().getCookieManager());
		SharedData.getSharedInstance().applicationContext = RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, failing after thirty seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting; alert shown: " + alertTitle());
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for an alert with this title to show and returns its message. */
	public static String waitForAlert(final String title) {
		waitFor(() -> title.equals(alertTitle()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	public static String alertTitle() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null unless the latest dialog is an AlertDialog still showing, so a dismissed alert
		// never satisfies waitFor.
		if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
			return null;
		}
		return String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
	}
}
