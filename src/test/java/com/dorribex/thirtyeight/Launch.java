/*
 * Finds the launcher activity through the package manager, which Robolectric fills from the
 * manifest, so tests start the app as a launcher would. DetailsFragmentTest.open builds on
 * launcherActivity as well. show() starts the app with no test gate and waits for the progress
 * dialog to close. It then prints both place names, the minutes and the circle's drawable name.
 */
package com.dorribex.thirtyeight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The README's start: opens the manifest's launcher activity, prints the screen once answered. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    static ActivityController<? extends Activity> launcherActivity() throws ClassNotFoundException {
        // The launch intent names the activity the manifest marks MAIN and LAUNCHER, so renaming
        // that activity needs no change here.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent);
    }

    @Test
    public void show() throws Exception {
        Activity activity = launcherActivity().setup().get();
        // getLatestDialog is the progress dialog shown at setup; the loop ends when it closes or
        // after 20 seconds, and whatever is on screen then is printed.
        for (long end = System.currentTimeMillis() + 20000; ShadowDialog.getLatestDialog().isShowing()
                && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int id : new int[] {R.id.from_text, R.id.to_text, R.id.travel_time}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        }
        Drawable circle = activity.findViewById(R.id.travel_time_circle).getBackground();
        // A view with no background prints none; otherwise the name of the drawable resource it
        // came from.
        System.out.println("circle: " + (circle == null ? "none"
                : activity.getResources().getResourceEntryName(shadowOf(circle).getCreatedFromResId())));
    }
}
