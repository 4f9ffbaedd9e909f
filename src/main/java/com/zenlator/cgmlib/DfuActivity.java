/*
 * Activity with no logic of its own: it only runs the superclass setup and inflates the
 * activity_dfu layout.
 */
package com.zenlator.cgmlib;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class DfuActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu);

    }
}
