/*
 * Runs a voice call as a foreground service and mirrors its state into a notification and a
 * floating overlay. The static helpers send JOIN or command intents. onStartCommand creates a
 * VoiceCall, starts it on app.io, and posts success or failure back through app.ui. The call
 * notifies the shared `update` runnable, which runs render(). render() reposts the notification
 * only when a snapshot signature changes, then shows or removes the overlay. Audio mode and output
 * are saved by audioOn() and restored by audioOff(), and every teardown goes through finish(),
 * which the `closed` flag guards.
 */
package com.garreza.market;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** La llamada: vive como un servicio con notificación y una burbuja flotante con indicadores
 *  (un aro de color cuando alguien habla, un punto rojo si el micrófono está silenciado).
 *  Tocarla despliega el panel con controles.
 */
public final class VoiceService extends Service {

    /**
     * These action strings are shared by the static helpers and the notification PendingIntents,
     * and onStartCommand dispatches on them, so both sides must stay in step.
     */
    static final String JOIN = "com.garreza.launcher.ENTRAR";
    static final String LEAVE = "com.garreza.launcher.SALIR";
    static final String MUTE = "com.garreza.launcher.SILENCIAR";
    static final String DEAFEN = "com.garreza.launcher.OIR";

    /** Arranca la llamada como servicio en primer plano. */
    static void join(Context context, String lobbyId, boolean replace) {
        // startForegroundService requires the service to call startForeground soon after. The JOIN
        // branch does that first, even when it then keeps an existing call. `replace` is passed
        // unchanged to VoiceCall.start.
        Intent service = new Intent(context, VoiceService.class).setAction(JOIN)
                .putExtra("lobby", lobbyId).putExtra("replace", replace);
        context.startForegroundService(service);
    }

    /** Una orden (silenciar, oír…) al servicio en marcha. */
    static void command(Context context, String action) {
        // Without a running instance the command is dropped, so it never starts a fresh service
        // only to have it stop itself. `instance` is set in onCreate and cleared in onDestroy.
        if (instance == null) return;
        context.startService(new Intent(context, VoiceService.class).setAction(action));
    }

    /** Le pide al servicio en marcha que repinte. */
    static void refresh() {
        // The static is read once into a local so the null check and the use see the same
        // reference. render() itself is posted through app.ui and not run here.
        VoiceService service = instance;
        if (service != null) App.get().ui(service::render);
    }

    /** Un problema al entrar a la llamada que el servicio le comunica a quien escuche. */
    interface Problems {
        /**
         * `conflict` is true only when the join failed with a Hub.Error whose status is 409. The
         * lobby id is handed back exactly as it was passed to join.
         */
        void on(String message, boolean conflict, String lobbyId);
    }

    /**
     * Points at the live service between onCreate and onDestroy. The static helpers reach the
     * running call through it.
     */
    private static VoiceService instance;
    /**
     * Read once per failure on the UI thread. When it is null, a failed join is only logged before
     * finish().
     */
    static volatile Problems problems;

    /** Si la voz de la llamada sale por el altavoz. */
    static volatile boolean speaker = true;

    /**
     * The same id serves startForeground and every later notify, so each update replaces the one
     * ongoing entry.
     */
    private static final int NOTE = 7;

    private App app;
    /**
     * The call this service owns. It is null before a join and after finish(), and it is mirrored
     * into app.call while owned.
     */
    private VoiceCall call;
    private AudioManager audio;
    /**
     * Captured by audioOn() before the mode changes, and put back by audioOff().
     */
    private boolean previousSpeaker;
    private int previousMode = AudioManager.MODE_NORMAL;

    private WindowManager windows;
    private LinearLayout overlay;
    private LinearLayout panel;
    private Bubble bubble;
    /**
     * Window params of the overlay. drag() edits x and y in place and pushes them with
     * updateViewLayout.
     */
    private WindowManager.LayoutParams place;
    /**
     * Starts empty, and a real signature always contains '|', so the first render always posts a
     * notification.
     */
    private String drawn = "";
    private boolean expanded;
    private boolean hidden; // el jugador ocultó la burbuja; sigue en llamada mientras no lo vuelva a pedir
    private boolean started; // ya hubo una conexión activa; evita cerrar antes de tiempo
    private boolean closed;

