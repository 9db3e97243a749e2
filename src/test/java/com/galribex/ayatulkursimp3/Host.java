package com.galribex.ayatulkursimp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app's services, which Robolectric only records: it creates each
 * service once, hands the binders of the bound services to bindService callers, and delivers
 * every started intent to the real service's onStartCommand.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** Robolectric lists these binds among the started services; they are not starts. */
    private final Intent playerBind = new Intent("com.galribex.ayatulkursimp3.audio.action.START", null, app,
            AudioService.class);
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    Host() {
        // The app's statics outlive a test in Robolectric; a new host starts like a new process.
        Audio75071_PlaylistManager.setCurrentPlaylist(null);
        AudioService.instance = null;
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Earlier tests' screens and services stay registered for local broadcasts; a new
        // broadcast manager drops them.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Robolectric hands one binder to any bind, and others only to binds of one exact
        // intent: the player takes any bind, the cache service its plain component intent.
        // The cache service comes first, as the player binds it when it is created.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cacheBind));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(playerBind));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Starts the app's launcher screen, as a tap on its icon does. */
    ActivityController<Audio75071> launch(Intent intent) {
        ActivityController<Audio75071> controller = Robolectric.buildActivity(Audio75071.class, intent).setup();
        pump();
        return controller;
    }

    /** Runs what is due on the main thread and delivers started intents until none is left. */
    void pump() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null && !intent.filterEquals(playerBind) && !intent.filterEquals(cacheBind)) {
                String name = intent.getComponent().getClassName();
                try {
                    service(Class.forName(name).asSubclass(Service.class));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.get(name).withIntent(intent).startCommand(0, ++startId);
            }
        } while (intent != null);
    }

    /** Pumps until the condition holds, giving the services' own threads time to work. */
    void runUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
