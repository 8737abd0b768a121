/*
 * Tests where the app JSON comes from. forgetJsonApp clears the copy held in memory before each
 * read, so getJsonApp has to reload it. It should come from the json preference first, and
 * otherwise from the cache file written by the launcher's download. Also checked: a failed
 * download falls back to the stored JSON, and categories are reached by a path of child positions.
 */
package com.vallevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;

public class AppJsonTest extends AppTestCase {

  @Test
  public void appJsonLoadsFromPreferencesElseFromTheDownloadedCacheFile() throws Exception {
    Activity activity = launch(null);
    waitFor(shown(activity, "Join our mailing list"));
    SharedPreferences settings =
        activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    // With no preference, the JSON has to come from app.json, which the launch above cached.
    settings.edit().remove("json").commit();
    forgetJsonApp();
    assertEquals("Vallevex sample", AppsBuilderApplication.getJsonApp(activity).getString("name"));

    settings.edit().putString("json", "{\"name\": \"Stored\"}").commit();
    forgetJsonApp();
    assertEquals("Stored", AppsBuilderApplication.getJsonApp(activity).getString("name"));

    // With neither the preference nor the cache file, getJsonApp returns null.
    settings.edit().remove("json").commit();
    new File(activity.getCacheDir(), String.format(activity.getString(R.string.path_cache),
        activity.getString(R.string.app_id)) + "/app.json").delete();
    forgetJsonApp();
    assertNull(AppsBuilderApplication.getJsonApp(activity));
  }

  @Test
  public void failedDownloadFallsBackToTheStoredAppJson() throws Exception {
    AppsBuilderApplication.setJsonApp(app, server.data.getJSONObject("app"));
    forgetJsonApp();
    // With the app gone from the stub server the download fails, so the mailing list prompt can
    // only be reached through the stored JSON.
    server.data.remove("app");
    waitFor(shown(launch(null), "Join our mailing list"));
  }

  @Test
  public void categoriesAreFoundAndExtendedByTheirPosition() throws Exception {
    Activity activity = plainActivity();
    AppsBuilderApplication.setJsonApp(activity, server.data.getJSONObject("app"));
    // A path lists child positions from the root: [0, 0] is the first child of the first category,
    // and [1, 0] resolves only after content is added under [1].
    ArrayList<Integer> contacts = new ArrayList<Integer>(Arrays.asList(1));
    ArrayList<Integer> contactsChild = new ArrayList<Integer>(Arrays.asList(1, 0));
    assertEquals("Today",
        AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 0)))
            .getString("title"));
    assertNull(AppsBuilderApplication.getABCategory(activity, contactsChild));

    // Puts the given array under the category at position [1], after which [1, 0] resolves to its
    // first item.
    app.addContentToTree(activity, contacts, new JSONArray("[{\"title\": \"Office\"}]"));
    assertEquals("Office",
        AppsBuilderApplication.getABCategory(activity, contactsChild).getString("title"));
  }
}
