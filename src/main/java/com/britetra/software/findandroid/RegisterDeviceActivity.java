/*
 * Screen that registers this device under an account. It validates email, device name and PIN,
 * then posts them through BackendConnector.registerDevice on a background RegisterTask. On success
 * it stores the email, device name and device id in PrefStore and opens MainActivity. On each
 * resume, a stored email switches the view from the registration form to a masked "registered"
 * message. Resume also asks for fine location when needed and, for a registered device on API 30
 * or later, for background location. It prompts to exclude the app from battery optimization and
 * links to account registration, the PIN reminder and a companion locating app.
 */
package com.britetra.software.findandroid;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

/**
 * A screen that registers this device with an account via email/PIN.
 */
public class RegisterDeviceActivity extends AppCompatActivity {

  /**
   * Form values captured by attemptRegister and read by RegisterTask on its background thread.
   */
  private String email;
  private String deviceName;
  private String pin;

  private EditText emailField;
  private EditText deviceNameField;
  private EditText pinField;

  private View registerFormView;
  private View statusView;

  private TextView registeredMessageView;
  private TextView statusMessageView;
  private View registeredMessageLayout;

  /**
   * Becomes true once any permission result arrives; after that onResume stops requesting fine
   * location for the life of this instance.
   */
  private boolean permissionRequested = false;

  private TextView locateAppLink;

  /**
   * Mirrors whether PrefStore holds an email. It is set by refreshRegistrationView and read later
   * in onResume.
   */
  private boolean deviceRegistered = false;

  private Context appContext;

  /**
   * Non-null while a registration runs. attemptRegister returns early then, which blocks duplicate
   * submissions.
   */
  private RegisterTask registerTask = null;

  /**
   * Uppercases only the first character. Null or empty input gives "", and a string already
   * starting uppercase is returned as is; for example "maker" gives "Maker".
   */
  public static String capitalize(String s) {
    if (s == null || s.length() == 0) {
      return "";
    }
    char first = s.charAt(0);
    if (Character.isUpperCase(first)) {
      return s;
    } else {
      return Character.toUpperCase(first) + s.substring(1);
    }
  }

  /**
   * The stored email is the registration marker, because PrefStore gets it only after RegisterTask
   * succeeds.
   */
  private void refreshRegistrationView() {
    String email = PrefStore.get(appContext, "email", null);
    if (email != null) {
      deviceRegistered = true;
      String registeredMessage = String.format(appContext.getResources().getString(R.string.device_registered_message));
      email = email.replaceAll("(^[^@]{2}|(?!^)\\G)[^@]", "$1*");
      this.registeredMessageView.setText(registeredMessage + " " + email);
    } else {
      deviceRegistered = false;
    }
    // Exactly one of the form and the registered message is shown.
    registerFormView.setVisibility(deviceRegistered ? View.GONE : View.VISIBLE);
    registeredMessageLayout.setVisibility(deviceRegistered ? View.VISIBLE : View.GONE);
  }

