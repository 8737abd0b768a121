/*
 * Checks the application's beacon sync against the SQLite table. Each sync replaces the app JSON
 * with one that holds only the given beacons, then runs beacons. The table is then read back
 * through DBBeaconsAdapter.
 */
package com.vallevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.vallevex.AppsBuilderApplication.ABResult;
import com.vallevex.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BeaconsTest extends AppTestCase {
  /**
   * Counts completed syncs; 2 after two syncs shows that both runs called back.
   */
  int completed;

  void sync(Activity activity, JSONArray beacons) throws Exception {
    AppsBuilderApplication.setJsonApp(activity, new JSONObject().put("beacons", beacons));
    app.beacons(activity, new OnJobCompleteListener() {
      @Override
      public void callback(ABResult data) {
        completed++;
      }
    });
  }

  static JSONObject beacon(int id, String message) throws Exception {
    return new JSONObject().put("id", id).put("enabled", true).put("message", message);
  }

  @Test
  public void beaconsAreStoredThenUpdatedOrDisabled() throws Exception {
    Activity activity = plainActivity();
    sync(activity, new JSONArray().put(beacon(1, "Hall")).put(beacon(2, "Shop")));
    // Beacon 1 comes back with a new message and beacon 2 is left out: the row for 2 must remain,
    // with enabled 0.
    sync(activity, new JSONArray().put(beacon(1, "Exit")));
    assertEquals(2, completed);

    DBBeaconsAdapter db = new DBBeaconsAdapter(activity);
    db.open();
    Cursor c = db.getAllBeacons();
    assertTrue(c.moveToNext());
    // Columns are read by index (0 _id, 1 enabled, 7 message) in CREATE order, and rows arrive
    // sorted by _id.
    assertEquals("1 1 Exit", c.getInt(0) + " " + c.getInt(1) + " " + c.getString(7));
    assertTrue(c.moveToNext());
    assertEquals("2 0 Shop", c.getInt(0) + " " + c.getInt(1) + " " + c.getString(7));
    c.close();
    db.close();
  }
}
