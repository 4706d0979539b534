/*
 * Static helpers for the app: a check for a connected network, a one-button alert, a PNG round
 * trip between Bitmap and byte array, and an e-mail format check.
 */
package com.teltavel;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import java.io.ByteArrayOutputStream;

public final class TeltavelHelpers {
	public static boolean isNetworkAvailable(Context cont) {
		ConnectivityManager cm = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so the null check must come
		// before isConnected.
		return info != null && info.isConnected();
	}
	public static void alert(Context cont, String title, String message) {
		// A null listener on the OK button means the button only dismisses the dialog.
		new AlertDialog.Builder(cont).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
	}
	/**
	 * A null bitmap (a failed download) gives null.
	 */
	public static byte[] getBytesFromBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect and the stored bytes
		// decode back to the same pixels.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}
	public static Bitmap createBitmapFromBlob(byte[] blob) {
		// The blob must be non-null. BitmapFactory returns null when the bytes do not decode to an
		// image.
		return BitmapFactory.decodeByteArray(blob, 0, blob.length);
	}
	public static boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
