/*
 * Sets up Parse once per process, before any activity is created. It uses the parse.server system
 * property if set, else the public Parse endpoint.
 */
package com.dorribex.thirtyeight;

import android.app.Application;

import com.parse.Parse;

/**
 * Initializes Parse for the usage events: its application id and client key are in the manifest.
 */
public class ThirtyEightApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The tests set parse.server to their local server before the application starts.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .server(System.getProperty("parse.server", "https://api.parse.com/1/"))
                .build());
    }
}
