/*
 * Checks Facebook login against the stub Session, which opens at once with a random token. It also
 * uses the server replacement, which records each token it is sent and echoes that token back in
 * the profile it returns.
 */
package com.vallevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;

import com.facebook.Session;
import com.vallevex.AppsBuilderApplication.ABResult;
import com.vallevex.AppsBuilderApplication.OnABAuthListener;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

public class FacebookTest extends AppTestCase {
  final ABResult[] result = {null};

  final OnABAuthListener listener = new OnABAuthListener() {
    @Override
    public void onAuthListener(ABResult data) {
      result[0] = data;
    }
  };

  @Test
  public void loginRegistersTheTokenAndStoresTheProfileAndLogoutClosesTheSession() throws Exception {
    Activity activity = plainActivity();
    app.facebookLoginClicked(activity, "fb-app", null, listener);
    // Checked without waiting: the stub calls back synchronously, so the listener has already run.
    assertEquals(ABResult.SUCCESS, result[0]);
    // The profile is stored only after the server answers, so the test waits for it.
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return app.enabledUserProfile(app);
      }
    });
    String token = Session.getActiveSession().getAccessToken();
    assertEquals(token, server.tokens.get(0));
    assertEquals(token, new JSONObject(app.getUserProfile(app)).getString("token"));
    assertTrue(app.getFacebookAuthenticate());

    app.onClickLogout(activity);
    // onClickLogout must close the active session and clear the Facebook flag.
    assertTrue(Session.getActiveSession().isClosed());
    assertFalse(app.getFacebookAuthenticate());
  }

  @Test
  public void loginWithoutNetworkShowsAMessage() throws Exception {
    Activity activity = plainActivity();
    // With no active network, login shows a message and never calls the listener.
    shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    app.facebookLoginClicked(activity, "fb-app", null, listener);
    waitFor(shown(activity, "Check your internet connection"));
    assertNull(result[0]);
  }
}
