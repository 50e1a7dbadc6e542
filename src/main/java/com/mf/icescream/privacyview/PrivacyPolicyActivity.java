/*
 * Builds its screen in code, with no layout: the policy string resource goes in a text view with
 * 16 density-independent pixels of padding, inside a scroll view so that long text can scroll.
 */
package com.mf.icescream.privacyview;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mf.icescream.R;

/**
 * Shows the privacy policy text, opened from the game through YinSi().
 */
public class PrivacyPolicyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.privacy_policy);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
