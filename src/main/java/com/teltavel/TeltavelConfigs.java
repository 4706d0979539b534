/*
 * Static helpers that read and write login data and a direction setting in the app's private
 * "UserData" SharedPreferences. getApplicationContext is used so every caller's context reaches
 * the same store. saveLogin and saveLogout also update the in-memory TeltavelConstants.loggedIn
 * flag, so it matches the stored id; savePassword changes only the stored password. A user id of
 * -1 means nobody is logged in, which is also what getUserId returns when nothing was saved.
 */
package com.teltavel;

import android.content.Context;
import android.content.SharedPreferences;

public final class TeltavelConfigs {
	public static void saveLogin(Context cont, int id, String email, String password) {
		SharedPreferences settings = cont.getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("userId", id);
		editor.putString("userEmail", email);
		editor.putString("userPassword", password);
		// commit writes synchronously on the calling thread before loggedIn is updated.
		editor.commit();
		// -1 is the logged-out marker, the same value saveLogout writes and getUserId defaults to.
		if (id != -1) {
			TeltavelConstants.loggedIn = true;
		} else {
			TeltavelConstants.loggedIn = false;
		}
	}
	public static void savePassword(Context cont, String password) {
		SharedPreferences settings = cont.getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("userPassword", password);
		editor.commit();
	}	
	public static void saveLogout(Context cont) {
		SharedPreferences settings = cont.getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("userId", -1);
		editor.putString("userEmail", "");
		editor.putString("userPassword", "");
		editor.commit();
		TeltavelConstants.loggedIn = false;
	}
	public static int getUserId(Context cont) {
		int userId = cont.getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE).getInt("userId", -1);
		return userId;
	}
	public static String getUserEmail(Context cont) {
		String userEmail = cont.getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("userEmail", "");
		return userEmail;
	}
	public static String getUserPassword(Context cont) {
		String userPassword = cont.getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("userPassword", "");
		return userPassword;
	}
	public static void saveDirection(Context cont, int direction) {
		SharedPreferences settings = cont.getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("direction", direction);
		editor.commit();
	}
	/**
	 * Returns 1 when no direction was ever saved.
	 */
	public static int getDirection(Context cont) {
		int direction = cont.getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE).getInt("direction", 1);
		return direction;
	}
	
}
