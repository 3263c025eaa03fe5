package com.garreza.market;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Cliente del hub, el servidor de Chavito Games: HTTP con JSON y la sesión del jugador. */
final class Hub {
    static final String PRODUCTION = "https://lumbreplay.example/hub/";
    /** Our own domains: their https addresses open and download without asking. */
    private static final String[] OWN = {"lumbreplay.example", "games.example"};

    /** Un fallo con un texto que el jugador puede leer; status 0 es un corte de la red. */
    static final class Error extends Exception {
        final int status;

        Error(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    final String base;
    /** Address the browser opens for the pending sign-in, and why the last one failed. */
    volatile String loginUrl;
    volatile String loginError;
    private volatile String loginId;
    private final SharedPreferences session;

    Hub(App app) {
        base = app.getSharedPreferences("pruebas", Context.MODE_PRIVATE).getString("hub", PRODUCTION);
        session = app.getSharedPreferences("cuenta", Context.MODE_PRIVATE);
    }

    boolean signedIn() { return session.getString("token", null) != null; }
    String userId() { return session.getString("id", ""); }
    String userName() { return session.getString("name", ""); }
    boolean loggingIn() { return loginId != null; }
    boolean isTest() { return !PRODUCTION.equals(base); }

    JSONObject get(String path) throws Error { return send(path, null, true); }
    JSONObject post(String path, JSONObject body) throws Error { return send(path, body, true); }

    /** A null body is a GET; auth sends the session along. Every failure is a Hub.Error. */
    JSONObject send(String path, JSONObject body, boolean auth) throws Error {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(root() + path).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept", "application/json");
            String token = session.getString("token", null);
            if (auth && token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = input == null ? "" : read(input);
            JSONObject answer;
            try {
                answer = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException notJson) {
                answer = null;
            }
            if (status >= 200 && status < 300 && answer != null) return answer;
            String message = answer == null ? "" : answer.optString("error");
            throw new Error(status, !message.isEmpty() ? message
                    : "El servidor no pudo atender el pedido. Probá de nuevo en un rato.");
        } catch (IOException failure) {
            throw new Error(0, "No hay conexión con Chavito Games. Revisá tu conexión y volvé a intentar.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private String root() { return base.endsWith("/") ? base : base + "/"; }

    private static String read(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    // ─── sesión ────────────────────────────────────────────────────

    /**
     * Asks the hub for a sign-in and returns the address the browser opens. A background thread
     * then polls until the player confirms there, refuses, or the sign-in expires.
     */
    String startLogin() throws Error {
        JSONObject started = send("auth/start", new JSONObject(), false);
        String id = started.optString("login"), url = started.optString("url");
        if (id.isEmpty() || !trusted(url)) throw new Error(0, "No pudimos empezar el ingreso. Probá de nuevo.");
        loginError = null;
        loginUrl = url;
        loginId = id;
        Thread waiting = new Thread(() -> await(id), "ingreso");
        waiting.setDaemon(true);
        waiting.start();
        return url;
    }

    private void await(String id) {
        while (id.equals(loginId)) {
            try {
                JSONObject answer = send("auth/poll", new JSONObject().put("login", id), false);
                JSONObject user = answer.optJSONObject("user");
                if (!answer.optString("token").isEmpty() && user != null && id.equals(loginId)) {
                    session.edit().putString("token", answer.optString("token"))
                            .putString("id", user.optString("id")).putString("name", user.optString("name"))
                            .commit();
                    endLogin(id, null);
                    return;
                }
            } catch (Error failure) {
                // A refused or expired sign-in ends the wait; a network failure is retried.
                if (failure.status != 0) { endLogin(id, failure.getMessage()); return; }
            } catch (JSONException impossible) {
                return;
            }
            try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
        }
    }

    private synchronized void endLogin(String id, String error) {
        if (!id.equals(loginId)) return;
        loginError = error;
        loginUrl = null;
        loginId = null;
    }

    void cancelLogin() {
        loginId = null;
        loginUrl = null;
    }

    void logout() {
        cancelLogin();
        try { post("auth/logout", new JSONObject()); } catch (Error ignored) { }
        session.edit().clear().commit();
    }

    void rename(String name) throws Error {
        try {
            JSONObject user = post("account/rename", new JSONObject().put("name", name)).optJSONObject("user");
            session.edit().putString("name", user == null ? name : user.optString("name", name)).commit();
        } catch (JSONException impossible) {
            throw new Error(0, "No pudimos cambiar el nombre.");
        }
    }

    // ─── direcciones ───────────────────────────────────────────────

    /** Our own https domains and the hub itself; nothing else is opened or downloaded. */
    boolean trusted(String url) {
        if (url == null) return false;
        try {
            URI address = new URI(url), hub = new URI(root());
            String host = address.getHost();
            if (host == null || address.getScheme() == null) return false;
            host = host.toLowerCase(Locale.ROOT);
            if (address.getScheme().equalsIgnoreCase(hub.getScheme()) && host.equalsIgnoreCase(hub.getHost())
                    && address.getPort() == hub.getPort()) return true;
            if (!address.getScheme().equalsIgnoreCase("https")) return false;
            for (String own : OWN) if (host.equals(own) || host.endsWith("." + own)) return true;
        } catch (Exception malformed) {
            // falls through: not trusted
        }
        return false;
    }

    /** Image reference to address: data: and absolute ones as they are, relative ones on the hub. */
    String absolute(String ref) {
        if (ref == null || ref.trim().isEmpty()) return null;
        if (ref.startsWith("data:")) return ref;
        try {
            return new URI(root()).resolve(ref.trim()).toString();
        } catch (Exception malformed) {
            return null;
        }
    }

    /** Id único de un mensaje enviado, para que el hub no lo guarde dos veces. */
    static String nonce() { return UUID.randomUUID().toString(); }

    /** El código que un jugador le pasa a un amigo, como CG-000123. */
    static String code(String userId) {
        String digits = userId == null ? "" : userId.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return "";
        return "CG-" + (digits.length() >= 6 ? digits : "000000".substring(digits.length()) + digits);
    }
}
