/*
 * Checks state the app keeps between calls: feeds handed on under generated keys, and stored
 * flags.
 */
package com.vallevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;

public class FeedTest extends AppTestCase {

  @Test
  public void eachFeedIsHandedOnOnceUnderItsOwnKey() throws Exception {
    Activity activity = plainActivity();
    String first = app.setNextFeed(activity, new JSONObject().put("title", "First"));
    String second = app.setNextFeed(activity, new JSONObject().put("title", "Second"));
    assertEquals("First", app.getFeed(activity, first).getString("title"));
    assertEquals("Second", app.getFeed(activity, second).getString("title"));
    // A key can be read only once, so a second read of first gives null.
    assertNull(app.getFeed(activity, first));
  }

  @Test
  public void storedFlags() {
    // isFirstStart is true only on its first call, so reading it also clears it.
    assertTrue(app.isFirstStart(app));
    assertFalse(app.isFirstStart(app));
    assertFalse(app.enabledUserProfile(app));
    app.setUserProfile(app, "{\"name\": \"Ann\"}");
    assertTrue(app.enabledUserProfile(app));
  }
}
