/*
 * Tests create one Phone per case, and its constructor must run before any activity is built,
 * because it installs the media lengths and the answers to the screens' service binds. Services
 * created here are kept by class name, so service() returns the same instance the screens bound,
 * and run() sends start intents for those classes to that instance. Any other started service is
 * built fresh with its intent and run to completion. run() alternates between idling the main
 * looper and draining started intents until neither has work left.
 */
package quasatix.five.books.of.moses.part2;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part while the app runs under Robolectric: it describes every audio source to the
 * media player as a 30 s track, keeps the app's long-lived services for binding and starting, runs
 * each IntentService the app starts to its end, and idles the main thread.
 */
final class Phone {
    /**
     * Length given to every audio source; the screens therefore show "0:30" as the total time.
     */
    static final int TRACK_MILLIS = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Phone() {
        // Every data source gets 30000 ms and no preparation delay, whatever its URL or path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The screens bind the cache service with a plain intent, and the player with several actions.
        Intent cache = new Intent(app, AudioCacheService.class);
        // The cache service is answered for this exact intent, while the player below is answered
        // for any intent to its component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                create(AudioCacheService.class).onBind(cache));
        Intent player = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(),
                create(AudioService.class).onBind(player));
    }

    private Service create(Class<? extends Service> cls) {
        // The service is only created, never started, and is kept by class name; creating the same
        // class again replaces the earlier entry.
        ServiceController<? extends Service> controller = Robolectric.buildService(cls).create();
        services.put(cls.getName(), controller);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> cls) {
        // Throws NullPointerException for a class that create never built.
        return (S) services.get(cls.getName()).get();
    }

    /** Hands every started intent to its service, as the system would, until none is left. */
    void run() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> live = services.get(intent.getComponent().getClassName());
            if (live != null) {
                // Robolectric lists the screens' binds among the starts; a bind with no action is no command.
                if (intent.getAction() != null) {
                    // Start ids count up from 1 over the Phone's lifetime, one per delivered
                    // command.
                    live.get().onStartCommand(intent, 0, ++startId);
                }
            } else {
                runToEnd(intent);
            }
            idle();
        }
    }

    /**
     * Builds the service with its intent, creates it and delivers one start; an IntentService
     * works on its own thread, so this waits up to 500 × 10 ms for stopSelf and then destroys the
     * service either way.
     */
    private void runToEnd(Intent intent) {
        ServiceController<? extends Service> worker;
        try {
            worker = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class), intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (worker.get() instanceof IntentService) {
            for (int i = 0; i < 500 && !shadowOf(worker.get()).isStoppedBySelf(); i++) {
                sleep();
            }
        }
        worker.destroy();
    }

    /** Runs what the main thread has queued, a few times over to let background work post back. */
    void idle() {
        // Five rounds of idling plus a 10 ms sleep, then a last idle so anything posted during the
        // final sleep also runs.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
