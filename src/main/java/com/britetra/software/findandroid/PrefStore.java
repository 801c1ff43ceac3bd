package com.britetra.software.findandroid;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's private preferences: registration state ("email", "deviceName", "deviceId") and the
 * push registration id ("gcmRegId").
 */
public class PrefStore {
  private static final String PREFS_NAME = "findandroid";

  private static SharedPreferences prefs(Context c) {
    // Every caller shares this one file, so a key means the same thing anywhere in the app.
    return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public static String get(Context c, String key, String defValue) {
    return prefs(c).getString(key, defValue);
  }

  public static void put(Context c, String key, String value) {
    // apply() updates memory at once and writes to disk later, so a get right after sees the new
    // value.
    prefs(c).edit().putString(key, value).apply();
  }
}
