/*
 * Keeps a polled snapshot of the player's social state from the hub: friends, friend requests,
 * blocks, lobby invites and the current lobby. It also raises notices when new requests, invites
 * or unread messages appear. A background thread posts presence when the played game changes or
 * every 30 seconds, then calls refresh. refresh parses the hub reply into a fresh State, lets
 * announce compare it with the previously seen ids and counts, swaps it in, and notifies listeners
 * on the UI thread. Friend and lobby actions post to the hub and refresh at once; message fetching
 * and sending bypass the snapshot.
 */
package com.garreza.market;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class Social {
    interface Notice { void on(String kind, String title, String text, String route); }

    static final class Friend {
        String id = ""; String name = "Jugador"; String code = ""; boolean online; String game;
        int unread; String direction = "";
        /**
         * A null object yields a Friend with the field defaults.
         */
        static Friend from(JSONObject j) {
            Friend f = new Friend();
            if (j == null) return f;
            f.id = j.optString("id"); f.name = j.optString("name", "Jugador"); f.code = j.optString("code");
            // isNull is checked first so a JSON null maps to a Java null instead of passing
            // through optString.
            f.online = j.optBoolean("online"); f.game = j.isNull("game") ? null : j.optString("game", null);
            f.unread = j.optInt("unread"); f.direction = j.optString("direction");
            return f;
        }
    }
    static final class Message {
        long id; String sender = ""; String senderName = ""; String body = ""; long created;
        static Message from(JSONObject j) {
            Message m = new Message();
            if (j == null) return m;
            m.id = j.optLong("id"); m.sender = j.optString("sender"); m.senderName = j.optString("name");
            m.body = j.optString("body"); m.created = j.optLong("created");
            return m;
        }
    }
    static final class Lobby {
        String id = ""; String name = "Lobby"; String owner = ""; String game;
        List<Friend> members = new ArrayList<>(); Set<String> inVoice = new HashSet<>();
    }
    static final class Invite {
        String lobbyId = ""; String name = "Lobby"; String game; Friend from = new Friend();
    }
    static final class State {
        Friend me = new Friend(); List<Friend> friends = new ArrayList<>();
        List<Friend> requests = new ArrayList<>(); List<Friend> blocked = new ArrayList<>();
        List<Invite> invites = new ArrayList<>(); Lobby lobby;
        int online() { int n = 0; for (Friend f : friends) if (f.online) n++; return n; }
        /**
         * Badge total of invites, incoming requests and unread messages summed over friends; 1
         * invite, 2 incoming requests and friends with 3 and 1 unread give 7.
         */
        int pending() {
            int n = invites.size();
            for (Friend f : requests) if (f.direction.equals("incoming")) n++;
            for (Friend f : friends) n += f.unread;
            return n;
        }
    }

    private final App app;
    /**
     * Copy-on-write lets a listener unregister itself while changed is iterating.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Also serves as a run token: the poll loop keeps going only while this still points at its
     * own thread.
     */
    private volatile Thread thread;
    volatile boolean available;
    volatile State state = new State();
    volatile Notice notice;
    volatile String playing;
    /**
     * The ids and unread counts seen in the previous snapshot, which announce uses to detect what
     * is new.
     */
    private Set<String> seenRequests = new HashSet<>();
    private Set<String> seenInvites = new HashSet<>();
    private Map<String, Integer> unread = new HashMap<>();
    /**
     * While true, announce records the state without firing notices, so the first load does not
     * re-announce everything already pending.
     */
    private boolean first = true;

    Social(App app) { this.app = app; }
    void listen(Runnable r) { listeners.add(r); }
    void unlisten(Runnable r) { listeners.remove(r); }
    /**
     * Listeners always run through app.ui, never on the polling thread.
     */
    private void changed() { app.ui(() -> { for (Runnable r : listeners) r.run(); }); }

    /**
     * Does nothing if a poller is already running; the loop ends when the app is neither visible
     * nor in a call, when stop replaces the thread, or on interrupt.
     */
    synchronized void start() {
        if (thread != null) return;
        thread = new Thread(() -> {
            // lastPresence of 0 makes the first signed-in pass post presence.
            long lastPresence = 0; String lastPlaying = "?";
            while (thread == Thread.currentThread() && (app.visible || app.call != null)) {
                if (app.hub.signedIn()) {
                    try {
                        String p = playing;
                        // String.valueOf turns null into "null", so starting or stopping a game
                        // counts as a change.
                        if (!String.valueOf(p).equals(lastPlaying) || System.currentTimeMillis() - lastPresence > 30000) {
                            lastPlaying = String.valueOf(p); lastPresence = System.currentTimeMillis();
                            app.hub.post("social/presence", new JSONObject().put("game", p == null ? JSONObject.NULL : p));
                        }
                        refresh();
                    } catch (Hub.Error e) { /* retried on the next poll */ }
                    catch (Exception e) { Log.w(App.TAG, "Social: " + e); }
                } else if (available) clear();
                // Polls every 4 seconds while visible and every 12 seconds otherwise.
                try { Thread.sleep(app.visible ? 4000 : 12000); } catch (InterruptedException e) { break; }
            }
            // Only clears the field if no newer start has replaced it, so a fresh poller is not
            // lost.
            synchronized (this) { if (thread == Thread.currentThread()) thread = null; }
        }, "amigos");
        thread.start();
    }

    /**
     * The interrupt breaks the sleep, and the loop check fails because thread no longer matches.
     */
    synchronized void stop() { Thread t = thread; thread = null; if (t != null) t.interrupt(); }

    /**
     * Resetting first keeps the next sign-in from notifying about items already pending.
     */
    void clear() { state = new State(); available = false; first = true; changed(); }

    /**
     * Synchronized so poller and action refreshes cannot interleave their announce and state swap.
     */
    synchronized void refresh() throws Hub.Error {
        if (!app.hub.signedIn()) return;
        JSONObject body = app.hub.get("social/state");
        State next = new State();
        next.me = Friend.from(body.optJSONObject("me"));
        next.friends = friends(body.optJSONArray("friends"));
        // Online friends come first, then names are compared ignoring case; an online "zoe" sorts
        // before an offline "Ana".
        next.friends.sort((a, b) -> a.online != b.online ? (a.online ? -1 : 1)
            : a.name.compareToIgnoreCase(b.name));
        next.requests = friends(body.optJSONArray("requests"));
        next.blocked = friends(body.optJSONArray("blocks"));
        JSONObject lobby = body.optJSONObject("lobby");
        // A lobby without an id is treated as no lobby, leaving next.lobby null.
        if (lobby != null && !lobby.optString("id").isEmpty()) {
            Lobby g = new Lobby();
            g.id = lobby.optString("id"); g.name = lobby.optString("name", "Lobby");
            g.owner = lobby.optString("owner"); g.game = lobby.isNull("game") ? null : lobby.optString("game", null);
            g.members = friends(lobby.optJSONArray("members"));
            JSONArray peers = lobby.optJSONArray("peers");
            for (int i = 0; peers != null && i < peers.length(); i++) {
                JSONObject p = peers.optJSONObject(i);
                // Peers without a user_id are skipped; the rest mark who is in voice.
                if (p != null && !p.optString("user_id").isEmpty()) g.inVoice.add(p.optString("user_id"));
            }
            next.lobby = g;
        }
        JSONArray invites = body.optJSONArray("invites");
        for (int i = 0; invites != null && i < invites.length(); i++) {
            JSONObject o = invites.optJSONObject(i);
            if (o == null || o.optString("id").isEmpty()) continue;
            Invite inv = new Invite();
            inv.lobbyId = o.optString("id"); inv.name = o.optString("name", "Lobby");
            inv.game = o.isNull("game") ? null : o.optString("game", null);
            inv.from = Friend.from(o.optJSONObject("from"));
            next.invites.add(inv);
        }
        // Notices fire before the swap, so listeners see the new state after the seen sets are
        // updated.
        announce(next);
        state = next; available = true; changed();
    }

    private static List<Friend> friends(JSONArray a) {
        List<Friend> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) out.add(Friend.from(o));
        }
        return out;
    }

    /**
     * Fires a notice for each incoming request and each invite not seen before, and for each
     * friend whose unread count rose. Unread going from 2 to 3 notifies, while 3 to 1 does not.
     * The seen sets are replaced even when notice is null, so nothing is replayed once a Notice is
     * set later.
     */
    private synchronized void announce(State s) {
        Set<String> requests = new HashSet<>(), invites = new HashSet<>();
        Map<String, Integer> unread = new HashMap<>();
        for (Friend f : s.requests) if (f.direction.equals("incoming")) requests.add(f.id);
        for (Invite i : s.invites) invites.add(i.lobbyId);
        for (Friend f : s.friends) unread.put(f.id, f.unread);
        Notice n = notice;
        if (!first && n != null) {
            for (Friend f : s.requests) if (f.direction.equals("incoming") && !seenRequests.contains(f.id))
                n.on("solicitud", f.name + " quiere ser tu amigo", "Respondé desde Amigos.", f.id);
            for (Invite i : s.invites) if (!seenInvites.contains(i.lobbyId))
                n.on("invitacion", i.from.name + " te invitó a " + i.name, "Entrá al lobby para sumarte a la llamada.", i.from.id);
            for (Friend f : s.friends) {
                Integer old = this.unread.get(f.id);
                if (f.unread > 0 && (old == null || f.unread > old))
                    n.on("mensaje", f.name + " te escribió", f.unread == 1 ? "Tenés un mensaje sin leer." : "Tenés " + f.unread + " mensajes sin leer.", f.id);
            }
        }
        first = false; seenRequests = requests; seenInvites = invites; this.unread = unread;
    }

    /**
     * A failed post propagates, but a failed refresh is swallowed because the action itself
     * already went through.
     */
    private void act(String path, JSONObject body) throws Hub.Error {
        app.hub.post("social/" + path, body);
        try { refresh(); } catch (Hub.Error ignored) {}
    }

    List<Friend> search(String query) throws Hub.Error {
        // The query is trimmed and URL-encoded before going into the path.
        JSONObject b = app.hub.get("social/search?q=" + Uri.encode(query.trim()));
        return friends(b.optJSONArray("players"));
    }
    void requestFriend(String code) throws Exception { act("friends/request", new JSONObject().put("target", code)); }
    void respondFriend(String id, boolean accept) throws Exception { act("friends/respond", new JSONObject().put("target", id).put("accept", accept)); }
    void removeFriend(String id) throws Exception { act("friends/remove", new JSONObject().put("target", id)); }
    void block(String id, boolean blocked) throws Exception { act("block", new JSONObject().put("target", id).put("blocked", blocked)); }

    List<Message> messages(String id, boolean lobby, long after) throws Hub.Error {
        String q = lobby ? "social/lobbies/messages?lobby=" + Uri.encode(id) : "social/messages?friend=" + Uri.encode(id);
        // A positive after fetches only messages newer than that id; 0 or less fetches without it.
        if (after > 0) q += "&after=" + after;
        JSONObject b = app.hub.get(q);
        List<Message> out = new ArrayList<>();
        JSONArray a = b.optJSONArray("messages");
        for (int i = 0; a != null && i < a.length(); i++) out.add(Message.from(a.optJSONObject(i)));
        return out;
    }
    Message send(String id, boolean lobby, String body) throws Exception {
        JSONObject b = app.hub.post(lobby ? "social/lobbies/messages" : "social/messages",
            new JSONObject().put(lobby ? "lobby" : "friend", id).put("body", body.trim()).put("clientId", Hub.nonce()));
        return Message.from(b.optJSONObject("message"));
    }
    void markRead(String id, long upto) {
        try { app.hub.post("social/read", new JSONObject().put("friend", id).put("upto", upto)); } catch (Exception ignored) {}
        // A failed read post is ignored. The local unread count is still zeroed and recorded as 0,
        // so any later nonzero count from the server notifies again.
        for (Friend f : state.friends) if (f.id.equals(id) && f.unread > 0) { f.unread = 0; synchronized (this) { unread.put(id, 0); } changed(); }
    }
    void createLobby(String name, String game, List<String> ids) throws Exception {
        // A null game is sent as JSON null, and the ids become the array of users to invite.
        act("lobbies/create", new JSONObject().put("name", name).put("game", game == null ? JSONObject.NULL : game)
            .put("invite", new JSONArray(ids)));
    }
    void invite(String lobby, String user) throws Exception { act("lobbies/invite", new JSONObject().put("lobby", lobby).put("target", user)); }
    void respondInvite(String lobby, boolean accept) throws Exception { act("lobbies/respond", new JSONObject().put("lobby", lobby).put("accept", accept)); }
    void leaveLobby(String lobby) throws Exception { act("lobbies/leave", new JSONObject().put("lobby", lobby)); }
}
