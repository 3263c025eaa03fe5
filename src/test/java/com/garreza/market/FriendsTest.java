/*
 * Robolectric UI tests for the friends side of the app, driving it through the shared phone and
 * hub fixtures from AppTest. Extra players are built as Device objects that call the hub's social
 * endpoints directly, which sets up friendships, presence, messages and lobbies before or while
 * the phone shows them. Each test then checks the rendered screen text with sees, reads the hub
 * state back through a Device, or checks posted notifications. The setup order matters: data
 * posted before open and signIn is state already known at sign-in, while data posted afterwards
 * has to arrive while the app is running.
 */
package com.garreza.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8 to 14: friends, requests, the friend menu, chat, lobbies, notices and presence. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends AppTest {

    /**
     * Each call builds one more player on the same hub the phone uses, so everything it posts is
     * visible to the phone's account.
     */
    private Device device(String name) throws Exception { return new Device(hub.address(), name); }

    /**
     * a asks first and b then answers a's request with accept, leaving both sides as friends; the
     * request has to be posted before the answer.
     */
    private static void befriend(Device a, Device b) throws Exception {
        a.post("social/friends/request", new JSONObject().put("target", b.id));
        b.post("social/friends/respond", new JSONObject().put("target", a.id).put("accept", true));
    }

    /**
     * Builds the body for social/messages, with friend set to the recipient's id.
     */
    private static JSONObject message(Device to, String body) throws Exception {
        return new JSONObject().put("friend", to.id).put("body", body);
    }

    /**
     * Either the empty-lobby prompt or an existing lobby header shows the tab has loaded, so the
     * wait accepts both; the screen text is the failure message.
     */
    private void friendsTab() {
        phone.tap("Amigos");
        assertTrue(phone.screen(), phone.until(() -> phone.screen().contains("Armá un lobby") || phone.screen().contains("TU LOBBY")));
    }

    /**
     * Beto and Caro post presence, so they count as online, while Dani never does and shows as
     * offline, which gives 2 online out of 3. Beto's two messages give Ana 2 unread, shown both on
     * the home link and as the badge before Amigos.
     */
    @Test public void friendsListOnlineFirstWithGamesAndUnread() throws Exception {
        Device ana = device("Ana"), dani = device("Dani"), caro = device("Caro"), beto = device("Beto");
        befriend(ana, dani);
        befriend(ana, caro);
        befriend(ana, beto);
        beto.post("social/presence", new JSONObject().put("game", "rayo"));
        // A null game still marks Caro as online, but with no game, which shows as En línea rather
        // than Jugando.
        caro.post("social/presence", new JSONObject().put("game", JSONObject.NULL));
        beto.post("social/messages", message(ana, "Hola"));
        beto.post("social/messages", message(ana, "¿Estás?"));
        open();
        signIn("Ana");
        sees("Ver amigos · 2 sin ver");
        assertTrue(phone.screen().endsWith("Inicio | Biblioteca | 2 | Amigos | Ajustes"));
        friendsTab();
        sees("2 EN LÍNEA DE 3 | Beto | Jugando Rayo | 2 | Caro | En línea | Dani | Desconectado");
    }

    @Test public void aNewPlayerSeesTheFriendsPageOnceItsStateArrives() throws Exception {
        open();
        signIn("Iris");
        phone.tap("Amigos");
        sees("Crear lobby");
        // The code shown for a new player comes from the player's own hub id, formatted the same
        // way as Hub.code.
        sees("TODAVÍA SIN AMIGOS | Pasale tu código " + Hub.code(phone.app.hub.userId()));
    }

    @Test public void addingFriendsByCodeAndAnsweringRequests() throws Exception {
        Device beto = device("Beto");
        open();
        signIn("Ana");
        // Caro's request goes in right after sign-in, so it arrives as an incoming request while
        // the app is running.
        device("Caro").post("social/friends/request", new JSONObject().put("target", phone.app.hub.userId()));
        friendsTab();
        phone.tap("Agregar un amigo");
        // After trimming, " B " is one letter and not a full code, so the search is refused with
        // the notice below.
        phone.type("Código o nombre", " B ");
        phone.tap("Buscar");
        assertEquals("Escribí al menos dos letras o el código completo.", phone.notice());
        phone.type("Código o nombre", Hub.code(beto.id));
        phone.tap("Buscar");
        // Beto's id formats to CG-000001, six digits padded with zeros, the same rule HubTest
        // checks.
        sees("Beto | CG-000001 | Agregar");
        phone.tap("Agregar");
        sees("Solicitud enviada");
        phone.back();
        // The tap on Agregar leaves an outgoing request, which the list shows as waiting for Beto
        // until he answers.
        sees("Esperando a Beto");
        sees("Caro quiere ser tu amigo | CG-000003 | Aceptar | Rechazar");
        phone.tap("Rechazar");
        // Beto accepts from his side. He then becomes the only friend, and the rejected Caro
        // disappears from the list.
        beto.post("social/friends/respond", new JSONObject().put("target", phone.app.hub.userId()).put("accept", true));
        sees("0 EN LÍNEA DE 1 | Beto | Desconectado");
        assertFalse(phone.screen().contains("Caro"));
    }

    @Test public void friendMenuInvitesRemovesAndBlocks() throws Exception {
        Device ana = device("Ana"), beto = device("Beto"), caro = device("Caro");
        befriend(ana, beto);
        befriend(ana, caro);
        // Ana opens an empty lobby first, so the friend menu has a lobby to invite Beto into.
        ana.post("social/lobbies/create", new JSONObject().put("name", "Sala").put("invite", new JSONArray()));
        open();
        signIn("Ana");
        friendsTab();
        phone.longPress("Beto");
        sees("Beto | Invitar al lobby | Eliminar de amigos | Bloquear");
        phone.tap("Invitar al lobby");
        sees("Invitación enviada a Beto.");
        // Beto's own hub state confirms that the invitation reached him, not just the phone's
        // notice.
        assertEquals(1, beto.get("social/state").getJSONArray("invites").length());
        phone.longPress("Caro");
        phone.tap("Eliminar de amigos");
        // The second tap confirms the removal in a dialog. Afterwards the count reads DE 1, with
        // only Beto left.
        phone.tap("Eliminar");
        sees("DE 1 | Beto");
        phone.longPress("Beto");
        phone.tap("Bloquear");
        // The second Bloquear confirms. Blocking drops Beto from the list, removes his pending
        // invite, and makes the hub refuse his new request with status 403.
        phone.tap("Bloquear");
        sees("Beto quedó bloqueado.");
        sees("TODAVÍA SIN AMIGOS");
        assertEquals(0, beto.get("social/state").getJSONArray("invites").length());
        assertEquals(403, beto.post("social/friends/request", new JSONObject().put("target", ana.id)).getInt("status"));
    }

    @Test public void chatWithAFriend() throws Exception {
        Device ana = device("Ana"), beto = device("Beto");
        befriend(ana, beto);
        open();
        signIn("Ana");
        friendsTab();
        phone.tap("Beto");
        sees("Todavía no se escribieron. Mandale el primer mensaje.");
        phone.type("Escribí un mensaje", "Hola");
        phone.tap("Enviar");
        sees("Desconectado | Hola | [Escribí un mensaje]");
        beto.post("social/messages", message(ana, "¿Jugamos?"));
        sees("Hola | ¿Jugamos?");
        // Having the chat open marks Beto's message as read, so Ana's unread count on the hub
        // drops to 0. The wait is needed because the read reaches the hub later.
        assertTrue(phone.until(() -> unread(ana) == 0));
        // Once Beto removes Ana, the next send is refused with the friends-only notice.
        beto.post("social/friends/remove", new JSONObject().put("target", ana.id));
        phone.type("Escribí un mensaje", "¿Hola?");
        phone.tap("Enviar");
        sees("Sólo podés chatear con tus amigos.");
        assertTrue(phone.screen(), phone.screen().endsWith("¿Jugamos? | ¿Hola? | [Enviar]"));
    }

    /**
     * Reads only the first friend, so it fits tests where the device has exactly one friend. It
     * returns -1 for an empty list or any failed request, so a polling wait keeps trying instead
     * of throwing.
     */
    private static int unread(Device device) {
        try {
            JSONArray friends = device.get("social/state").getJSONArray("friends");
            return friends.length() == 0 ? -1 : friends.getJSONObject(0).getInt("unread");
        } catch (Exception e) {
            return -1;
        }
    }

    @Test public void lobbiesInvitationsAndTheirChat() throws Exception {
        Device ana = device("Ana"), beto = device("Beto"), caro = device("Caro");
        befriend(ana, beto);
        befriend(ana, caro);
        open();
        signIn("Ana");
        friendsTab();
        phone.tap("Crear lobby");
        phone.type("Por ejemplo: Los de siempre", "Los pibes");
        phone.tap("Listo");
        sees("TU LOBBY | Los pibes | 1 persona · nadie en llamada");
        phone.tap("Invitar");
        phone.tap("Beto");
        sees("Invitación enviada a Beto.");
        // Beto answers by the lobby id taken from his first invite, since the test has no other
        // handle on the lobby Ana created.
        String lobby = beto.get("social/state").getJSONArray("invites").getJSONObject(0).getString("id");
        beto.post("social/lobbies/respond", new JSONObject().put("lobby", lobby).put("accept", true));
        // The member count rises to 2 once Beto accepts, with no action on the phone.
        sees("2 personas · nadie en llamada");
        beto.post("social/lobbies/messages", new JSONObject().put("lobby", lobby).put("body", "Llegué"));
        phone.tap("Chat");
        sees("Beto | Llegué");
        phone.back();
        // Caro's new lobby invites the phone's user directly, which brings up the in-app
        // invitation prompt.
        caro.post("social/lobbies/create", new JSONObject().put("name", "Lobby de Caro")
                .put("invite", new JSONArray().put(phone.app.hub.userId())));
        sees("Caro te invitó a Lobby de Caro | Entrar al lobby | Ahora no");
        phone.tap("Entrar al lobby");
        sees("Entraste a Lobby de Caro.");
        // Joining Caro's lobby replaces the lobby the phone had shown before.
        sees("TU LOBBY | Lobby de Caro | 2 personas");
        phone.tap("Salir");
        // The second Salir confirms leaving, which brings back the empty-lobby prompt.
        phone.tap("Salir");
        sees("Armá un lobby");
    }

    @Test public void noticesOnlyForWhatIsNew() throws Exception {
        Device ana = device("Ana"), beto = device("Beto"), caro = device("Caro");
        beto.post("social/friends/request", new JSONObject().put("target", ana.id));
        befriend(ana, caro);
        ana.post("social/lobbies/create", new JSONObject().put("name", "Sala").put("invite", new JSONArray()));
        open();
        signIn("Ana");
        friendsTab();
        sees("Beto quiere ser tu amigo");
        device("Dani").post("social/friends/request", new JSONObject().put("target", ana.id));
        sees("Dani quiere ser tu amigo");
        // Beto's request already existed when Ana signed in, so it raises no notice. Only Dani's
        // request, which came in afterwards, does.
        assertFalse(phone.notices.contains("Beto quiere ser tu amigo"));
        // Out of sight the app keeps polling only while in a call.
        phone.tap("Entrar a la llamada");
        assertTrue(phone.until(() -> phone.app.call != null && phone.app.call.active()));
        phone.leave();
        caro.post("social/messages", message(ana, "¿Estás?"));
        phone.pass(13);
        // The newest notification must be the message from Caro, posted on the social channel and
        // sent while the app was out of sight.
        Notification notice = phone.notifications.get(phone.notifications.size() - 1);
        assertEquals(App.CHANNEL_SOCIAL, notice.getChannelId());
        assertEquals("Caro te escribió", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tenés un mensaje sin leer.", notice.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void friendsSeeTheGameBeingPlayed() throws Exception {
        Device ana = device("Ana"), beto = device("Beto");
        befriend(ana, beto);
        phone = new Phone(hub.address());
        phone.install("com.garreza.brasas", 14, "1.4.0");
        phone.open();
        signIn("Ana");
        phone.tap("Jugar");
        // Starting Brasas from the phone sets Ana's presence. Beto's view of his only friend
        // should then carry the game id brasas, and any error counts as not yet, so the wait keeps
        // trying.
        assertTrue(phone.until(() -> {
            try {
                return "brasas".equals(beto.get("social/state").getJSONArray("friends").getJSONObject(0).optString("game"));
            } catch (Exception e) {
                return false;
            }
        }));
    }

    /**
     * A plain unit check on Social.State, without the UI.
     */
    @Test public void stateCountsPendingAndOnline() {
        Social.State state = new Social.State();
        Social.Friend on = new Social.Friend(), off = new Social.Friend(), in = new Social.Friend(), out = new Social.Friend();
        on.online = true;
        on.unread = 3;
        off.unread = 1;
        in.direction = "incoming";
        out.direction = "outgoing";
        state.friends.add(on);
        state.friends.add(off);
        state.requests.add(in);
        state.requests.add(out);
        state.invites.add(new Social.Invite());
        // Only friend on has online set, so online() is 1.
        assertEquals(1, state.online());
        // From unread counts of 3 and 1, one incoming request, one outgoing request and one
        // invite, pending() must come to 6.
        assertEquals(6, state.pending());
    }
}
