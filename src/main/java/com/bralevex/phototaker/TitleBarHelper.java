package com.bralevex.phototaker;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Puts a TextView as the custom view of the activity's action bar and returns it, so the screen
 * can set its own title text.
 */
final class TitleBarHelper {
    private TitleBarHelper() {
    }

    static TextView titleView(Activity activity) {
        TextView titleView = new TextView(activity);
        titleView.setTextAppearance(activity, android.support.v7.appcompat.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(titleView);
        return titleView;
    }
}
