/*
 * A single Robolectric test drives ScreenHost. For each launcher activity name it loads the class,
 * launches it, and prints its description and a screenshot path. Try-with-resources closes the
 * host after the loop, even if a launch throws.
 */
package com.ixlerel.dev2092.app44839;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host: launches each launcher activity of the manifest
 * with the services and the data's web addresses served by ScreenHost, prints what each screen
 * shows and draws it into target/NAME.png. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        try (ScreenHost host = new ScreenHost()) {
            for (String name : host.launcherActivities()) {
                // asSubclass throws ClassCastException if a launcher entry is not an Activity.
                Activity screen = host.launch(Class.forName(name).asSubclass(Activity.class));
                System.out.println(ScreenHost.describe(screen));
                System.out.println("  picture: " + ScreenHost.screenshot(screen, screen.getClass().getSimpleName()));
            }
        }
    }
}
