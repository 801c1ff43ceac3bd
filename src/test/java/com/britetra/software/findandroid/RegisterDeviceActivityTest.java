/*
 * Drives RegisterDeviceActivity under Robolectric, mostly started through the launcher so that
 * MainActivity first hands the connector its context. A fresh start shows the form and asks for
 * location permission. registered() instead opens the registered view, where background location,
 * battery optimisation and device admin are handled. Results are read from field errors,
 * snackbars, dialogs, started intents, the preferences and the backend's records.
 */
package com.britetra.software.findandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class RegisterDeviceActivityTest extends AppTestBase {

  /**
   * The form only registers a device, so the account must already exist, with PIN 1234.
   */
  private void registerAccountAtBackend() {
    assertTrue(BackendConnector.getInstance().registerAccount("abby@example.com", "1234", "first"));
  }

  /**
   * The stored email makes the screen open on its registered view rather than the form, and fine
   * location is granted beforehand.
   */
  private RegisterDeviceActivity registered() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    PrefStore.put(app, "email", "abby@example.com");
    return startFromLauncher();
  }

  private static String error(RegisterDeviceActivity screen, int id) {
    CharSequence error = ((EditText) screen.findViewById(id)).getError();
    return error == null ? null : error.toString();
  }

  /**
   * Fills all three fields before one click, then runs the main looper so the registration result
   * is applied before the caller checks it.
   */
  private static void fill(RegisterDeviceActivity screen, String email, String name, String pin) {
    ((EditText) screen.findViewById(R.id.register_device_email)).setText(email);
    ((EditText) screen.findViewById(R.id.register_device_device_name)).setText(name);
    ((EditText) screen.findViewById(R.id.register_device_pin)).setText(pin);
    screen.findViewById(R.id.register_device_button).performClick();
    idle();
  }

  @Test
  public void formIsPrefilledWithTheEmailExtraAndTheDeviceName() {
    // The email travels under the same extra key that RegisterAccountActivity uses.
    Intent start = new Intent(app, RegisterDeviceActivity.class).putExtra("", "abby@example.com");
    RegisterDeviceActivity screen = Robolectric.buildActivity(RegisterDeviceActivity.class, start).setup().get();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.register_device_form).getVisibility());
    assertEquals("abby@example.com", ((EditText) screen.findViewById(R.id.register_device_email)).getText().toString());
    // The name field is prefilled with getDeviceName's maker-and-model string.
    assertEquals(RegisterDeviceActivity.getDeviceName(),
            ((EditText) screen.findViewById(R.id.register_device_device_name)).getText().toString());
  }

  @Test
  public void registrationStoresTheDeviceAndOpensMainActivity() {
    RegisterDeviceActivity screen = startFromLauncher();
    registerAccountAtBackend();
    fill(screen, "abby@example.com", "Abby's phone", "1234");
    // The screen made up its own device id, so the test reads the stored one to find the device at
    // the backend.
    String deviceId = PrefStore.get(app, "deviceId", null);
    assertEquals("Abby's phone", backend.device("abby@example.com", deviceId).name);
    assertEquals("abby@example.com", PrefStore.get(app, "email", null));
    assertEquals("Abby's phone", PrefStore.get(app, "deviceName", null));
    // After registering, the screen hands control back to the launcher activity.
    assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void eachBadFieldGetsItsErrorAndNothingIsSent() {
    RegisterDeviceActivity screen = startFromLauncher();
    registerAccountAtBackend();
    // Each fill mends the last bad field and breaks another, so each call shows one field's error
    // in turn: empty PIN, empty name, a three-character PIN, then an address missing its domain.
    fill(screen, "abby@example.com", "Phone", "");
    assertEquals(screen.getString(R.string.error_field_required), error(screen, R.id.register_device_pin));
    fill(screen, "abby@example.com", "", "1234");
    assertEquals(screen.getString(R.string.error_field_required), error(screen, R.id.register_device_device_name));
    fill(screen, "abby@example.com", "Phone", "123");
    assertEquals(screen.getString(R.string.error_invalid_pin), error(screen, R.id.register_device_pin));
    fill(screen, "abby@", "Phone", "1234");
    assertEquals(screen.getString(R.string.error_field_required), error(screen, R.id.register_device_email));
    // None of the four attempts reached the backend, and none stored the email locally.
    assertTrue(backend.accounts.get("abby@example.com").devices.isEmpty());
    assertNull(PrefStore.get(app, "email", null));
  }

  @Test
  public void aWrongPinShowsTheIncorrectError() {
    RegisterDeviceActivity screen = startFromLauncher();
    registerAccountAtBackend();
    fill(screen, "abby@example.com", "Phone", "9999");
    // A backend refusal appears on the PIN field, and nothing is stored.
    assertEquals(screen.getString(R.string.error_incorrect_password), error(screen, R.id.register_device_pin));
    assertNull(PrefStore.get(app, "email", null));
  }

  @Test
  public void registeredViewShowsTheMaskedEmail() {
    RegisterDeviceActivity screen = registered();
    assertEquals(View.GONE, screen.findViewById(R.id.register_device_form).getVisibility());
    String message = ((TextView) screen.findViewById(R.id.device_registered_message)).getText().toString();
    // For a four-letter local part, the message ends with its first two letters, two stars and the
    // unchanged domain.
    assertTrue(message, message.endsWith(" ab**@example.com"));
  }

  @Test
  public void locationPermissionIsRequestedAndADenialOffersTheSettings() {
    RegisterDeviceActivity screen = startFromLauncher();
    ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    // The fresh launch asks for location permission under request code 2, and the denial below
    // answers that code.
    assertEquals(2, request.requestCode);
    screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
    assertEquals(screen.getString(R.string.permission_denied_explanation), snackbarText(screen));
    TextView action = screen.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
    assertEquals(screen.getString(R.string.settings), action.getText().toString());
    // The snackbar's action opens this app's details page in system settings.
    action.performClick();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
  }

  @Test
  public void backgroundLocationShowsTheDialogAndWithARationaleTheSnackbar() {
    // Battery optimisation is already ignored, so only the background-location dialog appears and
    // no battery snackbar is shown.
    shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    RegisterDeviceActivity screen = registered();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(screen.getString(R.string.this_app_need_background_location_title), shadowOf(dialog).getTitle().toString());
    assertNull(snackbarText(screen));

    // When a rationale should be shown, the background-location message comes as a snackbar; the
    // stored email and fine location still hold for this second launch.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION, true);
    screen = startFromLauncher();
    assertTrue(snackbarText(screen).startsWith(screen.getString(R.string.this_app_need_background_location_message)));
  }

  @Test
  public void batteryOptimisationShowsTheSnackbarWithTheSettingsPath() {
    // Background location is granted and battery optimisation is not marked as ignored, so the
    // battery snackbar is what appears.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    RegisterDeviceActivity screen = registered();
    String text = snackbarText(screen);
    // The message ends with a line break and a settings path of four strings joined by "->".
    assertTrue(text, text.endsWith("\n" + screen.getString(R.string.bat_optimization) + "->" + screen.getString(R.string.all_apps)
            + "->" + screen.getString(R.string.app_name) + "->" + screen.getString(R.string.dontoptimiza)));
    TextView message = screen.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
    // The limit is set by AccountUtils.styleSnackbar.
    assertEquals(5, message.getMaxLines());
    screen.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
  }

  @Test
  public void locateAppLinkOpensTheAppOrElseItsStorePage() {
    RegisterDeviceActivity screen = registered();
    View link = screen.findViewById(R.id.device_registered_link_to_locate_app);
    // One ACTION_DOWN event is enough to follow the link, and the same event is sent again after
    // the app is installed.
    MotionEvent touch = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
    link.dispatchTouchEvent(touch);
    // While nothing answers that package's launcher intent, the link falls back to the store's
    // details page for the package.
    assertEquals("market://details?id=com.britetra.software.nativefindmyiphone.lite",
            shadowOf(screen).getNextStartedActivity().getDataString());

    ComponentName locateApp = new ComponentName("com.britetra.software.nativefindmyiphone.lite", "Main");
    // Registering a launcher activity for the package makes the app look installed, so the next
    // touch starts it directly.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(locateApp);
    android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(locateApp, launcher);
    link.dispatchTouchEvent(touch);
    assertEquals(locateApp, shadowOf(screen).getNextStartedActivity().getComponent());
  }

  @Test
  public void deviceAdminIsRequestedForTheAdminReceiverWithATextExplanation() throws Exception {
    RegisterDeviceActivity screen = registered();
    screen.findViewById(R.id.yes_request_admin_button).performClick();
    // The admin request is started for a result, with the receiver and an explanation text as
    // extras.
    Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, intent.getAction());
    assertEquals(new ComponentName(app, AdminReceiver.class), intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    assertEquals(screen.getString(R.string.device_admin_title), intent.getCharSequenceExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
  }

  @Test
  public void exitAndBackCloseTheTask() {
    RegisterDeviceActivity screen = registered();
    // A null view is enough here; exit and back each finish the screen.
    screen.exitApp(null);
    assertTrue(screen.isFinishing());
    screen = startFromLauncher();
    screen.onBackPressed();
    assertTrue(screen.isFinishing());
  }

  @Test
  public void deviceNameJoinsMakerAndModelOnce() {
    // capitalize leaves an empty string as it is and upper-cases only the first letter: "galaxy
    // s9" gives "Galaxy s9".
    assertEquals("", RegisterDeviceActivity.capitalize(""));
    assertEquals("Galaxy s9", RegisterDeviceActivity.capitalize("galaxy s9"));
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "google");
    ReflectionHelpers.setStaticField(Build.class, "MODEL", "Pixel 5");
    // The maker is capitalized and put before the model: "google" and "Pixel 5" give "Google Pixel
    // 5".
    assertEquals("Google Pixel 5", RegisterDeviceActivity.getDeviceName());
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Samsung");
    ReflectionHelpers.setStaticField(Build.class, "MODEL", "Samsung SM-G");
    // A model that already starts with the maker is used alone, so "Samsung" is not doubled.
    assertEquals("Samsung SM-G", RegisterDeviceActivity.getDeviceName());
  }
}
