/*
 * Sets up the shared pieces of the process: onCreate stores the instance for static access, builds
 * Hub, Catalog and Social with this context, and registers the call and friends notification
 * channels. Background work goes through run, which hands a Task to a pool of four threads and
 * posts its result or exception back to the main thread. ui runs an action on the main thread. say
 * turns an exception into text for the user. get returns null until onCreate has run.
 */
package com.garreza.market;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Proceso de la app. */
public final class App extends Application {
    static final String TAG = "GarreZa";
    static final String CHANNEL_CALL = "llamada";
    static final String CHANNEL_SOCIAL = "amigos";

    private static App instance;

    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A fixed pool shared by every run call, so a fifth task waits in the queue until one of the
     * four threads is free.
     */
    final ExecutorService io = Executors.newFixedThreadPool(4);
    Hub hub;
    Catalog catalog;
    Social social;
    volatile VoiceCall call;
    volatile boolean visible;

    /** Acceso único para actividades y servicios. */
    static App get() {
        return instance;
    }

    /** Crea los componentes compartidos y los canales de notificación. */
    @Override
    public void onCreate() {
        super.onCreate();
        // The instance must be set before the components are built, because Catalog's constructor
        // can reach App.get() through apply, scan and changed.
        instance = this;
        hub = new Hub(this);
        catalog = new Catalog(this);
        social = new Social(this);

        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel voice = new NotificationChannel(
                CHANNEL_CALL, "Llamada en curso", NotificationManager.IMPORTANCE_LOW);
        voice.setDescription("Muestra la llamada de voz y deja silenciar o salir sin abrir la app.");
        voice.setShowBadge(false);
        manager.createNotificationChannel(voice);
        NotificationChannel friends = new NotificationChannel(
                CHANNEL_SOCIAL, "Amigos", NotificationManager.IMPORTANCE_DEFAULT);
        friends.setDescription("Solicitudes de amistad, invitaciones a lobbies y mensajes.");
        manager.createNotificationChannel(friends);
    }

    interface Done<T> {
        void on(T value);
    }

    interface Task<T> {
        T run() throws Exception;
    }

    void ui(Runnable action) {
        // On the main thread the action runs at once, before ui returns; from any other thread it
        // is queued on the main Handler.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }

    /**
     * Ejecuta la tarea fuera de la interfaz y devuelve resultado o error en el
     * hilo principal.
     */
    <T> void run(Task<T> task, Done<T> done, Done<Exception> error) {
        io.execute(() -> {
            try {
                T value = task.run();
                main.post(() -> {
                    if (done != null) done.on(value);
                });
            } catch (Exception failure) {
                // Hub.Error failures are not logged, since say shows their message to the user as
                // is.
                if (!(failure instanceof Hub.Error)) Log.w(TAG, "Tarea: " + failure);
                main.post(() -> {
                    if (error != null) error.on(failure);
                });
            }
        });
    }

    /**
     * Only a Hub.Error with a non-null message reaches the user as written; any other exception,
     * or a null message, gets the generic retry text.
     */
    static String say(Exception failure) {
        String text = failure instanceof Hub.Error ? failure.getMessage() : null;
        return text != null ? text : "No pudimos completar la acción. Probá de nuevo.";
    }
}
