/*
 * The app's entry point from the home screen. It has no layout: a paired phone goes straight to
 * MainActivity, any other to GetStartedActivity, and this activity finishes at once so Back never
 * returns to it.
 */
package com.sellelio.companion.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sellelio.companion.util.PrefManager;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean paired = new PrefManager(this).isLoggedIn();
        startActivity(new Intent(this, paired ? MainActivity.class : GetStartedActivity.class));
        finish();
    }
}
