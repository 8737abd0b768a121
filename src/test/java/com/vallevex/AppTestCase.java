/*
 * Base for the Robolectric tests. Before each test it takes the test application and starts a
 * single AppServer, shared by all tests, on the port of the baseurl resource. It also resets the
 * server and clears the app JSON held in memory. The helpers launch the main activity and then run
 * the main looper until a given text is visible. Text is found by walking only the visible part of
 * the view tree.
 */
package com.vallevex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallevex.server.AppServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The application of the test, with the server replacement on the port of baseurl
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
  /**
   * Static, so one server bound to one port serves every test; it is created once and reset before
   * each test.
   */
  static AppServer server;
  AppsBuilderApplication app;

  @Before
  public void setUpApp() throws Exception {
    app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
    if (server == null)
      server = new AppServer(Uri.parse(app.getString(R.string.baseurl)).getPort(),
          new File("stubs/server/data"));
    server.reset();
    forgetJsonApp();
  }

  /** The app JSON held in memory outlives the application of a test */
  static void forgetJsonApp() throws Exception {
    // The field is private and static, so reflection is used, and set with a null target.
    Field jsonApp = AppsBuilderApplication.class.getDeclaredField("jsonApp");
    jsonApp.setAccessible(true);
    jsonApp.set(null, null);
  }

  static Activity launch(Intent intent) {
    // setup runs create, start and resume. The download still runs on its own thread, so callers
    // wait with waitFor.
    return Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
  }

  static Activity plainActivity() {
    return Robolectric.buildActivity(Activity.class).setup().get();
  }

  /** Run the main looper until the condition holds */
  static void waitFor(Callable<Boolean> condition) throws Exception {
    // Gives up after 10 seconds with a failed assertion.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Idling the looper runs the work that download threads post through runOnUiThread; the
      // short sleep gives those threads time to finish.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(10);
    }
  }

  static Callable<Boolean> shown(final Activity activity, final String text) {
    return new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return find(activity, text) != null;
      }
    };
  }

  /** Add the text views that show under this view */
  static void collect(View view, List<TextView> shown) {
    // GONE and INVISIBLE views are skipped along with everything under them, so a hidden message
    // bar is never matched.
    if (view.getVisibility() != View.VISIBLE)
      return;
    if (view instanceof TextView)
      shown.add((TextView) view);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        collect(((ViewGroup) view).getChildAt(i), shown);
  }

  /** The shown view with this text, {@code null} when there is none */
  static TextView find(Activity activity, String text) {
    List<TextView> shown = new ArrayList<TextView>();
    collect(activity.getWindow().getDecorView(), shown);
    for (TextView view : shown)
      if (view.getText().toString().equals(text))
        return view;
    return null;
  }

  static void click(Activity activity, String text) {
    // Throws NullPointerException when no visible view has this text.
    find(activity, text).performClick();
  }
}
