/*
 * Starts the location client shared by the whole application. initUserLocationRetrieve calls
 * setUserLocationRetrieve only when the application reports GPS as enabled.
 * setUserLocationRetrieve stores a new client in the static AppsBuilderApplication.mLocationClient
 * and connects it.
 */
package com.vallevex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra {
  private static final String TAG = "AppsBuilderExtra";

  /**
   * Start the location client when the GPS functionality is enabled
   * @param activity
   * @param app
   */
  public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
    if (app.getGpsEnabled())
      setUserLocationRetrieve(activity);
  }

  /**
   * Create and connect the location client shared by the application
   * @param context
   */
  public void setUserLocationRetrieve(Context context) {
    // The client is built on the application context, so this static field does not hold on to the
    // activity that asked for it.
    AppsBuilderApplication.mLocationClient = new LocationClient(context.getApplicationContext(),
        new LocationClient.ConnectionCallbacks() {
          @Override
          public void onConnected(Bundle connectionHint) {
            Log.i(TAG, "location client connected");
          }
        },
        new LocationClient.OnConnectionFailedListener() {
          @Override
          public void onConnectionFailed() {
            Log.w(TAG, "location client not connected");
          }
        });
    // The connection does not complete here: success or failure only reaches the log, through the
    // two callbacks above.
    AppsBuilderApplication.mLocationClient.connect();
  }
}
