package com.velvevex.android.photoprocessing;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.intecons.selfysocial.R;

/**
 * The application: keeps the user's session values in shared preferences and knows the server's
 * base URL (the server_path string resource).
 */
public class App extends Application {

	/**
	 * One private preferences file holds every session value the app saves.
	 */
	private static final String PREFERENCES = "selfy_social";

	static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** Returns the stored value, or null when the key was never saved. */
	public static String LoadStringPreferences(String key, Context context) {
		return preferences(context).getString(key, null);
	}

	public static void SaveStringPreferences(String key, String value, Context context) {
		// commit writes before returning, so the next screen can read the value as soon as it
		// starts.
		preferences(context).edit().putString(key, value).commit();
	}

	public static boolean CheckPreferences(String key, Context context) {
		return preferences(context).contains(key);
	}

	public static void RemovePreference(String key, Context context) {
		// After removal CheckPreferences returns false for the key, e.g. for api_key.
		preferences(context).edit().remove(key).commit();
	}

	/** The server's base URL, ending in "/". */
	public String getServerPath() {
		return getString(R.string.server_path);
	}
}
