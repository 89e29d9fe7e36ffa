package com.Prisanix.SheikhNabilAlAwadi;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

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

        shadowOf(Looper.getMainLooper()).idle();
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
        if (service != null && intent.getAction() == null) {
            // Robolectric records a bindService as a start too; a bound service gets no start for it.
            return service;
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

    /** A new AudioCacheService, which bindService hands to the app's clients from now on. */
    @SuppressWarnings("unchecked")
    public static AudioCacheService bindCache() {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        IBinder binder = created.onBind(new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), binder);
        return ((ServiceBinder<AudioCacheService>) binder).getService();
    }

    /** Runs the main looper until done holds, for 10 s at the most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
