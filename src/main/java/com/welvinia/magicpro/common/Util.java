package com.welvinia.magicpro.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

// Static helpers for dialogs, dates, request bodies and drawing
public class Util {
	/**
	 * The one date format of the app: shown in the filters and saved searches, and sent in date
	 * conditions.
	 */
	protected static final String DATE_FORMAT = "MM/dd/yyyy";

	public static void showAlert(Context context, String title, String message) {
		showAlert(context, title, message, null);
	}

	public static void showAlert(Context context, String title, String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", listener)
				.show();
	}

	/**
	 * The listener runs only when the user confirms; "No" just closes the dialog.
	 */
	public static void showConfirmationDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("Yes", listener)
				.setNegativeButton("No", null)
				.show();
	}

	public static ProgressDialog showProgressDialog(Context context, String title, String message) {
		return showProgressDialog(context, title, message, null);
	}

	/**
	 * The dialog cannot be cancelled with Back; with a cancel listener it gets a "Cancel" button
	 * that calls it.
	 */
	public static ProgressDialog showProgressDialog(Context context, String title, String message, DialogInterface.OnClickListener cancelListener) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		// Also keeps a touch outside the dialog from closing it.
		dialog.setCancelable(false);
		if (cancelListener != null) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", cancelListener);
		}
		dialog.show();
		return dialog;
	}

	public static String formatDate(Date date) {
		// A new instance per call, because one SimpleDateFormat must not be shared between
		// threads. Locale.US keeps ASCII digits, so January 15 2024 gives "01/15/2024" on any
		// device.
		return date == null ? "" : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
	}

	/**
	 * Returns null for null, empty or unparseable text.
	 */
	public static Date parseDate(String text) {
		try {
			// Parsing is lenient, so "02/30/2024" gives March 1 2024 instead of null.
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Form-encodes the top-level values as key=value pairs joined by "&".
	 */
	public static String serializeParams(JSONObject params) {
		StringBuilder body = new StringBuilder();
		Iterator<String> keys = params.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (body.length() > 0) {
				body.append('&');
			}
			// Uri.encode writes a space as %20, so {"q":"a b"} gives "q=a%20b". optString turns a
			// missing or null value into "".
			body.append(Uri.encode(key)).append('=').append(Uri.encode(params.optString(key)));
		}
		return body.toString();
	}

	public static boolean isExternalStorageWritable() {
		// Read-only storage reports a different state, so it counts as not writable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Lays the view out at its own size, at most the screen's, and draws it into a bitmap.
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// AT_MOST lets the view keep its wrap size, capped at the screen size.
		view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// createBitmap throws if the view measures 0 wide or high.
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static float convertDpToPixels(Context context, float dp) {
		// For example, 16 dp at density 2.0 gives 32 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Lightens color towards white in the given number of steps; each step keeps the given
	 * fraction of every channel's distance to white, so 2 steps of 0.6 keep 36% of it.
	 */
	public static int adjustColor(int color, int steps, float fraction) {
		// Example: steps 2, fraction 0.6 give keep 0.36. A red of 55 is 200 from white, keeps 72
		// of it, and becomes 183. Alpha is unchanged. Steps 0 leave the colour as it is.
		float keep = (float) Math.pow(fraction, steps);
		return Color.argb(Color.alpha(color),
				255 - Math.round((255 - Color.red(color)) * keep),
				255 - Math.round((255 - Color.green(color)) * keep),
				255 - Math.round((255 - Color.blue(color)) * keep));
	}
}
