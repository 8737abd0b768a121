/*
 * Launch tests against the stub server. A normal launch stores the served app JSON and reaches the
 * mailing list prompt. A push launch shows only the push text. An app without categories shows the
 * load alert. The server address cannot be changed, and the device registers only once. The
 * location client reports the last location set on the shadowed LocationManager.
 */
package com.vallevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.concurrent.Callable;

import org.junit.Test;

public class AppsBuilderMainTest extends AppTestCase {

  @Test
  public void normalLaunchStoresTheAppJsonAndAsksForTheMailingList() throws Exception {
    Activity activity = launch(null);
    waitFor(shown(activity, "Join our mailing list"));
    assertEquals(1, AppsBuilderApplication.getAppId());
    // The stored json preference must equal the server's app object exactly as it is serialized.
    assertEquals(server.data.getJSONObject("app").toString(), activity.getSharedPreferences(
        AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("json", ""));
  }

  @Test
  public void pushLaunchShowsThePushTextOnly() throws Exception {
    Activity activity = launch(new Intent(app, AppsBuilderMain.class)
        .putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale starts now"));
    waitFor(shown(activity, "Sale starts now"));
    // No registration request reaches the server in push mode.
    assertTrue(server.devices.isEmpty());
  }

  @Test
  public void appWithoutCategoriesShowsAnAlert() throws Exception {
    server.data.getJSONObject("app").remove("categories");
    Activity activity = launch(null);
    waitFor(shown(activity, "The app could not be loaded"));
  }

  @Test
  public void releaseServerIsAlwaysBaseurl() {
    Activity activity = launch(null);
    // Even after setServer with another URL, getServer still gives baseurl.
    app.setServer(activity, "http://elsewhere.invalid/");
    assertEquals(app.getString(R.string.baseurl), app.getServer());
  }

  @Test
  public void deviceIsRegisteredOnce() throws Exception {
    launch(null);
    // Registration finishes on a background thread, so the test waits until an id is stored.
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !AppsBuilderApplication.getAppsBuilderId(app).isEmpty();
      }
    });
    assertEquals(server.devices.get(0), AppsBuilderApplication.getAppsBuilderId(app));
    // The second launch finds the stored id and sends nothing, so the server still holds one
    // device.
    waitFor(shown(launch(null), "Join our mailing list"));
    assertEquals(1, server.devices.size());
  }

  @Test
  public void locationClientGivesTheLastKnownLocation() {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(45.46);
    location.setTime(System.currentTimeMillis());
    // Gives the shadowed LocationManager a last GPS fix, which the client created at launch has to
    // return.
    shadowOf(app.getSystemService(LocationManager.class))
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    launch(null);
    // A delta of 0 requires the exact latitude to come back.
    assertEquals(45.46,
        AppsBuilderApplication.getGoogleServicesLocationClient(app).getLastLocation().getLatitude(), 0);
  }
}
