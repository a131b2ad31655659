/*
 * Robolectric uses this class in place of the app's own, because it looks for Test followed by the
 * application class name. Each test thereby starts with network permissions and a fresh Parse.
 */
package com.dorribex.thirtyeight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.parse.Parse;

import java.lang.reflect.Method;

/** Grants the manifest's permissions, as an install does, and undoes the last Parse.initialize. */
public class TestThirtyEightApplication extends ThirtyEightApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        try {
            // Parse keeps static state across the fresh application each test gets; its private
            // destroy clears that before super.onCreate initializes again.
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
