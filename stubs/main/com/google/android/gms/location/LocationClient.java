/*
 * Stand-in for Google Play services' LocationClient (not served by the registries here): it hands
 * on to Android's LocationManager. Only the members that the app calls are here.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationClient {
  private final Context context;
  private final ConnectionCallbacks connectionCallbacks;
  private final OnConnectionFailedListener connectionFailedListener;
  private LocationManager locationManager;

  public interface ConnectionCallbacks {
    void onConnected(android.os.Bundle connectionHint);
  }

  /**
   * Takes no ConnectionResult, unlike the Play services listener.
   */
  public interface OnConnectionFailedListener {
    void onConnectionFailed();
  }

  public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
                        OnConnectionFailedListener connectionFailedListener) {
    this.context = context;
    this.connectionCallbacks = connectionCallbacks;
    this.connectionFailedListener = connectionFailedListener;
  }

  /**
   * Calls onConnected(null) before returning, whereas Play services connects asynchronously and
   * calls back later.
   */
  public void connect() {
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if (locationManager == null)
      connectionFailedListener.onConnectionFailed();
    else
      connectionCallbacks.onConnected(null);
  }

  /**
   * @return the newest last known location of the enabled providers, {@code null} when none
   */
  public Location getLastLocation() {
    Location last = null;
    for (String provider : locationManager.getProviders(true)) {
      Location location = locationManager.getLastKnownLocation(provider);
      if (location != null && (last == null || location.getTime() > last.getTime()))
        last = location;
    }
    return last;
  }
}
