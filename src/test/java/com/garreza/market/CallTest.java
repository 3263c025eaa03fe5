/*
 * Drives the lobby voice call end to end. Two Device sessions befriend each other and share a
 * lobby over the hub's HTTP API, then the app signs in as the first account and joins the call.
 * The second device plays the remote peer by hand: it reads the app's signals through voice/poll
 * and posts back an answer and an ICE candidate, so the app reaches the connected state without
 * real audio. Later tests reach into VoiceCall by reflection (its links map, each link's pending
 * list, receive and parseIce) to check the signalling rules directly.
 */
package com.garreza.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Jobs 15 to 17: the lobby's voice call, in the app, in its notification and in the bubble. */
@RunWith(RobolectricTestRunner.class)
public class CallTest extends AppTest {
    /**
     * Both devices are created in lobby(); the app signs in under the same name as ana, so ana
     * also acts as the account's other device.
     */
    private Device ana, beto;
    private String lobby;

    /** Ana and Beto are friends in the lobby "Sala"; the app signs in as Ana. */
    private void lobby() throws Exception {
        ana = new Device(hub.address(), "Ana");
        beto = new Device(hub.address(), "Beto");
        ana.post("social/friends/request", new JSONObject().put("target", beto.id));
        beto.post("social/friends/respond", new JSONObject().put("target", ana.id).put("accept", true));
        // The friend is invited when the lobby is created and accepts just below, so the lobby has
        // two members before the app opens.
        lobby = ana.post("social/lobbies/create", new JSONObject().put("name", "Sala")
                .put("invite", new JSONArray().put(beto.id))).getJSONObject("lobby").getString("id");
        beto.post("social/lobbies/respond", new JSONObject().put("lobby", lobby).put("accept", true));
        // The app opens only after the hub state is in place, so once signed in the social tab
        // already shows the lobby and its call button.
        open();
        signIn("Ana");
        phone.tap("Amigos");
        sees("Entrar a la llamada");
    }

