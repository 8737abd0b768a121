/*
 * Static helpers used by the launcher and the application. getRemoteFile makes every server call
 * on a new thread and reports a DownloadData whose _result is null when the call failed.
 * registerDevice, checkForAppAuth and logout are built on it as form posts, and they keep the
 * device id, the user profile and the logout button state in AppsBuilderApplication. The login
 * dialog is built by inflateLoginView, prepareDialogStyle and prepareRunnableAuth, which lays it
 * over the activity content. Download listeners run off the UI thread, so callers that touch views
 * switch back to it first.
 */
package com.vallevex;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.vallevex.AppsBuilderApplication.ABResult;
import com.vallevex.AppsBuilderApplication.DownloadData;
import com.vallevex.AppsBuilderApplication.OnABAuthListener;
import com.vallevex.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.vallevex.AppsBuilderApplication.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Utilities {
  private static final String TAG = "Utilities";

  static class FileRequestQueue {}

  /**
   * Download a file on a background thread: a GET, or a POST of {@code data} when it is not null
   * <p/>
   * The listener is called on that thread, with a {@code null} result when the request failed
   * @param cache - {@code true} to keep the downloaded app JSON in the cache file
   */
  public static void getRemoteFile(final Context context, final String url,
                                   final HashMap<String, String> data,
                                   final OnAsyncDownloadCompleteListener listener,
                                   final boolean cache) {
    // A new thread for every request, with no queue, so several calls run side by side and can
    // finish in any order.
    new Thread(new Runnable() {
      @Override
      public void run() {
        // _result stays null unless the server answers 200, so a non-200 code and an exception
        // both reach the listener as null.
        DownloadData response = new DownloadData();
        try {
          HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
          // Builds a form body, for example {username=a b, password=x} becomes
          // username=a+b&password=x; the pair order follows the HashMap and may vary.
          if (data != null) {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : data.entrySet()) {
              if (body.length() > 0)
                body.append('&');
              body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                  .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            // setDoOutput makes this request a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
          }
          // getResponseCode sends the request and waits for the answer; only 200 is read.
          if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            response._result = readText(connection.getInputStream());
            // The cache is written only after a 200 answer, so a failed download leaves the
            // earlier file for getCacheJsonFile.
            if (cache) {
              File file = getCacheJson(context);
              // Creates the per-app folder under the cache directory the first time it is needed.
              file.getParentFile().mkdirs();
              FileOutputStream out = new FileOutputStream(file);
              out.write(response._result.getBytes("UTF-8"));
              out.close();
            }
          }
          connection.disconnect();
        } catch (IOException e) {
          // An error while writing the cache still leaves the _result that was already read, so
          // the listener gets the download anyway.
          Log.w(TAG, "Download failed: " + url, e);
        }
        // The listener is optional, and it runs on this background thread.
        if (listener != null)
          listener.onAsyncDownloadComplete(response);
      }
    }).start();
  }

  /**
   * Reads the whole stream into memory in 4096-byte chunks and decodes it as UTF-8; the stream is
   * closed only when reading succeeds.
   */
  private static String readText(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    while ((read = in.read(buffer)) != -1)
      out.write(buffer, 0, read);
    in.close();
    return out.toString("UTF-8");
  }

  /**
   * Path is the cache directory, then path_cache formatted with the app id, then app.json;
   * AppJsonTest deletes this same file.
   */
  private static File getCacheJson(Context context) {
    return new File(context.getCacheDir(), String.format(context.getString(R.string.path_cache),
        context.getString(R.string.app_id)) + "/app.json");
  }

  /**
   * Get the app JSON kept by the last download
   * @return the text of the cache file, "" when there is none
   */
  public static String getCacheJsonFile(Context context) {
    // A missing or unreadable file gives an empty string, never null.
    try {
      return readText(new FileInputStream(getCacheJson(context)));
    } catch (IOException e) {
      return "";
    }
  }

  /**
   * Register this device with the server, once
   */
  public static void registerDevice(final Activity activity) {
    // Registers only while no id is stored, so later launches send nothing, as
    // deviceIsRegisteredOnce checks.
    if (TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(activity))) {
      AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
      HashMap<String, String> data = new HashMap<String, String>();
      data.put("app_id", activity.getString(R.string.app_id));

      getRemoteFile(activity, app.getServer() + activity.getString(R.string.register_device), data,
          new OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(DownloadData response) {
              // A failed download gives a null result, which makes the JSONObject constructor
              // throw, so no id is stored and the next launch tries again.
              try {
                AppsBuilderApplication.setAppsBuilderId(activity,
                    new JSONObject(response._result).getString("id"));
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }, false);
    }
  }

  /**
   * Get the mailing list of the app JSON
   * @return {@code JSONObject} with enable, message and message_thx, or {@code null}
   */
  public static JSONObject getMailingListEnabled(Activity activity) {
    JSONObject jsonApp = AppsBuilderApplication.getJsonApp(activity);
    // Null when there is no app JSON, or when it has no mailing_list object.
    return jsonApp == null ? null : jsonApp.optJSONObject("mailing_list");
  }

  public static void hideSoftwareKeyboard(Activity activity) {
    View focus = activity.getCurrentFocus();
    if (focus != null) {
      InputMethodManager imm =
          (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      // The keyboard is closed through the focused view's window token; with nothing focused,
      // nothing happens.
      imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
  }

  public static boolean isNetworkAvailable(Activity activity) {
    ConnectivityManager cm =
        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    // getActiveNetworkInfo is null when there is no network at all.
    return info != null && info.isConnected();
  }

  public static View inflateLoginView(Activity activity) {
    // With a null root, the layout_ attributes of the XML root are not applied at inflation time.
    return activity.getLayoutInflater().inflate(R.layout.login, null);
  }

  /**
   * Give the dialog its background, and keep the taps from the screen below
   */
  public static void prepareDialogStyle(Activity activity, View view) {
    view.setBackgroundResource(R.color.dialog_background);
    // Clickable, so taps on the dialog are not passed to the views underneath.
    view.setClickable(true);
  }

  /**
   * Show the dialog over the content of the activity
   * @param yes - run by the yes button
   * @param no - run by the no button, once the dialog is removed
   * @param password - {@code true} to show the password field
   */
  public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes,
                                         final Runnable no, boolean password) {
    // The view must contain the password, yes and no ids; without them findViewById returns null
    // and this call throws.
    view.findViewById(R.id.password).setVisibility(password ? View.VISIBLE : View.GONE);
    final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
    // Added as the last child of the content, so it is drawn over what is already there.
    content.addView(view);

    view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Yes leaves the dialog in place; the yes runnable removes it itself once the login
        // succeeds.
        yes.run();
      }
    });
    view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // No removes the dialog before running its runnable.
        content.removeView(view);
        no.run();
      }
    });
  }

  /**
   * Ask the credentials of the app and check them with the server
   * @param view - hidden while the login dialog shows
   * @param isHome - the logout button is on the home
   */
  public static void checkForAppAuth(final Activity activity, final View view,
                                     final OnABAuthListener listener, final boolean isHome) {
    final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
    final View login = inflateLoginView(activity);
    prepareDialogStyle(activity, login);

    final EditText username = (EditText) login.findViewById(R.id.username);
    final EditText password = (EditText) login.findViewById(R.id.password);
    username.setVisibility(View.VISIBLE);
    // The caller's view stays hidden until a login succeeds; the no path never shows it again.
    view.setVisibility(View.GONE);

    final Runnable yesClick = new Runnable() {
      @Override
      public void run() {
        // Closes the keyboard before the request, while the dialog still has focus.
        hideSoftwareKeyboard(activity);
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("username", username.getText().toString());
        data.put("password", password.getText().toString());

        getRemoteFile(activity, app.getServer() + activity.getString(R.string.auth_login), data,
            new OnAsyncDownloadCompleteListener() {
              @Override
              public void onAsyncDownloadComplete(final DownloadData response) {
                // Goes back to the main thread, because the download listener runs on its own
                // thread and the code below changes views.
                AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
                  @Override
                  public void run() {
                    JSONObject profile = null;
                    // This message is kept when the result is null or is not JSON; an error field
                    // sent by the server replaces it.
                    String error = "Check your internet connection";
                    try {
                      JSONObject json = new JSONObject(response._result);
                      profile = json.optJSONObject("user_profile");
                      error = json.optString("error", error);
                    } catch (Exception e) {
                      e.printStackTrace();
                    }

                    // Without a user_profile the login has failed: the alert shows and the dialog
                    // stays up for another try.
                    if (profile == null) {
                      app.getAbMessageBar(activity, true).show(error, "OK", -1, null);
                    } else {
                      ((ViewGroup) login.getParent()).removeView(login);
                      view.setVisibility(View.VISIBLE);
                      app.setTimeoutAuthentication(activity);
                      app.setButtonLogout(activity, true, isHome);
                      app.setUserProfile(activity, profile.toString());
                      listener.onAuthListener(ABResult.SUCCESS);
                    }
                  }
                });
              }
            }, false);
      }
    };

    final Runnable noClick = new Runnable() {
      @Override
      public void run() {
        // Reports FAILED without showing the hidden view again; AppsBuilderMain then finishes the
        // activity.
        listener.onAuthListener(ABResult.FAILED);
      }
    };

    prepareRunnableAuth(activity, login, yesClick, noClick, true);
  }

  /**
   * Log out from the server, and forget the user
   */
  public static void logout(final Activity activity, final OnAsyncDownloadCompleteListener listener) {
    final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
    HashMap<String, String> data = new HashMap<String, String>();
    data.put("device", AppsBuilderApplication.getAppsBuilderId(activity));

    getRemoteFile(activity, app.getServer() + activity.getString(R.string.logout), data,
        new OnAsyncDownloadCompleteListener() {
          @Override
          public void onAsyncDownloadComplete(DownloadData response) {
            // Runs whatever the server answered, so the local logout happens even when the request
            // fails; it runs on the download thread.
            app.setButtonLogout(activity, false, false);
            app.setUserProfile(activity, "");
            if (listener != null)
              listener.onAsyncDownloadComplete(response);
          }
        }, false);
  }

  /**
   * Report if Bluetooth is there and on
   */
  public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // A null adapter means the device has no Bluetooth. The listener then gets false, and it is
    // always called before this method returns.
    listener.callback(adapter != null && adapter.isEnabled());
  }
}
