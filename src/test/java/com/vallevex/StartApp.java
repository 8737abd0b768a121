/*
 * Gathers the TextViews under the activity's content view on each check until there is at least
 * one, then prints them.
 */
package com.vallevex;

import android.app.Activity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The start command of the README (not a test): launches AppsBuilderMain against the server
 * replacement, runs the main looper until the start-up shows its first screen, and prints its texts.
 */
public class StartApp extends AppTestCase {

  @Test
  public void start() throws Exception {
    final Activity activity = launch(null);
    final List<TextView> shown = new ArrayList<TextView>();
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // Cleared on each check so that views found by an earlier, failed check are not printed
        // twice.
        shown.clear();
        collect(activity.findViewById(android.R.id.content), shown);
        return !shown.isEmpty();
      }
    });
    for (TextView view : shown)
      System.out.println("Shown: "
          + (view.getText().length() > 0 ? view.getText() : "[" + view.getHint() + "]"));
  }
}
