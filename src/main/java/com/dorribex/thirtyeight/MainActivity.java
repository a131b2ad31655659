/*
 * Shows DetailsFragment as the whole screen, adding it only when there is no saved state so that a
 * recreated activity never holds two copies.
 */
package com.dorribex.thirtyeight;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The launcher activity: it handles rotation itself (see the manifest), so the fragment's
 * onConfigurationChanged is reached.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // android.R.id.content is the activity's root view, so no layout file is set here.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new DetailsFragment())
                    .commit();
        }
    }
}
