/*
 * Loads placeholder.png from the server replacement's folder through the app's shared Volley
 * ImageLoader and checks that it arrives as a 16 by 8 bitmap.
 */
package com.vallevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ImagesTest extends AppTestCase {

  @Test
  public void imageLoaderDeliversTheServersImage() throws Exception {
    final Bitmap[] bitmap = {null};
    AppsBuilderApplication.getImageLoader(plainActivity()).get(
        app.getString(R.string.baseurl) + "placeholder.png", new ImageLoader.ImageListener() {
          @Override
          public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            // When the image is not cached, Volley first calls onResponse with isImmediate true
            // and a null bitmap, so only a non-null bitmap ends the wait.
            bitmap[0] = response.getBitmap();
          }

          @Override
          public void onErrorResponse(VolleyError error) {
            fail(error.toString());
          }
        });
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return bitmap[0] != null;
      }
    });
    assertEquals(16, bitmap[0].getWidth());
    assertEquals(8, bitmap[0].getHeight());
  }
}
