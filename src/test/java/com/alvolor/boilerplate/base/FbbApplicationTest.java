package com.alvolor.boilerplate.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FbbApplicationTest {

    /** Before the application is created: no backend answers on this port. */
    @BeforeClass
    public static void pointBackendAtClosedPort() {
        setBackendRoot("http://127.0.0.1:9");
    }

    private static void setBackendRoot(String root) {
        FbbApi.WEB_ROOT = root;
        FbbApi.WEB_API_ROOT = root + "/whatsAppStatusMakerAppApiV1";
        FbbApi.ERP_TRIMMED_ROOT = root + "/stickerMaker";
    }

    /** Runs the main looper until the condition holds, while background requests finish. */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    @Test
    public void manifestApplicationStartsAndRegistrationFailsCleanlyWithoutBackend() throws Exception {
        Context application = RuntimeEnvironment.getApplication();
        assertEquals(FbbApplication.class.getName(), application.getApplicationInfo().className);
        assertNotNull(FbbApplication.getCurrentPhonePerformanceType());

        idleUntil(() -> ShadowLog.getLogsForTag("FbbApplication").stream().anyMatch(log ->
                log.msg.startsWith("registerUserIfNotYetRegistered onUserRegistrationFailed : Unable to connect to the server")));
        assertFalse(UserRegistrationManager.getInstance(application).isUserRegistered());
        assertEquals("", UserRegistrationManager.getInstance(application).getDeviceUniqueId());
    }

    @Test
    public void crashSavedByUncaughtHandlerIsPostedAndClearedOnNextStart() throws Exception {
        CopyOnWriteArrayList<String> received = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/whatsAppStatusMakerAppApiV1/reportAppCrash", exchange -> {
            received.add(URLDecoder.decode(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next(), "UTF-8"));
            byte[] reply = "{\"success\":true,\"result\":{}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(reply);
            }
        });
        server.start();
        Context application = RuntimeEnvironment.getApplication();
        try {
            setBackendRoot("http://127.0.0.1:" + server.getAddress().getPort());
            ExceptionManager.setLatestUnCaughtExceptionDetails(application, new IllegalStateException("boom in editor"), "main");

            ExceptionManager.postLastSavedExceptionToServerAndClear(application);

            idleUntil(() -> FbbUtils.getStringFromSharedPreferences(application, "LAST_EXCEPTION_SHARED_PREFS", null) == null);
            assertEquals(1, received.size());
            assertTrue(received.get(0).contains("java.lang.IllegalStateException: boom in editor"));
        } finally {
            server.stop(0);
            pointBackendAtClosedPort();
        }
    }
}
