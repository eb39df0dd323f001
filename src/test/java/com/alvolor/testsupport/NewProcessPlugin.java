package com.alvolor.testsupport;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Each test runs in a new process of the app, as a device starts one: Robolectric creates the
 * manifest's application before a test's own set-up, so the app's per-process state is cleared here,
 * before the application starts (registered in META-INF/services).
 */
public class NewProcessPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // The plugin method declares no checked exceptions. A failure in clearing is rethrown
        // unchecked, so the test fails before the application starts.
        try {
            AppHost.clearProcessState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
