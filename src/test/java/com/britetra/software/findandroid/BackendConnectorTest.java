/*
 * Calls BackendConnector directly against the test backend of AppTestBase and checks what the
 * backend stored: accounts and their PINs, devices and their push ids, PIN reminders and the last
 * location report. Battery readings come from the sticky broadcast the base class sends, 85 and
 * charging, unless a test sends another.
 */
package com.britetra.software.findandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import backend.BackendServer;
import com.britetra.software.json.Location;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

public class BackendConnectorTest extends AppTestBase {
  private final BackendConnector connector = BackendConnector.getInstance();

  @Before
  public void handContext() {
    connector.setContext(app);
  }

  /**
   * Registers the account and the device at the backend, then writes the preferences a registered
   * device keeps. The report's id and name checked below match the stored "deviceId" and
   * "deviceName".
   */
  private void registerDevice() {
    assertTrue(connector.registerAccount("abby@example.com", "1234", "dev-1"));
    assertTrue(connector.registerDevice("abby@example.com", "1234", "Phone", "dev-1", "reg-1"));
    PrefStore.put(app, "email", "abby@example.com");
    PrefStore.put(app, "deviceName", "Phone");
    PrefStore.put(app, "deviceId", "dev-1");
  }

  @Test
  public void registerAccountFailsForATakenEmail() {
    assertTrue(connector.registerAccount("abby@example.com", "1234", "dev-1"));
    assertEquals("1234", backend.accounts.get("abby@example.com").pin);
    assertFalse(connector.registerAccount("abby@example.com", "5678", "dev-2"));
  }

  @Test
  public void registerDeviceFailsForAWrongPin() {
    assertTrue(connector.registerAccount("abby@example.com", "1234", "dev-1"));
    assertFalse(connector.registerDevice("abby@example.com", "4321", "Phone", "dev-1", "reg-1"));
    // The refused try still leaves the device free to register with the right PIN.
    assertTrue(connector.registerDevice("abby@example.com", "1234", "Phone", "dev-1", "reg-1"));
    assertEquals("reg-1", backend.device("abby@example.com", "dev-1").regId);
  }

  @Test
  public void pinReminderIsRecordedForAKnownEmailOnly() {
    assertTrue(connector.registerAccount("abby@example.com", "1234", "dev-1"));
    assertTrue(connector.requestPinReminder(app, "abby@example.com"));
    assertEquals(1, backend.reminders.size());
    assertFalse(connector.requestPinReminder(app, "nobody@example.com"));
  }

  @Test
  public void reportLocationSendsTheContentAfterRegistrationOnly() {
    // Before registration there is no client_id, and the backend answers 400; repeated refused
    // reports must hand their connections back rather than hold them open.
    assertFalse(connector.reportLocation(app, new Location(1, 2)));
    assertFalse(connector.reportLocation(app, new Location(1, 2)));
    // Every pooled connection is idle, so neither refused call kept one open.
    assertEquals(connector.httpClient.connectionPool().connectionCount(), connector.httpClient.connectionPool().idleConnectionCount());
    registerDevice();
    assertTrue(connector.reportLocation(app, new Location(48.5, 9.25)));
    JsonObject report = backend.device("abby@example.com", "dev-1").lastReport;
    assertEquals(48.5, report.getAsJsonObject("location").get("latitude").getAsDouble(), 0);
    assertEquals(9.25, report.getAsJsonObject("location").get("longitude").getAsDouble(), 0);
    // The 85 percent from the base class's broadcast arrives as 0.85.
    assertEquals(0.85, report.get("batteryLevel").getAsDouble(), 0);
    assertEquals("Charging", report.get("batteryStatus").getAsString());
    assertEquals("dev-1", report.get("id").getAsString());
    assertEquals("Phone", report.get("name").getAsString());
  }

  @Test
  public void updateRegistrationIdChangesTheStoredId() {
    registerDevice();
    assertTrue(connector.updateRegistrationId("abby@example.com", "Phone", "dev-1", "reg-2"));
    BackendServer.Device device = backend.device("abby@example.com", "dev-1");
    assertEquals("reg-2", device.regId);
    // An id the account has no device under is refused.
    assertFalse(connector.updateRegistrationId("abby@example.com", "Phone", "dev-9", "reg-3"));
  }

  @Test
  public void batteryReadingsScaleThePercentAndCountOnlyChargingAsCharging() {
    assertEquals(0.85, connector.getBatteryLevel(app), 0);
    assertEquals("Charging", connector.getBatteryStatus(app));
    Intent full = new Intent(Intent.ACTION_BATTERY_CHANGED);
    full.putExtra(BatteryManager.EXTRA_LEVEL, 100);
    full.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL);
    app.sendStickyBroadcast(full);
    // Full is reported as NotCharging: only the charging status maps to "Charging".
    assertEquals("NotCharging", connector.getBatteryStatus(app));
  }
}
