/*
 * Message bar with one action button at the bottom of an activity. The constructor inflates the
 * messagebar layout hidden and adds it to the activity content on the UI thread. show fills in the
 * text and the button, also on the UI thread, and then makes the bar visible. A click hides the
 * bar again and calls the optional listener. Each instance adds its own bar view to the content.
 */
package com.vallevex.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallevex.R;

/**
 * A bar at the bottom of the screen with a message and one action button
 */
public class MessageBar {
  private final Activity activity;
  private final View bar;

  public interface OnMessageClickListener {
    public void onMessageClick();
  }

  /**
   * Add the (hidden) bar to the content of the activity
   * @param activity
   * @param alert - {@code true} for the alert colour
   */
  public MessageBar(final Activity activity, boolean alert) {
    this.activity = activity;
    final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
    // Inflated against content with attach false, so the parent's layout params apply while the
    // add itself waits for the UI thread.
    bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
    bar.setVisibility(View.GONE);
    if (alert)
      bar.setBackgroundResource(R.color.message_bar_alert);

    // runOnUiThread runs at once when already on the UI thread, and otherwise posts to it, so the
    // constructor can be called from any thread.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        content.addView(bar);
      }
    });
  }

  /**
   * Show the bar
   * @param message
   * @param action - the word on the button
   * @param actionIcon - the icon of the button, -1 for none
   * @param listener - called when the button is clicked, may be {@code null}
   */
  public void show(final String message, final String action, final int actionIcon,
                   final OnMessageClickListener listener) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ((TextView) bar.findViewById(R.id.mbMessage)).setText(message);
        TextView button = (TextView) bar.findViewById(R.id.mbButton);
        button.setText(action);
        // -1 leaves the button's drawables as they are; any other value is used as a drawable
        // resource on the left.
        if (actionIcon != -1)
          button.setCompoundDrawablesWithIntrinsicBounds(actionIcon, 0, 0, 0);

        // Replaces the click listener of any earlier show, so only the latest listener fires.
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            bar.setVisibility(View.GONE);
            if (listener != null)
              listener.onMessageClick();
          }
        });
        bar.setVisibility(View.VISIBLE);
      }
    });
  }
}
