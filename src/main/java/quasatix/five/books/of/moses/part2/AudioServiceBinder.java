/*
 * Clients read serviceRef.get() and must handle null, which a weak reference returns once its
 * service has been collected.
 */
package quasatix.five.books.of.moses.part2;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients; gives back the service through a weak reference, so a client
 * holding the binder does not keep a destroyed service alive.
 */
public class AudioServiceBinder<S extends Service> extends Binder {

    public final WeakReference<S> serviceRef;

    public AudioServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }

}
