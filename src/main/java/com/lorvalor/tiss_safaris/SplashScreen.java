package com.lorvalor.tiss_safaris;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.listeners.SplashToWelcomeRunnable;

/**
 * Launcher screen. Shows the logo for a moment, then SplashToWelcomeRunnable opens Welcome.
 */
public class SplashScreen extends AppCompatActivity {

    /**
     * Milliseconds the logo stays on screen before Welcome opens.
     */
    public static final long splashDelay = 1500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        new Handler(Looper.getMainLooper()).postDelayed(new SplashToWelcomeRunnable(this), splashDelay);
    }
}
