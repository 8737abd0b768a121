/*
 * Launcher activity. It hands control to the application's init, which reports a mode. A push
 * launch only shows the text of the notification. Any other mode downloads the app JSON on a
 * background thread and then runs start on the UI thread. start parses that JSON, or falls back to
 * the stored one, and checks its integrity. It then chains the auth check, mailing list, promo
 * popup and beacons, each started from the callback of the one before, so they always run in that
 * order.
 */
package com.vallevex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.vallevex.AppsBuilderApplication.ABMode;
import com.vallevex.AppsBuilderApplication.ABResult;
import com.vallevex.AppsBuilderApplication.DownloadData;
import com.vallevex.AppsBuilderApplication.OnABAuthListener;
import com.vallevex.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.vallevex.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;

/**
 * The launcher: starts the application, downloads the app JSON and runs the start-up jobs
 */
public class AppsBuilderMain extends Activity {

  /**
   * Receives the mode chosen by AppsBuilderApplication.init, once it has decided how the app was
   * launched.
   */
  public interface OnABModeListener {
    void callback(AppsBuilderApplication.ABMode mode);
  }

  /**
   * Empty frame used as the screen content; it is handed to checkAuthApp together with the JSON.
   */
  private View mainView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mainView = new FrameLayout(this);
    setContentView(mainView);

    final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
    app.init(this, new OnABModeListener() {
      @Override
      public void callback(ABMode mode) {
        // A push launch shows the text carried by the launch intent and downloads nothing;
        // AppsBuilderMainTest checks that no device is registered in this mode.
        if (mode == ABMode.PUSH) {
          app.getAbMessageBar(AppsBuilderMain.this, false).show(
              getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT),
              "OK", -1, null);
        } else {
          // The URL is the server followed by the get_app string formatted with the app id.
          String url = app.getServer()
              + String.format(getString(R.string.get_app), getString(R.string.app_id));
          // Passing true also writes the response to the cache file. The listener runs on the
          // download thread, which is why start is posted back to the UI thread.
          Utilities.getRemoteFile(AppsBuilderMain.this, url, null,
              new OnAsyncDownloadCompleteListener() {
                @Override
                public void onAsyncDownloadComplete(final DownloadData response) {
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      start(app, response._result);
                    }
                  });
                }
              }, true);
        }
      }
    });
  }

  /**
   * Run the start-up jobs, each one from the callback of the previous one
   * @param result - the downloaded app JSON, {@code null} when the download failed
   */
  private void start(final AppsBuilderApplication app, String result) {
    JSONObject json;
    try {
      // A failed download gives a null result, and that or malformed text throws here, so the JSON
      // stored earlier is used instead. A good result replaces the stored JSON.
      json = new JSONObject(result);
      AppsBuilderApplication.setJsonApp(this, json);
    } catch (Exception e) {
      json = AppsBuilderApplication.getJsonApp(this);
    }

    // Stops with an alert when the JSON fails the check; AppsBuilderMainTest gets this alert by
    // removing the categories from the served app.
    if (app.checkForIntegrity(this, json) == ABResult.FAILED) {
      app.getAbMessageBar(this, true).show("The app could not be loaded", "OK", -1, null);
      return;
    }

    app.checkForAuth(this);
    app.checkAuthApp(this, mainView, json, new OnABAuthListener() {
      @Override
      public void onAuthListener(ABResult result) {
        // Only a successful auth goes on to the jobs; FAILED closes the launcher.
        if (result == ABResult.FAILED) {
          finish();
          return;
        }
        // Each job starts the next one from its callback and ignores the ABResult it is given, so
        // a failing job never stops the ones after it.
        app.mailingList(AppsBuilderMain.this, new OnJobCompleteListener() {
          @Override
          public void callback(ABResult data) {
            app.promoPopup(AppsBuilderMain.this, new OnJobCompleteListener() {
              @Override
              public void callback(ABResult data) {
                app.beacons(AppsBuilderMain.this, new OnJobCompleteListener() {
                  @Override
                  public void callback(ABResult data) {}
                });
              }
            });
          }
        });
      }
    }, true);
  }
}
