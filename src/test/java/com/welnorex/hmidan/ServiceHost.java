/*
 * Runs the app's services inside a Robolectric test much as the system would. The constructor
 * clears the static state of the listed classes, then creates AudioService and AudioCacheService
 * through service(), which keeps one instance per class, and registers their binders. launch,
 * chooseRowItem, advance and stopAll each end with pump, so a test sees the services' response to
 * its action before the call returns. waitFor repeats pump while real background threads finish
 * their work.
 */
package com.welnorex.hmidan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app's services under Robolectric, which records startService and
 * bindService calls but runs no service: it creates each service once (one instance per class, as
 * Android does), delivers each start intent to onStartCommand (a bind intent too, as Robolectric
 * lists it among the starts; the app binds with its services' START actions, which do nothing),
 * answers binds with the service's onBind binder, and idles the main looper. Background threads (IntentService workers, AsyncTasks)
 * run for real; waitFor idles until a condition holds.
 */
public class ServiceHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Filled lazily by service(), so starts, binds and tests all reach the same object for a
     * class; stopAll empties it.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Shared by every delivery and pre-incremented, so start ids run 1, 2, 3 … across all
     * services.
     */
    private int startId;
    /**
     * Compared by identity with only the immediately preceding intent, so the same Intent object
     * recorded twice in a row is delivered once, while a later repeat of it is delivered again.
     */
    private Intent lastDelivered;

    public ServiceHost() {
        // A new process: the app's static state from an earlier test is gone.
        resetStatics(LocalBroadcastManager.class, AudioCacheService.class, Audio520251_PlaylistManager.class, AudioService.class);
        Service player = service(AudioService.class);
        // Binding by AudioService's component returns the binder of the cached instance, so the
        // activity's bound calls and the delivered start intents reach one object.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(new Intent()));
        Intent cacheIntent = new Intent("com.example.app.AudioCache.action.START", null, app, AudioCacheService.class);
        // This binder is registered against this particular START intent for the cache service,
        // not against the component alone.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                service(AudioCacheService.class).onBind(cacheIntent));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        // create() runs only on the first request for a class; the unchecked cast holds because
        // only this method fills the map, always with an instance of its key.
        return (T) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create().get());
    }

    public ActivityController<Audio520251> launch(Intent intent) {
        // setup() drives the activity through creation to resumed and visible; the pump afterwards
        // delivers whatever starts and binds it issued.
        ActivityController<Audio520251> controller = Robolectric.buildActivity(Audio520251.class, intent).setup();
        pump();
        return controller;
    }

    /**
     * Runs what is due on the main looper and hands every started service its intents, until
     * neither has anything left.
     */
    @SuppressWarnings("unchecked")
    public void pump() {
        boolean delivered;
        do {
            // Delivering an intent can post more work to the main looper and idling can start more
            // services, so the outer loop repeats until a whole pass delivers nothing.
            shadowOf(Looper.getMainLooper()).idle();
            delivered = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // Robolectric records a bind as a start too; an intent both started and bound
                // (as the screen's play does) is delivered once.
                if (intent == lastDelivered) {
                    continue;
                }
                lastDelivered = intent;
                try {
                    // The intent must name its component; the class is loaded by that name, and
                    // one that cannot be loaded fails the test.
                    Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    service(serviceClass).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                delivered = true;
            }
        } while (delivered);
    }

    public void waitFor(BooleanSupplier condition) {
        // Wall-clock time is used because worker threads run in real time. If the condition
        // already holds after the first pump, it returns without sleeping.
        long end = System.currentTimeMillis() + 20000;
        pump();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The 10 ms pause lets worker threads progress; the following pump then runs what
                // they posted to the main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            pump();
        }
    }

    /**
     * Lets time pass on the main thread's clock, as a playing MediaPlayer needs.
     */
    public void advance(long millis) {
        // The looper's clock moves forward and everything due within the span runs; advance(1000)
        // runs a callback posted with a 500 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /**
     * The entry of a row's context menu with that title, as the screen builds the menu.
     */
    public MenuItem rowMenuItem(Audio520251 activity, int row, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals accepts the item's CharSequence title; when no entry matches, the
            // result is null.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    public boolean chooseRowItem(Audio520251 activity, int row, String title) {
        // A title absent from the menu passes null on to onContextItemSelected.
        boolean handled = activity.onContextItemSelected(rowMenuItem(activity, row, title));
        pump();
        return handled;
    }

    /**
     * Destroys every service, as the end of the process does.
     */
    public void stopAll() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        // Runs whatever the onDestroy calls posted to the main looper.
        pump();
    }

    private static void resetStatics(Class<?>... classes) {
        for (Class<?> c : classes) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only static, non-primitive, non-enum fields are touched; primitive statics keep
                // their values from the earlier test.
                if (!Modifier.isStatic(modifiers) || field.getType().isPrimitive() || field.isEnumConstant()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(null);
                    // Maps and collections are emptied in place, which also works for final ones.
                    // Other non-final fields are nulled, except those declared as Object; final
                    // fields that are not collections are left alone.
                    if (value instanceof Map) {
                        ((Map<?, ?>) value).clear();
                    } else if (value instanceof Collection) {
                        ((Collection<?>) value).clear();
                    } else if (!Modifier.isFinal(modifiers) && field.getType() != Object.class) {
                        field.set(null, null);
                    }
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
