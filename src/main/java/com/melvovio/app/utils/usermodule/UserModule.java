/*
 * Reads the private "usermodule" preferences. A non-empty "login" value counts as signed in, and
 * only then are the stored user id and attendee id returned; otherwise both getters return null.
 */
package com.melvovio.app.utils.usermodule;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user, as the sign-in stores it in the "usermodule" preferences.
 */
public class UserModule {

	private static SharedPreferences getPrefs(Context context){
		return context.getSharedPreferences("usermodule", Context.MODE_PRIVATE);
	}

	public static boolean isLoggedIn(Context context){
		return getPrefs(context).getString("login", "").length() > 0;
	}

	public static String getUserId(Context context){
		return isLoggedIn(context) ? getPrefs(context).getString("userid", null) : null;
	}

	public static String getAttendeeId(Context context){
		return isLoggedIn(context) ? getPrefs(context).getString("attendeeid", null) : null;
	}
}
