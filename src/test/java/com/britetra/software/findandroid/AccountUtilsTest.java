/*
 * Checks AccountUtils without the backend: email matching, when the device id stays fixed, and how
 * the client id is normalized.
 */
package com.britetra.software.findandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountUtilsTest {

  @Test
  public void isValidEmailTakesOnlyAWholeAddress() {
    assertTrue(AccountUtils.isValidEmail("abby@example.com"));
    // A match must cover the whole string, not just its start.
    assertFalse(AccountUtils.isValidEmail("abby@example.com and more"));
  }

  @Test
  public void deviceIdIsNewUntilStoredThenFixed() {
    Context c = RuntimeEnvironment.getApplication();
    // Nothing is stored yet, so each call draws a new random UUID and the two results differ.
    assertNotEquals(AccountUtils.getDeviceId(c), AccountUtils.getDeviceId(c));
    PrefStore.put(c, "deviceId", "dev-1");
    assertEquals("dev-1", AccountUtils.getDeviceId(c));
  }

  @Test
  public void clientIdIsTheSameForTheSameEmailInOtherCaseAndSpaces() {
    // Trimming and lower-casing before hashing give both spellings the same id.
    assertEquals(AccountUtils.getClientId("abby@example.com"), AccountUtils.getClientId(" Abby@Example.com "));
    assertNotEquals(AccountUtils.getClientId("abby@example.com"), AccountUtils.getClientId("bob@example.com"));
  }
}
