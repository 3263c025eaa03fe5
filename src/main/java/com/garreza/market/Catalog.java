/*
 * Keeps the public game catalog and the installed state of each game. The constructor loads the
 * list from catalogo.json in the files directory. refresh fetches the catalog through the hub,
 * applies it and saves it again. apply checks each entry, picks one Android download per game and
 * works out its package name. It swaps in the new list only when at least one game passed, then
 * scan asks PackageManager which packages are installed. Listeners added with listen run on the
 * main thread after each refresh and whenever scan sees a change.
 */
package com.garreza.market;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Catálogo público obtenido del servidor con fallback local. */
final class Catalog {
    /**
     * Codes returned by Game.action; actionLabel maps each one to its button text.
     */
    static final int PLAY = 1, UPDATE = 2, INSTALL = 3, WEB = 4, SITE = 5;

    /** Quita del texto para jugadores las marcas de versión de prueba o en desarrollo. */
    static String playerText(String text) {
        // Removes two fixed notices, replaces one phrase, then drops the whole words BETA or EN
        // DESARROLLO in any case, with the separator after them; "BETA · Acción" becomes "Acción".
        return text.replace("Versión de prueba: puede tener errores.", "")
                .replace("En desarrollo; no representa una versión comercial terminada.", "")
                .replace("Prototipo jugable de Chavito Games para Windows.", "Táctica y sigilo para Windows.")
                .replaceAll("(?i)\\b(?:BETA|EN DESARROLLO)\\b\\s*[·:]?\\s*", "").trim();
    }

    /**
     * bytes and versionCode stay 0 when the JSON omits them, because optLong returns 0.
     */
    static final class Download {
        String label = "";
        String url = "";
        String version = "";
        long bytes;
        long versionCode;
    }

    static final class Game {
        String id = "";
        String name = "";
        String tagline = "";
        String description = "";
        String genre = "";
        String badge = "";
        String color = "#FFC533";
        /**
         * image, playUrl and downloadPage are null when the key is missing or is JSON null.
         */
        String image;
        String origin = "";
        String playUrl;
        String downloadPage;
        String pkg = "";
        boolean web;
        boolean android;
        boolean windows;
        Download apk;
        /**
         * installed, installedCode and installedVersion are set by scan, not read from the JSON.
         */
        boolean installed;
        long installedCode;
        String installedVersion = "";

        /** Una actualización real existe cuando el código de Android es mayor; si falta, se usa la versión visible. */
        boolean updateAvailable() {
            // With installedCode 5 and apk.versionCode 7 the result is true; with apk.versionCode
            // 0, the names are compared instead, so "1.9" against "1.10" is also true.
            if (!installed || apk == null) return false;
            if (apk.versionCode > 0) return installedCode < apk.versionCode;
            return !apk.version.isEmpty() && !installedVersion.isEmpty()
                    && compareVersions(installedVersion, apk.version) < 0;
        }

        /**
         * An installed game is checked first, so it never offers INSTALL or WEB. Windows alone
         * falls through to SITE.
         */
        int action() {
            if (installed) return updateAvailable() ? UPDATE : PLAY;
            if (android && apk != null) return INSTALL;
            if (web) return WEB;
            return SITE;
        }

        String actionLabel() {
            switch (action()) {
                case PLAY: return "Jugar";
                case UPDATE: return "Actualizar";
                case INSTALL: return "Instalar";
                case WEB: return "Jugar en el navegador";
                default: return "Ver el sitio del juego";
            }
        }

        String status() {
            if (installed) return updateAvailable() ? "Listo para actualizar" : "Listo para jugar";
            if (android && apk != null) return "Disponible para Android";
            if (web) return "Se juega en el navegador";
            if (windows) return "Disponible para Windows";
            return "Próximamente en Android";
        }
    }

    private final Context context;
    /**
     * CopyOnWriteArrayList lets listeners be added or removed from any thread, even while changed
     * is calling them.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * apply replaces the whole list instead of editing it, so a caller iterating games() keeps a
     * consistent list.
     */
    private volatile List<Game> games = new ArrayList<>();
    volatile boolean loaded;
    volatile boolean offline;
    volatile String launcherVersion = "";