    /**
     * A single Runnable is kept so that listen and unlisten receive the same reference. Separate
     * `this::render` expressions are not guaranteed to be equal.
     */
    private final Runnable update = this::render;

    /** Cambia la salida de voz y la aplica al momento si hay una llamada en marcha. */
    static void setSpeaker(boolean speaker) {
        // audioOn() overwrites this value on every join, so a choice made before a call lasts only
        // until the next call starts.
        VoiceService.speaker = speaker;
        VoiceService service = instance;
        // Routing is applied immediately only when a service exists; otherwise the flag is just
        // stored.
        if (service != null) service.route();
    }

    @Override public void onCreate() {
        super.onCreate();
        // This is published here so command(), refresh() and setSpeaker() can reach this instance
        // as soon as it exists.
        instance = this;
        app = App.get();
        Ui.init(this);
        audio = getSystemService(AudioManager.class);
        windows = getSystemService(WindowManager.class);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action, which falls through to the no-call branch or to no
        // branch at all.
        String action = intent == null ? null : intent.getAction();

        if (JOIN.equals(action)) {
            // Un servicio en primer plano obliga a mostrar su notificación.
            if (Build.VERSION.SDK_INT >= 30) startForeground(NOTE, notification(null),
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else startForeground(NOTE, notification(null));

            // A new join makes a hidden bubble visible again, even when the existing call is kept.
            hidden = false;
            // Si el servicio ya era dueño de una llamada, esta nueva orden no debe reemplazarla.
            if (call != null) return START_NOT_STICKY;

            String lobbyId = intent.getStringExtra("lobby");
            boolean replace = intent.getBooleanExtra("replace", false);
            call = new VoiceCall(app);
            // The call is published before it starts, so other code sees it while it is still
            // connecting.
            app.call = call;
            // A join that reaches this instance after finish() but before onDestroy is a new call.
            closed = false;
            // While `started` is false, render() ignores an inactive snapshot, so the service is
            // not finished during connection. Only the success callback sets it.
            started = false;
            // The listener is registered before start() so updates fired while connecting already
            // reach render().
            call.listen(update);
            audioOn();
            app.social.start();
            // The call is captured in a local so the background task keeps working on this call
            // even if finish() nulls the field meanwhile.
            VoiceCall voiceCall = call;
            // Entrar a la llamada va fuera del hilo de la interfaz.
            app.io.execute(() -> {
                try {
                    voiceCall.start(lobbyId, replace);
                    // The flag is set on the UI thread, where render() and finish() also read and
                    // write service state.
                    app.ui(() -> { started = true; render(); });
                } catch (Exception error) {
                    Log.w(App.TAG, "Voz: no se pudo entrar: " + error.getMessage());
                    // For example, a Hub.Error with status 409 gives true. Any other status, or
                    // any other exception type, gives false.
                    boolean conflict = error instanceof Hub.Error && ((Hub.Error) error).status == 409;
                    app.ui(() -> {
                        Problems problems = VoiceService.problems;
                        if (problems != null) problems.on(App.say(error), conflict, lobbyId);
                        // finish() runs after the listener has been told, on the UI thread, so
                        // overlay and audio teardown happen there.
                        finish();
                    });
                }
            });
        } else if (call == null) {
            // Llegó una orden sin llamada en curso: no hay nada que atender.
            stopSelf();
        } else if (LEAVE.equals(action)) {
            // Stops the call first, then finish() detaches the listener, restores audio and stops
            // the service.
            call.stop(null);
            finish();
        } else if (MUTE.equals(action)) {
            // The new state is the inverse of the current one, so the same notification action
            // both mutes and unmutes.
            call.setMuted(!call.muted());
        } else if (DEAFEN.equals(action)) {
            call.setDeafened(!call.deafened());
        }
        return START_NOT_STICKY; // no reconectar solo: el jugador decide cuándo vuelve
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // When the system destroys the service while it still owns a call, the same teardown runs,
        // so audio is restored and the overlay removed.
        if (call != null) { call.stop(null); finish(); }
        // The static is cleared only if it still points here, so a newer instance that replaced it
        // stays reachable.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    private void finish() {
        if (closed) return; // el cierre puede pedirse más de una vez
        closed = true;
        removeOverlay();
        audioOff();
        // Unlistening before the reference is dropped stops later call events from reaching
        // render().
        if (call != null) call.unlisten(update);
        // app.call is cleared only while it still holds this call, so a different call published
        // there is left alone.
        if (app.call == call) app.call = null;
        call = null;
        // STOP_FOREGROUND_REMOVE also takes the notification away, not just the foreground status.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void render() {
        // Ends early after finish(), since call events may still arrive through queued UI posts.
        if (call == null || closed) return;
        VoiceCall.Snapshot snap = call.snapshot();

        // La llamada terminó: el servicio se va con ella.
        if (!snap.active && started) { finish(); return; }

        // For example, toggling mute changes the "…|false|…" field to "…|true|…", so a new notify
        // is posted. A change only in peers leaves the notification untouched, because peers are
        // not part of this key.
        String signature = snap.message + "|" + snap.muted + "|" + snap.deafened + "|"
                + snap.lobbyName + "|" + snap.connected;
        if (!signature.equals(drawn)) {
            drawn = signature;
            getSystemService(NotificationManager.class).notify(NOTE, notification(snap));
        }

        // La burbuja desaparece mientras la app está a la vista. Afuera, el jugador ve
        // quién habla y si se silenció.
        if (snap.active && !app.visible && !hidden && Settings.canDrawOverlays(this)) showOverlay(snap);
        else removeOverlay();
    }

    // ---------------- Audio ----------------

    private void audioOn() {
        // The mode and speaker state are saved before MODE_IN_COMMUNICATION replaces them, so
        // audioOff() can restore the pre-call values.
        previousMode = audio.getMode();
        previousSpeaker = audio.isSpeakerphoneOn();
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // With headphones or a Bluetooth call device connected, speaker becomes false and route()
        // clears the communication device instead.
        speaker = !headset(); // por defecto suena por altavoz salvo que haya audífonos puestos
        route();
    }

    /** ¿Hay audífonos o aparato bluetooth de llamada conectado? En ese caso el audio ya va por ahí. */
    private boolean headset() {
        // Returns true at the first matching output type. An empty array, or no match, gives
        // false.
        AudioDeviceInfo[] outputs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo device : outputs) switch (device.getType()) {
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return true;
            default:
        }
        return false;
    }

