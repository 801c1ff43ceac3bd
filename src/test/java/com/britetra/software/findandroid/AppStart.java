package com.britetra.software.findandroid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start: the backend stand-in runs, Android (Robolectric) starts the launcher activity, and
 * what the screen then shows is printed. Run by the README's start command; it asserts nothing.
 */
public class AppStart extends AppTestBase {

  @Test
  public void start() {
    RegisterDeviceActivity screen = startFromLauncher();
    System.out.println("Screen: " + screen.getTitle());
    print(screen.findViewById(R.id.main));
  }

  private static void print(View view) {
    // isShown() is false when this view or any ancestor is hidden, so hidden parts of the screen
    // and their children print nothing.
    if (!view.isShown()) {
      return;
    }
    // Groups are walked first. Any other TextView, subclasses included, prints its class, its hint
    // in brackets and its text.
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    } else if (view instanceof TextView) {
      TextView text = (TextView) view;
      String hint = text.getHint() == null ? "" : " [" + text.getHint() + "]";
      System.out.println("  " + view.getClass().getSimpleName() + hint + " " + text.getText());
    }
  }
}