    Catalog(Context context) {
        this.context = context;
        try {
            File saved = new File(context.getFilesDir(), "catalogo.json");
            // Files of 8 MiB (8 << 20 bytes) or more are skipped. An unreadable file leaves the
            // list empty and loaded false.
            if (saved.isFile() && saved.length() < 8 << 20) {
                apply(new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)));
            }
        } catch (Exception failure) {
            Log.w(App.TAG, "Catálogo guardado ilegible: " + failure.getClass().getSimpleName());
        }
    }

    List<Game> games() { return games; }

    void listen(Runnable listener) { listeners.add(listener); }

    void unlisten(Runnable listener) { listeners.remove(listener); }

    private void changed() {
        App.get().ui(() -> { for (Runnable l : listeners) l.run(); });
    }

    Game find(String id) {
        for (Game game : games) if (game.id.equals(id)) return game;
        return null;
    }

    /** Descarga, aplica y guarda el catálogo público; bloquea hasta terminar. */
    void refresh() {
        try {
            JSONObject json = App.get().hub.send("catalog", null, false);
            apply(json);
            // A failure while writing the file also lands in the catch and sets offline, even
            // though the new list has already been applied.
            offline = false;
            try (FileOutputStream output = new FileOutputStream(new File(context.getFilesDir(), "catalogo.json"))) {
                output.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception failure) {
            offline = true;
            Log.w(App.TAG, "Catálogo: " + failure.getMessage());
        }
        // loaded is set and listeners are told on success and on failure alike, so screens can
        // stop waiting either way.
        loaded = true;
        changed();
    }

    private void apply(JSONObject root) {
        List<Game> next = new ArrayList<>();
        JSONArray array = root.optJSONArray("games");
        for (int index = 0; array != null && index < array.length(); index++) {
            JSONObject raw = array.optJSONObject(index);
            // An id must be 2 to 40 lowercase letters, digits or hyphens; any other entry is
            // skipped without a message.
            if (raw == null || raw.optString("id").isEmpty() || !raw.optString("id").matches("[a-z0-9-]{2,40}")) continue;
            Game game = new Game();
            game.id = raw.optString("id");
            game.name = raw.optString("name", game.id);
            game.tagline = raw.optString("tagline");
            game.description = playerText(raw.optString("description"));
            game.genre = playerText(raw.optString("genre"));
            game.badge = playerText(raw.optString("badge"));
            game.color = raw.optString("color", "#FFC533");
            game.image = raw.isNull("image") ? null : raw.optString("image", null);
            game.origin = raw.optString("origin");
            game.playUrl = raw.isNull("playUrl") ? null : raw.optString("playUrl", null);
            game.downloadPage = raw.isNull("downloadPage") ? null : raw.optString("downloadPage", null);
            JSONArray platforms = raw.optJSONArray("platforms");
            for (int p = 0; platforms != null && p < platforms.length(); p++) {
                String platform = platforms.optString(p);
                // A web platform counts only when requiresInstalled is false or missing.
                if (platform.equals("web")) game.web = !raw.optBoolean("requiresInstalled");
                if (platform.equals("android")) game.android = true;
                if (platform.startsWith("windows")) game.windows = true;
            }
            JSONArray downloads = raw.optJSONArray("downloads");
            for (int d = 0; downloads != null && d < downloads.length(); d++) {
                JSONObject download = downloads.optJSONObject(d);
                if (download == null || !download.optString("platform").startsWith("android")) continue;
                Download item = new Download();
                item.label = download.optString("label");
                item.url = download.optString("url");
                item.version = download.optString("version");
                item.bytes = download.optLong("bytes");
                item.versionCode = download.optLong("versionCode");
                // The Android download with the highest versionCode wins, and the first one is
                // kept on a tie; codes 3 then 5 give 5.
                if (game.apk == null || item.versionCode > game.apk.versionCode) game.apk = item;
            }
            String pkg = raw.optString("androidPackage");
            // An invalid or missing package name falls back to the id without hyphens, e.g.
            // "mi-juego" becomes "com.garreza.mijuego".
            game.pkg = pkg.matches("[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+") ? pkg : "com.garreza." + game.id.replace("-", "");
            next.add(game);
        }
        JSONObject launcher = root.optJSONObject("launcher");
        JSONObject android = launcher == null ? null : launcher.optJSONObject("android");
        launcherVersion = android == null ? "" : android.optString("version");
        // If nothing valid was parsed, the previous list stays, so an empty response does not
        // clear the catalog; launcherVersion is updated anyway.
        if (!next.isEmpty()) {
            games = next;
            scan();
        }
    }

    /** Consulta PackageManager para detectar instalación y versión local de los paquetes publicados. */
    void scan() {
        PackageManager packages = context.getPackageManager();
        boolean changed = false;
        for (Game game : games) {
            boolean installed = false;
            String version = "";
            long code = 0;
            try {
                PackageInfo info = packages.getPackageInfo(game.pkg, 0);
                installed = true;
                version = info.versionName == null ? "" : info.versionName;
                // API 28 and later give the long version code; older devices give the int field.
                code = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // Only changes in installed state or version code count as a change; a new versionName
            // alone does not notify listeners.
            changed |= installed != game.installed || code != game.installedCode;
            game.installed = installed;
            game.installedVersion = version;
            game.installedCode = code;
        }
        if (changed) changed();
    }

    Intent launchIntent(Game game) {
        // Returns null when the game is not installed, and also when the package has no launchable
        // activity.
        return game.installed ? context.getPackageManager().getLaunchIntentForPackage(game.pkg) : null;
    }

    boolean appUpdateAvailable() {
        // Compares this build's VERSION_NAME with the published one; "2.0.2" against "2.1.0" gives
        // -1, so an update is reported.
        return !launcherVersion.isEmpty() && compareVersions(BuildConfig.VERSION_NAME, launcherVersion) < 0;
    }

    static int compareVersions(String a, String b) {
        // Anything after a hyphen, plus sign or space is dropped, and missing parts count as zero:
        // "1.2" equals "1.2.0-beta", and "1.10" is greater than "1.9".
        String[] pa = a.split("[-+ ]")[0].split("\\.");
        String[] pb = b.split("[-+ ]")[0].split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long left = number(i < pa.length ? pa[i] : "0");
            long right = number(i < pb.length ? pb[i] : "0");
            if (left != right) return left < right ? -1 : 1;
        }
        return 0;
    }

    private static long number(String raw) {
        // Non-digits are removed and only the first nine digits are kept, so parseLong cannot
        // overflow; "3rc" reads as 3 and "rc" as 0.
        String digits = raw.replaceAll("[^0-9]", "");
        try {
            return digits.isEmpty() ? 0 : Long.parseLong(digits.length() > 9 ? digits.substring(0, 9) : digits);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Sizes of at least 1 GiB show one decimal in GB, anything smaller shows whole MB with a
     * minimum of 1. es-AR formatting uses a decimal comma, so 1610612736 bytes gives "1,5 GB".
     */
    static String size(long bytes) {
        if (bytes <= 0) return "";
        if (bytes >= 1L << 30) return String.format(Locale.forLanguageTag("es-AR"), "%.1f GB", bytes / 1073741824d);
        return String.format(Locale.forLanguageTag("es-AR"), "%.0f MB", Math.max(1, bytes / 1048576d));
    }
}