    /** Beto's phone joins the call, answers the app's offer and sends its candidate. */
    private String betoAnswers() throws Exception {
        // With replace=false the friend joins without taking over anything; the returned peer is
        // its id in the call, used as the address for every later poll and signal.
        String peer = beto.post("social/voice/join", new JSONObject().put("lobby", lobby).put("replace", false)).getString("peer");
        JSONObject[] offer = new JSONObject[1];
        // The one-element array lets the lambda keep the offer it finds; polling continues until
        // the app, having seen the new peer, sends its offer.
        assertTrue(phone.until(() -> (offer[0] = signal(peer, "offer")) != null));
        assertTrue(offer[0].getJSONObject("data").getString("sdp").startsWith("v=0"));
        // The offer's sender is the app's own peer id, which the answer and the candidate are
        // addressed to.
        String app = offer[0].getString("sender");
        beto.post("social/voice/signal", new JSONObject().put("peer", peer).put("to", app).put("kind", "answer")
                .put("data", new JSONObject().put("type", "answer").put("sdp", "v=0\r\no=- 7 1 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n")));
        beto.post("social/voice/signal", new JSONObject().put("peer", peer).put("to", app).put("kind", "ice")
                .put("data", new JSONObject().put("candidate", "candidate:1 1 udp 1 beto.local 5000 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0)));
        return peer;
    }

    /**
     * Returns the first signal of that kind sent to the peer since the start (after=0), or null
     * when none has arrived or the request fails, so it can be polled without throwing.
     */
    private JSONObject signal(String peer, String kind) {
        try {
            JSONArray signals = beto.get("social/voice/poll?peer=" + peer + "&after=0").getJSONArray("signals");
            for (int i = 0; i < signals.length(); i++)
                if (signals.getJSONObject(i).getString("kind").equals(kind)) return signals.getJSONObject(i);
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Reaches the connected state in two steps: the app alone in the call first, then the friend
     * answering.
     */
    private void inCall() throws Exception {
        lobby();
        phone.tap("Entrar a la llamada");
        sees("Solo en voz · invitá a un amigo");
        betoAnswers();
        sees("En llamada");
    }

    @Test public void joiningTheLobbyCall() throws Exception {
        lobby();
        phone.tap("Entrar a la llamada");
        sees("Sala | Solo en voz · invitá a un amigo | [Silenciar micrófono]");
        // The newest notification belongs to the call: it is on the call channel, with mute as the
        // first action and leave as the second.
        Notification note = phone.notifications.get(phone.notifications.size() - 1);
        assertEquals(App.CHANNEL_CALL, note.getChannelId());
        assertEquals("Silenciar", note.actions[0].title);
        assertEquals("Salir de la llamada", note.actions[1].title);
        String peer = betoAnswers();
        sees("Sala | En llamada");
        // Waiting for the app's own ICE candidate shows it sends candidates after the answer; the
        // lobby then counts two people, both in the call.
        assertTrue(phone.until(() -> signal(peer, "ice") != null));
        sees("2 personas · 2 en llamada");
    }

    @Test public void aCallOnAnotherDeviceMovesHereWhenAsked() throws Exception {
        lobby();
        // The account's other device joins first, so the app's join meets a call already running
        // under the same account and asks whether to move it here.
        String other = ana.post("social/voice/join", new JSONObject().put("lobby", lobby).put("replace", false)).getString("peer");
        phone.tap("Entrar a la llamada");
        sees("Ya estás en una llamada en otro dispositivo | ¿La pasamos a este teléfono?");
        phone.tap("Pasarla acá");
        sees("Solo en voz · invitá a un amigo");
        // Once the call is moved, the old peer's heartbeat is refused with 409, so the other
        // device's session was replaced.
        assertEquals(409, ana.post("social/voice/heartbeat", new JSONObject().put("peer", other)).getInt("status"));
    }

    @Test public void withoutTheMicrophoneThereIsNoCall() throws Exception {
        lobby();
        // Only the next permission request is refused, so the second tap below joins normally.
        phone.refuseNextPermission();
        phone.tap("Entrar a la llamada");
        assertEquals("Sin el micrófono no se puede entrar a la llamada. El chat sigue disponible.", phone.notice());
        // A second later there is still no call object: refusing the microphone creates no call at
        // all.
        phone.pass(1);
        assertNull(phone.app.call);
        phone.tap("Entrar a la llamada");
        sees("Solo en voz · invitá a un amigo");
    }

    @Test public void theCallScreenAndTheNotificationControlTheCall() throws Exception {
        inCall();
        phone.tap("Abrir la llamada");
        // The friend's volume is shown on a 0 to 200 scale, with 100 as the starting value.
        sees("Llamada | Sala | En llamada | Ana (vos) | En la llamada | Beto | En la llamada | Volumen | [Volumen de Beto: 100/200]");
        phone.tap("Silenciar micrófono");
        sees("Ana (vos) | Micrófono silenciado");
        // The mute reaches the hub: the friend's view of the lobby marks the account's peer as
        // muted.
        assertTrue(phone.until(() -> betoSeesAnaMuted(true)));
        // While muted, the notification's first action is labelled as unmuting, and tapping it
        // reverses the mute.
        phone.tapNotification("Activar micrófono");
        sees("Ana (vos) | En la llamada");
        phone.tap("Dejar de escuchar");
        sees("[Volver a escuchar]");
        phone.tap("Altavoz encendido. Tocá para usar el auricular");
        sees("[Altavoz apagado. Tocá para encenderlo]");
        phone.slide("Volumen de Beto", 150);
        // The slider's 150 is saved as a gain of 1.5 under "vol." plus the friend's user id, so
        // the 0 to 200 scale maps onto 0.0 to 2.0.
        assertEquals(1.5f, phone.app.getSharedPreferences("voz", 0).getFloat("vol." + beto.id, 0), 0.001);
        phone.tap("Salir de la llamada");
        assertTrue(phone.until(() -> phone.app.call == null));
        sees("TU LOBBY");
        assertTrue(phone.screen().contains("Entrar a la llamada"));
    }

    /**
     * Reads the lobby peers from the friend's session and compares the account's muted flag; it
     * answers false when the peer is missing or the request fails, so it suits polling.
     */
    private boolean betoSeesAnaMuted(boolean muted) {
        try {
            JSONArray peers = beto.get("social/state").getJSONObject("lobby").getJSONArray("peers");
            for (int i = 0; i < peers.length(); i++)
                if (peers.getJSONObject(i).getString("user_id").equals(ana.id)) return peers.getJSONObject(i).getBoolean("muted") == muted;
        } catch (Exception ignored) { }
        return false;
    }

    @Test public void aHubThatIsGoneReconnectsThenEndsTheCall() throws Exception {
        inCall();
        // The call is kept before stopping the hub because app.call becomes null once the call
        // ends, while its last snapshot still holds the ending message.
        VoiceCall call = phone.app.call;
        // With the hub gone the call first shows it is reconnecting, then gives up and ends.
        hub.stop();
        sees("Reconectando la llamada…");
        assertTrue(phone.until(() -> phone.app.call == null));
        assertEquals("Se cortó la conexión. Podés volver a entrar.", call.snapshot().message);
    }

    @Test public void theCallTakenByAnotherDeviceEndsHere() throws Exception {
        inCall();
        VoiceCall call = phone.app.call;
        // A join with replace=true from the same account takes the call over, and this phone's
        // call ends with the same message as a lost connection.
        ana.post("social/voice/join", new JSONObject().put("lobby", lobby).put("replace", true));
        assertTrue(phone.until(() -> phone.app.call == null));
        assertEquals("Se cortó la conexión. Podés volver a entrar.", call.snapshot().message);
        sees("Entrar a la llamada");
    }

    @Test public void theBubbleOverGames() throws Exception {
        inCall();
        phone.tap("Ajustes");
        // The opacity is set before leaving the app, so the bubble drawn over other apps starts at
        // that alpha.
        phone.slide("Opacidad de la burbuja", 15);
        // The overlay must be allowed before leaving; the report then starts with the bubble
        // rather than the app.
        phone.allowOverlay();
        phone.leave();
        assertTrue(phone.report(), phone.report().startsWith("burbuja: [Llamada de Chavito Games]"));
        // The labelled view's parent is the bubble's root, which carries the alpha.
        View bubble = (View) phone.find("Llamada de Chavito Games").getParent();
        assertEquals(0.5f, bubble.getAlpha(), 0.001);
        // A drag of 60 by 90 moves the bubble, and its new place is saved in the voz preferences
        // as burbuja.x and burbuja.y, both above zero.
        phone.bubble(60, 90);
        SharedPreferences place = phone.app.getSharedPreferences("voz", 0);
        assertTrue(place.getInt("burbuja.y", 0) > 0 && place.getInt("burbuja.x", 0) > 0);
        // A zero offset counts as a tap, which opens the bubble's panel with the call's controls.
        phone.bubble(0, 0);
        sees("Sala | En llamada | Ana (vos) | Beto | [Silenciar micrófono] | [Dejar de escuchar]"
                + " | [Abrir Chavito Games] | [Ocultar la burbuja] | [Salir de la llamada]");
        phone.tap("Silenciar micrófono");
        assertTrue(phone.until(() -> phone.app.call.muted()));
        phone.tap("Dejar de escuchar");
        assertTrue(phone.until(() -> phone.app.call.deafened()));
        phone.tap("Abrir Chavito Games");
        sees("Llamada | Sala | En llamada");
        phone.leave();
        phone.bubble(0, 0);
        phone.tap("Ocultar la burbuja");
        // Hiding the bubble leaves nothing of the app on screen until the person comes back.
        assertTrue(phone.report().startsWith("(fuera de la app)"));
        phone.comeBack();
        phone.tap("Salir de la llamada");
        assertTrue(phone.until(() -> phone.app.call == null));
    }

    // ─── the rules the call rests on ───────────────────────────────

    @Test public void theLowerPeerOffersAndEarlyCandidatesWait() throws Exception {
        // Here the friend joins before the app, so this test checks that the app answers the
        // friend's offer instead of sending one of its own.
        lobby();
        String peer = beto.post("social/voice/join", new JSONObject().put("lobby", lobby).put("replace", false)).getString("peer");
        phone.tap("Entrar a la llamada");
        sees("Conectando audio…");
        VoiceCall call = phone.app.call;
        // Entry 0 of the peers is the app's own, whose peerId is where the friend's signals must
        // go.
        String app = call.snapshot().peers.get(0).peerId;
        // This candidate arrives before any description, so the link holds it in its pending list
        // instead of applying it.
        beto.post("social/voice/signal", new JSONObject().put("peer", peer).put("to", app).put("kind", "ice")
                .put("data", new JSONObject().put("candidate", "candidate:1 1 udp 1 beto.local 5000 typ host")));
        Object link = links(call).get(peer);
        assertTrue(phone.until(() -> pending(link).size() == 1));
        // A stray answer arrives before the friend's offer and before any offer from the app; the
        // call still connects after it.
        beto.post("social/voice/signal", new JSONObject().put("peer", peer).put("to", app).put("kind", "answer")
                .put("data", new JSONObject().put("sdp", "v=0 respuesta perdida")));
        beto.post("social/voice/signal", new JSONObject().put("peer", peer).put("to", app).put("kind", "offer")
                .put("data", new JSONObject().put("sdp", "v=0\r\no=- 8 1 IN IP4 0.0.0.0\r\n")));
        // The friend's offer gets an answer, the app never sends an offer, and applying the remote
        // description empties the pending candidates.
        assertTrue(phone.until(() -> signal(peer, "answer") != null));
        assertNull(signal(peer, "offer"));
        assertEquals(0, pending(link).size());
        sees("En llamada");
    }

    /**
     * Drives VoiceService directly with start ids 1 to 4: join, leave, join, leave. The second
     * join reaches the same service instance after a leave, and a new call must still start there
     * and then end with the last leave.
     */
    @Test public void aJoinThatReachesTheServiceBeforeItGoesRunsAndEndsTheNewCall() throws Exception {
        lobby();
        Intent join = new Intent(phone.app, VoiceService.class).setAction(VoiceService.JOIN).putExtra("lobby", lobby);
        Intent leave = new Intent(phone.app, VoiceService.class).setAction(VoiceService.LEAVE);
        ServiceController<VoiceService> service = Robolectric.buildService(VoiceService.class, join).create().startCommand(0, 1);
        sees("Solo en voz · invitá a un amigo");
        service.withIntent(leave).startCommand(0, 2);
        service.withIntent(join).startCommand(0, 3);
        sees("Solo en voz · invitá a un amigo");
        service.withIntent(leave).startCommand(0, 4);
        assertTrue(phone.until(() -> phone.app.call == null));
        service.destroy();
    }

    /**
     * The account is already in the call elsewhere; after two back presses close the app, a join
     * started from the service meets that conflict, and with no screen left the call just ends
     * without a dialog.
     */
    @Test public void aJoinProblemAfterTheAppClosedOpensNoDialog() throws Exception {
        lobby();
        ana.post("social/voice/join", new JSONObject().put("lobby", lobby).put("replace", false));
        phone.back();
        phone.back();
        VoiceService.join(phone.app, lobby, false);
        phone.settle();
        assertTrue(phone.until(() -> phone.app.call == null));
        assertNull(phone.dialog());
    }

    /**
     * An offer from a peer id that is not in the call is ignored, so the links map still holds
     * only the friend's link.
     */
    @Test public void signalsFromPeersOutOfTheCallAreDropped() throws Exception {
        inCall();
        Method receive = VoiceCall.class.getDeclaredMethod("receive", JSONObject.class);
        receive.setAccessible(true);
        receive.invoke(phone.app.call, new JSONObject().put("sender", "p999999").put("kind", "offer")
                .put("data", new JSONObject().put("sdp", "v=0")));
        assertEquals(1, links(phone.app.call).size());
    }

    /**
     * Of the five addresses only stun:a.example and turns:b.example are kept: the http and https
     * ones are dropped, and so is the turn address of 205 characters, leaving two servers.
     */
    @Test public void iceServersKeepOnlyStunAndTurnAddresses() throws Exception {
        Method parse = VoiceCall.class.getDeclaredMethod("parseIce", JSONObject.class);
        parse.setAccessible(true);
        JSONObject payload = new JSONObject().put("iceServers", new JSONArray()
                .put(new JSONObject().put("urls", new JSONArray().put("https://x").put("stun:a.example")))
                .put(new JSONObject().put("urls", "turns:b.example").put("username", "u").put("credential", "c"))
                .put(new JSONObject().put("urls", new JSONArray().put("http://c.example")))
                .put(new JSONObject().put("urls", "turn:" + "x".repeat(200))));
        assertEquals(2, ((List<?>) parse.invoke(null, payload)).size());
    }

    /**
     * Volumes are clamped to 0.0 to 2.0: 3.5 shows as 2.0 for the friend (entry 1 of the peers),
     * and -1 is saved as 0.
     */
    @Test public void peerVolumeIsClampedAndRemembered() throws Exception {
        inCall();
        phone.app.call.setPeerVolume(beto.id, 3.5);
        assertEquals(2.0, phone.app.call.snapshot().peers.get(1).volume, 0.001);
        phone.app.call.setPeerVolume(beto.id, -1);
        assertEquals(0f, phone.app.getSharedPreferences("voz", 0).getFloat("vol." + beto.id, 1), 0.001);
    }

    /**
     * Reads VoiceCall's private map from a peer id to its link.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> links(VoiceCall call) throws Exception {
        Field links = VoiceCall.class.getDeclaredField("links");
        links.setAccessible(true);
        return (Map<String, Object>) links.get(call);
    }

    /**
     * Reads a link's private list of candidates waiting for a remote description; reflection
     * errors are rethrown unchecked so it can be called inside a lambda.
     */
    private static List<?> pending(Object link) {
        try {
            Field pending = link.getClass().getDeclaredField("pending");
            pending.setAccessible(true);
            return (List<?>) pending.get(link);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
