/*
 * Takes an email from one field and, for a valid address, runs PinReminderTask. The task asks
 * BackendConnector for a PIN reminder off the main thread, then back on the main thread either
 * closes the screen with a toast or puts an error on the field. The pinReminderTask field is the
 * only shared state: it is set when a request starts and cleared when the request ends or is
 * cancelled.
 */
package com.britetra.software.findandroid;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A screen that asks the backend to remind the account's PIN by email.
 */
public class PinReminderActivity extends AppCompatActivity {

  private EditText emailField;

  private PinReminderTask pinReminderTask = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pin_reminder);
    emailField = findViewById(R.id.pin_reminder_email);
    findViewById(R.id.pin_reminder_button).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        attemptPinReminder();
      }
    });
  }

  public void attemptPinReminder() {
    // A request is still running, so the click is ignored and the backend gets no second request
    // until this one's result arrives.
    if (pinReminderTask != null) {
      return;
    }
    emailField.setError(null);
    String email = emailField.getText().toString();
    // An empty address and a malformed one get the same "required" error, and nothing is sent.
    if (TextUtils.isEmpty(email) || !AccountUtils.isValidEmail(email)) {
      emailField.setError(getString(R.string.error_field_required));
      emailField.requestFocus();
    } else {
      pinReminderTask = new PinReminderTask(email);
      pinReminderTask.execute((Void) null);
    }
  }

  public class PinReminderTask extends AsyncTask<Void, Void, Boolean> {
    private final String email;

    PinReminderTask(String email) {
      this.email = email;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      return BackendConnector.getInstance().requestPinReminder(getApplicationContext(), email);
    }

    @Override
    protected void onPostExecute(final Boolean success) {
      // Cleared before either branch, so after a failure the user can correct the email and press
      // again.
      pinReminderTask = null;
      if (success) {
        Toast.makeText(getApplicationContext(), R.string.pin_reminder_sent, Toast.LENGTH_SHORT).show();
        finish();
      } else {
        emailField.setError(getString(R.string.error_pin_reminder_failed));
        emailField.requestFocus();
      }
    }

    @Override
    protected void onCancelled() {
      pinReminderTask = null;
    }
  }
}
