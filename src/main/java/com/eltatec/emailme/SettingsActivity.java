package com.eltatec.emailme;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The launcher's entry: hosts SettingsFragment as its whole content.
 */
public class SettingsActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
