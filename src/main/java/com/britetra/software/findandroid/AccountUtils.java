package com.britetra.software.findandroid;

import android.content.Context;
import android.util.Log;
import android.util.Patterns;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public class AccountUtils {

  /**
   * Null gives false rather than an exception. matches() must fit the whole string, so an address
   * followed by more text fails.
   */
  public static boolean isValidEmail(String email) {
    return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
  }

  /**
   * The id the backend knows this client by for an account: the lower-case hex SHA-256 of the
   * trimmed, lower-cased email, so it is the same on every call. Null for a null email.
   */
  public static String getClientId(String email) {
    if (email == null) {
      return null;
    }
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(email.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : hash) {
        // Each byte becomes two digits, so 0x0a gives "0a" and not "a". The 32-byte hash therefore
        // always gives 64 characters.
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      Log.e("AccountUtils", e.getMessage(), e);
      return null;
    }
  }

  /**
   * The stored "deviceId", else a new random one, which RegisterTask stores once the backend
   * accepts the device.
   */
  public static String getDeviceId(Context c) {
    String deviceId = PrefStore.get(c, "deviceId", null);
    if (deviceId == null) {
      // Nothing is stored here, so until registration stores an id each call returns a different
      // one.
      deviceId = UUID.randomUUID().toString();
    }
    return deviceId;
  }

  /**
   * Lets the message show whole: it may hold a line break and a settings path.
   */
  public static void styleSnackbar(Snackbar snackbar) {
    TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
    textView.setMaxLines(5);
  }
}