  private void showBatteryOptimizationSnackbar() {
    // isIgnoringBatteryOptimizations exists only from API 23, the release after LOLLIPOP_MR1.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
      String packageName = this.getPackageName();
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
      if (!isIgnoringBatteryOptimizations) {
        // Builds a readable settings path by joining four string resources with "->"; it is
        // appended to the prompt on a new line.
        String path = appContext.getString(R.string.bat_optimization) + "->" + appContext.getString(R.string.all_apps) + "->" + appContext.getString(R.string.app_name) + "->" + appContext.getString(R.string.dontoptimiza);
        String msg = appContext.getString(R.string.turn_off_doze_mode_prompt) + "\n" + path;
        Snackbar snackbar = Snackbar.make(findViewById(R.id.device_registered_message_layout), msg, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.fix, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Opens the system list of battery optimization settings.
            startActivityForResult(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), 0);
          }
        });
        AccountUtils.styleSnackbar(snackbar);
        snackbar.show();
      }
    }
  }

  /**
   * Checks if the location permission has been granted to this app.
   */
  private boolean hasLocationPermission() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * The startsWith test is case-sensitive. For example, manufacturer "acme" with model "acme Z1"
   * gives "Acme Z1", and model "Z1" also gives "Acme Z1", but model "Acme Z1" gives "Acme Acme
   * Z1".
   */
  public static String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if (model.startsWith(manufacturer)) {
      return capitalize(model);
    } else {
      return capitalize(manufacturer) + " " + model;
    }
  }

  /**
   * Requests the location permission. If a rationale should be shown, a snackbar will
   * prompt the user to grant the permission, otherwise it is requested directly.
   */
  private void requestLocationPermission() {
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
      Snackbar snackbar = Snackbar.make(findViewById(R.id.device_registered_message_layout),
              R.string.permission_denied_explanation,
              Snackbar.LENGTH_INDEFINITE);
      snackbar.setAction(R.string.fix, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Request code 2 is the one onRequestPermissionsResult matches to react to a denial.
          ActivityCompat
                  .requestPermissions(RegisterDeviceActivity.this,
                          new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                          2);
        }
      });
      AccountUtils.styleSnackbar(snackbar);
      snackbar.show();
    } else {
      ActivityCompat.requestPermissions(this,
              new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
              2);
    }
  }

  /**
   * Shows the progress UI and hides the login form.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  private void showProgress(final boolean show) {
    // Both views are made visible before fading so the animation can be seen. Each gets its final
    // visibility in onAnimationEnd, so a hidden view ends GONE and takes no layout space.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

      statusView.setVisibility(View.VISIBLE);
      statusView.animate().setDuration(shortAnimTime).alpha(
              show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          statusView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
      });

      registerFormView.setVisibility(View.VISIBLE);
      registerFormView.animate().setDuration(shortAnimTime).alpha(
              show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          registerFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
      });
    } else {
      // The ViewPropertyAnimator APIs are not available, so simply show
      // and hide the relevant UI components.
      statusView.setVisibility(show ? View.VISIBLE : View.GONE);
      registerFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Names AdminReceiver as the device admin component that requestAdmin asks the user to enable.
   */
  ComponentName adminComponent;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.register_device);
    // The application context outlives this activity and is used for preferences and strings.
    appContext = this.getApplicationContext();
    adminComponent = new ComponentName(this, AdminReceiver.class);

    // Set up the login form.
    email = getIntent().getStringExtra("");
    emailField = findViewById(R.id.register_device_email);
    emailField.setText(email);

    deviceNameField = findViewById(R.id.register_device_device_name);

    pinField = findViewById(R.id.register_device_pin);
    pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Both the IME action with id login and a plain Enter (IME_NULL) submit the form; other
        // actions fall through to default handling.
        if (id == R.id.login || id == EditorInfo.IME_NULL) {
          attemptRegister();
          return true;
        }
        return false;
      }
    });


    registerFormView = findViewById(R.id.register_device_form);
    statusView = findViewById(R.id.register_device_status);
    statusMessageView = findViewById(R.id.login_status_message);

    registeredMessageLayout = findViewById(R.id.device_registered_message_layout);
    registeredMessageView = findViewById(R.id.device_registered_message);
    this.locateAppLink = findViewById(R.id.device_registered_link_to_locate_app);
    // Adds the underline to the existing paint flags so the text reads as a link.
    this.locateAppLink.setPaintFlags(locateAppLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    this.locateAppLink.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Opens the companion app if it is installed. Otherwise getLaunchIntentForPackage returns
        // null and the store page for that package opens instead.
        String packageName = "com.britetra.software.nativefindmyiphone.lite";
        Intent intent = getPackageManager()
                .getLaunchIntentForPackage(packageName);
        if (intent == null) {
          intent = new Intent(Intent.ACTION_VIEW,
                  Uri.parse("market://details?id=" + packageName));
        }
        startActivity(intent);
        // Returning false leaves the touch event to the view's own handling.
        return false;
      }
    });


    findViewById(R.id.register_device_button).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        attemptRegister();
      }
    });

    TextView link = findViewById(R.id.link_to_register);
    findViewById(R.id.request_admin_button);
    findViewById(R.id.yes_request_admin_button);
    link.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent registerActivity = new Intent(getApplicationContext(), RegisterAccountActivity.class);
        startActivity(registerActivity);
      }
    });

    TextView deviceNameView = findViewById(R.id.register_device_device_name);
    // Prefills the device-name field with a name derived from the build manufacturer and model;
    // the user can edit it before registering.
    deviceNameView.setText(getDeviceName());

    TextView linkToPinReminder = findViewById(R.id.link_to_register_pin_reminder);
    linkToPinReminder.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent pinReminderActivity = new Intent(getApplicationContext(), PinReminderActivity.class);
        startActivity(pinReminderActivity);
      }
    });
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    return true;
  }


  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Set for any request code, including 99 from the background-location dialog.
    permissionRequested = true;
    // Only a denial of the fine-location request (code 2) gets a follow-up. An empty grant array,
    // as when the request is interrupted, is ignored.
    if (requestCode == 2 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
      // Permission was denied

      Snackbar snackbar;
      // If a rationale may still be shown, the user can be asked again in place. Otherwise the
      // system will not prompt again, so the action opens the app's settings screen instead.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
        snackbar = Snackbar.make(findViewById(R.id.main),
                R.string.permission_denied_explanation, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.ok, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Request the permission
            ActivityCompat
                    .requestPermissions(RegisterDeviceActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            2);
          }
        });
      } else {
        snackbar = Snackbar.make(findViewById(R.id.main),
                R.string.permission_denied_explanation, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.settings, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Build intent that displays the App settings screen.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package",
                    "com.britetra.software.findandroid", null);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
          }
        });
      }

      AccountUtils.styleSnackbar(snackbar);
      snackbar.show();
    }

  }

  @Override
  public void onResume() {
    super.onResume();

    // Runs first because it sets deviceRegistered, which the background-location check below
    // depends on.
    this.refreshRegistrationView();

    // Stops asking once any permission result has arrived in this instance.
    if (!hasLocationPermission() && !permissionRequested) {
      requestLocationPermission();
    }
    // Background location is asked for only when the device is registered, the API level is 30 or
    // later, and the permission is not yet granted.
    if (deviceRegistered && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
      if (this.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
      {
        // Without a rationale flag, the dialog's OK requests the permission directly with code 99.
        // With it, both the dialog and a snackbar send the user to the app's settings page.
        if (!this.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(R.string.this_app_need_background_location_title);
          builder.setMessage(R.string.this_app_need_background_location_message);
          builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
          });
          builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              ActivityCompat.requestPermissions(RegisterDeviceActivity.this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 99);
            }
          });
          builder.show();
        } else {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(R.string.this_app_need_background_location_title);
          String locationPermissionName = getApplicationContext().getPackageManager().getBackgroundPermissionOptionLabel().toString();
          // The system's label for the background-access option is quoted after the message, so
          // the user knows which option to pick.
          builder.setMessage(getResources().getString(R.string.this_app_need_background_location_message) + "\"" + locationPermissionName + "\"");
          builder.setCancelable(true);
          builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
          });
          builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              // Build intent that displays the App settings screen.
              Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
              Uri uri = Uri.fromParts("package",
                      "com.britetra.software.findandroid", null);
              intent.setData(uri);
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(intent);
            }
          });
          builder.show();
          locationPermissionName = getApplicationContext().getPackageManager().getBackgroundPermissionOptionLabel().toString();
          String msg = getResources().getString(R.string.this_app_need_background_location_message) + "\"" + locationPermissionName + "\"";
          Snackbar snackbar = Snackbar.make(findViewById(R.id.device_registered_message_layout),
                  msg,
                  Snackbar.LENGTH_INDEFINITE);
          snackbar.setAction(R.string.fix, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Build intent that displays the App settings screen.
              Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
              Uri uri = Uri.fromParts("package",
                      "com.britetra.software.findandroid", null);
              intent.setData(uri);
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(intent);

            }
          });
          AccountUtils.styleSnackbar(snackbar);
          snackbar.show();
        }
      }
    // Only a device with a stored email is asked to turn off battery optimization.
    if (PrefStore.get(appContext, "email", null) != null) {
      this.showBatteryOptimizationSnackbar();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Its View parameter fits a layout click handler. It asks the user to enable AdminReceiver as
   * device admin, using request code 1.
   */
  public void requestAdmin(View v) {
    // Launch the activity to have the user enable our admin.
    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_title));
    startActivityForResult(intent, 1);

  }



  public void attemptRegister() {
    if (registerTask != null) {
      return;
    }

    // Reset errors.
    emailField.setError(null);
    pinField.setError(null);

    // Store values at the time of the login attempt.
    email = emailField.getText().toString();
    pin = pinField.getText().toString();
    deviceName = deviceNameField.getText().toString();

    boolean cancel = false;
    View focusView = null;


    // Check for a valid PIN and device name.
    if (TextUtils.isEmpty(pin)) {
      // Only the first failing check among empty PIN, empty device name and a PIN shorter than 4
      // characters is flagged. For example, an empty PIN with an empty name marks only the PIN.
      pinField.setError(getString(R.string.error_field_required));
      focusView = pinField;
      cancel = true;
    } else if (TextUtils.isEmpty(deviceName)) {
      deviceNameField.setError(getString(R.string.error_field_required));
      focusView = deviceNameField;
      cancel = true;
    } else if (pin.length() < 4) {
      pinField.setError(getString(R.string.error_invalid_pin));
      focusView = pinField;
      cancel = true;
    }

    // Check for a valid email address.
    if (TextUtils.isEmpty(email) || !AccountUtils.isValidEmail(email)) {
      // Checked last, so an invalid email takes focus over any PIN or name error while those
      // errors stay shown.
      emailField.setError(getString(R.string.error_field_required));
      focusView = emailField;
      cancel = true;
    }

    if (cancel) {
      // There was an error; don't attempt login and focus the first
      // form field with an error.
      focusView.requestFocus();
    } else {
      // Show a progress spinner, and kick off a background task to
      // perform the user login attempt.
      statusMessageView.setText(R.string.login_progress_signing_in);
      // Progress is shown before the task starts; onPostExecute or onCancelled hides it again and
      // clears registerTask.
      showProgress(true);
      registerTask = new RegisterTask();
      // execute runs doInBackground on a background thread, where the blocking network call in
      // postJson is allowed.
      registerTask.execute((Void) null);
    }
  }

  /**
   * The single-top flag keeps an existing PinReminderActivity at the top from being created again.
   */
  public void sendPinReminderRequest(View v) {
    Intent pinReminderActivity = new Intent(getApplicationContext(), PinReminderActivity.class);
    pinReminderActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(pinReminderActivity);
  }

  public void exitApp(View v) {
    // Finishes this activity and every activity below it in the task with the same affinity.
    ActivityCompat.finishAffinity(this);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Also closes the app's other activities in this task rather than just returning to the
    // previous one.
    ActivityCompat.finishAffinity(this);
  }

  /**
   * Represents an asynchronous login/registration task used to authenticate
   * the user.
   */
  public class RegisterTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {
      try {
        // The ids are read inside the task, off the main thread. The form values come from fields
        // set by attemptRegister before execute.
        String deviceId = AccountUtils.getDeviceId(getApplicationContext());
        String gcmRegId = MainActivity.getRegistrationId(getApplicationContext());
        BackendConnector connector = BackendConnector.getInstance();
        Boolean success = connector.registerDevice(email, pin, deviceName, deviceId, gcmRegId);
        // PrefStore is written only on success. The stored email then marks the device as
        // registered for refreshRegistrationView and onResume, and the three values feed
        // reportLocation.
        if (success) {
          PrefStore.put(getApplicationContext(), "email", email);
          PrefStore.put(getApplicationContext(), "deviceName", deviceName);
          PrefStore.put(getApplicationContext(), "deviceId", deviceId);
        }
        return success;
      } catch (Exception e) {
        Log.e("RegisterDeviceActivity", "Error Login", e);
      }
      // Any exception, including one from the id lookups, gives false, which onPostExecute shows
      // as an incorrect-PIN error.
      return false;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
      // Clearing the task allows another attemptRegister call.
      registerTask = null;
      showProgress(false);

      if (success) {
        Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainActivity);
      } else {
        // Every failure, whether a network error or a rejected PIN, shows the same message on the
        // PIN field.
        pinField.setError(getString(R.string.error_incorrect_password));
        pinField.requestFocus();
      }
    }

    @Override
    protected void onCancelled() {
      registerTask = null;
      showProgress(false);
    }
  }
}
