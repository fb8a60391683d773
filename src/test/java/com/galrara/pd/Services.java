/*
 * Helpers that start services under Robolectric the way the system would, then run their queued
 * work on the test thread. start() hands an intent to an existing service and, for an
 * IntentService, idles its worker so the intent is handled before returning. run() builds the
 * service named by an intent's component and calls start(). runUntil() repeatedly takes intents
 * passed to startService by the code under test, runs each, and idles the main looper until a
 * condition holds or ten seconds pass with nothing to run.
 */
package com.galrara.pd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * Runs services as Android would: each one started is created and handed its intent, an
 * IntentService's worker is waited for, and the main looper is idled so that local broadcasts
 * arrive.
 */
final class Services {
    /**
     * Never reset, so start ids keep growing across all calls and tests, and each onStartCommand
     * gets a new one.
     */
    private static int startId;

    private Services() {
    }

    /** A fresh LocalBroadcastManager for each test, so no receiver of an earlier test hears it. */
    static void reset() {
        // Must run before a test registers receivers, since registration goes to whatever instance
        // exists at that moment.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Needs an explicit intent: the class comes from its component. A class that cannot be found
     * fails the test with an AssertionError.
     */
    static <T extends Service> T run(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> serviceClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T service = Robolectric.buildService(serviceClass, intent).create().get();
            start(service, intent);
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void start(Service service, Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
        // An IntentService handles intents on its own worker looper. Idling that looper runs the
        // queued work synchronously here, while other services do their work in onStartCommand.
        if (service instanceof IntentService) {
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
    }

    /** Runs the services started meanwhile, and idles the main looper, until done holds. */
    static void runUntil(BooleanSupplier done) {
        // The 10000 ms deadline is checked only when no started service is waiting, so time spent
        // running services does not trigger it by itself.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // Each call removes the next intent passed to startService, so every one is run once.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null) {
                run(next);
            } else if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            } else {
                sleep();
            }
            // Idled on every pass so broadcasts from the services just run arrive before done is
            // checked again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so the loop keeps
            // polling without losing it.
            Thread.currentThread().interrupt();
        }
    }
}
