/*
 * Gives the tests another player on the hub over plain HTTP. The constructor starts a login,
 * confirms its page through the browser helper, polls once for the session and keeps the bearer
 * token for every later call. Each reply is the hub's JSON object with the HTTP status added to
 * it.
 */
package com.garreza.market;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Another player's device: its own sign-in and session on the hub, over HTTP. */
final class Device {
    private final String hub;
    private String token;
    final String id;

    Device(String hub, String name) throws IOException, JSONException {
        this.hub = hub;
        JSONObject login = post("auth/start", new JSONObject());
        Phone.browser(login.getString("url"), "nombre=" + name + "&accion=confirmar");
        JSONObject session = post("auth/poll", new JSONObject().put("login", login.getString("login")));
        token = session.getString("token");
        id = session.getJSONObject("user").getString("id");
    }

    JSONObject get(String path) throws IOException, JSONException { return call(path, null); }

    JSONObject post(String path, JSONObject body) throws IOException, JSONException { return call(path, body); }

    /** The hub's answer; a refusal comes back as its {"error"} with "status". */
    private JSONObject call(String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(hub + path).openConnection();
        // The token is null only for the constructor's first two requests, which go out without a
        // header.
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        // A body makes the request a POST; without one it stays a GET.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int status = connection.getResponseCode();
        // Statuses of 400 and above are read from the error stream, so a refusal comes back as a
        // normal object and tests assert on "status" instead of catching exceptions.
        try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)).put("status", status);
        }
    }
}
