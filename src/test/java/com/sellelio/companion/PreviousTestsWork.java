package com.sellelio.companion;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.util.concurrent.ExecutorService;

/**
 * Before each test's app starts, lets the outbox reads of the previous test's screens end, as
 * they would before a phone starts the app anew; Robolectric then clears what they posted to the
 * main thread. Otherwise such an answer can run while Robolectric sets up the next test, before
 * it has an instrumentation. Registered in META-INF/services; Robolectric loads it outside the
 * test's class loader, so Outbox is found through the one that runs the test.
 */
public final class PreviousTestsWork implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            Class<?> outbox = Class.forName("com.sellelio.companion.sync.Outbox", true,
                    Thread.currentThread().getContextClassLoader());
            ((ExecutorService) outbox.getField("IO").get(null)).submit(() -> { }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
