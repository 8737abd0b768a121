/*
 * Drives the app's dialogs through the AppTestCase helpers: the message bar, the mailing-list
 * prompt shown at start-up, the promo popup, and login and logout against the server replacement.
 * Callbacks store what they receive in the one-slot result field, and done turns true once that
 * slot is filled, so waitFor(done) waits for a callback that arrives later. Effects are then read
 * back from the server's recorded e-mails and data and from the app's stored flags.
 */
package com.vallevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.vallevex.AppsBuilderApplication.ABResult;
import com.vallevex.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.vallevex.AppsBuilderApplication.OnJobCompleteListener;
import com.vallevex.Other.MessageBar;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

public class DialogsTest extends AppTestCase {
  /**
   * JUnit makes a new instance for each test, so the slot starts as null every time and a non-null
   * value means a callback ran.
   */
  final ABResult[] result = {null};

  final OnJobCompleteListener completed = new OnJobCompleteListener() {
    @Override
    public void callback(ABResult data) {
      result[0] = data;
    }
  };

  final Callable<Boolean> done = new Callable<Boolean>() {
    @Override
    public Boolean call() {
      return result[0] != null;
    }
  };

  @Test
  public void messageBarButtonHidesTheBarAndCallsTheListener() {
    Activity activity = plainActivity();
    app.getAbMessageBar(activity, false).show("Saved", "UNDO", -1,
        new MessageBar.OnMessageClickListener() {
          @Override
          public void onMessageClick() {
            result[0] = ABResult.SUCCESS;
          }
        });
    // Pressing the button text must both take the message off the screen and run the listener.
    click(activity, "UNDO");
    assertNull(find(activity, "Saved"));
    assertEquals(ABResult.SUCCESS, result[0]);
  }

  @Test
  public void mailingListSendsAValidEmailOnce() throws Exception {
    Activity activity = launch(null);
    waitFor(shown(activity, "Join our mailing list"));
    EditText email = (EditText) activity.findViewById(R.id.username);
    // An invalid address brings up a warning and leaves the registered flag false.
    email.setText("not an email");
    click(activity, "OK");
    waitFor(shown(activity, "Please insert a valid email."));
    assertFalse(app.getMailingListRegistered());

    email.setText("ann@example.com");
    click(activity, "OK");
    waitFor(shown(activity, "Thank you for joining"));
    assertNull(activity.findViewById(R.id.promopopupContainer));
    click(activity, "OK");
    waitFor(shown(activity, "OK"));
    assertEquals("ann@example.com", server.emails.get(0));

    // This is checked right after the call, without waitFor, so a registered user gets SUCCESS
    // synchronously instead of a second prompt.
    app.mailingList(activity, completed);
    assertEquals(ABResult.SUCCESS, result[0]);
  }

  @Test
  public void declinedMailingListIsFollowedByThePromoAndTheBeacons() throws Exception {
    final Activity activity = launch(null);
    waitFor(shown(activity, "Join our mailing list"));
    click(activity, "Cancel");
    waitFor(shown(activity, "OK"));
    // Declining also sets the registered flag. The promo that follows loads the server's promo
    // text into its WebView.
    assertTrue(app.getMailingListRegistered());
    WebView promo = (WebView) activity.findViewById(R.id.content);
    assertEquals(server.data.getString("promo"), shadowOf(promo).getLastLoadDataWithBaseURL().data);

    click(activity, "OK");
    // After the promo's OK, the beacons table must hold exactly one row. Each check opens and
    // closes the adapter and the cursor, so polling leaves no database open.
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        DBBeaconsAdapter beacons = new DBBeaconsAdapter(activity);
        beacons.open();
        Cursor c = beacons.getAllBeacons();
        boolean stored = c.getCount() == 1;
        c.close();
        beacons.close();
        return stored;
      }
    });
  }

  @Test
  public void appWithoutPromoCompletesAtOnce() throws Exception {
    // With an empty promo, promoPopup calls the listener and never adds the popup container.
    server.data.put("promo", "");
    Activity activity = plainActivity();
    app.promoPopup(activity, completed);
    waitFor(done);
    assertNull(activity.findViewById(R.id.promopopupContainer));
  }

  @Test
  public void loginChecksTheCredentialsWithTheServerAndLogoutForgetsThem() throws Exception {
    // An auth entry under pageoption in the app JSON makes start-up ask for a login first, and the
    // main view stays hidden until the login succeeds.
    server.data.getJSONObject("app").put("pageoption", new JSONObject().put("auth", new JSONObject()));
    Activity activity = launch(null);
    waitFor(shown(activity, "Cancel"));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.password).getVisibility());
    View mainView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(View.GONE, mainView.getVisibility());
    ((EditText) activity.findViewById(R.id.username)).setText("demo");
    ((EditText) activity.findViewById(R.id.password)).setText("wrong");
    click(activity, "OK");
    // The server replacement answers a wrong password with this error, and no profile is stored.
    waitFor(shown(activity, "Wrong username or password"));
    assertFalse(app.enabledUserProfile(app));

    ((EditText) activity.findViewById(R.id.password)).setText("demo1234");
    click(activity, "OK");
    // A correct login moves on to the mailing-list prompt and shows the main view. It also stores
    // the profile the server returned, enables logout and sets a positive timeout.
    waitFor(shown(activity, "Join our mailing list"));
    assertEquals(View.VISIBLE, mainView.getVisibility());
    assertEquals("Demo User", new JSONObject(app.getUserProfile(app)).getString("name"));
    assertTrue(app.getButtonLogoutEnabled(app) && app.isButtonMenuLogoutHome(app));
    assertTrue(app.getTimeoutAuthentication(app) > 0);

    // Logout reports through a download listener; afterwards both the logout button and the
    // profile are cleared.
    app.logout(activity, new OnAsyncDownloadCompleteListener() {
      @Override
      public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
        result[0] = ABResult.SUCCESS;
      }
    });
    waitFor(done);
    assertFalse(app.getButtonLogoutEnabled(app) || app.enabledUserProfile(app));
  }

  @Test
  public void declinedLoginClosesTheApp() throws Exception {
    server.data.getJSONObject("app").put("pageoption", new JSONObject().put("auth", new JSONObject()));
    Activity activity = launch(null);
    waitFor(shown(activity, "Cancel"));
    click(activity, "Cancel");
    // Asserted without waiting, so Cancel on the login screen finishes the activity at once.
    assertTrue(activity.isFinishing());
  }
}
