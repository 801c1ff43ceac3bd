package com.britetra.software.findandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import backend.BackendServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric, as a new process for each test, with the backend stand-in of stubs/ on its port, a charging
 * battery at 85 as a device would report it, and AsyncTasks run as they are executed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  /**
   * JUnit makes a new instance for each test, so each test gets its own backend with empty
   * records.
   */
  protected final BackendServer backend = new BackendServer();
  protected Application app;

  @Before
  public void startBackend() throws IOException, ClassNotFoundException {
    app = RuntimeEnvironment.getApplication();
    // Each test is a new app process: the connector holds no context until the app hands it one.
    ReflectionHelpers.setStaticField(BackendConnector.class, "instance", null);
    // Nor does it hold the last test's snackbar, which a new one would otherwise wait behind.
    ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    backend.start();
    // Tasks run on the calling thread as soon as they are executed. Their results are still posted
    // to the main looper, which idle() drains.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
    battery.putExtra(BatteryManager.EXTRA_LEVEL, 85);
    battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
    // Sticky, so a later read of ACTION_BATTERY_CHANGED finds it. Tests expect level 85 to be
    // reported as 0.85.
    app.sendStickyBroadcast(battery);
  }

  @After
  public void stopBackend() {
    // Stopping after every test frees the port for the next test's backend.
    backend.stop();
  }

  /** Starts the app from its launcher activity and opens the screen that it starts. */
  protected RegisterDeviceActivity startFromLauncher() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Follows the intent MainActivity actually started, so anything it set carries over.
    Intent next = shadowOf(main).getNextStartedActivity();
    return Robolectric.buildActivity(RegisterDeviceActivity.class, next).setup().get();
  }

  /** Runs what waits on the main thread: task results, dialogs, snackbars. */
  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The text of the snackbar shown in the activity, or null. */
  protected static String snackbarText(Activity activity) {
    idle();
    TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
    // Null when no snackbar is shown.
    return text == null ? null : text.getText().toString();
  }
}
