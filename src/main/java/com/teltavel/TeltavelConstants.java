/*
 * Mutable static state shared across the app: the server base URL that request paths are appended
 * to, relative paths for static content pages, the login flag, and progress flags and a counter.
 */
package com.teltavel;

import com.teltavel.types.FirstPageItem;

public final class TeltavelConstants {
	public static String baseUrl="http://comics.example/";
	static String privacyPolicyURL="sitecore/php_main/mob_get_static_content.php?id=13";
	static String termOfUseURL="sitecore/php_main/mob_get_static_content.php?id=12";
	static String thumbnail="http://comics.example/items/%s/tb/%s";
	/**
	 * Kept in step with the stored user id by TeltavelConfigs.saveLogin and saveLogout.
	 */
	static Boolean loggedIn=false;
	static String moneyStart=" USD";
	static String moneyEnd="$";
	static FirstPageItem fpi=null;
	public static boolean downloadIsInProgress=false;
	public static boolean DeleteIsInProgress=false;
	public static int dtry=0;
}
