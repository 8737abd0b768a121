/*
 * Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt here). Opening a session
 * logs in at once: it moves to OPENED with a new random access token and calls the status callback.
 * It keeps no saved sessions. Only the members that the app calls are here.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Session {
  private static Session activeSession;

  private SessionState state = SessionState.CREATED;
  private String accessToken;

  public interface StatusCallback {
    void call(Session session, SessionState state, Exception exception);
  }

  public static class Builder {
    public Builder(Context context) {}

    /**
     * The application ID is ignored here, whereas the SDK's builder stores it for the session it
     * builds.
     */
    public Builder setApplicationId(String applicationId) {
      return this;
    }

    public Session build() {
      return new Session();
    }
  }

  public static class OpenRequest {
    private StatusCallback callback;

    public OpenRequest(Activity activity) {}

    public OpenRequest setCallback(StatusCallback statusCallback) {
      callback = statusCallback;
      return this;
    }
  }

  public static Session restoreSession(Context context, Object tokenCachingStrategy,
                                       StatusCallback callback, Bundle bundle) {
    return null;
  }

  public static void setActiveSession(Session session) {
    activeSession = session;
  }

  public static Session getActiveSession() {
    return activeSession;
  }

  /**
   * allowLoginUI is ignored and a session is always opened, whereas the SDK opens without UI only
   * from a cached token.
   */
  public static Session openActiveSession(Activity activity, boolean allowLoginUI,
                                          StatusCallback callback) {
    Session session = new Session();
    setActiveSession(session);
    session.open(callback);
    return session;
  }

  public void openForRead(OpenRequest openRequest) {
    open(openRequest.callback);
  }

  private void open(StatusCallback callback) {
    accessToken = UUID.randomUUID().toString();
    state = SessionState.OPENED;
    if (callback != null)
      callback.call(this, state, null);
  }

  public SessionState getState() {
    return state;
  }

  public boolean isOpened() {
    return state == SessionState.OPENED;
  }

  public boolean isClosed() {
    return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public void closeAndClearTokenInformation() {
    accessToken = null;
    state = SessionState.CLOSED;
  }
}
