/*
 * Runs a lobby voice call as a mesh of WebRTC audio connections, one per other member. `start`
 * joins through the Hub, fetches ICE servers, builds one microphone track and starts the "llamada"
 * thread. That thread sends heartbeats, polls for lobby state and signals, and feeds them to
 * `applyLobby` (which creates and closes one `Link` per remote peer) and `receive` (which applies
 * offers, answers and ICE candidates). `tend` restarts stalled links, and `measure` reads stats
 * for speaking indicators. Shared call state is guarded by locking on this instance. Listeners are
 * notified on the UI thread and reread `snapshot()`. `stop` tears everything down and can be
 * followed by a new `start`.
 */
package com.garreza.market;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.ContinualGatheringPolicy;
import org.webrtc.PeerConnection.IceConnectionState;
import org.webrtc.PeerConnection.IceGatheringState;
import org.webrtc.PeerConnection.PeerConnectionState;
import org.webrtc.PeerConnection.RTCConfiguration;
import org.webrtc.PeerConnection.SdpSemantics;
import org.webrtc.PeerConnection.SignalingState;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescription.Type;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Llamadas del lobby por WebRTC en malla: cada dispositivo mantiene una conexión de audio
 * contra cada integrante (máximo 8 en total). La señalización pasa por el Hub; el audio va
 * entre los dispositivos.
 */
final class VoiceCall {

    /** Un integrante tal como lo muestra la sala de voz. */
    static final class Peer {
        /**
         * Defaults only matter for entries that leave a field unset; `applyLobby` itself falls
         * back to "Jugador" when the server sends no name.
         */
        String peerId = "", userId = "", name = "Jugador";
        boolean self, muted, speaking, connected;
        /** Volumen elegido por el cliente para esta integrante (0 a 2, 1 por defecto). */
        double volume = 1.0;
    }

    /**
     * Static, so every VoiceCall shares one engine; both fields are assigned only inside the
     * synchronized `factory` method.
     */
    private static PeerConnectionFactory factory;
    private static AudioDeviceModule audioModule;

    /**
     * The app supplies the Hub client, the UI-thread poster (`ui`) and the background executor
     * (`io`) used below.
     */
    private final App app;
    /**
     * Holds per-user volumes under the key "vol." plus the user id, so a volume survives across
     * calls.
     */
    private final SharedPreferences volumes;
    /**
     * Copy-on-write lets `changed()` iterate on the UI thread while listeners are added or removed
     * from elsewhere.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by remote peer id and guarded by this instance's lock; readers copy the values before
     * doing any native work.
     */
    private final Map<String, Link> links = new LinkedHashMap<>();
    /**
     * A single thread posts outgoing signals, so an offer and its ICE candidates reach the Hub in
     * the order they were queued.
     */
    private final ExecutorService signals = Executors.newSingleThreadExecutor();

    /**
     * Volatile because the loop thread, WebRTC callbacks and the UI read these flags without
     * taking the lock; `heartbeatDue` cuts the loop's wait short.
     */
    private volatile boolean active, muted, deafened, heartbeatDue;
    /**
     * The run loop keeps going only while this field still points at its own thread, so clearing
     * or replacing it retires an old loop.
     */
    private volatile Thread loop;
    private volatile String peer;    // null: fuera de llamada
    private String lobbyId = "", lobbyName = "", message = "Fuera de llamada";
    /**
     * Poll position sent as "after"; reset to 0 on each start and replaced by whatever cursor each
     * poll returns.
     */
    private long cursor;
    /**
     * Local microphone level taken from "media-source" stats; above 0.02 counts as speaking.
     */
    private double selfLevel;
    private List<Peer> roster = new ArrayList<>();
    private List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    private AudioTrack microphone;
    private AudioSource source;

    /**
     * Volumes live in a private preferences file named "voz", separate from other app settings.
     */
    VoiceCall(App app) {
        this.app = app;
        this.volumes = app.getSharedPreferences("voz", Context.MODE_PRIVATE);
    }

    /** Avisa de cada cambio; el oyente relee {@link #snapshot()}. */
    void listen(Runnable listener) { listeners.add(listener); }
    void unlisten(Runnable listener) { listeners.remove(listener); }

    /**
     * Listeners run on the UI thread through `app.ui`, so callers on the loop or WebRTC threads
     * can call this directly.
     */
    private void changed() { app.ui(() -> { for (Runnable listener : listeners) listener.run(); }); }

