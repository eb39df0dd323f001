package com.alvolor.testsupport;

import com.alvolor.boilerplate.utils.FbbApi;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

import standin.backend.BackendServer;

/**
 * Points FbbApi at the backend stand-in (stubs/backend), which runs on a free loopback port.
 * AppHost.prepare() calls use() from @BeforeClass, before Robolectric creates the manifest's application,
 * so the app's start-up calls (device registration, crash report) already reach the stand-in and no other host.
 */
public class BackendStandIn {
    private static BackendServer server;

    /** Starts the stand-in once and points FbbApi's three roots at it. */
    public static synchronized void use() {
        try {
            if (server == null) {
                // Port 0 lets the system pick a free port. getPort() then reads the port it took.
                server = BackendServer.start(0);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Backend stand-in did not start", e);
        }
        // The roots are set on every call, even when the server was already running.
        FbbApi.WEB_ROOT = "http://127.0.0.1:" + server.getPort();
        FbbApi.WEB_API_ROOT = FbbApi.WEB_ROOT + "/whatsAppStatusMakerAppApiV1";
        FbbApi.ERP_TRIMMED_ROOT = FbbApi.WEB_ROOT + "/stickerMaker";
    }

    /** The running stand-in, for a test's own steps on the server side (e.g. grantTemplateAdmin, publishAppVersion). */
    public static BackendServer server() {
        return server;
    }

    /** What the device's calls to the endpoint (e.g. "reportAppCrash") sent, as the stand-in received them. */
    public static JSONArray records(String deviceUniqueId, String endpoint) throws JSONException {
        // Requires use() to have run first. Before that, server is null.
        return server.records(deviceUniqueId, endpoint);
    }
}
