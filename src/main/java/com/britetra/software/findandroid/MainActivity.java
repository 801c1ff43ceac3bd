package com.britetra.software.findandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher activity: hands the application context to BackendConnector, then opens the
 * registration screen, which shows the form or the registered message.
 */
public class MainActivity extends AppCompatActivity {

  /**
   * The push registration id, "" while none is stored. A push service issues it.
   */
  public static String getRegistrationId(Context c) {
    return PrefStore.get(c, "gcmRegId", "");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The application context outlives this activity, which finish() closes at once.
    BackendConnector.getInstance().setContext(getApplicationContext());
    startActivity(new Intent(this, RegisterDeviceActivity.class));
    // Finishing here keeps back on the registration screen from returning to this screen, which
    // shows nothing.
    finish();
  }
}