    boolean active() { return active; }
    boolean muted() { return muted; }
    boolean deafened() { return deafened; }

    /** La fábrica (y el motor de audio WebRTC) se crean una sola vez por proceso. */
    private static synchronized PeerConnectionFactory factory(Context context) {
        // `initialize` must run before the builder creates a factory. The audio module, with
        // hardware echo cancellation and noise suppression, is passed to the factory so every
        // connection uses the same device module.
        if (factory == null) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext()).createInitializationOptions());
            audioModule = JavaAudioDeviceModule.builder(context.getApplicationContext())
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule();
            factory = PeerConnectionFactory.builder().setAudioDeviceModule(audioModule).createPeerConnectionFactory();
        }
        return factory;
    }

    // ---------------- entrar y salir ----------------

    void start(String lobby, boolean takeOff) throws Exception {
        // Refuses before any Hub request, so a second start never opens a second server-side peer.
        if (active) throw new Hub.Error(0, "Ya estás en una llamada. Salí antes de entrar a otra.");
        setMessage("Entrando a la llamada…");
        // Kept outside the try so the catch can tell whether the server already opened a peer that
        // has to be released.
        String openedPeer = null;
        try {
            JSONObject joined = app.hub.post("social/voice/join",
                new JSONObject().put("lobby", lobby).put("replace", takeOff));
            openedPeer = joined.optString("peer");
            // An empty peer id is treated as failure; the catch then sees it is empty and skips
            // the leave request.
            if (openedPeer.isEmpty()) throw new Hub.Error(0, "El servidor no abrió la llamada.");
            // ICE servers are fetched before any media objects exist, so a failure here only needs
            // the server-side leave.
            List<PeerConnection.IceServer> ice = parseIce(app.hub.get("social/voice/ice?peer=" + Uri.encode(openedPeer)));

            PeerConnectionFactory engine = factory(app);
            MediaConstraints audioRules = new MediaConstraints();
            // Each of the four audio processing constraints is added as mandatory with value
            // "true".
            for (String rule : new String[]{"googEchoCancellation", "googNoiseSuppression", "googAutoGainControl", "googHighpassFilter"})
                audioRules.mandatory.add(new MediaConstraints.KeyValuePair(rule, "true"));
            AudioSource micSource = engine.createAudioSource(audioRules);
            AudioTrack mic = engine.createAudioTrack("microfono", micSource);
            mic.setEnabled(true);

            // All call state is published in one locked block, so `snapshot` and `applyLobby`
            // never see a half-started call.
            synchronized (this) {
                microphone = mic; source = micSource; iceServers = ice;
                peer = openedPeer; lobbyId = lobby; cursor = 0;
                muted = false; deafened = false; active = true; message = "";
            }
            // Must come after the block above: `applyLobby` returns early unless `active`, `peer`
            // and `microphone` are already set.
            applyLobby(joined.optJSONObject("lobby"));  // ya crea los enlaces contra quienes estaban
            // `loop` is assigned before `start()` so the thread's first identity check in `run`
            // passes.
            loop = new Thread(this::run, "llamada");
            loop.start();
            changed();
        } catch (Exception error) {
            // Only when the call never became active is the server peer released here,
            // synchronously on the caller's thread; if the state was already published, it is left
            // for `stop`.
            if (openedPeer != null && !openedPeer.isEmpty() && !active) leaveQuietly(openedPeer);
            if (!active) setMessage("Fuera de llamada");
            throw error;
        }
    }

    /**
     * Errors are swallowed so cleanup paths never throw.
     */
    private void leaveQuietly(String openedPeer) {
        try { app.hub.post("social/voice/leave", new JSONObject().put("peer", openedPeer)); }
        catch (Exception ignored) { }
    }

    /** Corta la llamada y libera todos los recursos nativos. */
    void stop(String note) {
        String openedPeer;
        List<Link> closing;
        AudioTrack mic;
        AudioSource micSource;
        synchronized (this) {
            // When already stopped, only the note is recorded, so repeated stop calls (from the UI
            // and from the loop) are harmless.
            if (!active && peer == null) { if (note != null) message = note; return; }
            openedPeer = peer;
            // Resources are taken out under the lock and disposed after it is released, so the
            // slow native calls run without holding it.
            closing = new ArrayList<>(links.values());
            mic = microphone; micSource = source;
            links.clear();
            roster = new ArrayList<>();
            active = false; peer = null; microphone = null; source = null;
            message = note == null ? "Fuera de llamada" : note;
        }
        // Clearing `loop` first makes the run thread see it is no longer current; the interrupt
        // wakes it from its sleep.
        Thread running = loop; loop = null;
        if (running != null) running.interrupt();
        // Connections are closed before the microphone track they send is disposed.
        for (Link link : closing) close(link);
        if (mic != null) try { mic.dispose(); } catch (Exception ignored) { }
        if (micSource != null) try { micSource.dispose(); } catch (Exception ignored) { }
        // The leave request goes to `app.io`, so `stop` never waits on the network, even when the
        // loop thread itself calls it.
        if (openedPeer != null) app.io.execute(() -> leaveQuietly(openedPeer));
        changed();
    }

    private static void close(Link link) {
        // `pc` is nulled before disposal, so `receive`, `measure`, `flush` and `onIceCandidate`,
        // which check for null, skip a link being closed.
        PeerConnection connection = link.pc;
        link.pc = null;
        if (connection != null) {
            try { connection.dispose(); } catch (Exception error) { Log.w(App.TAG, "Voz: al cerrar con " + link.name + ": " + error); }
        }
    }

    void setMuted(boolean value) {
        muted = value;
        AudioTrack mic = microphone;
        // Muting disables the shared track rather than removing it, so no renegotiation is needed.
        if (mic != null) mic.setEnabled(!value);
        heartbeatDue = true;            // el próximo latido avisa el silencio enseguida
        Thread running = loop;
        // The interrupt ends the current 400 ms sleep; the wait loop then exits on `heartbeatDue`,
        // so the new muted flag is posted on the next iteration.
        if (running != null) running.interrupt();
        changed();
    }

    void setDeafened(boolean value) {
        // `link.volume` is left untouched, so undeafening restores each member's own volume
        // through `applyVolume`.
        deafened = value;
        List<Link> links;
        synchronized (this) { links = new ArrayList<>(this.links.values()); }
        for (Link link : links) applyVolume(link);
        changed();
    }

    /** Volumen personal de una integrante, recordado por usuario. */
    void setPeerVolume(String userId, double value) {
        // Example: 3.5 becomes 2 and -1 becomes 0.
        double clamped = Math.max(0, Math.min(2, value));
        // Saved even when no link exists yet, so a member who joins later starts at this volume in
        // `applyLobby`.
        volumes.edit().putFloat("vol." + userId, (float) clamped).apply();
        List<Link> links;
        synchronized (this) { links = new ArrayList<>(this.links.values()); }
        // Every link of that user is updated, since one user can appear under more than one peer
        // id.
        for (Link link : links) if (link.userId.equals(userId)) { link.volume = clamped; applyVolume(link); }
        changed();
    }

    private void applyVolume(Link link) {
        AudioTrack remote = link.remote;
        // `remote` is null until `onAddTrack`, which calls this again; deafened forces 0 without
        // touching `link.volume`.
        if (remote != null) try { remote.setVolume(deafened ? 0 : link.volume); } catch (Exception ignored) { }
    }

    /** Lo que la página se lleva a pintar: jamás señales ni enlaces. */
    synchronized Snapshot snapshot() {
        // Returns copies of every roster entry, so the UI never holds or mutates the live roster.
        Snapshot result = new Snapshot();
        result.active = active;
        result.muted = muted;
        result.deafened = deafened;
        result.lobbyId = lobbyId;
        result.lobbyName = lobbyName;
        // Outside a call only the flags and the message are filled in, and the peer list stays
        // empty.
        if (!active) { result.message = message; return result; }
        int others = 0;
        for (Peer listed : roster) {
            Peer copy = new Peer();
            copy.peerId = listed.peerId; copy.userId = listed.userId; copy.name = listed.name;
            copy.self = listed.self; copy.muted = listed.muted;
            if (listed.self) {
                // The local muted flag wins over the server's copy, so one's own mute shows at
                // once, before the next heartbeat.
                copy.muted = muted;
                copy.connected = true;
                copy.speaking = !muted && selfLevel > 0.02;
            } else {
                others++;
                Link link = links.get(listed.peerId);
                if (link != null) {
                    copy.connected = link.state == PeerConnectionState.CONNECTED;
                    // A remote member counts as speaking only when connected, not deafened, not
                    // muted by the server and above 0.02. For example, level 0.05 while deafened
                    // shows as silent.
                    copy.speaking = copy.connected && !deafened && !listed.muted && link.level > 0.02;
                    copy.volume = link.volume;
                    if (copy.connected) result.connected++;
                }
            }
            result.peers.add(copy);
        }
        // An explicit message wins. Otherwise: no others gives "Solo en voz"; with two others and
        // one CONNECTED, `connected` is 1, giving "En llamada"; none connected gives "Conectando
        // audio…".
        result.message = !message.isEmpty() ? message
            : others == 0 ? "Solo en voz · invitá a un amigo"
            : result.connected > 0 ? "En llamada" : "Conectando audio…";
        return result;
    }

    private void setMessage(String text) {
        // Null becomes the empty string, which lets `snapshot` derive the status text.
        synchronized (this) { message = text == null ? "" : text; }
        changed();
    }

    // ---------------- ICE que entrega el Hub ----------------

    private static List<PeerConnection.IceServer> parseIce(JSONObject payload) {
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        // A payload without "iceServers" yields an empty list, and connections are then configured
        // with no ICE servers.
        JSONArray list = payload.optJSONArray("iceServers");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject raw = list.optJSONObject(i);
            if (raw == null) continue;
            List<String> urls = new ArrayList<>();
            JSONArray many = raw.optJSONArray("urls");
            // "urls" may be an array or a single string; any other form leaves the list empty and
            // the entry is skipped.
            if (many != null) for (int j = 0; j < many.length(); j++) urls.add(many.optString(j));
            else if (!raw.optString("urls").isEmpty()) urls.add(raw.optString("urls"));
            // Drops addresses longer than 200 characters or not starting with stun:, turn: or
            // turns:. For example, ["stun:a", "http:b"] keeps only "stun:a".
            urls.removeIf(address -> address.length() > 200
                || !(address.startsWith("stun:") || address.startsWith("turn:") || address.startsWith("turns:")));
            if (urls.isEmpty()) continue;
            servers.add(PeerConnection.IceServer.builder(urls)
                .setUsername(raw.optString("username"))
                .setPassword(raw.optString("credential"))
                .createIceServer());
        }
        return servers;
    }

    private RTCConfiguration configuration() {
        // Reads `iceServers` directly; callers invoke it under the lock (`applyLobby`) or after a
        // refresh (`run`).
        RTCConfiguration config = new RTCConfiguration(iceServers);
        config.sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        // Una red que cambia en el medio del lobby se remienda sola.
        config.continualGatheringPolicy = ContinualGatheringPolicy.GATHER_CONTINUALLY;
        return config;
    }

    // ---------------- el ciclo: latir y recoger señales ----------------

    private void run() {
        // Starts at now because `start` just fetched ICE servers; `lastBeat` at 0 forces a
        // heartbeat on the first pass.
        long iceFetched = System.currentTimeMillis();
        long lastBeat = 0, lastMeasure = 0;
        int failures = 0;
        while (loop == Thread.currentThread()) {
            String myPeer = peer;
            if (myPeer == null) break;
            try {
                // A heartbeat goes out every 9 seconds, or at once when `setMuted` marked one as
                // due.
                if (heartbeatDue || System.currentTimeMillis() - lastBeat > 9000) {
                    heartbeatDue = false;
                    app.hub.post("social/voice/heartbeat", new JSONObject().put("peer", myPeer).put("muted", muted));
                    lastBeat = System.currentTimeMillis();
                }
                JSONObject batch = app.hub.get("social/voice/poll?peer=" + Uri.encode(myPeer) + "&after=" + cursor);
                // A stop or restart during the request makes this thread drop the batch instead of
                // applying stale state.
                if (loop != Thread.currentThread()) return;
                failures = 0;
                // A response without "cursor" keeps the old position, so the next poll asks for
                // the same range again.
                cursor = batch.optLong("cursor", cursor);
                applyLobby(batch.optJSONObject("lobby"));
                JSONArray signals = batch.optJSONArray("signals");
                for (int i = 0; signals != null && i < signals.length(); i++) {
                    // Each signal is handled on its own, so one malformed signal does not discard
                    // the rest of the batch.
                    try { receive(signals.optJSONObject(i)); }
                    catch (Exception error) { Log.w(App.TAG, "Voz: señal descartada: " + error); }
                }
                tend();
                // After 50 minutes, fresh ICE servers are fetched and pushed to every live
                // connection; links created later pick them up through `configuration()`.
                if (System.currentTimeMillis() - iceFetched > 50 * 60_000L) {
                    List<PeerConnection.IceServer> fresh = parseIce(app.hub.get("social/voice/ice?peer=" + Uri.encode(myPeer)));
                    List<Link> alive;
                    synchronized (this) { iceServers = fresh; alive = new ArrayList<>(links.values()); }
                    for (Link link : alive) {
                        PeerConnection connection = link.pc;
                        if (connection != null) connection.setConfiguration(configuration());
                    }
                    iceFetched = System.currentTimeMillis();
                }
                // Only the reconnect message is cleared here, so notes set elsewhere stay visible.
                synchronized (this) { if (message.equals("Reconectando la llamada…")) message = ""; }
                changed();
            } catch (Hub.Error error) {
                if (loop != Thread.currentThread()) return;
                // 401/403/409 terminan la llamada; otros cortes se reintentan hasta cinco veces.
                if (error.status == 401 || error.status == 403 || error.status == 409 || ++failures >= 5) {
                    Log.w(App.TAG, "Voz: la llamada terminó (" + error.status + "): " + error.getMessage());
                    stop("Se cortó la conexión. Podés volver a entrar.");
                    return;
                }
                setMessage("Reconectando la llamada…");
            } catch (Exception error) {
                Log.e(App.TAG, "Voz: error en el ciclo de la llamada", error);
                // Non-Hub errors count toward the same limit of five but do not show the reconnect
                // message.
                if (++failures >= 5) { stop("Se cortó la conexión. Podés volver a entrar."); return; }
            }
            // Waits up to three 400 ms sleeps (about 1.2 s) between polls. The wait ends early
            // when a heartbeat is due or the loop is replaced, and levels are measured at most
            // every 350 ms.
            for (int i = 0; i < 3 && loop == Thread.currentThread() && !heartbeatDue; i++) {
                try { Thread.sleep(400); } catch (InterruptedException interrupted) {
                    // An interrupt while still current only cuts the sleep short; the loop
                    // condition then decides whether to keep waiting.
                    if (loop != Thread.currentThread()) return;
                }
                if (System.currentTimeMillis() - lastMeasure > 350) {
                    lastMeasure = System.currentTimeMillis();
                    measure();
                }
            }
        }
    }

    // ---------------- el roster y los enlaces ----------------

    private void applyLobby(JSONObject state) {
        // Called with the initial state from `start` and with each poll's state; a null state
        // leaves roster and links untouched.
        if (state == null) return;
        List<Link> fresh = new ArrayList<>();
        List<Link> dropped = new ArrayList<>();
        AudioTrack mic;
        RTCConfiguration config;
        synchronized (this) {
            // Ignored once the call is stopped, so a late poll cannot create links after `stop`
            // cleared them.
            if (!active || peer == null || microphone == null) return;
            lobbyName = state.optString("name", lobbyName);
            List<Peer> next = new ArrayList<>();
            Set<String> keep = new HashSet<>();
            JSONArray peers = state.optJSONArray("peers");
            for (int i = 0; peers != null && i < peers.length(); i++) {
                JSONObject entry = peers.optJSONObject(i);
                // Entries without an id are skipped, so they neither appear in the roster nor keep
                // a link alive.
                if (entry == null || entry.optString("id").isEmpty()) continue;
                Peer item = new Peer();
                item.peerId = entry.optString("id");
                item.userId = entry.optString("user_id");
                item.name = entry.optString("name", "Jugador");
                item.muted = entry.optBoolean("muted");
                item.self = item.peerId.equals(peer);
                if (item.self) { next.add(0, item); continue; }   // uno mismo arriba
                next.add(item);
                keep.add(item.peerId);
                Link link = links.get(item.peerId);
                if (link != null) {
                    link.remoteMuted = item.muted;               // espejo decorativo, nunca autoridad
                    link.name = item.name;
                } else if (links.size() < 7) {   // sala llena vista como recién llegado: se reintenta al vaciarse un cupo
                    Link created = new Link();
                    created.peerId = item.peerId; created.userId = item.userId; created.name = item.name;
                    // Both sides compare the same two ids, so exactly one of them offers. For
                    // example, between "a1" and "b2" the "a1" side offers.
                    created.offerer = peer.compareTo(item.peerId) < 0;   // un solo lado ofrece por pareja
                    created.volume = volumes.getFloat("vol." + item.userId, 1f);
                    links.put(item.peerId, created);
                    fresh.add(created);
                }
            }
            // Any link whose peer is no longer listed is removed; a state with no "peers" array
            // drops every link.
            for (String id : new ArrayList<>(links.keySet()))
                if (!keep.contains(id)) dropped.add(links.remove(id));
            roster = next;
            mic = microphone;
            config = configuration();
        }
        for (Link link : dropped) close(link);
        // Native connections are created outside the lock, using the configuration and track
        // captured inside it.
        for (Link link : fresh) {
            try {
                PeerConnection connection = factory(app).createPeerConnection(config, new Events(link));
                if (connection == null) throw new IllegalStateException("sin conexión");
                link.pc = connection;
                connection.addTrack(mic, Collections.singletonList("voz"));
            } catch (Exception error) {
                Log.e(App.TAG, "Voz: no se pudo crear la conexión con " + link.name, error);
                // On failure the link leaves the map, so the next poll that still lists the peer
                // tries to create it again.
                synchronized (this) { links.remove(link.peerId); }
                close(link);
                continue;
            }
            if (link.offerer) negotiate(link, false);   // con el micrófono adentro, así sale la sección de audio en la oferta
        }
    }

    /**
     * Only the offerer negotiates, and only from STABLE. The `makingOffer` check under the lock
     * keeps `tend` and `onRenegotiationNeeded` from starting two offers at once.
     */
    private void negotiate(Link link, boolean restartIce) {
        PeerConnection connection = link.pc;
        if (!active || connection == null || !link.offerer
            || connection.signalingState() != SignalingState.STABLE) return;
        synchronized (this) {
            if (link.makingOffer) return;
            link.makingOffer = true;
        }
        MediaConstraints rules = new MediaConstraints();
        rules.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        // `restartIce`, requested by `tend`, asks for new ICE credentials so a broken path can be
        // rebuilt without closing the connection.
        if (restartIce) rules.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        connection.createOffer(new Sdp("oferta a " + link.name) {
            @Override public void onCreateSuccess(SessionDescription offer) {
                connection.setLocalDescription(new Sdp("descripción propia") {
                    @Override public void onSetSuccess() {
                        // `makingOffer` is cleared on every outcome: after the local description
                        // is set, or in either failure callback.
                        link.makingOffer = false;
                        signal(link.peerId, "offer", description("offer", offer.description));
                    }
                    @Override public void onSetFailure(String error) { link.makingOffer = false; super.onSetFailure(error); }
                }, offer);
            }
            @Override public void onCreateFailure(String error) { link.makingOffer = false; super.onCreateFailure(error); }
        }, rules);
    }

    private static JSONObject description(String type, String sdp) {
        // If building the object fails, an empty object is returned; the receiver then sees an
        // empty sdp and drops it at the "v=0" check.
        try { return new JSONObject().put("type", type).put("sdp", sdp); } catch (Exception e) { return new JSONObject(); }
    }

    /** Se envía en orden y fuera del ciclo, por un único hilo. */
    private void signal(String to, String kind, JSONObject data) {
        // The peer id is captured when the signal is queued, and nothing is queued outside a call.
        // Failed posts are logged, not retried.
        String myPeer = peer;
        if (myPeer == null || !active) return;
        signals.execute(() -> {
            try {
                app.hub.post("social/voice/signal",
                    new JSONObject().put("peer", myPeer).put("to", to).put("kind", kind).put("data", data));
            } catch (Exception error) {
                Log.w(App.TAG, "Voz: no se pudo enviar la señal «" + kind + "»: " + error.getMessage());
            }
        });
    }

    /** Solo recibe señales de quien está en la llamada; lo demás ni se procesa. */
    private void receive(JSONObject signal) {
        if (signal == null) return;
        String sender = signal.optString("sender"), kind = signal.optString("kind");
        JSONObject data = signal.optJSONObject("data");
        Link link;
        // Signals from senders without a link, or whose connection is already closed, are dropped.
        synchronized (this) { link = links.get(sender); }
        if (link == null || data == null || link.pc == null) return;
        PeerConnection connection = link.pc;
        switch (kind) {
            case "offer" -> {
                String sdp = data.optString("sdp");
                if (!sdp.startsWith("v=0")) return;
                // En un choque de ofertas, el lado que ofrece ignora la oferta ajena.
                if (link.offerer && (link.makingOffer || connection.signalingState() != SignalingState.STABLE)) return;
                connection.setRemoteDescription(new Sdp("oferta de " + link.name) {
                    @Override public void onSetSuccess() {
                        // Candidates queued before the remote description existed are applied
                        // before the answer is created.
                        flush(link);
                        connection.createAnswer(new Sdp("respuesta a " + link.name) {
                            @Override public void onCreateSuccess(SessionDescription answer) {
                                connection.setLocalDescription(new Sdp("descripción propia") {
                                    @Override public void onSetSuccess() { signal(link.peerId, "answer", description("answer", answer.description)); }
                                }, answer);
                            }
                        }, new MediaConstraints());
                    }
                }, new SessionDescription(Type.OFFER, sdp));
            }
            case "answer" -> {
                String sdp = data.optString("sdp");
                // Answers are accepted only while a local offer is pending, so duplicate or late
                // answers are ignored.
                if (!sdp.startsWith("v=0") || connection.signalingState() != SignalingState.HAVE_LOCAL_OFFER) return;
                connection.setRemoteDescription(new Sdp("respuesta de " + link.name) {
                    @Override public void onSetSuccess() { flush(link); }
                }, new SessionDescription(Type.ANSWER, sdp));
            }
            case "ice" -> {
                String candidate = data.optString("candidate");
                if (candidate.isEmpty()) return;
                // Without "sdpMid" or "sdpMLineIndex" the candidate defaults to mid "0" and index
                // 0.
                IceCandidate ice = new IceCandidate(data.optString("sdpMid", "0"), data.optInt("sdpMLineIndex", 0), candidate);
                synchronized (this) {
                    // Until a remote description is set, candidates are queued, with at most 100
                    // kept; further ones are dropped.
                    if (!link.hasRemote) { if (link.pending.size() < 100) link.pending.add(ice); return; }
                }
                connection.addIceCandidate(ice);
            }
            default -> { /* tipo desconocido: se ignora */ }
        }
    }

    private void flush(Link link) {
        List<IceCandidate> queued;
        // The flag is set and the queue drained under the same lock as `receive`'s check, so a
        // concurrent candidate either lands in the queue before the drain or is added directly.
        synchronized (this) { link.hasRemote = true; queued = new ArrayList<>(link.pending); link.pending.clear(); }
        PeerConnection connection = link.pc;
        if (connection != null) for (IceCandidate candidate : queued) connection.addIceCandidate(candidate);
    }

    /** Si un enlace se cae, ICE se remienda solo; cuando no alcanza, la negociación se reinicia. */
    private void tend() {
        // Only the offerer retries, at most three times per link. `onConnectionChange` resets the
        // count to 0 when the link connects.
        List<Link> stuck = new ArrayList<>();
        synchronized (this) {
            for (Link link : links.values()) {
                if (!link.offerer || link.retries >= 3 || link.pc == null) continue;
                long age = System.currentTimeMillis() - link.since;
                // FAILED retries at once, DISCONNECTED after 8 seconds, NEW or CONNECTING after 25
                // seconds. For example, 26 s in CONNECTING gives retry 1 with an ICE restart.
                if (link.state == PeerConnectionState.FAILED
                    || (link.state == PeerConnectionState.DISCONNECTED && age > 8000)
                    || ((link.state == PeerConnectionState.NEW || link.state == PeerConnectionState.CONNECTING) && age > 25000)) {
                    link.retries++;
                    // Resetting `since` makes the next retry wait the full interval again.
                    link.since = System.currentTimeMillis();
                    stuck.add(link);
                }
            }
        }
        for (Link link : stuck) {
            Log.i(App.TAG, "Voz: reintento " + link.retries + " con " + link.name);
            negotiate(link, true);
        }
    }

    private void measure() {
        List<Link> links;
        synchronized (this) { links = new ArrayList<>(this.links.values()); }
        // With no links the own level drops to 0, so oneself never shows as speaking when alone.
        if (links.isEmpty()) { selfLevel = 0; return; }
        boolean collectedSelf = false;
        for (Link link : links) {
            PeerConnection connection = link.pc;
            // Links that are not connected are reset to level 0 without asking for stats.
            if (connection == null || link.state != PeerConnectionState.CONNECTED) { link.level = 0; continue; }
            try {
                // Only the first connected link reports the local level, since every connection
                // sends the same microphone track.
                boolean mine = !collectedSelf;
                connection.getStats(report -> {
                    double got = 0, mineLevel = -1;
                    for (RTCStats entry : report.getStatsMap().values()) {
                        Map<String, Object> stats = entry.getMembers();
                        if (!"audio".equals(stats.get("kind")) || !(stats.get("audioLevel") instanceof Number)) continue;
                        // The loudest "inbound-rtp" audio entry becomes the link's level;
                        // "media-source" gives the local microphone level.
                        if ("inbound-rtp".equals(entry.getType())) got = Math.max(got, ((Number) stats.get("audioLevel")).doubleValue());
                        else if ("media-source".equals(entry.getType())) mineLevel = ((Number) stats.get("audioLevel")).doubleValue();
                    }
                    boolean was = link.level > 0.02, wasMine = selfLevel > 0.02;
                    link.level = got;
                    if (mine && mineLevel >= 0) selfLevel = mineLevel;
                    // Listeners are notified only when a level crosses 0.02, not on every
                    // measurement.
                    if (was != link.level > 0.02 || wasMine != selfLevel > 0.02) changed();
                });
            } catch (Exception ignored) { }
            collectedSelf = true;
        }
    }

    /** Estado de la llamada para mostrar. */
    static final class Snapshot {
        /**
         * The defaults match what `snapshot` returns outside a call.
         */
        String lobbyId = "", lobbyName = "", message = "Fuera de llamada";
        boolean active, muted, deafened;
        /**
         * Counts only remote links in CONNECTED; oneself is not included.
         */
        int connected;
        List<Peer> peers = new ArrayList<>();
    }

    /** Observador que solo registra fallos; las subclases atienden los éxitos. */
    private static class Sdp implements SdpObserver {
        /**
         * Label placed in the failure log lines to identify which SDP step failed.
         */
        final String what;
        Sdp(String what) { this.what = what; }
        @Override public void onCreateSuccess(SessionDescription description) { /* lo usa la subclase */ }
        @Override public void onSetSuccess() { /* lo usa la subclase */ }
        @Override public void onCreateFailure(String error) { Log.w(App.TAG, "Voz: no se pudo crear la " + what + ": " + error); }
        @Override public void onSetFailure(String error) { Log.w(App.TAG, "Voz: no se pudo fijar la " + what + ": " + error); }
    }

    /**
     * One per remote peer. `pc` and `remote` belong to the link, and `pc` becomes null once it is
     * closed.
     */
    private static final class Link {
        String peerId = "", userId = "", name = "";
        boolean offerer, hasRemote, makingOffer, remoteMuted;
        int retries;
        PeerConnectionState state = PeerConnectionState.NEW;
        /**
         * Time of the last connection-state change or retry; `tend` measures the stall intervals
         * from it.
         */
        long since = System.currentTimeMillis();
        double volume = 1.0, level;
        final List<IceCandidate> pending = new ArrayList<>();
        PeerConnection pc;
        AudioTrack remote;
    }

    /**
     * Observer for a single link, so every callback knows which peer it concerns.
     */
    private final class Events implements PeerConnection.Observer {
        final Link link;
        Events(Link link) { this.link = link; }

        @Override public void onIceCandidate(IceCandidate candidate) {
            // Candidates gathered after the link was closed are not sent.
            if (candidate != null && link.pc != null)
                try {
                    signal(link.peerId, "ice", new JSONObject()
                        .put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex));
                } catch (Exception ignored) { }
        }
        @Override public void onConnectionChange(PeerConnectionState state) {
            synchronized (VoiceCall.this) {
                // Written under the lock because `tend` and `snapshot` read `state` and `since`
                // under it.
                link.state = state; link.since = System.currentTimeMillis();
                if (state == PeerConnectionState.CONNECTED) link.retries = 0;
            }
            Log.i(App.TAG, "Voz: " + link.name + " " + state);
            changed();
        }
        @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            // The volume is applied as soon as the track appears, so deafen and per-member volume
            // also hold for tracks that arrive late.
            if (receiver.track() instanceof AudioTrack audio) { link.remote = audio; applyVolume(link); }
        }
        /**
         * Repeated requests are absorbed by `negotiate`'s STABLE and `makingOffer` checks.
         */
        @Override public void onRenegotiationNeeded() { if (link.offerer) negotiate(link, false); }
        @Override public void onSignalingChange(SignalingState state) { }
        @Override public void onIceConnectionChange(IceConnectionState state) { }
        @Override public void onIceConnectionReceivingChange(boolean receiving) { }
        @Override public void onIceGatheringChange(IceGatheringState state) { }
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) { }
        @Override public void onAddStream(MediaStream stream) { }
        @Override public void onRemoveStream(MediaStream stream) { }
        @Override public void onDataChannel(DataChannel channel) { }
    }
}
