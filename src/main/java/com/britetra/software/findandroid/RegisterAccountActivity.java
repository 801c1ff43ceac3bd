/*
 * Checks an email and a PIN, then runs RegisterAccountTask, which takes the device id and asks
 * BackendConnector to create the account off the main thread. On success it opens
 * RegisterDeviceActivity with the email, so that screen starts prefilled, and closes itself. On
 * failure it puts an error on the email field. The registerAccountTask field is set while a
 * request runs, and it keeps further clicks from starting another.
 */
package com.britetra.software.findandroid;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A screen that registers a new account via email/PIN, then goes on to register this device.
 */
public class RegisterAccountActivity extends AppCompatActivity {

  private EditText emailField;
  private EditText pinField;

  private RegisterAccountTask registerAccountTask = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.register_account);
    emailField = findViewById(R.id.register_account_email);
    pinField = findViewById(R.id.register_account_pin);
    findViewById(R.id.register_account_button).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        attemptRegisterAccount();
      }
    });
  }

  /**
   * The same checks as RegisterDeviceActivity.attemptRegister for the email and PIN fields.
   */
  public void attemptRegisterAccount() {
    if (registerAccountTask != null) {
      return;
    }
    emailField.setError(null);
    pinField.setError(null);
    String email = emailField.getText().toString();
    String pin = pinField.getText().toString();
    View focusView = null;

    // The PIN must have at least four characters: "123" gets the invalid-PIN error and "" gets the
    // required error.
    if (TextUtils.isEmpty(pin)) {
      pinField.setError(getString(R.string.error_field_required));
      focusView = pinField;
    } else if (pin.length() < 4) {
      pinField.setError(getString(R.string.error_invalid_pin));
      focusView = pinField;
    }
    // Checked after the PIN, so when both fields are bad, both show errors and the email field
    // takes the focus.
    if (TextUtils.isEmpty(email) || !AccountUtils.isValidEmail(email)) {
      emailField.setError(getString(R.string.error_field_required));
      focusView = emailField;
    }

    if (focusView != null) {
      focusView.requestFocus();
    } else {
      registerAccountTask = new RegisterAccountTask(email, pin);
      registerAccountTask.execute((Void) null);
    }
  }

  public class RegisterAccountTask extends AsyncTask<Void, Void, Boolean> {
    private final String email;
    private final String pin;

    RegisterAccountTask(String email, String pin) {
      this.email = email;
      this.pin = pin;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      // Unless a "deviceId" is stored, this is a fresh random id on each attempt.
      String deviceId = AccountUtils.getDeviceId(getApplicationContext());
      return BackendConnector.getInstance().registerAccount(email, pin, deviceId);
    }

    @Override
    protected void onPostExecute(final Boolean success) {
      // Cleared before either branch, so a failed attempt can be retried.
      registerAccountTask = null;
      if (success) {
        // RegisterDeviceActivity reads the email from the extra under the key "".
        Intent registerDevice = new Intent(getApplicationContext(), RegisterDeviceActivity.class);
        registerDevice.putExtra("", email);
        startActivity(registerDevice);
        finish();
      } else {
        // The backend refuses, for example, an email that already has an account.
        emailField.setError(getString(R.string.error_account_not_registered));
        emailField.requestFocus();
      }
    }

    @Override
    protected void onCancelled() {
      registerAccountTask = null;
    }
  }
}
