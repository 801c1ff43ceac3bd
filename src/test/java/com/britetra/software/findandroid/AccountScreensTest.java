/*
 * Drives the account screens under Robolectric against the test backend of AppTestBase. A screen
 * is reached through its link on the registration screen or built directly, and a form is filled
 * and submitted. The main looper is then run so the task result is applied. The email field's
 * error and the backend's recorded accounts and reminders are then checked.
 */
package com.britetra.software.findandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountScreensTest extends AppTestBase {

  /**
   * Also checks that the link started the expected screen, and builds that screen from the very
   * intent, so its extras are the ones the link sent.
   */
  private <T extends Activity> T openFromLink(Class<T> screenClass, int linkId) {
    RegisterDeviceActivity registerDevice = startFromLauncher();
    registerDevice.findViewById(linkId).performClick();
    Intent intent = shadowOf(registerDevice).getNextStartedActivity();
    assertEquals(screenClass.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(screenClass, intent).setup().get();
  }

  /**
   * Returns the email field's error after the click and the queued task result, or null when there
   * is none. Null also follows a success, since the screens clear the error before sending.
   */
  private static String submit(Activity screen, int emailId, String email, int buttonId) {
    ((EditText) screen.findViewById(emailId)).setText(email);
    screen.findViewById(buttonId).performClick();
    idle();
    CharSequence error = ((EditText) screen.findViewById(emailId)).getError();
    return error == null ? null : error.toString();
  }

  /**
   * The PIN is set before submit clicks the button, so both fields are read in one attempt.
   */
  private static String registerAccount(RegisterAccountActivity screen, String email, String pin) {
    ((EditText) screen.findViewById(R.id.register_account_pin)).setText(pin);
    return submit(screen, R.id.register_account_email, email, R.id.register_account_button);
  }

  @Test
  public void accountRegisteredFromTheLinkLeadsBackWithTheEmail() {
    RegisterAccountActivity screen = openFromLink(RegisterAccountActivity.class, R.id.link_to_register);
    assertNull(registerAccount(screen, "abby@example.com", "1234"));
    // The backend keeps the PIN under the email it was registered with.
    assertEquals("1234", backend.accounts.get("abby@example.com").pin);
    Intent next = shadowOf(screen).getNextStartedActivity();
    assertEquals(RegisterDeviceActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("abby@example.com", next.getStringExtra(""));
    assertTrue(screen.isFinishing());
  }

  @Test
  public void aTakenEmailShowsTheAccountError() {
    RegisterAccountActivity screen = openFromLink(RegisterAccountActivity.class, R.id.link_to_register);
    registerAccount(screen, "abby@example.com", "1234");
    // The first screen finished on success, so a new one tries the same email again.
    screen = Robolectric.buildActivity(RegisterAccountActivity.class).setup().get();
    assertEquals(screen.getString(R.string.error_account_not_registered), registerAccount(screen, "abby@example.com", "1234"));
  }

  @Test
  public void badFieldsGetTheirErrorsAndNothingIsSent() {
    RegisterAccountActivity account = Robolectric.buildActivity(RegisterAccountActivity.class).setup().get();
    assertEquals(account.getString(R.string.error_field_required), registerAccount(account, "abby@", "1234"));
    // The email is valid here, so only the PIN field shows the required error.
    registerAccount(account, "abby@example.com", "");
    assertEquals(account.getString(R.string.error_field_required),
            ((EditText) account.findViewById(R.id.register_account_pin)).getError().toString());
    registerAccount(account, "abby@example.com", "123");
    assertEquals(account.getString(R.string.error_invalid_pin),
            ((EditText) account.findViewById(R.id.register_account_pin)).getError().toString());
    PinReminderActivity reminder = Robolectric.buildActivity(PinReminderActivity.class).setup().get();
    assertEquals(reminder.getString(R.string.error_field_required),
            submit(reminder, R.id.pin_reminder_email, "", R.id.pin_reminder_button));
    // No attempt got past the checks, so the backend recorded neither an account nor a reminder.
    assertTrue(backend.accounts.isEmpty());
    assertTrue(backend.reminders.isEmpty());
  }

  @Test
  public void pinReminderFromTheLinkIsRecordedByTheBackend() {
    PinReminderActivity screen = openFromLink(PinReminderActivity.class, R.id.link_to_register_pin_reminder);
    // A reminder is accepted only for an email the backend knows.
    BackendConnector.getInstance().registerAccount("abby@example.com", "1234", "dev-1");
    assertNull(submit(screen, R.id.pin_reminder_email, "abby@example.com", R.id.pin_reminder_button));
    assertEquals(1, backend.reminders.size());
    assertTrue(screen.isFinishing());
  }

  @Test
  public void pinReminderForAnUnknownEmailShowsTheError() {
    PinReminderActivity screen = Robolectric.buildActivity(PinReminderActivity.class).setup().get();
    assertEquals(screen.getString(R.string.error_pin_reminder_failed),
            submit(screen, R.id.pin_reminder_email, "nobody@example.com", R.id.pin_reminder_button));
  }
}
