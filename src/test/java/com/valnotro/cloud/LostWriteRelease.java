package com.valnotro.cloud;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric drops the SharedPreferences writes still queued when it resets between tests. TBS keeps
 * one background thread for the whole run; left waiting on such a write, it holds TBS's config lock for
 * good, and the next app start hangs in QbSdk.initX5Environment. Before each app start, a thread still
 * waiting on a write is woken: its commit returns false, as on an interrupted device.
 */
public class LostWriteRelease implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) {
                if (thread.getState() == Thread.State.WAITING
                        && frame.getClassName().equals("android.app.SharedPreferencesImpl$EditorImpl")
                        && frame.getMethodName().endsWith("commit")) {
                    thread.interrupt();
                    return;
                }
            }
        });
    }
}
