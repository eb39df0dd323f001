/*
 * Runs the real application under Robolectric through one process lifetime and a restart. The
 * first start must register the device exactly once in BackendStandIn's records. An exception on a
 * worker thread must be stored in shared preferences and log.txt and must end the process. The
 * restart, with a raised versionCode, must send that crash, clear the stored copy and report the
 * version change without registering again. AppHost supplies the process reset and idling, and
 * BackendStandIn the recorded backend calls.
 */
package com.alvolor.boilerplate.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.testsupport.AppHost;
import com.alvolor.testsupport.BackendStandIn;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.security.Permission;

/** H1: the manifest's application registers the device, reports a new app version and sends the last crash on the next start. */
@RunWith(RobolectricTestRunner.class)
public class FbbApplicationTest {

    @BeforeClass
    public static void host() {
        AppHost.prepare();
    }

    @Test
    public void registersDeviceAndSendsTheCrashAndNewVersionOnTheNextStart() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Checks that the manifest makes FbbApplication the application class before anything else
        // relies on it.
        assertEquals(FbbApplication.class, application.getClass());
        AppHost.newProcess();
        // log.txt is removed first so the later check finds this test's crash and not an earlier
        // one.
        FbbFileSystem.deleteRecursive(new File(FbbFileSystem.getRootDirectory(), "log.txt"), true);
        UserRegistrationManager registration = UserRegistrationManager.getInstance(application);
        // Registration completes asynchronously, so the test idles until isUserRegistered turns
        // true.
        AppHost.idleUntil(registration::isUserRegistered);
        String device = registration.getDeviceUniqueId();
        assertTrue(registration.getDeviceSecret().length() > 0 && registration.getUserId() > 0);
        assertEquals(1, BackendStandIn.records(device, "registerDevice").length());

        crashOnAWorkerThread(new IllegalStateException("boom in editor"));
        // Both stored copies are checked right after the thread ends, before the restart can send
        // and clear them.
        assertTrue(FbbUtils.getStringFromSharedPreferences(application, "LAST_EXCEPTION_SHARED_PREFS", "").contains("boom in editor"));
        assertTrue(FbbUtils.getJsonFromFile(new File(FbbFileSystem.getRootDirectory(), "log.txt")).contains("boom in editor"));

        // The next start, after the app was updated to a newer version.
        PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
        // Raising versionCode and reinstalling the package makes the next onCreate see an updated
        // app.
        packageInfo.versionCode = 7018;
        shadowOf(application.getPackageManager()).installPackage(packageInfo);
        application.onCreate();
        // The wait ends only when the stored crash preference is gone and exactly one version
        // update has been recorded.
        AppHost.idleUntil(() -> FbbUtils.getStringFromSharedPreferences(application, "LAST_EXCEPTION_SHARED_PREFS", null) == null
                && BackendStandIn.records(device, "updateCurrentAppVersionInErp").length() == 1);

        JSONObject crash = BackendStandIn.records(device, "reportAppCrash").getJSONObject(0).getJSONObject("exceptionDetails");
        assertEquals("java.lang.IllegalStateException: boom in editor", crash.getString("exception"));
        JSONObject version = BackendStandIn.records(device, "updateCurrentAppVersionInErp").getJSONObject(0);
        // Both codes are joined into one string so that a failure shows the pair at once.
        assertEquals("7018 after 7017", version.getInt("appVersionCode") + " after " + version.getInt("previousAppVersionCode"));
        // Still one registration: the restart must not register the device again.
        assertEquals(1, BackendStandIn.records(device, "registerDevice").length());
    }

    /** An uncaught exception on a worker thread; the app's handler ends the process, which is kept from ending the test's JVM. */
    private static void crashOnAWorkerThread(RuntimeException exception) throws Exception {
        SecurityManager previous = System.getSecurityManager();
        // An array so the anonymous SecurityManager can set the flag.
        boolean[] processEnded = new boolean[1];
        System.setSecurityManager(new SecurityManager() {
            // checkPermission allows everything, so only exit is intercepted and the restore in
            // finally can run.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing from checkExit stops System.exit, so the test's JVM survives while the
                // flag records the attempt.
                processEnded[0] = true;
                throw new SecurityException("the process would end here");
            }
        });
        try {
            Thread worker = new Thread(() -> {
                throw exception;
            });
            worker.start();
            // join waits for the thread, and with it the uncaught-exception handler, before the
            // previous manager is restored.
            worker.join();
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue("the handler ends the process", processEnded[0]);
    }
}
