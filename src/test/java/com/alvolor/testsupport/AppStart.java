package com.alvolor.testsupport;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app in its host, Robolectric (mvn -q -B test -Dtest=AppStart). The backend
 * stand-in, WhatsApp's stand-in, the launcher intent and the user's permission grant come from
 * AppHost; the pack screen's image is written to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @BeforeClass
    public static void host() {
        // The app's log output goes to the test output.
        ShadowLog.stream = System.out;
        // Must run before Robolectric creates the manifest's application.
        AppHost.prepare();
    }

    @Test
    public void start() throws Exception {
        Activity activity = AppHost.launch();
        // A non-empty PNG shows that the window was drawn.
        assertTrue(AppHost.writeScreenImage(activity, "main-screen").length() > 0);
    }
}