    /** Saca el audio de la llamada por el altavoz o por la salida de comunicación por defecto. */
    @SuppressWarnings("deprecation")
    private void route() {
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                // When several built-in speakers are listed, the last one wins. When speaker is
                // false or none is found, target stays null and the device is cleared.
                AudioDeviceInfo target = null;
                if (speaker) for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices())
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) target = device;
                if (target != null) audio.setCommunicationDevice(target);
                else audio.clearCommunicationDevice();
            } else {
                // Before API 31, the deprecated speakerphone switch is the only routing control
                // used.
                audio.setSpeakerphoneOn(speaker);
            }
        } catch (Exception error) {
            // A failure is only logged, and the call continues with whatever routing was already
            // in place.
            Log.w(App.TAG, "Voz: no se pudo cambiar la salida de audio: " + error);
        }
    }

    @SuppressWarnings("deprecation")
    private void audioOff() {
        try {
            // On API 31 and above the device is cleared rather than restored; previousSpeaker is
            // used only on the older path.
            if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice();
            else audio.setSpeakerphoneOn(previousSpeaker);
            // The saved mode goes back last, after the output has been reset. Failures here are
            // swallowed so finish() still completes.
            audio.setMode(previousMode);
        } catch (Exception ignored) {}
    }

    // ---------------- Notificación en primer plano ----------------

    private PendingIntent order(String action, int request) {
        // Request codes 1 and 2 keep the mute and leave PendingIntents distinct, and
        // FLAG_UPDATE_CURRENT refreshes an existing one in place.
        return PendingIntent.getService(this, request, new Intent(this, VoiceService.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A null snapshot means the call is still joining: a generic title, joining text, and no
     * action buttons.
     */
    private Notification notification(VoiceCall.Snapshot snap) {
        Intent open = new Intent(this, MainActivity.class).putExtra("llamada", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification opens MainActivity with the "llamada" extra. SINGLE_TOP reuses
        // an activity already on top.
        PendingIntent tapTarget = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(this, App.CHANNEL_CALL)
                .setSmallIcon(R.drawable.ic_voz)
                .setColor(Ui.RED)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(tapTarget)
                .setCategory(Notification.CATEGORY_CALL)
                .setContentTitle(snap != null && !snap.lobbyName.isEmpty()
                        ? "En llamada · " + snap.lobbyName : "Llamada de Chavito Games")
                .setContentText(snap == null ? "Entrando a la llamada…"
                        : (snap.muted ? snap.message + " · micrófono silenciado" : snap.message));

        // Mute and leave buttons appear only while the snapshot is active. The mute label reflects
        // the current state.
        if (snap != null && snap.active) {
            builder.addAction(new Notification.Action.Builder(null,
                    snap.muted ? "Activar micrófono" : "Silenciar", order(MUTE, 1)).build());
            builder.addAction(new Notification.Action.Builder(null, "Salir de la llamada",
                    order(LEAVE, 2)).build());
        }
        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification without its usual
        // deferral for foreground services.
        if (Build.VERSION.SDK_INT >= 31) builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return builder.build();
    }

    // ---------------- Burbuja ----------------

    private void showOverlay(VoiceCall.Snapshot snap) {
        // These preferences hold the bubble position and opacity. Opacity is clamped into 0.35–1,
        // so a stored 0.2 shows at 0.35 and 1.4 shows at 1.
        SharedPreferences prefs = getSharedPreferences("voz", MODE_PRIVATE);

        // The view tree and window are built once per overlay lifetime. Later calls only refresh
        // the alpha, the indicators and the panel.
        if (overlay == null) {
            overlay = Ui.column(this);
            overlay.setGravity(Gravity.START);

            panel = Ui.column(this);
            panel.setBackground(Ui.outline(Ui.alpha(Ui.SURFACE, 0.96f), Ui.STROKE, 18));
            panel.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(12));
            // The panel starts hidden and only becomes visible through a tap in drag().
            panel.setVisibility(View.GONE);
            overlay.addView(panel, Ui.margins(Ui.lp(Ui.dp(284), LinearLayout.LayoutParams.WRAP_CONTENT),
                    0, 0, 0, 8));

            bubble = new Bubble(this);
            overlay.addView(bubble, Ui.lp(Ui.dp(56), Ui.dp(56)));

            // NOT_FOCUSABLE keeps keys and focus with the app underneath. LAYOUT_NO_LIMITS lets
            // the window extend past the screen edges.
            place = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            place.gravity = Gravity.TOP | Gravity.START;
            // Restores the last dragged position, with defaults of 12dp and 140dp from the
            // top-left corner.
            place.x = prefs.getInt("burbuja.x", Ui.dp(12));
            place.y = prefs.getInt("burbuja.y", Ui.dp(140));

            // The touch listener reads `place` and `overlay`, so it is attached after both exist.
            drag();
            try { windows.addView(overlay, place); }
            catch (Exception error) {
                // Dejar `overlay` apuntando a una vista que jamás llegó al WindowManager
                // impediría reintentar la próxima vez.
                Log.w(App.TAG, "Burbuja: " + error);
                overlay = null;
                return;
            }
        }

        // Recogida, la burbuja usa la opacidad elegida; abierta, queda opaca para leer los controles.
        overlay.setAlpha(expanded ? 1f : Math.max(0.35f, Math.min(1f, prefs.getFloat("burbuja.opacidad", 0.9f))));
        // speaking is reset and then set if any peer is speaking, so a silent call clears the gold
        // ring.
        bubble.speaking = false;
        bubble.muted = snap.muted;
        bubble.count = snap.peers.size();
        for (VoiceCall.Peer peer : snap.peers) if (peer.speaking) bubble.speaking = true;
        // invalidate() makes onDraw run again with the new flags.
        bubble.invalidate();

        // The panel is filled only while expanded, so a collapsed bubble does not rebuild its
        // rows.
        if (expanded) fillPanel(snap);
    }

    private void fillPanel(VoiceCall.Snapshot snap) {
        // Unlike the notification key, this one includes each peer's name and state, so the rows
        // update when someone speaks or disconnects.
        StringBuilder signature = new StringBuilder(snap.message).append(snap.muted).append(snap.deafened);
        for (VoiceCall.Peer peer : snap.peers) signature.append('|').append(peer.name)
                .append(peer.speaking).append(peer.muted).append(peer.connected);
        if (signature.toString().equals(panel.getTag())) return; // nada cambió: no parpadear
        panel.setTag(signature.toString());
        // The panel is rebuilt from scratch. The tag check above is what stops this from happening
        // on every render.
        panel.removeAllViews();

        panel.addView(Ui.oneLine(Ui.text(this, snap.lobbyName.isEmpty() ? "Llamada" : snap.lobbyName,
                15, Ui.TEXT, Ui.BLACK)));
        panel.addView(Ui.text(this, snap.message, 12, Ui.SOFT, Ui.REGULAR),
                Ui.margins(Ui.wrap(), 0, 2, 0, 8));

        for (VoiceCall.Peer peer : snap.peers) {
            LinearLayout row = Ui.row(this);
            Ui.Avatar avatar = new Ui.Avatar(this, peer.name, peer.userId);
            avatar.speaking = peer.speaking;
            avatar.mutedBadge = peer.muted;
            row.addView(avatar, Ui.lp(Ui.dp(28), Ui.dp(28)));
            // The local player's name gets a suffix, and disconnected peers are drawn in the faint
            // color.
            row.addView(Ui.oneLine(Ui.text(this, peer.self ? peer.name + " (vos)" : peer.name, 14,
                    peer.connected ? Ui.TEXT : Ui.FAINT, Ui.MEDIUM)),
                    Ui.margins(Ui.weight(), 10, 0, 0, 0));
            panel.addView(row, Ui.margins(Ui.fill(), 0, 3, 0, 3));
        }

        // Controles del jugador mismo; los demás no se administran desde acá.
        LinearLayout controls = Ui.row(this);
        ImageView mute = Ui.iconButton(this, snap.muted ? "microfono-no" : "microfono",
                snap.muted ? Ui.DANGER : Ui.TEXT, Ui.SURFACE_HI, 44);
        mute.setContentDescription(snap.muted ? "Activar micrófono" : "Silenciar micrófono");
        // The listener reads `call` at click time, so a click after finish() does nothing.
        mute.setOnClickListener(v -> { if (call != null) call.setMuted(!call.muted()); });

        ImageView deafen = Ui.iconButton(this, snap.deafened ? "oir-no" : "oir",
                snap.deafened ? Ui.DANGER : Ui.TEXT, Ui.SURFACE_HI, 44);
        deafen.setContentDescription(snap.deafened ? "Volver a escuchar" : "Dejar de escuchar");
        deafen.setOnClickListener(v -> { if (call != null) call.setDeafened(!call.deafened()); });

        ImageView open = Ui.iconButton(this, "abrir", Ui.TEXT, Ui.SURFACE_HI, 44);
        open.setContentDescription("Abrir Chavito Games");
        open.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)
                .putExtra("llamada", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)));

        ImageView hide = Ui.iconButton(this, "ocultar", Ui.TEXT, Ui.SURFACE_HI, 44);
        hide.setContentDescription("Ocultar la burbuja");
        // `hidden` persists until the next JOIN resets it, so render() keeps removing the overlay
        // and never recreates it meanwhile.
        hide.setOnClickListener(v -> { hidden = true; expanded = false; removeOverlay(); });

        ImageView leave = Ui.iconButton(this, "salir", Color.WHITE, Ui.RED, 44);
        leave.setContentDescription("Salir de la llamada");
        leave.setOnClickListener(v -> { if (call != null) { call.stop(null); finish(); } });

        // Every button except leave gets a 6dp right margin, so the row ends flush with its last
        // button.
        for (ImageView button : new ImageView[] { mute, deafen, open, hide, leave }) {
            controls.addView(button, Ui.margins(Ui.lp(Ui.dp(44), Ui.dp(44)),
                    0, 0, button == leave ? 0 : 6, 0));
        }
        panel.addView(controls, Ui.margins(Ui.wrap(), 0, 10, 0, 0));
    }

    private void removeOverlay() {
        // Works from a local copy. A removeView failure is ignored, because the fields are reset
        // either way so a later show can build a new overlay.
        LinearLayout view = overlay;
        if (view == null) return;
        try { windows.removeView(view); } catch (Exception ignored) {}
        overlay = null;
        panel = null;
        bubble = null;
        // Collapses the panel, so a re-created bubble starts closed.
        expanded = false;
    }

    /** Arrastrar mueve la burbuja; soltarla sin moverla la despliega o la recoge. */
    private void drag() {
        // Any movement within the touch slop still counts as a tap.
        final int slop = ViewConfiguration.get(this).getScaledTouchSlop();
        bubble.setOnTouchListener(new View.OnTouchListener() {
            float downX, downY;
            int startX, startY;
            boolean moved;

            @Override public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX(); downY = event.getRawY();
                        // Positions are captured at touch-down, so each move applies its total
                        // offset from where the bubble started.
                        startX = place.x; startY = place.y; moved = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Once set, `moved` stays true until the next ACTION_DOWN, so a drag never
                        // ends as a tap.
                        if (Math.abs(event.getRawX() - downX) > slop
                                || Math.abs(event.getRawY() - downY) > slop) moved = true;
                        if (moved && overlay != null) {
                            DisplayMetrics screen = getResources().getDisplayMetrics();
                            // At density 3 on a 1080px-wide screen, 56dp is 168px, so x stays
                            // within 0–912. y stays between 24dp and the height minus 120dp.
                            place.x = Math.max(0, Math.min(screen.widthPixels - Ui.dp(56),
                                    startX + (int) (event.getRawX() - downX)));
                            place.y = Math.max(Ui.dp(24), Math.min(screen.heightPixels - Ui.dp(120),
                                    startY + (int) (event.getRawY() - downY)));
                            try { windows.updateViewLayout(overlay, place); } catch (Exception ignored) {}
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (moved) {
                            // The position is saved only when a drag ends, not on every move.
                            getSharedPreferences("voz", MODE_PRIVATE).edit()
                                    .putInt("burbuja.x", place.x).putInt("burbuja.y", place.y).apply();
                        } else if (overlay != null) {
                            expanded = !expanded;
                            panel.setVisibility(expanded ? View.VISIBLE : View.GONE);
                            // Clearing the tag makes fillPanel() rebuild even though its signature
                            // has not changed, since the panel may have been hidden while state
                            // changed.
                            panel.setTag(null);
                            render();
                        }
                        return true;
                }
                // Returning false leaves other actions, such as cancel, unconsumed.
                return false;
            }
        });
    }

    /** El indicador: el logo de Chavito Games con un aro que se ilumina cuando alguien habla
     *  y un punto rojo si el micrófono está silenciado. */
    private static final class Bubble extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Bitmap logo;
        boolean speaking;
        boolean muted;
        int count;

        Bubble(Context context) {
            super(context);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 4 decodes the logo at a quarter of its width and height. If decoding
            // fails, logo is null and onDraw skips it.
            options.inSampleSize = 4;
            logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.brand_icon, options);
            setContentDescription("Llamada de Chavito Games");
        }

        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            // For a 56dp view at density 3 (168px), the ring radius is 84px. The inner fill is
            // 75px while speaking and 79.5px otherwise, leaving a thicker colored rim when someone
            // talks.
            float ring = Math.min(width, height) / 2f;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(speaking ? Ui.GOLD : Ui.STROKE);
            canvas.drawCircle(width / 2f, height / 2f, ring, paint);
            paint.setColor(Ui.INK);
            canvas.drawCircle(width / 2f, height / 2f, ring - Ui.dp(speaking ? 3 : 1.5f), paint);

            if (logo != null) {
                float inset = Ui.dp(7);
                // The logo is scaled into the view bounds inset by 7dp on each side, drawn over
                // the inner fill.
                canvas.drawBitmap(logo, null, new RectF(inset, inset, width - inset, height - inset), paint);
            }
            if (muted) {
                float radius = Ui.dp(7);
                paint.setColor(Ui.INK);
                // The mute dot sits in the top-right corner. An ink circle 1.5dp larger is drawn
                // first so the red dot has a border.
                canvas.drawCircle(width - radius, radius, radius + Ui.dp(1.5f), paint);
                paint.setColor(Ui.DANGER);
                canvas.drawCircle(width - radius, radius, radius, paint);
            }
        }
    }
}
