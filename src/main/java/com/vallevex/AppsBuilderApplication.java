/*
 * Application subclass that holds the process-wide state of the generated app and runs its startup
 * steps. Static fields cache the app's JSON description, the demo flag, the app id, the image
 * request queue and loader, and the advertising WebView, so every activity sees the same values.
 * Most other settings live in the private SharedPreferences file named by AB_SHARED_PREFERENCES.
 * init picks push, demo or release mode first, and the app id it sets decides whether getJsonApp
 * writes the JSON it loads back to preferences. The other public methods run optional startup jobs
 * (mailing list, promo popup, authentication, beacons, Facebook login) and report back through the
 * listener interfaces, mostly after moving UI work onto the main thread.
 */
package com.vallevex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.vallevex.Other.MessageBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the Facebook Session.StatusCallback, so open requests made in facebookLoginClicked
 * report every session state change to call().
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {
  private static final String TAG = "AppsBuilderApplication";

  /**
   * The image loader, its request queue and its memory cache are built lazily on first use and
   * then shared by every activity for the life of the process.
   */
  private static ImageLoader mImageLoader;
  private static RequestQueue requestImgQueue;
  private static ImageLoader.ImageCache mImageCache;
  /**
   * Returned by getGoogleServicesLocationClient, which calls
   * AppsBuilderExtra.setUserLocationRetrieve while this is still null.
   */
  public static LocationClient mLocationClient;
  /**
   * Size handed to BitmapLruImageCache when the image loader is built: 4 * 1024 * 1024 = 4194304.
   */
  private static final int MEMORY_CACHE = 4 * 1024 * 1024;
  /**
   * In-memory copy of the app description; null until setJsonApp stores one or getJsonApp loads
   * one from preferences or the cache file.
   */
  private static JSONObject jsonApp = null;
  private static boolean demo;
  private static WebView advWebView;

  /* Notification types */
  public static final int AB_NOTIFICATION_AUDIO = 0;
  public static final int AB_NOTIFICATION_PUSH = 1;
  
  public static final String AB_NOTIFICATION_PUSH_INTENT = "com.vallevex.PUSH_INTENT";

  public static final String AB_SHARED_PREFERENCES = "com.vallevex.AB_SHARED_PREFERENCES";

  public static final String AB_SERVICES = "com.vallevex.intent.action.services";
  public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
  public static final String AB_BEACONS_SERVICES = "com.vallevex.intent.action.beacons_services";
  public static final String AB_BROADCAST = "com.vallevex.intent.action.broadcast";

  /**
   * Stays 0 until setAppId runs, which init only does in release mode; getJsonApp checks this for
   * 0 before persisting.
   */
  private static int APP_ID;

  /**
   * Set to true just before a Facebook open request is issued in facebookLoginClicked.
   */
  public boolean facebookSessionStarted = false;

  /**
   * Kept by facebookLoginClicked so the later session callback can reach the Application from
   * facebookView's background thread.
   */
  private Activity activity;

  /**
   * Server base URL; see getServer for how demo and release builds resolve it.
   */
  private String server;
  private OnABAuthListener authCallback;

  /**
   * Built lazily by getMediaPlayer, so one player instance is shared per Application object.
   */
  private MediaPlayer player;

  private boolean gpsEnabled;

  /**
   * Layout flags; init sets all three to false on every non-push start.
   */
  private boolean isLayoutTab;
  private boolean isLayoutFixedMenu;
  private boolean isLayoutTabSlide;

  private boolean noLandscape;

  /**
   * Passed by init to its OnABModeListener to say which start path the app takes.
   */
  public enum ABMode {
    DEMO,
    RELEASE,
    PUSH
  }
  
  public enum ABResult {
    SUCCESS,
    FAILED,
  }
  
  public interface OnABAuthListener {
    public void onAuthListener(ABResult result);
  }

  public interface OnJobCompleteListener {
    public void callback(ABResult data);
  }

  public interface OnSuccessListener {
    public void callback(boolean response);
  }

  public interface OnAsyncJSONDownloadCompleteListener {
    public void onAsyncDownloadComplete(JSONObject response);
  }

  /**
   * Turns off both logout flags when the app JSON has a pageoption object without an auth entry.
   * Without a pageoption object nothing changes, and any exception, such as a null JSON, is
   * printed and swallowed.
   */
  public void checkForAuth(Activity activity) {
    JSONObject jsonApp;
    try {
      jsonApp = getJsonApp(activity);
      JSONObject pageoption = jsonApp.optJSONObject("pageoption");
      if (pageoption != null) {
        if (!pageoption.has("auth")) {
          setButtonLogout(activity, false, false);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Get the advertising WebView
   * @return advWebView
   */
  public WebView getAdvWebView() {
    return advWebView;
  }

  /**
   * Set the advertising WebView
   * @param webView 
   */
  public void setAdvWebView(WebView webView) {
    advWebView = webView;
  }

  /**
   * Asks for a mailing-list email once. A valid submit and a decline both set the registered flag,
   * so later calls go straight to SUCCESS. An invalid address only shows a retry message and
   * leaves the dialog up without calling back.
   */
  public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
    final JSONObject mailingList = Utilities.getMailingListEnabled(activity);
    // Runs only when the config has enable true and the user has not yet answered; otherwise
    // SUCCESS is reported at once on the calling thread.
    if ((mailingList != null && mailingList.optBoolean("enable", false))
        && ! getMailingListRegistered()) {
      final String mailingListMessageThanks = mailingList.optString("message_thx", "");
      final String mailingListMessage = mailingList.optString("message", "");

      final Runnable yesClick = new Runnable() {
        @Override
        public void run() {
          Utilities.hideSoftwareKeyboard(activity);

          boolean cancel = false;

          // The address is read through the activity's view hierarchy, so the inflated login view
          // must be attached there before yes is tapped.
          EditText emailView = (EditText) activity.findViewById(R.id.username);
          String emailSet = emailView.getText().toString();

          EmailValidator ev = EmailValidator.getInstance();
          // An empty field or any text that EmailValidator rejects counts as invalid.
          if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
            cancel = true;
          }

          MessageBar mMessageBar = getAbMessageBar(activity, false);

          if (cancel) {
            mMessageBar.show("Please insert a valid email.", "RETRY", -1,
                new MessageBar.OnMessageClickListener() {
                  @Override
                  public void onMessageClick() {}
                }
            );
          } else {
            // The flag is set before the request goes out, and the request has no listener, so a
            // failed send is not retried.
            setMailingListRegistered(true);

            activity.findViewById(R.id.login).setVisibility(View.GONE);

            HashMap<String, String> data = new HashMap<String, String>();
            // Register URL is the current server followed by the mailing_list_register resource
            // path.
            String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
            data.put("email", emailSet);

            Utilities.getRemoteFile(activity, sUrl, data, null, false);
            mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
              @Override
              public void onMessageClick() {
                callback.callback(ABResult.SUCCESS);
              }
            });
          }
        }
      };

      // Declining also marks the user as registered, so the dialog is not shown again.
      final Runnable noClick = new Runnable() {
        @Override
        public void run() {
          setMailingListRegistered(true);
          callback.callback(ABResult.SUCCESS);
        }
      };

      prepareRunnableMainThread(activity, new Runnable() {
        @Override
        public void run() {
          View view = Utilities.inflateLoginView(activity);
          Utilities.prepareDialogStyle(activity, view);

          TextView messageView = (TextView) view.findViewById(R.id.message);
          EditText emailView = (EditText) view.findViewById(R.id.username);

          messageView.setText(mailingListMessage);
          emailView.setHint("email@");
          emailView.setText("");
          emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
          emailView.setVisibility(View.VISIBLE);

          // Wires the yes and no runnables to the dialog's buttons.
          Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
        }
      });
    } else {
      callback.callback(ABResult.SUCCESS);
    }
  }

  /**
   * Menu item ids for profile and logout: 0xFFFFF2 is 16777202 and 0xFFFFF1 is 16777201.
   */
  public static final int MENU_PROFILE = 0xFFFFF2;
  public static final int MENU_LOGOUT = 0xFFFFF1;

  public interface ABSwipeToRefreshListener {
    void onRefresh();
  }

  public interface OnAsyncDownloadCompleteListener {
    public void onAsyncDownloadComplete(final DownloadData response);
  }

  public interface OnAsyncDownloadQueueCompleteListener {
    public void onAsyncDownloadComplete(final Utilities.FileRequestQueue requestQueue);
  }

  /**
   * Init the AppsBuilder application
   * @param activity
   */
  public void init(final Activity activity, AppsBuilderMain.OnABModeListener callback) {
    // A launch that carries the push extra skips all configuration below and reports PUSH.
    Intent pushIntent = activity.getIntent();

    // check push intent
    String contentPush = pushIntent.getStringExtra(AB_NOTIFICATION_PUSH_INTENT);
    if (contentPush != null) {
      callback.callback(ABMode.PUSH);
    } else {
      setAppLayoutTab(false);
      setAppLayoutFixedMenu(false);
      setAppLayoutTabSlide(false);

      setNoLandscape(false);

      // Demo mode is on only when the demo string resource is exactly "1".
      setAppDemo(getString(R.string.demo).equals("1"));

      // Passing null makes setServer fall back to the baseurl resource and store it.
      setServer(activity, null);

      setGpsEnabled(getString(R.string.gps).equals("1"));

      AppsBuilderExtra extra = new AppsBuilderExtra();
      extra.initUserLocationRetrieve(activity, this);

      Utilities.registerDevice(activity);

      if (isDemoApp()) {
        callback.callback(ABMode.DEMO);
      } else {
        // The app id resource must be numeric; parseInt throws NumberFormatException otherwise.
        setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
        callback.callback(ABMode.RELEASE);
      }
    }
  }

  /**
   * Returns true only when the app JSON has a "beacons" entry whose array is non-empty.
   */
  public static boolean hasBeacons(Activity activity) {
    boolean hasBeacons = false;
    if (getJsonApp(activity).has("beacons")) {
      JSONArray b = getJsonApp(activity).optJSONArray("beacons");
      hasBeacons = b.length() > 0;
    }
    return hasBeacons;
  }

  /**
   * Builds a new MessageBar on each call; nothing is cached.
   */
  public MessageBar getAbMessageBar(Activity activity, boolean alert) {
    return new MessageBar(activity, alert);
  }

  /**
   * Get the instance of the Google Services Location Client from the Application context in order to use it in background
   * @param context - application context
   * @return the instance of the LocationClient
   */
  public static LocationClient getGoogleServicesLocationClient(Context context) {
    // The location client is only created on demand, for callers that need it outside an activity.
    if (mLocationClient == null) {
      AppsBuilderExtra extra = new AppsBuilderExtra();
      extra.setUserLocationRetrieve(context);
    }
    return mLocationClient;
  }

  private void setAppDemo(boolean demo_app) {
    demo = demo_app;
  }

  /**
   * Check if app is in demo mode
   * @return {@code true} when app is in demo mode, {@code false} when is not
   */
  public static boolean isDemoApp() {
    return demo;
  }

  /**
   * Get the request queue for Volley management
   * <p/>
   * This method is used to get the request queue for images (Thumbnails)
   * @return {@code requestQueue}
   */
  public static RequestQueue getRequestImgQueue(Activity activity) {
    // Created once per process. The disk cache path under the cache dir comes from the path_cache
    // format filled with the app id, plus "/images".
    if (requestImgQueue == null) {
      requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(
          activity.getString(R.string.path_cache),
          activity.getString(R.string.app_id)
      ) + "/images")), new BasicNetwork(new HurlStack()));
      // The queue's worker threads must be started before any added request is processed; this
      // runs once, with the queue's creation.
      requestImgQueue.start();
    }
    return requestImgQueue;
  }

  /**
   * Add the current request to the image queue
   * @param imageRequest the current request
   */
  public static void addImageRequest(Activity activity, ImageRequest imageRequest) {
    getRequestImgQueue(activity).add(imageRequest);
  }

  /**
   * Get the ImageLoader for use with NetworkImageView from Volley
   * @return mImageLoader
   */
  public static ImageLoader getImageLoader(Activity activity) {
    // Built once on top of the shared image queue, so network and disk caching are shared by all
    // NetworkImageViews.
    if (mImageLoader == null) {
      mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
      mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
    }
    return mImageLoader;
  }

  public boolean noLandscape() {
    return noLandscape;
  }

  public void setNoLandscape(boolean value) {
    noLandscape = value;
  }

  /**
   * Set if GPS functionality is enabled
   * @param enabled - set {@code true} if the function is enabled, {@code false} if it is not
   */
  private void setGpsEnabled(Boolean enabled) {
    gpsEnabled = enabled;
  }

  /**
   * Get if GPS functionality is enabled
   * @return {@code true} if the function is enabled, {@code false} if it is not
   */
  public boolean getGpsEnabled() {
    return gpsEnabled;
  }

  /**
   * Enable the logout button from the menu
   * @param context
   * @param enabled
   */
  public void setButtonLogout(Context context, boolean enabled, boolean homeLogout) {
    // Stores both logout flags; getButtonLogoutEnabled and isButtonMenuLogoutHome read them back,
    // each defaulting to false.
    SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
    editor.putBoolean("auth_buttonMenuLogoutHome", homeLogout).commit();
  }

  public boolean getButtonLogoutEnabled(Context context) {
    SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    return settings.getBoolean("auth_buttonMenuLogout", false);
  }

  public boolean isButtonMenuLogoutHome(Context context) {
    SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    return settings.getBoolean("auth_buttonMenuLogoutHome", false);
  }

  public boolean isAppLayoutTab() {
    return isLayoutTab;
  }

  public void setAppLayoutFixedMenu(Boolean enabled) {
    isLayoutFixedMenu = enabled;
  }

  public boolean isAppLayoutFixedMenu() {
    return isLayoutFixedMenu;
  }

  public void setAppLayoutTab(Boolean enabled) {
    isLayoutTab = enabled;
  }

  public boolean isAppLayoutTabSlide() {
    return isLayoutTabSlide;
  }

  public void setAppLayoutTabSlide(Boolean enabled) {
    isLayoutTabSlide = enabled;
  }

  /**
   * Set the time (millis) of authentication for a particular app
   * @param context
   */
  public void setTimeoutAuthentication(Context context) {
    SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    // Stores the current epoch time in milliseconds; getTimeoutAuthentication returns -1 until
    // this has run once.
    editor.putLong("auth_timeout", new Date().getTime()).commit();
  }

  /**
   * Get the timeout of the authentication associated with the current application
   * @param context
   * @return Last authentication millis
   */
  public long getTimeoutAuthentication(Context context) {
    SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    return settings.getLong("auth_timeout", -1);
  }

  /**
   * Returns true only on the first call after install or after the preferences are cleared,
   * because that call also stores false. Checking the value therefore uses it up.
   */
  public boolean isFirstStart(Context context) {
    SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    Boolean firstStart = settings.getBoolean("first_start", true);
    if (firstStart) {
      settings.edit().putBoolean("first_start", false).commit();
    }
    return firstStart;
  }

  public static void setAppsBuilderId(Context context, String abId) {
    SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    settings.edit().putString("appsbuilderid", abId).commit();
  }

  /**
   * Returns an empty string when no id has been stored.
   */
  public static String getAppsBuilderId(Context context) {
    SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    return settings.getString("appsbuilderid", "");
  }

  /**
   * Sets the static id that getAppId returns and that getJsonApp compares with 0.
   */
  public void setAppId(Activity activity, int appId) {
    APP_ID = appId;
  }

  /**
   * A null or empty argument falls back to the baseurl resource. The result is saved under
   * "server" so a demo getServer can reload it after a restart.
   */
  public void setServer(Activity activity, String server) {
    if (server == null || TextUtils.isEmpty(server)) {
      this.server = activity.getString(R.string.baseurl);
    } else {
      this.server = server;
    }
    SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("server", this.server).commit();
  }

  /**
   * Release builds always return the baseurl resource and overwrite any value set earlier. Demo
   * builds keep the field, or when it is null read the saved "server" value, with baseurl as the
   * default.
   */
  public String getServer() {
    if (! isDemoApp()) {
      server = getString(R.string.baseurl);
    } else {
      if (server == null) {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        server = settings.getString("server", getString(R.string.baseurl));
      }
    }
    return server;
  }

  public static int getAppId() {
    return APP_ID;
  }

  /* PlayerActivity and WebActivity Start */
  public String setNextFeed(Activity activity, JSONObject feed) {
    // The key is a random UUID, so each feed stored gets a key of its own.
    String rand = UUID.randomUUID().toString();
    // Saves the feed's JSON text in preferences under the returned key; the caller hands the key
    // to another screen, which redeems it through getFeed.
    try {
      activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(rand, feed.toString()).commit();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return rand;
  }

  /**
   * Each key can be redeemed once: the entry is removed right after reading, so a second call gets
   * "" and returns null.
   */
  public JSONObject getFeed(Activity activity, String key) {
    String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
    activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();
    JSONObject feeds = null;
    try {
      // When parsing fails, including for a missing key, null is returned.
      feeds = new JSONObject(sFeeds);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return feeds;
  }
  /* PlayerActivity and WebActivity End */

  public static void setJsonApp(Context context, JSONObject infos) {
    // Updates the shared in-memory copy first, then persists the JSON text under "json" for the
    // next process start.
    jsonApp = infos;
    SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("json", infos.toString()).commit();
  }

  /**
   * Get the current JSONObject file
   * <p/>
   * If the file is {@code null}, we check the cached file
   * @return {@code JSONObject} or {@code null} value
   */
  public static JSONObject getJsonApp(Context context) {
    // Lookup order is memory, then the "json" preference, then the cache file from Utilities when
    // the preference is empty.
    if (jsonApp == null) {
      String sInfos;
      SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
      sInfos = settings.getString("json", "");
      if (TextUtils.isEmpty(sInfos))
        sInfos = Utilities.getCacheJsonFile(context);
      try {
        jsonApp = new JSONObject(sInfos);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // The loaded JSON is written back to preferences only once it parsed and an app id is set.
      // The id stays 0 until init reaches release mode, so demo runs never persist here.
      if (jsonApp != null && getAppId() != 0)
        setJsonApp(context, jsonApp);
    }
    return jsonApp;
  }

  /* Facebook */
  public void setFacebookPreferences(boolean authentication) {
    // Records whether a Facebook session was opened; getFacebookAuthenticate defaults to false.
    SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    settings.edit().putBoolean("facebookAuth", authentication).commit();
  }

  public boolean getFacebookAuthenticate() {
    return getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("facebookAuth", false);
  }

  public void setMailingListRegistered(boolean registered) {
    SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    settings.edit().putBoolean("mailing_list", registered).commit();
  }

  public boolean getMailingListRegistered() {
    return getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("mailing_list", false);
  }

  public MediaPlayer getMediaPlayer() {
    // Created on first request and reused afterward; it is never released here.
    if (player == null)
      player = new MediaPlayer();
    return player;
  }

  /**
   * Passes only when "categories" is present and non-empty: {"categories":[]} gives FAILED, and a
   * null JSON also gives FAILED.
   */
  public ABResult checkForIntegrity(final Activity activity, final JSONObject jsonApp) {
    if (jsonApp != null && jsonApp.has("categories")
        && jsonApp.optJSONArray("categories").length() > 0) {
      return ABResult.SUCCESS;
    } else {
      return ABResult.FAILED;
    }
  }

  public void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
    Utilities.logout(activity, listener);
  }

  /**
   * The auth check runs only when pageoption.auth exists and its enable flag is true, which is the
   * default when the flag is missing. In every other case SUCCESS is reported at once on the
   * calling thread.
   */
  public void checkAuthApp(final Activity activity, final View view, final JSONObject json,
                            final OnABAuthListener listener,
                            final boolean isHome) {
    JSONObject pageoption;
    JSONObject auth = null;
    boolean enable = false;
    try {
      if (json != null) {
        if (json.has("pageoption")) {
          pageoption = json.optJSONObject("pageoption");
          auth = pageoption.optJSONObject("auth");
        }
      }
      if (auth != null) {
        enable = auth.optBoolean("enable",true);
      }
    } catch (NullPointerException e) {
      e.printStackTrace();
    }

    if (auth != null && enable) {
    prepareRunnableMainThread(activity, new Runnable() {
      @Override
      public void run() {
        Utilities.checkForAppAuth(activity, view, listener, isHome);
      }
    });
    } else {
      listener.onAuthListener(ABResult.SUCCESS);
    }
  }

  /**
   * With a null activity the runnable is dropped, so a listener waiting on it is never called.
   */
  public static void prepareRunnableMainThread(final Activity parent, Runnable runnable) {
    if (parent != null)
      parent.runOnUiThread(runnable);
  }

  /**
   * Fetches the promo message. An empty message reports SUCCESS at once; otherwise the popup
   * reports SUCCESS when OK is tapped. Any parse or UI exception also reports SUCCESS, so startup
   * always goes on.
   */
  public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
    Utilities.hideSoftwareKeyboard(activity);

    String url = ((AppsBuilderApplication) activity.getApplication()).getServer()
        + String.format(activity.getString(R.string.get_promo_popup), getAppId());

    Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
      @Override
      public void onAsyncDownloadComplete(DownloadData response) {
        try {
          JSONObject json = new JSONObject(response._result);
          final String content = json.optString("message");

          if (TextUtils.isEmpty(content))
            listener.callback(ABResult.SUCCESS);

          else {
            final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);

            // Posting to the content view runs the inflation on the UI thread, whichever thread
            // delivers the download callback.
            container.post(new Runnable() {
              @Override
              public void run() {
                final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                LayoutInflater inflate = activity.getLayoutInflater();

                // Inflating with the content view as root attaches the popup over the existing
                // screen.
                View v = inflate.inflate(R.layout.promopopup, container);

                final View mContainer = v.findViewById(R.id.promopopupContainer);
                mContainer.setVisibility(View.VISIBLE);

                WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
                TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
                mButton.setText("OK");

                mButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    mContainer.setVisibility(View.INVISIBLE);
                    listener.callback(ABResult.SUCCESS);
                  }
                });

                // Using the server as base URL lets relative links and images in the HTML resolve
                // against it.
                mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
              }
            });
          }
        } catch (Exception e) {
          e.printStackTrace();
          listener.callback(ABResult.SUCCESS);
        }
      }
    }, false);
  }

  /**
   * position is a path of indexes. Every index but the last walks into a "child" array, and the
   * last picks the category whose "child" is replaced. Example: [2,0] sets
   * categories[2].child[0].child. Only the in-memory JSON changes; nothing is persisted here.
   */
  public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories) {
    if (position == null) {
      return;
    }
    if (position.size() == 0) {
      return;
    }

    try {
      JSONArray categories = getJsonApp(activity).getJSONArray("categories");
      int i;
      for (i = 0; i < position.size() - 1; i++) {
        categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
      }
      JSONObject category = categories.getJSONObject(position.get(i));
      category.put("child", childCategories);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Walks the same index path as addContentToTree and returns the category it ends on; [1] gives
   * categories[1]. A null or empty path returns the whole app JSON, and a bad index or missing
   * "child" returns null.
   */
  public static JSONObject getABCategory(Activity activity, ArrayList<Integer> positions) {
    JSONObject category = getJsonApp(activity);

    if (positions == null) {
      return category;
    }
    if (positions.size() == 0) {
      return category;
    }

    try {
      JSONArray categories = category.getJSONArray("categories");
      int i;
      for (i = 0; i < positions.size() - 1; i++) {
        categories = categories.getJSONObject(positions.get(i)).getJSONArray("child");
      }
      category = categories.getJSONObject(positions.get(i));
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    } catch (NullPointerException e) {
      e.printStackTrace();
      return null;
    }

    return category;
  }

  /**
   * Keeps the activity and callback for facebookView. It then restores the session from saved
   * state or builds one for fbAppId, makes it active, and opens it when a token was already
   * cached.
   */
  public void facebookLoginClicked(Activity activity, String fbAppId,
                                      Bundle savedInstanceState, OnABAuthListener callback) {
    this.activity = activity;
    authCallback = callback;

    Session session = null;
    if (session == null) {
      if (savedInstanceState != null) {
        session = Session.restoreSession(activity, null, this, savedInstanceState);
      }
      if (session == null) {
        session = new Session.Builder(activity).setApplicationId(fbAppId)
            .build();
      }
      Session.setActiveSession(session);

      // A cached token lets the session open for reading without a new login prompt.
      if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
        session.openForRead(new Session.OpenRequest(activity).setCallback(this));
      }
    }

    // These states mean no open session is in progress, so a login attempt is needed.
    if (session.getState().equals(SessionState.CREATED) ||
        session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) ||
        session.getState().equals(SessionState.CLOSED)) {
      if (Utilities.isNetworkAvailable(activity)) {
        // A session that is neither open nor closed can be opened in place; otherwise
        // openActiveSession creates and opens a fresh one.
        if (!session.isOpened() && !session.isClosed()) {
          facebookSessionStarted = true;
          session.openForRead(new Session.OpenRequest(activity)
              .setCallback(this));
        } else {
          Session.openActiveSession(activity, true, this);
          facebookSessionStarted = true;
        }
      } else {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        MessageBar mMessageBar = app.getAbMessageBar(activity, true);

        mMessageBar.show("Check your internet connection",
            "OK", -1, null);
      }
    }
  }

  /**
   * Every Facebook session state change is routed to facebookView.
   */
  @Override
  public void call(Session session, SessionState state, Exception exception) {
    facebookView(session);
  }

  /**
   * Handles the facebook view
   *
   * @param  session  facebook session
   */
  private void facebookView(final Session session) {
    // On an open session it saves the Facebook flag and starts a thread that registers the token
    // with the server and stores the returned user profile. The auth callback gets SUCCESS at
    // once, without waiting for that request. Other states do nothing.
    if (session.isOpened()) {
      setFacebookPreferences(true);
      new Thread(new Runnable() {
        @Override
        public void run() {
          final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
          HashMap<String, String> data = new HashMap<String, String>();
          String url = app.getServer()
              + String.format(getString(R.string.facebook_register), getAppId());
          data.put("token", session.getAccessToken());
          Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(DownloadData response) {
              String sResponse = response._result;
              try {
                JSONObject jResponse = new JSONObject(sResponse);
                // When "user_profile" is missing, opt returns null and toString throws; the empty
                // catch leaves the stored profile unchanged.
                app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
              } catch (Exception e) {}
            }
          }, false);
        }
      }).start();
      authCallback.onAuthListener(ABResult.SUCCESS);
    } else if (facebookSessionStarted && session.isClosed()) {}
  }

  /**
   * Closes the active session and clears its token; the Facebook flag is reset only when the
   * session was not already closed.
   */
  public void onClickLogout(Activity activity) {
    AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
    Session session = Session.getActiveSession();
    if (!session.isClosed()) {
      session.closeAndClearTokenInformation();
      app.setFacebookPreferences(false);
    }
  }

  /**
   * Copies the beacon list from the app JSON into the SQLite table, then checks Bluetooth and
   * reports SUCCESS. Without beacons it reports SUCCESS at once.
   */
  public void beacons(final Activity activity, final OnJobCompleteListener callback) {
    if (! hasBeacons(activity)) {
      callback.callback(ABResult.SUCCESS);
    } else {
      JSONObject json = getJsonApp(getApplicationContext());
      JSONArray ibeacons = json.optJSONArray("beacons");
      if (ibeacons != null && ibeacons.length() > 0) {
        Log.i("XXX", "beacon");
        List<Integer> ids = new ArrayList<Integer>();

        DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
        dbHelper.open();

        // All rows are disabled first. Beacons missing from the JSON are neither updated nor
        // deleted below, so they keep whatever state this call leaves them in.
        dbHelper.disableAllBeacons();
        // Insert into sqlite
        Cursor c = dbHelper.getAllBeacons();
        while (c.moveToNext())
          ids.add(c.getInt(c.getColumnIndex("_id")));
        c.close();

        for (int x = 0; x < ibeacons.length(); x++) {
          JSONObject ibeacon = ibeacons.optJSONObject(x);
          // The id decides between update and insert; a beacon without "id" is handled as id 0.
          if (ids.contains(ibeacon.optInt("id"))) {
            dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"),
                ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"),
                ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"),
                ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout")
            );
          } else {
            dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"),
                ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"),
                ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"),
                ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout")
            );
          }
        }
        dbHelper.close();

        Utilities.verifyBluetooth(activity, new OnSuccessListener() {
          @Override
          public void callback(boolean response) {
            // SUCCESS is reported whatever the Bluetooth check returns.
            callback.callback(ABResult.SUCCESS);
          }
        });
      }
    }
  }

  public void setUserProfile(Context context, String profile) {
    SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    settings.edit().putString("user_profile", profile).commit();
  }

  public String getUserProfile(Context context) {
    return context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("user_profile", "");
  }

  /**
   * A profile counts only when its text is longer than 3 characters: "{}" (2) gives false and
   * "{\"a\":1}" (7) gives true.
   */
  public boolean enabledUserProfile(Context context) {
    String profile = getUserProfile(context);
    return profile.length() > 3;
  }

  /**
   * Result text and argument bundle handed to an OnAsyncDownloadCompleteListener when a download
   * finishes.
   */
  static final class DownloadData {
    public String _result;
    public Bundle _args;
  }
}
