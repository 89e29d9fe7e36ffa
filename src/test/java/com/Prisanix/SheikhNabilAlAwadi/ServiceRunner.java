package com.Prisanix.SheikhNabilAlAwadi;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part for the services that app code starts with startService, which
 * Robolectric only records. As the system keeps one instance of a running service, an intent goes
 * to the instance of its class passed in as running, else to a new one.
 */
public final class ServiceRunner {

    private ServiceRunner() {
    }

    /** Runs every started service, and the broadcasts they send, until none are left. */
    public static void runAll(Service... running) throws Exception {
        Intent intent;

        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            idle(start(intent, running));
        }
    }

    /** Hands the intent to its service without waiting for the work it starts. */
    public static Service start(Intent intent, Service... running) throws Exception {
        Service service = null;

        for (Service candidate : running) {
            if (candidate.getClass().getName().equals(intent.getComponent().getClassName())) {
                service = candidate;
            }
        }
        if (service == null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service = Robolectric.buildService(type, intent).create().get();
        }
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /** Waits for the service's queued work (an IntentService's), then delivers what it broadcast. */
    public static void idle(Service service) {
        if (service instanceof IntentService) {
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
