/*
 * Stand-in for the hub, Chavito Games' server, which can't be had here. It serves what the app
 * sends and reads (catalog, sign-in, account, launch grants, friends, chat, lobbies and the voice
 * room's signalling) from memory, with the real rules, on 127.0.0.1. Errors are
 * {"error": "<text for the player>"} with a status. The sign-in page it serves is the browser's
 * side of "confirm with your Lumbre ID".
 *
 * From the command line: mvn -q test-compile exec:java -Dexec.mainClass=hubsimulado.HubSimulado -Dexec.args=8080
 * In a test: new HubSimulado(0) takes a free port; address() says where.
 */
package hubsimulado;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HubSimulado {
    static final long ONLINE_MS = 60_000, PEER_MS = 30_000, LOGIN_MS = 10 * 60_000;
    static final int LOBBY_SIZE = 8;

    public static void main(String[] args) throws Exception {
        HubSimulado hub = new HubSimulado(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Hub simulado en " + hub.address());
        Thread.currentThread().join();
    }

    /** A refusal: the status and the text the player reads. */
    private static final class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Player {
        String id, name, game;
        long seen;
        String lobby;
        final Set<String> friends = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        final Set<String> asked = new LinkedHashSet<>();          // outgoing friend requests
        final Map<String, Long> read = new HashMap<>();            // friend -> last message read
    }

    private static final class Message {
        long id, created;
        String sender, to, lobby, body, clientId;
    }

    private static final class Lobby {
        String id, name, owner, game;
        final Set<String> members = new LinkedHashSet<>();
        final Map<String, String> invited = new LinkedHashMap<>(); // invited player -> who invited
    }

    private static final class Peer {
        String id, user, lobby;
        boolean muted;
        long beat;
        final List<JSONObject> inbox = new ArrayList<>();
    }

    private static final class Login {
        String status = "pendiente", player;
        final long created = System.currentTimeMillis();
    }

    private final HttpServer server;
    private final String address;
    private String catalog;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Login> logins = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Lobby> lobbies = new LinkedHashMap<>();
    private final Map<String, Peer> peers = new LinkedHashMap<>();
    private long lastPlayer, lastMessage, lastLobby, lastPeer, lastSignal;

    public HubSimulado(int port) throws IOException {
        catalog(new String(resource("catalogo.json"), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "hub-simulado");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String address() { return address; }

    public void stop() { server.stop(0); }

    /** Replaces the catalog; "{hub}" in it stands for this hub's own address. */
    public synchronized void catalog(String json) { catalog = json; }

    /** The catalog's "{hub}" is this hub's own address. */
    private String here(String text) {
        return text.replace("{hub}", address.substring(0, address.length() - 1));
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream input = HubSimulado.class.getResourceAsStream("/hubsimulado/" + name)) {
            if (input == null) throw new IOException("falta " + name);
            return input.readAllBytes();
        }
    }

    // ─── HTTP ──────────────────────────────────────────────────────

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        byte[] input = exchange.getRequestBody().readAllBytes();
        String text = new String(input, StandardCharsets.UTF_8);
        boolean post = exchange.getRequestMethod().equals("POST");
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] output;
        try {
            if (path.startsWith("arte/") && !path.contains("..")) {
                type = "image/png";
                output = resource(path);
            } else if (path.equals("auth/page")) {
                type = "text/html; charset=utf-8";
                output = page(query.get("login"), post ? form(text) : null).getBytes(StandardCharsets.UTF_8);
            } else {
                JSONObject body = post && !text.isBlank() ? new JSONObject(text) : new JSONObject();
                String token = exchange.getRequestHeaders().getFirst("Authorization");
                output = answer(post ? "POST " + path : "GET " + path, query, body,
                        token == null ? null : token.replaceFirst("^Bearer ", "")).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail refusal) {
            status = refusal.status;
            output = error(refusal.getMessage());
        } catch (JSONException | IOException broken) {
            status = path.startsWith("arte/") ? 404 : 400;
            output = error("El pedido no se entendió.");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, output.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(output); }
    }

    private static byte[] error(String text) {
        try {
            return new JSONObject().put("error", text).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private synchronized JSONObject answer(String call, Map<String, String> query, JSONObject body, String token)
            throws Fail, JSONException {
        long now = System.currentTimeMillis();
        peers.values().removeIf(peer -> now - peer.beat > PEER_MS);
        switch (call) {
            case "GET catalog": return new JSONObject(here(catalog));
            case "POST auth/start": return startLogin();
            case "POST auth/poll": return pollLogin(body.optString("login"));
            default:
        }
        Player me = token == null ? null : players.get(tokens.get(token));
        if (me == null) throw new Fail(401, "Tu sesión terminó. Entrá de nuevo con tu Lumbre ID.");
        switch (call) {
            case "POST auth/logout": tokens.remove(token); return new JSONObject();
            case "POST account/rename": return new JSONObject().put("user", rename(me, body.optString("name")));
            case "POST launch": return launch(body.optString("game"));
            case "GET social/state": return state(me);
            case "POST social/presence":
                me.seen = now;
                me.game = body.isNull("game") ? null : body.optString("game", null);
                return new JSONObject();
            case "GET social/search": return new JSONObject().put("players", search(me, query.getOrDefault("q", "")));
            case "POST social/friends/request": request(me, find(body.optString("target"))); return new JSONObject();
            case "POST social/friends/respond": respond(me, find(body.optString("target")), body.optBoolean("accept")); return new JSONObject();
            case "POST social/friends/remove": unfriend(me, find(body.optString("target"))); return new JSONObject();
            case "POST social/block": block(me, find(body.optString("target")), body.optBoolean("blocked")); return new JSONObject();
            case "GET social/messages": return thread(me, query.get("friend"), null, number(query.get("after")));
            case "POST social/messages": return send(me, body.optString("friend"), null, body);
            case "GET social/lobbies/messages": return thread(me, null, query.get("lobby"), number(query.get("after")));
            case "POST social/lobbies/messages": return send(me, null, body.optString("lobby"), body);
            case "POST social/read":
                me.read.merge(body.optString("friend"), body.optLong("upto"), Math::max);
                return new JSONObject();
            case "POST social/lobbies/create": return createLobby(me, body);
            case "POST social/lobbies/invite": invite(me, member(me, body.optString("lobby")), body.optString("target")); return new JSONObject();
            case "POST social/lobbies/respond": respondInvite(me, body.optString("lobby"), body.optBoolean("accept")); return new JSONObject();
            case "POST social/lobbies/leave": leave(me, member(me, body.optString("lobby"))); return new JSONObject();
            case "POST social/voice/join": return join(me, member(me, body.optString("lobby")), body.optBoolean("replace"));
            case "GET social/voice/ice": return ice(mine(me, query.get("peer")));
            case "POST social/voice/heartbeat": {
                Peer peer = mine(me, body.optString("peer"));
                peer.beat = now;
                peer.muted = body.optBoolean("muted");
                return new JSONObject();
            }
            case "GET social/voice/poll": return poll(mine(me, query.get("peer")), number(query.get("after")));
            case "POST social/voice/signal": signal(mine(me, body.optString("peer")), body); return new JSONObject();
            case "POST social/voice/leave":
                if (peers.containsKey(body.optString("peer")) && peers.get(body.optString("peer")).user.equals(me.id))
                    peers.remove(body.optString("peer"));
                return new JSONObject();
            default: throw new Fail(404, "Eso no existe en el hub.");
        }
    }

    private static long number(String raw) {
        try { return raw == null ? 0 : Long.parseLong(raw); } catch (NumberFormatException e) { return 0; }
    }

    // ─── ingreso ───────────────────────────────────────────────────

    private JSONObject startLogin() throws JSONException {
        String id = UUID.randomUUID().toString();
        logins.put(id, new Login());
        return new JSONObject().put("login", id).put("url", address + "auth/page?login=" + id);
    }

    private JSONObject pollLogin(String id) throws Fail, JSONException {
        Login login = logins.get(id);
        if (login == null) throw new Fail(404, "Ese ingreso no existe. Probá de nuevo.");
        if (login.status.equals("rechazado")) { logins.remove(id); throw new Fail(403, "Rechazaste el ingreso en el navegador."); }
        if (login.status.equals("pendiente")) {
            if (System.currentTimeMillis() - login.created > LOGIN_MS) { logins.remove(id); throw new Fail(410, "El ingreso venció. Probá de nuevo."); }
            return new JSONObject().put("status", "pendiente");
        }
        logins.remove(id);
        String token = UUID.randomUUID().toString();
        tokens.put(token, login.player);
        return new JSONObject().put("status", "listo").put("token", token).put("user", player(players.get(login.player)));
    }

    /** The browser's page: a form for the player's name; its POST confirms or refuses. */
    private synchronized String page(String id, Map<String, String> sent) {
        Login login = id == null ? null : logins.get(id);
        if (login == null || !login.status.equals("pendiente")) return html("Este ingreso ya no es válido. Volvé a la app y probá de nuevo.");
        String problem = "";
        if (sent != null && "rechazar".equals(sent.get("accion"))) {
            login.status = "rechazado";
            return html("Listo, no entraste. Podés cerrar esta pestaña.");
        }
        if (sent != null) {
            String name = sent.getOrDefault("nombre", "").trim();
            if (name.length() < 3 || name.length() > 24) problem = "<p>El nombre tiene que tener entre 3 y 24 caracteres.</p>";
            else {
                Player player = named(name);
                if (player == null) {
                    player = new Player();
                    player.id = String.valueOf(++lastPlayer);
                    player.name = name;
                    players.put(player.id, player);
                }
                login.player = player.id;
                login.status = "confirmado";
                return html("Listo, " + escape(player.name) + ". Volvé a Chavito Games.");
            }
        }
        return html("<form method=\"post\"><p>Chavito Games quiere entrar con tu Lumbre ID.</p>" + problem
                + "<label>Nombre de jugador <input name=\"nombre\" maxlength=\"24\"></label>"
                + "<button name=\"accion\" value=\"confirmar\">Confirmar</button>"
                + "<button name=\"accion\" value=\"rechazar\">Rechazar</button></form>");
    }

    private static String html(String body) {
        return "<!doctype html><html lang=\"es\"><meta charset=\"utf-8\"><title>Lumbre ID</title><body>"
                + (body.startsWith("<") ? body : "<p>" + body + "</p>") + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Player named(String name) {
        for (Player player : players.values()) if (player.name.equalsIgnoreCase(name)) return player;
        return null;
    }

    private JSONObject rename(Player me, String raw) throws Fail, JSONException {
        String name = raw.trim();
        if (name.length() < 3 || name.length() > 24) throw new Fail(400, "El nombre tiene que tener entre 3 y 24 caracteres.");
        Player other = named(name);
        if (other != null && other != me) throw new Fail(409, "Ese nombre ya lo usa otro jugador.");
        me.name = name;
        return player(me);
    }

    private JSONObject launch(String game) throws Fail, JSONException {
        JSONArray games = new JSONObject(catalog).optJSONArray("games");
        for (int i = 0; games != null && i < games.length(); i++) {
            JSONObject entry = games.getJSONObject(i);
            if (entry.optString("id").equals(game) && !entry.optString("origin").isEmpty())
                return new JSONObject().put("url", here(entry.optString("origin"))
                        + "/api/chavito/start?pase=" + UUID.randomUUID());
        }
        throw new Fail(404, "Ese juego no se puede abrir desde acá.");
    }

    // ─── amigos ────────────────────────────────────────────────────

    static String code(String id) {
        return String.format(Locale.ROOT, "CG-%06d", Long.parseLong(id));
    }

    private JSONObject player(Player player) throws JSONException {
        return new JSONObject().put("id", player.id).put("name", player.name).put("code", code(player.id));
    }

    private boolean online(Player player) {
        return System.currentTimeMillis() - player.seen < ONLINE_MS;
    }

    /** By id or by friend code. */
    private Player find(String target) throws Fail {
        Player player = players.get(target);
        if (player == null) for (Player each : players.values()) if (code(each.id).equalsIgnoreCase(target.trim())) player = each;
        if (player == null) throw new Fail(404, "No encontramos a ese jugador.");
        return player;
    }

    private boolean blocked(Player a, Player b) {
        return a.blocked.contains(b.id) || b.blocked.contains(a.id);
    }

    private JSONArray search(Player me, String raw) throws Fail, JSONException {
        String term = raw.trim().toLowerCase(Locale.ROOT);
        if (term.length() < 2) throw new Fail(400, "Escribí al menos dos letras o el código completo.");
        JSONArray found = new JSONArray();
        for (Player player : players.values()) {
            if (player == me || blocked(me, player)) continue;
            if (code(player.id).equalsIgnoreCase(term) || player.name.toLowerCase(Locale.ROOT).contains(term))
                found.put(player(player));
        }
        return found;
    }

    private void request(Player me, Player target) throws Fail {
        if (target == me) throw new Fail(400, "No podés agregarte a vos mismo.");
        if (blocked(me, target)) throw new Fail(403, "No podés mandarle una solicitud a ese jugador.");
        if (me.friends.contains(target.id)) throw new Fail(409, "Ya son amigos.");
        // Asking someone who already asked you is accepting.
        if (target.asked.remove(me.id)) befriend(me, target);
        else me.asked.add(target.id);
    }

    private void respond(Player me, Player from, boolean accept) throws Fail {
        if (!from.asked.remove(me.id)) throw new Fail(404, "Esa solicitud ya no existe.");
        if (accept) befriend(me, from);
    }

    private static void befriend(Player a, Player b) {
        a.friends.add(b.id);
        b.friends.add(a.id);
    }

    private void unfriend(Player me, Player other) {
        me.friends.remove(other.id);
        other.friends.remove(me.id);
        me.asked.remove(other.id);
        other.asked.remove(me.id);
    }

    private void block(Player me, Player other, boolean blocked) throws Fail {
        if (other == me) throw new Fail(400, "No podés bloquearte a vos mismo.");
        if (!blocked) { me.blocked.remove(other.id); return; }
        me.blocked.add(other.id);
        unfriend(me, other);
        for (Lobby lobby : lobbies.values()) {
            if (other.id.equals(lobby.invited.get(me.id))) lobby.invited.remove(me.id);
            if (me.id.equals(lobby.invited.get(other.id))) lobby.invited.remove(other.id);
        }
    }

    private int unread(Player me, Player friend) {
        long upto = me.read.getOrDefault(friend.id, 0L);
        int count = 0;
        for (Message message : messages)
            if (message.sender.equals(friend.id) && me.id.equals(message.to) && message.id > upto) count++;
        return count;
    }

    private JSONObject state(Player me) throws JSONException {
        JSONArray friends = new JSONArray(), requests = new JSONArray(), blocks = new JSONArray(), invites = new JSONArray();
        for (String id : me.friends) {
            Player friend = players.get(id);
            boolean on = online(friend);
            friends.put(player(friend).put("online", on).put("game", on && friend.game != null ? friend.game : JSONObject.NULL)
                    .put("unread", unread(me, friend)));
        }
        for (Player other : players.values()) {
            if (other.asked.contains(me.id)) requests.put(player(other).put("direction", "incoming"));
            if (me.asked.contains(other.id)) requests.put(player(other).put("direction", "outgoing"));
        }
        for (String id : me.blocked) blocks.put(player(players.get(id)));
        for (Lobby lobby : lobbies.values()) {
            String from = lobby.invited.get(me.id);
            if (from != null) invites.put(new JSONObject().put("id", lobby.id).put("name", lobby.name)
                    .put("game", lobby.game == null ? JSONObject.NULL : lobby.game).put("from", player(players.get(from))));
        }
        Lobby mine = me.lobby == null ? null : lobbies.get(me.lobby);
        return new JSONObject().put("me", player(me)).put("friends", friends).put("requests", requests)
                .put("blocks", blocks).put("invites", invites).put("lobby", mine == null ? JSONObject.NULL : lobby(mine));
    }

    // ─── mensajes ──────────────────────────────────────────────────

    private Lobby member(Player me, String id) throws Fail {
        Lobby lobby = lobbies.get(id);
        if (lobby == null || !lobby.members.contains(me.id)) throw new Fail(403, "No estás en ese lobby.");
        return lobby;
    }

    private Player friend(Player me, String id) throws Fail {
        if (id == null || !me.friends.contains(id)) throw new Fail(403, "Sólo podés chatear con tus amigos.");
        return players.get(id);
    }

    private JSONObject thread(Player me, String friendId, String lobbyId, long after) throws Fail, JSONException {
        Player friend = friendId != null ? friend(me, friendId) : null;
        Lobby lobby = lobbyId != null ? member(me, lobbyId) : null;
        JSONArray list = new JSONArray();
        for (Message message : messages) {
            if (message.id <= after) continue;
            boolean mine = lobby != null ? lobby.id.equals(message.lobby)
                    : friend != null && message.lobby == null
                    && (message.sender.equals(me.id) && friend.id.equals(message.to)
                    || message.sender.equals(friend.id) && me.id.equals(message.to));
            if (mine) list.put(message(message));
        }
        return new JSONObject().put("messages", list);
    }

    private JSONObject send(Player me, String friendId, String lobbyId, JSONObject body) throws Fail, JSONException {
        if (friendId != null) friend(me, friendId);
        else member(me, lobbyId);
        String text = body.optString("body").trim();
        if (text.isEmpty() || text.length() > 1000) throw new Fail(400, "El mensaje tiene que tener entre 1 y 1000 caracteres.");
        String clientId = body.optString("clientId");
        for (Message old : messages)
            if (!clientId.isEmpty() && clientId.equals(old.clientId) && old.sender.equals(me.id))
                return new JSONObject().put("message", message(old));
        Message message = new Message();
        message.id = ++lastMessage;
        message.created = System.currentTimeMillis();
        message.sender = me.id;
        message.to = friendId;
        message.lobby = lobbyId;
        message.body = text;
        message.clientId = clientId;
        messages.add(message);
        return new JSONObject().put("message", message(message));
    }

    private JSONObject message(Message message) throws JSONException {
        return new JSONObject().put("id", message.id).put("sender", message.sender)
                .put("name", players.get(message.sender).name).put("body", message.body).put("created", message.created);
    }

    // ─── lobbies ───────────────────────────────────────────────────

    private JSONObject lobby(Lobby lobby) throws JSONException {
        JSONArray members = new JSONArray(), voice = new JSONArray();
        for (String id : lobby.members) members.put(player(players.get(id)));
        for (Peer peer : peers.values())
            if (peer.lobby.equals(lobby.id)) voice.put(new JSONObject().put("id", peer.id).put("user_id", peer.user)
                    .put("name", players.get(peer.user).name).put("muted", peer.muted));
        return new JSONObject().put("id", lobby.id).put("name", lobby.name).put("owner", lobby.owner)
                .put("game", lobby.game == null ? JSONObject.NULL : lobby.game).put("members", members).put("peers", voice);
    }

    private JSONObject createLobby(Player me, JSONObject body) throws Fail, JSONException {
        String name = body.optString("name").trim();
        if (name.isEmpty() || name.length() > 40) throw new Fail(400, "El nombre del lobby tiene que tener entre 1 y 40 caracteres.");
        if (me.lobby != null) leave(me, lobbies.get(me.lobby));
        Lobby lobby = new Lobby();
        lobby.id = "l" + (++lastLobby);
        lobby.name = name;
        lobby.owner = me.id;
        lobby.game = body.isNull("game") ? null : body.optString("game", null);
        lobby.members.add(me.id);
        me.lobby = lobby.id;
        lobbies.put(lobby.id, lobby);
        JSONArray invite = body.optJSONArray("invite");
        for (int i = 0; invite != null && i < invite.length(); i++) invite(me, lobby, invite.optString(i));
        return new JSONObject().put("lobby", lobby(lobby));
    }

    private void invite(Player me, Lobby lobby, String target) throws Fail {
        if (!me.friends.contains(target)) throw new Fail(403, "Sólo podés invitar a tus amigos.");
        if (lobby.members.contains(target)) throw new Fail(409, "Ya está en el lobby.");
        if (lobby.members.size() >= LOBBY_SIZE) throw new Fail(409, "El lobby está lleno.");
        lobby.invited.put(target, me.id);
    }

    private void respondInvite(Player me, String id, boolean accept) throws Fail {
        Lobby lobby = lobbies.get(id);
        if (lobby == null || lobby.invited.remove(me.id) == null) throw new Fail(404, "Esa invitación ya no existe.");
        if (!accept) return;
        if (lobby.members.size() >= LOBBY_SIZE) throw new Fail(409, "El lobby está lleno.");
        if (me.lobby != null) leave(me, lobbies.get(me.lobby));
        lobby.members.add(me.id);
        me.lobby = lobby.id;
    }

    private void leave(Player me, Lobby lobby) {
        lobby.members.remove(me.id);
        me.lobby = null;
        peers.values().removeIf(peer -> peer.user.equals(me.id) && peer.lobby.equals(lobby.id));
        if (lobby.members.isEmpty()) lobbies.remove(lobby.id);
        else if (lobby.owner.equals(me.id)) lobby.owner = lobby.members.iterator().next();
    }

    // ─── voz ───────────────────────────────────────────────────────

    private Peer mine(Player me, String id) throws Fail {
        Peer peer = id == null ? null : peers.get(id);
        if (peer == null || !peer.user.equals(me.id)) throw new Fail(409, "Ya no estás en la llamada.");
        return peer;
    }

    private JSONObject join(Player me, Lobby lobby, boolean replace) throws Fail, JSONException {
        boolean elsewhere = false;
        for (Peer peer : peers.values()) elsewhere |= peer.user.equals(me.id);
        if (elsewhere && !replace) throw new Fail(409, "Ya estás en una llamada en otro dispositivo.");
        peers.values().removeIf(peer -> peer.user.equals(me.id));
        int inCall = 0;
        for (Peer peer : peers.values()) if (peer.lobby.equals(lobby.id)) inCall++;
        if (inCall >= LOBBY_SIZE) throw new Fail(403, "La llamada del lobby está llena.");
        Peer peer = new Peer();
        peer.id = String.format(Locale.ROOT, "p%06d", ++lastPeer);
        peer.user = me.id;
        peer.lobby = lobby.id;
        peer.beat = System.currentTimeMillis();
        peers.put(peer.id, peer);
        return new JSONObject().put("peer", peer.id).put("lobby", lobby(lobby));
    }

    private static JSONObject ice(Peer peer) throws JSONException {
        return new JSONObject().put("iceServers", new JSONArray()
                .put(new JSONObject().put("urls", new JSONArray().put("stun:stun.lumbreplay.example:3478")))
                .put(new JSONObject().put("urls", "turn:turn.lumbreplay.example:3478?transport=udp")
                        .put("username", peer.id).put("credential", UUID.randomUUID().toString())));
    }

    /** Signals after the cursor; the ones at or before it were seen and are dropped. */
    private JSONObject poll(Peer peer, long after) throws JSONException {
        peer.inbox.removeIf(signal -> signal.optLong("id") <= after);
        JSONArray signals = new JSONArray();
        long cursor = after;
        for (JSONObject signal : peer.inbox) {
            signals.put(signal);
            cursor = Math.max(cursor, signal.optLong("id"));
        }
        return new JSONObject().put("cursor", cursor).put("lobby", lobby(lobbies.get(peer.lobby))).put("signals", signals);
    }

    private void signal(Peer from, JSONObject body) throws Fail, JSONException {
        Peer to = peers.get(body.optString("to"));
        if (to == null || !to.lobby.equals(from.lobby)) throw new Fail(404, "Esa persona ya no está en la llamada.");
        JSONObject data = body.optJSONObject("data");
        if (data == null || body.optString("kind").isEmpty()) throw new Fail(400, "Señal incompleta.");
        to.inbox.add(new JSONObject().put("id", ++lastSignal).put("sender", from.id)
                .put("kind", body.optString("kind")).put("data", data));
    }
}
