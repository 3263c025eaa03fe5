/*
 * Builds the whole launcher screen in code: a tab page, a bottom bar with a call strip above the
 * navigation, an overlay layer for pushed pages, and a floating toast. While the activity is
 * resumed, a 500 ms tick calls refresh, and inset changes force it. refresh builds a text
 * signature of everything the current tab shows and rebuilds the page only when that signature
 * differs from the last one drawn. Game buttons go through act() to a native launch, a browser
 * download, a trusted web activity or a custom tab. The browser paths check the hub's trusted()
 * first. Joining a call waits for the microphone permission and keeps the lobby id until the
 * answer arrives. Pushed pages sit in a stack with matching close callbacks that back and pop
 * unwind.
 */
package com.garreza.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import com.google.androidbrowserhelper.trusted.TwaLauncher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity {
    /**
     * Side padding in dp units; every use passes it through Ui.dp, and it is package-visible
     * rather than private.
     */
    static final int PAD = 20;
    /**
     * Request code for the microphone request; onRequestPermissionsResult ignores results carrying
     * any other code.
     */
    private static final int ASK_MIC = 41;

    /**
     * Set once in onCreate from App.get(); catalog, hub, social, io and the current call are all
     * read through it.
     */
    App app;

    /**
     * Main-thread handler that runs the refresh tick, the delayed deep-link lookup and the toast
     * hide; onDestroy drops every callback still queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * stack and closers are parallel lists: push appends to both and pop removes the last entry of
     * each, so a close callback always belongs to the page at the same index, and it may be null.
     */
    private final List<View> stack = new ArrayList<>();
    private final List<Runnable> closers = new ArrayList<>();

    /**
     * Children are added to root in the order content, chrome, pages, toast, so pushed pages cover
     * the bottom bar and the toast floats above everything.
     */
    private FrameLayout root, content, pages;
    private LinearLayout chrome, callBar, nav;
    private TextView toast;
    private SocialScreens social;
    /**
     * Last system-bar insets in pixels, written by the insets listener and read when page bodies
     * are padded.
     */
    private int top, bottom;

    /**
     * Selected tab key; any key other than amigos, biblioteca or ajustes draws the home page.
     */
    private String tab = "inicio";
    private String filter = "todos";
    /**
     * Id of the game the user picked for the home stage; null lets stage() choose.
     */
    private String featured;

    /**
     * Signature of the screen as last built; every built signature contains '|' separators, so the
     * empty string never matches one.
     */
    private String drawn = "";

    /**
     * Fades the toast out over 220 ms and only then hides it; say() cancels this fade and reposts
     * it, so a newer message restarts the 3600 ms wait.
     */
    private final Runnable hideToast = () -> toast.animate()
            .alpha(0).setDuration(220)
            .withEndAction(() -> toast.setVisibility(View.GONE))
            .start();

    // ─── ciclo de vida ─────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle saved) {
        // App.get and Ui.init run before assembleUi because the view builders there rely on Ui's
        // colours and dp conversion.
        super.onCreate(saved);
        app = App.get();
        Ui.init(this);

        // The views exist before the saved tab is restored; the first refresh, triggered by the
        // insets listener, reads the restored values.
        assembleUi();

        // Only tab and featured are restored; the filter starts from its default again.
        if (saved != null) {
            tab = saved.getString("tab", "inicio");
            featured = saved.getString("featured");
        }

        // edges() runs after setContentView because on older APIs it sets flags on root, which
        // must already be the content view.
        setContentView(root);
        edges();

        // Each inset pass stores the bar sizes, pads the nav and the overlay layer, moves the
        // toast below the status bar, and forces a full redraw because page bodies bake top and
        // bottom into their padding.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int keyboard = 0;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                top = bars.top;
                bottom = bars.bottom;
                // El teclado sólo empuja las páginas; la barra inferior se
                // queda sobre la barra del sistema.
                keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
            } else {
                // Before API 30 the ime inset is not read here, so keyboard stays 0 and pages are
                // padded only by the bottom bar.
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
            }
            nav.setPadding(0, 0, 0, bottom);
            // Example: with a 48 px bottom bar and a 900 px keyboard, pushed pages get 900 px of
            // bottom padding so their content ends above the keyboard, while the nav keeps only 48
            // px.
            pages.setPadding(0, top, 0, Math.max(bottom, keyboard));
            ((FrameLayout.LayoutParams) toast.getLayoutParams()).topMargin = top + Ui.dp(10);
            drawn = "";
            refresh(true);
            // The insets are returned unconsumed.
            return insets;
        });

        // Social notices may arrive off the main thread, so they are moved onto it. A toast is
        // shown while the activity is visible; otherwise a notification carries title and text.
        app.social.notice = (kind, title, text, route) ->
                app.ui(() -> {
                    // app.visible is set true in onResume and false in onPause, so notices
                    // arriving while paused become notifications.
                    if (app.visible) say(title);
                    else social.notify(title, text);
                });

        // This is a static hook, released in onDestroy. A call active on another device asks first,
        // and only the positive button moves the call here.
        VoiceService.problems = problems = (text, inCallElsewhere, lobby) -> {
            // The same lambda is also kept in the problems field, so onDestroy clears the static
            // hook only while it still holds this activity's instance. Accepting the prompt calls
            // join with true as the last argument, where joinCall passes false.
            if (inCallElsewhere) {
                confirm("Ya estás en una llamada en otro dispositivo",
                        "¿La pasamos a este teléfono?",
                        "Pasarla acá",
                        () -> VoiceService.join(this, lobby, true));
            } else {
                say(text);
            }
        };

        // The catalog refresh runs on the io executor, off the main thread; the launching intent
        // is handled right after, and deep links wait 300 ms before looking up their game.
        app.io.execute(app.catalog::refresh);
        handleIntent(getIntent());
    }

    /**
     * Creates the four root layers in their drawing order. Only the toast and the bottom chrome
     * get fixed styling here; page contents are built later by refresh.
     */
    private void assembleUi() {
        social = new SocialScreens(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.INK);

        content = new FrameLayout(this);
        root.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        chrome = Ui.column(this);
        callBar = Ui.row(this);
        callBar.setVisibility(View.GONE);
        // The call strip sits above the nav inside the chrome column, so showing it grows the
        // bottom chrome upward.
        chrome.addView(callBar, Ui.margins(Ui.fill(), 12, 0, 12, 8));
        nav = Ui.row(this);
        nav.setBackgroundColor(Ui.alpha(Ui.SURFACE, 0.98f));
        chrome.addView(nav, Ui.fill());
        // The chrome is anchored to the bottom and sized to its content, overlapping the tab page;
        // refresh pads page bodies so their last items clear it.
        root.addView(chrome, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        pages = new FrameLayout(this);
        root.addView(pages, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        toast = Ui.text(this, "", 14, Ui.TEXT, Ui.MEDIUM);
        toast.setBackground(Ui.outline(Ui.SURFACE_HI, Ui.STROKE, 14));
        toast.setPadding(Ui.dp(16), Ui.dp(12), Ui.dp(16), Ui.dp(12));
        toast.setVisibility(View.GONE);
        toast.setElevation(Ui.dp(12));
        root.addView(toast, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Makes the window draw edge to edge, using the window API from API 30 and the deprecated
     * layout flags on root below that.
     */
    private void edges() {
        // Se dibuja detrás de las barras del sistema; los márgenes los dan
        // los insets.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            @SuppressWarnings("deprecation")
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            root.setSystemUiVisibility(flags);
        }
    }

    /**
     * Reads test extras on every intent. A hub extra is stored, and if it differs from the current
     * hub base, the activity restarts itself and the process exits.
     */
    private void testOptions(Intent intent) {
        // Opciones de prueba: cambiar de hub reinicia el proceso.
        String hub = intent.getStringExtra("hub");
        if (hub != null) {
            // commit writes synchronously before returning, which matters because the process may
            // exit a few lines later and a pending apply could be lost.
            getSharedPreferences("pruebas", MODE_PRIVATE)
                    .edit().putString("hub", hub).commit();
            if (!hub.equals(app.hub.base)) {
                finish();
                startActivity(new Intent(this, MainActivity.class));
                Runtime.getRuntime().exit(0);
            }
        }
        // The browser switch is stored only when the extra is present, so intents without it leave
        // the earlier choice in place.
        if (intent.hasExtra("sin_navegador")) {
            getSharedPreferences("pruebas", MODE_PRIVATE).edit()
                    .putBoolean("sin_navegador",
                            intent.getBooleanExtra("sin_navegador", false)).apply();
        }
        // A tab extra overrides the tab restored from saved state.
        if (intent.getStringExtra("tab") != null) tab = intent.getStringExtra("tab");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Shared by onCreate and onNewIntent; a null intent is ignored.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        testOptions(intent);
        // Opening the call screen is posted so it runs after the current creation or intent
        // handling returns.
        if (intent.getBooleanExtra("llamada", false) && app.call != null) {
            handler.post(() -> social.openCall());
        }

        // chavitolauncher://play/<id> abre la ficha de ese juego.
        Uri link = intent.getData();
        // Example: a link with the scheme chavitolauncher, host play and the single path segment
        // abc opens the detail page for game abc; two or more path segments are ignored.
        if (link != null && "chavitolauncher".equals(link.getScheme())
                && "play".equals(link.getHost()) && link.getPathSegments().size() == 1) {
            String id = link.getPathSegments().get(0);
            // The lookup runs 300 ms later and uses the catalog as it is then; an unknown id does
            // nothing.
            handler.postDelayed(() -> {
                Catalog.Game game = app.catalog.find(id);
                if (game != null) openGame(game);
            }, 300);
        }
    }

    /**
     * Created on the first trusted web activity launch and destroyed in onDestroy.
     */
    private TwaLauncher twa;
    private VoiceService.Problems problems;

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // tab and featured are the only screen state saved; featured may be null.
        out.putString("tab", tab);
        out.putString("featured", featured);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the activity visible for social notices and clears the game marked as playing,
        // which play and openGameUrl set before leaving the app.
        app.visible = true;
        app.social.playing = null;
        app.social.start();
        // Installed state is rescanned on every resume, so a game installed in the browser
        // meanwhile shows up once refresh sees the change.
        app.io.execute(app.catalog::scan);
        VoiceService.refresh();
        // Removing before posting keeps a single tick chain even when resume repeats.
        handler.removeCallbacks(tick);
        handler.post(tick);
        // Con una llamada en curso, las teclas de volumen manejan la llamada.
        setVolumeControlStream(app.call != null ? AudioManager.STREAM_VOICE_CALL
                : AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.visible = false;
        // Stopping the tick means nothing redraws while paused; onResume restarts it.
        handler.removeCallbacks(tick);
        VoiceService.refresh();
    }

    @Override
    protected void onDestroy() {
        if (twa != null) twa.destroy();
        // Clears the static hook only if it still holds this activity's lambda, so a hook set by a
        // newer instance survives.
        if (VoiceService.problems == problems) VoiceService.problems = null;
        // A null token removes every pending callback and message, including the tick, the toast
        // fade and any delayed deep link.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Back closes the top pushed page first, then returns a non-home tab to inicio, and only on
     * home with no pages does the activity handle it normally.
     */
    @Override
    public void onBackPressed() {
        if (!stack.isEmpty()) { pop(); return; }
        if (!tab.equals("inicio")) { tab = "inicio"; drawn = ""; refresh(true); return; }
        super.onBackPressed();
    }

    /**
     * Polls roughly twice a second with an unforced refresh, which redraws only when the signature
     * changed.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refresh(false);
            handler.postDelayed(this, 500);
        }
    };

    // ─── refresco ──────────────────────────────────────────────────
    //
    // Se compara una firma de lo que se ve y sólo se redibuja si cambió.

    void refresh(boolean force) {
        StringBuilder sig = new StringBuilder()
                .append(tab).append('|').append(filter).append('|').append(featured).append('|')
                .append(app.hub.signedIn()).append(app.hub.userName())
                .append(app.hub.loggingIn()).append(app.catalog.offline).append(app.catalog.loaded);

        for (Catalog.Game g : app.catalog.games()) {
            sig.append(g.id).append(g.installed).append(g.installedCode).append(g.updateAvailable());
        }

        Social.State state = app.social.state;
        // Friend and lobby data enter the signature only on tabs that show them, so a friend
        // coming online does not rebuild the library.
        if (tab.equals("amigos") || tab.equals("inicio")) {
            sig.append(state.pending()).append(state.online()).append(state.lobby == null
                    ? "" : state.lobby.id + state.lobby.members.size() + state.lobby.inVoice.size());
            if (tab.equals("amigos")) {
                sig.append(app.social.available);
                for (Social.Friend f : state.friends) {
                    sig.append(f.id).append(f.online).append(f.unread).append(f.game);
                }
                for (Social.Friend r : state.requests) sig.append(r.id).append(r.direction);
                for (Social.Invite i : state.invites) sig.append(i.lobbyId);
            }
        }

        // The snapshot is taken once per pass and shared by the signature, the call strip and
        // social.tick.
        VoiceCall.Snapshot call = app.call == null ? null : app.call.snapshot();
        sig.append('|');
        if (call != null) {
            sig.append(call.active).append(call.message).append(call.muted)
                    .append(call.connected).append(call.peers.size());
        }
        // The pending count is appended again after the call part, so the nav badge also updates
        // on library and settings, whose signature otherwise skips social state.
        sig.append(state.pending());

        // When nothing changed, only social.tick runs, with the fresh snapshot.
        if (!force && sig.toString().equals(drawn)) {
            social.tick(call);
            return;
        }
        drawn = sig.toString();
        drawNav(state.pending());
        drawCallBar(call);

        // The old scroll offset is kept only when the page being replaced belongs to the same tab,
        // read from its tag; switching tabs starts at the top.
        int scroll = 0;
        if (content.getChildCount() > 0 && content.getChildAt(0) instanceof ScrollView
                && tab.equals(content.getChildAt(0).getTag())) {
            scroll = content.getChildAt(0).getScrollY();
        }

        ScrollView page = new ScrollView(this);
        page.setTag(tab);
        page.setFillViewport(true);
        page.setVerticalScrollBarEnabled(false);
        page.setClipToPadding(false);

        LinearLayout body = Ui.column(this);
        // The bottom padding leaves 150 dp when a call is active and 86 dp otherwise, on top of
        // the bar inset, so the last items can scroll clear of the bottom chrome.
        body.setPadding(0, top, 0, bottom + Ui.dp(call != null && call.active ? 150 : 86));

        switch (tab) {
            case "amigos" -> social.friends(body);
            case "biblioteca" -> library(body);
            case "ajustes" -> social.settings(body);
            default -> home(body);
        }

        page.addView(body, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        content.removeAllViews();
        content.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // The restore is posted because the new page has not been laid out yet; an offset of 0
        // needs no restore.
        if (scroll > 0) {
            int keep = scroll;
            page.post(() -> page.scrollTo(0, keep));
        }
        social.tick(call);
    }

    /**
     * Forces a full rebuild; view handlers call it after changing tab, filter or featured.
     */
    void redraw() { drawn = ""; refresh(true); }

    // ─── barra inferior y llamada ──────────────────────────────────

    private void drawNav(int sinVer) {
        nav.removeAllViews();
        String[][] tabs = {{"inicio", "Inicio"}, {"biblioteca", "Biblioteca"},
                {"amigos", "Amigos"}, {"ajustes", "Ajustes"}};

        for (String[] item : tabs) {
            boolean on = tab.equals(item[0]);
            LinearLayout cell = Ui.column(this);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(0, Ui.dp(9), 0, Ui.dp(9));

            FrameLayout iconPlate = new FrameLayout(this);
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(new Ui.Icon(item[0], on ? Ui.GOLD : Ui.FAINT, 24));
            iconPlate.addView(icon, new FrameLayout.LayoutParams(Ui.dp(24), Ui.dp(24), Gravity.CENTER));
            if (item[0].equals("amigos") && sinVer > 0) {
                TextView dot = Ui.text(this, sinVer > 9 ? "9+" : String.valueOf(sinVer), 10, Color.WHITE, Ui.BLACK);
                dot.setGravity(Gravity.CENTER);
                dot.setBackground(Ui.round(Ui.RED, 9));
                iconPlate.addView(dot, new FrameLayout.LayoutParams(Ui.dp(18), Ui.dp(18), Gravity.TOP | Gravity.END));
            }
            cell.addView(iconPlate, Ui.lp(Ui.dp(44), Ui.dp(28)));

            cell.addView(Ui.text(this, item[1], 11, on ? Ui.TEXT : Ui.FAINT,
                    on ? Ui.BLACK : Ui.MEDIUM), Ui.margins(Ui.wrap(), 0, 3, 0, 0));

            cell.setBackground(Ui.pressable(Ui.round(0, 0), 0, 0x22FFFFFF));
            cell.setContentDescription(item[1]);
            // Tapping the current tab does nothing; any other tab switches and rebuilds at once.
            cell.setOnClickListener(v -> { if (!tab.equals(item[0])) { tab = item[0]; redraw(); } });
            nav.addView(cell, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
    }

    /**
     * Rebuilds the strip from the snapshot and hides it when there is no call or the call is
     * inactive.
     */
    private void drawCallBar(VoiceCall.Snapshot call) {
        callBar.removeAllViews();
        if (call == null || !call.active) { callBar.setVisibility(View.GONE); return; }
        callBar.setVisibility(View.VISIBLE);
        callBar.setBackground(Ui.pressable(
                Ui.gradient(Ui.RED, Ui.RED_DEEP, 18, GradientDrawable.Orientation.LEFT_RIGHT),
                18, 0x33FFFFFF));
        callBar.setPadding(Ui.dp(14), Ui.dp(8), Ui.dp(8), Ui.dp(8));

        LinearLayout info = Ui.column(this);
        // An empty lobby name falls back to a generic in-call title.
        info.addView(Ui.oneLine(Ui.text(this, call.lobbyName.isEmpty() ? "En llamada" : call.lobbyName,
                15, Color.WHITE, Ui.BLACK)));
        info.addView(Ui.oneLine(Ui.text(this, call.message, 12, 0xFFFFE3E3, Ui.REGULAR)),
                Ui.margins(Ui.wrap(), 0, 2, 0, 0));
        callBar.addView(info, Ui.weight());

        ImageView mic = Ui.iconButton(this, call.muted ? "microfono-no" : "microfono",
                Color.WHITE, call.muted ? 0x66000000 : 0x33000000, 44);
        mic.setContentDescription(call.muted ? "Activar micrófono" : "Silenciar micrófono");
        // Mute goes to the voice service as a command; the icon updates when the next snapshot's
        // muted flag changes the signature.
        mic.setOnClickListener(v -> VoiceService.command(this, VoiceService.MUTE));
        callBar.addView(mic);

        callBar.setContentDescription("Abrir la llamada");
        callBar.setOnClickListener(v -> social.openCall());
    }

    // ─── inicio y biblioteca ───────────────────────────────────────

    private Catalog.Game stage() {
        List<Catalog.Game> games = app.catalog.games();
        if (games.isEmpty()) return null;
        Catalog.Game chosen = featured == null ? null : app.catalog.find(featured);
        if (chosen != null) return chosen;
        for (Catalog.Game g : games) if (g.installed && g.updateAvailable()) return g;
        for (Catalog.Game g : games) if (g.installed) return g;
        return games.get(0);
    }

    /**
     * Builds the home page: header with account control, the stage with primary actions, an
     * optional app-update card, a horizontal strip of every game, and a social card.
     */
    private void home(LinearLayout body) {
        LinearLayout header = Ui.row(this);
        header.setPadding(Ui.dp(PAD), Ui.dp(10), Ui.dp(PAD), Ui.dp(10));

        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.brand_icon);
        header.addView(mark, Ui.lp(Ui.dp(40), Ui.dp(40)));

        LinearLayout marcaTxt = Ui.column(this);
        marcaTxt.addView(Ui.text(this, "CHAVITO GAMES", 15, Ui.TEXT, Ui.BLACK));
        marcaTxt.addView(Ui.text(this,
                app.catalog.offline ? "Sin conexión: mostrando lo último que se vio" : "Tu lugar para jugar",
                12, app.catalog.offline ? Ui.GOLD : Ui.FAINT, Ui.REGULAR));
        header.addView(marcaTxt, Ui.margins(Ui.weight(), 10, 0, 8, 0));

        // Signed in, the avatar jumps to settings; otherwise the button starts or resumes login
        // and reads as waiting while one is pending.
        if (app.hub.signedIn()) {
            Ui.Avatar avatar = new Ui.Avatar(this, app.hub.userName(), app.hub.userId());
            avatar.setContentDescription("Tu cuenta: " + app.hub.userName());
            avatar.setOnClickListener(v -> { tab = "ajustes"; redraw(); });
            header.addView(avatar, Ui.lp(Ui.dp(40), Ui.dp(40)));
        } else {
            TextView account = Ui.ghost(this, app.hub.loggingIn() ? "Esperando…" : "Entrar");
            account.setMinHeight(Ui.dp(40));
            account.setOnClickListener(v -> login());
            header.addView(account);
        }
        body.addView(header, Ui.fill());

        Catalog.Game featuredGame = stage();
        // With no games, a catalog that has not loaded shows a loading line; a loaded but empty
        // catalog shows an error with a retry that refreshes again on the io executor.
        if (featuredGame == null) {
            TextView none = Ui.text(this, app.catalog.loaded
                    ? "No pudimos traer los juegos. Revisá tu conexión y volvé a intentar." : "Cargando los juegos…", 15, Ui.SOFT, Ui.REGULAR);
            none.setPadding(Ui.dp(PAD), Ui.dp(60), Ui.dp(PAD), Ui.dp(PAD));
            body.addView(none, Ui.fill());
            if (app.catalog.loaded) {
                TextView retry = Ui.ghost(this, "Reintentar");
                retry.setOnClickListener(v -> app.io.execute(app.catalog::refresh));
                body.addView(retry, Ui.margins(Ui.wrap(), PAD, 0, PAD, 0));
            }
            return;
        }

        // The stage is sized from the full screen width in pixels.
        int heroWidth = getResources().getDisplayMetrics().widthPixels;
        FrameLayout stageFrame = new FrameLayout(this);
        stageFrame.setClipToOutline(true);
        stageFrame.setBackground(Ui.round(Ui.SURFACE, 26));

        ImageView art = new ImageView(this);
        Ui.art(art, featuredGame, heroWidth);
        stageFrame.addView(art, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Degradado hacia abajo para que el texto se lea sobre el arte.
        View fade = new View(this);
        fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00131116, 0x55131116, 0xF2131116}));
        stageFrame.addView(fade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout intro = Ui.column(this);
        intro.setPadding(Ui.dp(PAD), Ui.dp(PAD), Ui.dp(PAD), Ui.dp(PAD));
        if (!featuredGame.badge.isEmpty()) {
            TextView tag = Ui.text(this, featuredGame.badge, 11, Ui.GOLD_INK, Ui.BLACK);
            tag.setBackground(Ui.round(Ui.GOLD, 8));
            tag.setPadding(Ui.dp(9), Ui.dp(4), Ui.dp(9), Ui.dp(4));
            intro.addView(tag, Ui.margins(Ui.wrap(), 0, 0, 0, 10));
        }
        TextView heroTitle = Ui.text(this, featuredGame.name, 38, Ui.TEXT, Ui.BLACK);
        heroTitle.setLetterSpacing(-0.02f);
        heroTitle.setShadowLayer(Ui.dp(8), 0, Ui.dp(2), 0xAA000000);
        intro.addView(heroTitle);
        if (!featuredGame.tagline.isEmpty()) {
            intro.addView(Ui.text(this, featuredGame.tagline, 17, Ui.TEXT, Ui.MEDIUM),
                    Ui.margins(Ui.wrap(), 0, 6, 0, 0));
        }
        intro.addView(Ui.text(this, featuredGame.status(), 13,
                featuredGame.updateAvailable() ? Ui.GOLD : Ui.SOFT, Ui.MEDIUM),
                Ui.margins(Ui.wrap(), 0, 8, 0, 0));
        stageFrame.addView(intro, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        stageFrame.setOnClickListener(v -> openGame(featuredGame));
        stageFrame.setContentDescription(featuredGame.name + ". " + featuredGame.status());

        // The height is 1.05 times the width but at most 430 dp: a 1000 px wide screen gives 1050
        // px unless Ui.dp(430) is smaller.
        int stageHeight = Math.min(Ui.dp(430), Math.round(heroWidth * 1.05f));
        body.addView(stageFrame, Ui.margins(Ui.lp(MATCH_PARENT, stageHeight), 14, 4, 14, 0));

        LinearLayout decisions = Ui.row(this);
        // The gold button runs act(), the same route as the primary button on the detail page;
        // Ficha opens the detail page.
        TextView primary = Ui.gold(this, label(featuredGame));
        primary.setOnClickListener(v -> act(featuredGame));
        decisions.addView(primary, Ui.weight());

        TextView details = Ui.ghost(this, "Ficha");
        details.setMinHeight(Ui.dp(52));
        details.setOnClickListener(v -> openGame(featuredGame));
        decisions.addView(details, Ui.margins(Ui.wrap(), 10, 0, 0, 0));
        body.addView(decisions, Ui.margins(Ui.fill(), 14, 12, 14, 0));

        if (app.catalog.appUpdateAvailable()) {
            LinearLayout update = Ui.row(this);
            update.setBackground(Ui.outline(Ui.SURFACE, Ui.GOLD, 16));
            update.setPadding(Ui.dp(16), Ui.dp(12), Ui.dp(12), Ui.dp(12));
            update.addView(Ui.text(this, "Chavito Games está listo para actualizar.", 14, Ui.TEXT, Ui.MEDIUM),
                    Ui.weight());
            TextView action = Ui.ghost(this, "Actualizar");
            action.setOnClickListener(v -> openStore());
            update.addView(action, Ui.margins(Ui.wrap(), 10, 0, 0, 0));
            body.addView(update, Ui.margins(Ui.fill(), 14, 14, 14, 0));
        }

        body.addView(Ui.text(this, "Todos los juegos", 20, Ui.TEXT, Ui.BLACK),
                Ui.margins(Ui.wrap(), PAD, 26, PAD, 12));

        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setClipToPadding(false);
        scroller.setPadding(Ui.dp(14), 0, Ui.dp(14), 0);
        LinearLayout grid = Ui.row(this);
        for (Catalog.Game game : app.catalog.games()) {
            // The stage game's tile is drawn selected, matched by reference against the object
            // stage() returned.
            grid.addView(tile(game, game == featuredGame),
                    Ui.margins(Ui.lp(Ui.dp(132), -2), 0, 0, 10, 0));
        }
        scroller.addView(grid);
        body.addView(scroller, Ui.fill());

        // This local layout shadows the social field for the rest of the method.
        LinearLayout social = Ui.column(this);
        social.setBackground(Ui.outline(Ui.SURFACE, Ui.STROKE, 20));
        social.setPadding(Ui.dp(18), Ui.dp(18), Ui.dp(18), Ui.dp(18));

        Social.State friendsState = app.social.state;
        if (!app.hub.signedIn()) {
            social.addView(Ui.text(this, "Tus amigos y las llamadas, con tu Chavito ID", 18, Ui.TEXT, Ui.BLACK));
            social.addView(Ui.text(this, "Entrá una vez y hablá con tus amigos mientras juegan, desde el teléfono o la PC.",
                    14, Ui.SOFT, Ui.REGULAR), Ui.margins(Ui.wrap(), 0, 6, 0, 14));
            TextView login = Ui.gold(this, app.hub.loggingIn() ? "Confirmá en tu navegador…" : "Entrar con Chavito ID");
            login.setOnClickListener(v -> login());
            social.addView(login, Ui.fill());
        } else {
            // Example: 0 online reads as none, 1 uses the singular, and 3 gives "3 amigos en
            // línea".
            String online = friendsState.online() == 0 ? "Ningún amigo en línea ahora"
                    : friendsState.online() == 1 ? "1 amigo en línea" : friendsState.online() + " amigos en línea";
            social.addView(Ui.text(this, online, 18, Ui.TEXT, Ui.BLACK));
            social.addView(Ui.text(this, friendsState.lobby != null
                    ? "Estás en el lobby " + friendsState.lobby.name + "."
                    : "Armá un lobby y hablen mientras juegan.", 14, Ui.SOFT, Ui.REGULAR),
                    Ui.margins(Ui.wrap(), 0, 6, 0, 14));
            TextView friends = Ui.ghost(this, friendsState.pending() > 0
                    ? "Ver amigos · " + friendsState.pending() + " sin ver" : "Ver amigos");
            friends.setOnClickListener(v -> { tab = "amigos"; redraw(); });
            social.addView(friends, Ui.fill());
        }
        body.addView(social, Ui.margins(Ui.fill(), 14, 24, 14, 0));
    }

    /**
     * Builds a 132 dp wide game card with the cover, an optional status flag, the name and the
     * genre, which falls back to the status when empty.
     */
    private View tile(Catalog.Game game, boolean selected) {
        LinearLayout item = Ui.column(this);
        FrameLayout cover = new FrameLayout(this);
        cover.setClipToOutline(true);
        cover.setBackground(Ui.outline(Ui.SURFACE, selected ? Ui.GOLD : Ui.STROKE, 16));

        ImageView art = new ImageView(this);
        Ui.art(art, game, Ui.dp(132));
        cover.addView(art, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Borde dorado encima del arte del juego elegido.
        if (selected) {
            View ring = new View(this);
            ring.setBackground(Ui.outline(Color.TRANSPARENT, Ui.GOLD, 16));
            ((GradientDrawable) ring.getBackground()).setStroke(Ui.dp(2), Ui.GOLD);
            cover.addView(ring, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }

        if (game.installed) {
            // Only installed games get a flag, gold when an update is available.
            TextView flag = Ui.text(this, game.updateAvailable() ? "NUEVA VERSIÓN" : "INSTALADO",
                    9, game.updateAvailable() ? Ui.GOLD_INK : Ui.TEXT, Ui.BLACK);
            flag.setBackground(Ui.round(game.updateAvailable() ? Ui.GOLD : 0xCC131116, 6));
            flag.setPadding(Ui.dp(6), Ui.dp(3), Ui.dp(6), Ui.dp(3));
            FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.START);
            place.setMargins(Ui.dp(8), Ui.dp(8), 0, 0);
            cover.addView(flag, place);
        }
        item.addView(cover, Ui.lp(Ui.dp(132), Ui.dp(168)));
        item.addView(Ui.oneLine(Ui.text(this, game.name, 14, Ui.TEXT, Ui.BLACK)),
                Ui.margins(Ui.fill(), 2, 8, 0, 0));
        item.addView(Ui.oneLine(Ui.text(this, game.genre.isEmpty() ? game.status() : game.genre, 11, Ui.FAINT, Ui.REGULAR)),
                Ui.margins(Ui.fill(), 2, 2, 0, 0));

        item.setContentDescription(game.name + ". " + game.status());
        // Tapping a tile makes it the stage game. The current page is scrolled to the top first,
        // so the offset refresh reads is 0 and the rebuilt page starts at the stage.
        item.setOnClickListener(v -> {
            featured = game.id;
            content.getChildAt(0).scrollTo(0, 0);
            redraw();
        });
        return item;
    }

    /**
     * Builds the library page: a row of filter chips with counts and one row per game that passes
     * the filter.
     */
    private void library(LinearLayout body) {
        body.addView(Ui.text(this, "Biblioteca", 30, Ui.TEXT, Ui.BLACK),
                Ui.margins(Ui.wrap(), PAD, 18, PAD, 12));

        List<Catalog.Game> games = app.catalog.games();
        int installed = 0, phones = 0, browser = 0;
        // Counts cover every game, whatever the active filter, and one game can count in several
        // chips; for example, an installed game playable on Android and on the web adds to the
        // last three.
        for (Catalog.Game g : games) {
            if (g.installed) installed++;
            if (g.android) phones++;
            if (g.web) browser++;
        }
        HorizontalScrollView bar = new HorizontalScrollView(this);
        bar.setHorizontalScrollBarEnabled(false);
        bar.setClipToPadding(false);
        bar.setPadding(Ui.dp(16), 0, Ui.dp(PAD), 0);
        LinearLayout chips = Ui.row(this);
        String[][] options = {{"todos", "Todos · " + games.size()}, {"instalados", "Instalados · " + installed},
                {"android", "Para Android · " + phones}, {"navegador", "En el navegador · " + browser}};
        for (String[] option : options) {
            boolean on = filter.equals(option[0]);
            TextView chip = Ui.text(this, option[1], 13, on ? Ui.GOLD_INK : Ui.SOFT, on ? Ui.BLACK : Ui.MEDIUM);
            chip.setBackground(Ui.pressable(on ? Ui.round(Ui.GOLD, 18) : Ui.outline(Ui.SURFACE, Ui.STROKE, 18), 18, 0x33FFFFFF));
            chip.setPadding(Ui.dp(14), Ui.dp(9), Ui.dp(14), Ui.dp(9));
            chip.setOnClickListener(v -> { filter = option[0]; redraw(); });
            chips.addView(chip, Ui.margins(Ui.wrap(), 4, 0, 4, 0));
        }
        bar.addView(chips);
        body.addView(bar, Ui.fill());

        // Counts the rows actually drawn so the empty-list message can be chosen afterwards.
        int shown = 0;
        for (Catalog.Game game : games) {
            if (filter.equals("instalados") && !game.installed) continue;
            if (filter.equals("android") && !game.android) continue;
            if (filter.equals("navegador") && !game.web) continue;
            shown++;

            LinearLayout row = Ui.row(this);
            row.setBackground(Ui.pressable(Ui.outline(Ui.SURFACE, Ui.STROKE, 18), 18, 0x22FFFFFF));
            row.setPadding(Ui.dp(10), Ui.dp(10), Ui.dp(12), Ui.dp(10));

            FrameLayout cover = new FrameLayout(this);
            cover.setClipToOutline(true);
            cover.setBackground(Ui.round(Ui.SURFACE_HI, 12));
            ImageView art = new ImageView(this);
            Ui.art(art, game, Ui.dp(72));
            cover.addView(art, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            row.addView(cover, Ui.lp(Ui.dp(64), Ui.dp(64)));

            LinearLayout info = Ui.column(this);
            info.addView(Ui.oneLine(Ui.text(this, game.name, 16, Ui.TEXT, Ui.BLACK)));
            info.addView(Ui.text(this, game.status(), 13,
                    game.updateAvailable() ? Ui.GOLD : Ui.SOFT, Ui.REGULAR),
                    Ui.margins(Ui.wrap(), 0, 4, 0, 0));
            row.addView(info, Ui.margins(Ui.weight(), 12, 0, 8, 0));

            row.setContentDescription(game.name + ". " + game.status());
            row.setOnClickListener(v -> openGame(game));
            body.addView(row, Ui.margins(Ui.fill(), 14, 10, 14, 0));
        }

        if (shown == 0) {
            // The empty message depends on the filter: instalados has its own line, an empty
            // catalog reads as still loading, and any other case says the list is empty.
            body.addView(Ui.text(this, filter.equals("instalados")
                            ? "Todavía no tenés juegos de Chavito Games instalados en este teléfono."
                            : games.isEmpty() ? "Cargando los juegos…" : "No hay juegos en esta lista.",
                    15, Ui.SOFT, Ui.REGULAR),
                    Ui.margins(Ui.fill(), PAD, 30, PAD, 0));
        }
    }

    // ─── ficha del juego ───────────────────────────────────────────

    void openGame(Catalog.Game game) {
        ScrollView page = new ScrollView(this);
        page.setVerticalScrollBarEnabled(false);
        LinearLayout body = Ui.column(this);
        page.addView(body);

        int width = getResources().getDisplayMetrics().widthPixels;
        FrameLayout poster = new FrameLayout(this);
        ImageView art = new ImageView(this);
        Ui.art(art, game, width);
        poster.addView(art, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View fade = new View(this);
        fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x66131116, 0x00131116, Ui.INK}));
        poster.addView(fade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ImageView back = Ui.iconButton(this, "atras", Ui.TEXT, 0x99131116, 44);
        back.setContentDescription("Volver");
        back.setOnClickListener(v -> pop());
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(Ui.dp(44), Ui.dp(44),
                Gravity.TOP | Gravity.START);
        place.setMargins(Ui.dp(12), Ui.dp(10), 0, 0);
        poster.addView(back, place);
        // The poster height is 0.62 times the screen width, so a 1000 px screen gives a 620 px
        // poster.
        body.addView(poster, Ui.lp(MATCH_PARENT, Math.round(width * 0.62f)));

        LinearLayout info = Ui.column(this);
        info.setPadding(Ui.dp(PAD), 0, Ui.dp(PAD), Ui.dp(28));
        info.addView(Ui.text(this, game.name, 32, Ui.TEXT, Ui.BLACK));
        if (!game.genre.isEmpty()) {
            info.addView(Ui.text(this, game.genre, 13, Ui.FAINT, Ui.MEDIUM),
                    Ui.margins(Ui.wrap(), 0, 6, 0, 0));
        }
        if (!game.tagline.isEmpty()) {
            info.addView(Ui.text(this, game.tagline, 17, Ui.TEXT, Ui.MEDIUM),
                    Ui.margins(Ui.wrap(), 0, 12, 0, 0));
        }

        LinearLayout state = Ui.column(this);
        state.setBackground(Ui.outline(Ui.SURFACE, game.updateAvailable() ? Ui.GOLD : Ui.STROKE, 16));
        state.setPadding(Ui.dp(16), Ui.dp(14), Ui.dp(16), Ui.dp(14));
        state.addView(Ui.text(this, "En este teléfono", 12, Ui.FAINT, Ui.MEDIUM));
        state.addView(Ui.text(this, game.installed ? "Listo para jugar" : "Todavía no lo instalaste",
                15, Ui.TEXT, Ui.MEDIUM), Ui.margins(Ui.wrap(), 0, 4, 0, 0));
        // The APK line shows a size only when the byte count is positive. With no APK and no
        // Android build, the text depends on whether the game runs in a browser.
        if (game.apk != null) {
            state.addView(Ui.text(this, "Descarga para Android"
                            + (game.apk.bytes > 0 ? " · " + Catalog.size(game.apk.bytes) : ""),
                    14, game.updateAvailable() ? Ui.GOLD : Ui.SOFT, Ui.REGULAR),
                    Ui.margins(Ui.wrap(), 0, 4, 0, 0));
        } else if (!game.android) {
            state.addView(Ui.text(this, game.web
                            ? "No hace falta instalarlo: se juega en el navegador."
                            : "Por ahora, elegí otro dispositivo para jugar.",
                    14, Ui.SOFT, Ui.REGULAR), Ui.margins(Ui.wrap(), 0, 4, 0, 0));
        }
        info.addView(state, Ui.margins(Ui.fill(), 0, 18, 0, 0));

        TextView primary = Ui.gold(this, label(game));
        primary.setOnClickListener(v -> act(game));
        info.addView(primary, Ui.margins(Ui.fill(), 0, 16, 0, 0));

        // The actions follow act(): PLAY plays, UPDATE and INSTALL download, WEB plays on the web,
        // and anything else opens the origin. For UPDATE the primary button downloads, so playing
        // gets a separate button.
        if (game.action() == Catalog.UPDATE) {
            TextView play = Ui.ghost(this, "Jugar ahora");
            play.setOnClickListener(v -> play(game));
            info.addView(play, Ui.margins(Ui.fill(), 0, 10, 0, 0));
        }

        // The browser button appears only when the primary button does not already play on the
        // web.
        if (game.web && game.action() != Catalog.WEB) {
            TextView web = Ui.ghost(this, "Jugar en el navegador");
            web.setOnClickListener(v -> playWeb(game));
            info.addView(web, Ui.margins(Ui.fill(), 0, 10, 0, 0));
        }
        // Hidden for SITE, which falls to the default branch of act() and opens the same
        // origin with the primary button.
        if (!game.origin.isEmpty() && game.action() != Catalog.SITE) {
            TextView site = Ui.ghost(this, "Ver el sitio del juego");
            site.setOnClickListener(v -> openTab(game.origin));
            info.addView(site, Ui.margins(Ui.fill(), 0, 10, 0, 0));
        }

        if (!game.description.isEmpty()) {
            TextView text = Ui.text(this, game.description, 15, Ui.SOFT, Ui.REGULAR);
            text.setLineSpacing(Ui.dp(4), 1);
            info.addView(text, Ui.margins(Ui.fill(), 0, 22, 0, 0));
        }
        body.addView(info, Ui.fill());

        push(page, null);
    }

    /**
     * Single place that turns a game into its primary button text, shared by home and the detail
     * page.
     */
    String label(Catalog.Game game) {
        return game.actionLabel();
    }

    /**
     * Maps the game's action to what the primary button does; any action not listed opens the
     * game's origin in a custom tab.
     */
    void act(Catalog.Game game) {
        switch (game.action()) {
            case Catalog.PLAY -> play(game);
            case Catalog.UPDATE, Catalog.INSTALL -> download(game);
            case Catalog.WEB -> playWeb(game);
            default -> openTab(game.origin);
        }
    }

    // ─── acciones ──────────────────────────────────────────────────

    private void play(Catalog.Game game) {
        Intent launch = app.catalog.launchIntent(game);
        if (launch == null) {
            say("No pudimos abrir " + game.name + ".");
            return;
        }
        app.social.playing = game.id;
        try {
            startActivity(launch);
        } catch (ActivityNotFoundException e) {
            say("No pudimos abrir " + game.name + ".");
        }
    }

    /**
     * Prefers the APK URL when the hub trusts it, otherwise the download page, or the origin when
     * there is none. Whatever is chosen must pass trusted() before a browser is asked to open it.
     */
    private void download(Catalog.Game game) {
        String url = game.downloadPage != null ? game.downloadPage : game.origin;
        if (game.apk != null && app.hub.trusted(game.apk.url)) url = game.apk.url;
        if (!app.hub.trusted(url)) {
            say("Este juego todavía no tiene descarga para Android.");
            return;
        }
        try {
            // La descarga la hace el navegador; Android pide confirmar la
            // instalación al terminar.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            say("Tu navegador baja " + game.name + ". Al terminar, Android te pide confirmar la instalación.");
        } catch (ActivityNotFoundException e) {
            say("No encontramos un navegador para bajar " + game.name + ".");
        }
    }

    /**
     * Signed out, the play URL, or the origin when it is null, opens directly. Signed in, the hub
     * is asked for a start link in the background.
     */
    private void playWeb(Catalog.Game game) {
        String url = game.playUrl != null ? game.playUrl : game.origin;

        if (!app.hub.signedIn()) {
            openGameUrl(game, url);
            return;
        }
        // Con sesión, el hub da un enlace de arranque firmado; si falla o no
        // apunta al juego, se usa la dirección directa.
        app.run(() -> {
            try {
                JSONObject grant = app.hub.post("launch", new JSONObject().put("game", game.id));
                String start = grant.optString("url");
                // The granted link is used only when it starts with the game's origin followed by
                // the start path; anything else, or a hub error, falls back to the direct URL.
                if (start.startsWith(game.origin + "/api/chavito/start")) return start;
            } catch (Hub.Error ignored) {
            }
            // Both the success and failure callbacks open a URL, so the game starts even when the
            // background work fails.
            return url;
        }, started -> openGameUrl(game, started), failure -> openGameUrl(game, url));
    }

    /**
     * Checks the URL with trusted(), marks the game as playing, then opens it in a plain tab in
     * test mode or in a trusted web activity otherwise.
     */
    private void openGameUrl(Catalog.Game game, String url) {
        if (!app.hub.trusted(url)) {
            say("No pudimos abrir " + game.name + ".");
            return;
        }
        app.social.playing = game.id;
        try {
            // En pruebas se abre en una pestaña común.
            if (app.hub.isTest()) {
                openTab(url);
                return;
            }
            // The launcher is created once and reused for later launches until onDestroy destroys
            // it.
            if (twa == null) twa = new TwaLauncher(this);
            twa.launch(Uri.parse(url));
        } catch (Exception e) {
            // Si la TWA falla, se intenta con una pestaña.
            openTab(url);
        }
    }

    /**
     * Opens a trusted URL in a custom tab coloured with the app's ink; if that throws, a plain
     * view intent is tried, and only when both fail does the user get a message.
     */
    void openTab(String url) {
        if (!app.hub.trusted(url)) {
            say("No pudimos abrir esa dirección.");
            return;
        }
        try {
            new CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                            .setToolbarColor(Ui.INK)
                            .setNavigationBarColor(Ui.INK)
                            .build())
                    .build()
                    .launchUrl(this, Uri.parse(url));
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {
                say("No encontramos un navegador en este teléfono.");
            }
        }
    }

    /**
     * Opens the launcher's own page through openTab, so it gets the same trusted() check.
     */
    void openStore() { openTab("https://games.example/launcher/"); }

    /**
     * A login already in progress reopens its known URL instead of starting another. Otherwise,
     * startLogin runs through app.run and its result is opened as a tab, while failures are shown
     * through App.say.
     */
    void login() {
        if (app.hub.loggingIn() && app.hub.loginUrl != null) {
            openTab(app.hub.loginUrl);
            return;
        }
        say("Abrimos tu navegador para que confirmes con tu Chavito ID.");
        app.run(app.hub::startLogin, this::openTab, e -> say(App.say(e)));
    }

    // ─── voz ──────────────────────────────────────────────────────
    //
    // El micrófono se pide al entrar a una llamada; el lobby queda
    // pendiente hasta la respuesta.
    private String pendingLobby;

    /**
     * Without the microphone, the lobby is stored and the permission is requested, together with
     * notifications on API 33 and up; the join happens in the result callback.
     */
    void joinCall(String lobbyId) {
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            pendingLobby = lobbyId;
            requestPermissions(Build.VERSION.SDK_INT >= 33
                            ? new String[]{android.Manifest.permission.RECORD_AUDIO,
                                    android.Manifest.permission.POST_NOTIFICATIONS}
                            : new String[]{android.Manifest.permission.RECORD_AUDIO},
                    ASK_MIC);
            return;
        }
        VoiceService.join(this, lobbyId, false);
        // Volume keys switch to the call stream right after the join request, matching what
        // onResume does when a call exists.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        if (request != ASK_MIC) return;
        String lobby = pendingLobby;
        pendingLobby = null;
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            say("Sin el micrófono no se puede entrar a la llamada. El chat sigue disponible.");
            return;
        }
        // The lobby is cleared before rejoining, and the permission now granted lets joinCall
        // proceed straight to the service.
        if (lobby != null) joinCall(lobby);
    }

    // ─── navegación interna ────────────────────────────────────────

    void push(View page, Runnable onClose) {
        page.setBackgroundColor(Ui.INK);
        page.setClickable(true);
        page.setAlpha(0f);
        page.setTranslationY(Ui.dp(24));
        pages.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        page.animate().alpha(1).translationY(0).setDuration(160).start();
        stack.add(page);
        closers.add(onClose);
    }

    /**
     * Does nothing on an empty stack. It removes the top page with its close callback, running the
     * callback before the view leaves, then hides the keyboard and rebuilds the tab page.
     */
    void pop() {
        if (stack.isEmpty()) return;
        View page = stack.remove(stack.size() - 1);
        Runnable onClose = closers.remove(closers.size() - 1);
        if (onClose != null) onClose.run();
        pages.removeView(page);

        // Al cerrar una página se esconde el teclado que hubiera quedado abierto.
        InputMethodManager keyboard = getSystemService(InputMethodManager.class);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(root.getWindowToken(), 0);

        redraw();
    }

    private void closeAll() {
        while (!stack.isEmpty()) pop();
    }

    // ─── avisos ────────────────────────────────────────────────────

    void say(String message) {
        toast.animate().cancel(); // a fade still running would hide the new message
        toast.setText(message);
        toast.setVisibility(View.VISIBLE);
        toast.setAlpha(1f);
        handler.removeCallbacks(hideToast);
        handler.postDelayed(hideToast, 3600);
        toast.announceForAccessibility(message);
    }

    /**
     * The positive button runs the action; Cancelar only dismisses the dialog.
     */
    void confirm(String title, String message, String ok, Runnable action) {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, (dialog, which) -> action.run())
                .setNegativeButton("Cancelar", null)
                .show();
    }

}
