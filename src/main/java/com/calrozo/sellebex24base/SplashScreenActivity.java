/*
 * Forwards every launch straight to the intent the subclass supplies, then finishes so the splash
 * screen does not stay in the back stack.
 */
package com.calrozo.sellebex24base;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher activity base: starts the main activity given by the subclass and finishes.
 */
public abstract class SplashScreenActivity extends AppCompatActivity {

    protected abstract Intent getMainActivityLaunchIntent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startActivity(getMainActivityLaunchIntent());
        finish();
    }
}
