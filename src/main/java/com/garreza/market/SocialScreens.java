/*
 * Builds the launcher's social screens as plain Android views created in code: the friends list
 * with the user's lobby, invitations and requests, friend search, one-to-one and lobby chat, a
 * live call screen, settings with a licence viewer, and friend notifications. Each screen reads
 * the current state from app.hub, app.social and app.call while it is being built. User actions go
 * through run, which passes the work to app.run and asks the activity to redraw on success, so the
 * list is rebuilt from the updated state. Chat keeps polling on a main-looper Handler until its
 * pushed screen is closed. The call screen is redrawn by tick only when a change key differs, and
 * the fields callOpen, callBody, callDrawn and sliding are shared between openCall, tick and the
 * call screen's close callback.
 */
package com.garreza.market;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/** Friends, chat, call and settings screens of the launcher. */
final class SocialScreens {

    /**
     * Owning activity; every view, dialog, intent and system service here is created or looked up
     * through it.
     */
    private final MainActivity activity;
    private final App app;
    /**
     * Bound to the main looper; chat polling posts its repeating Runnable here and removes it when
     * the chat screen is closed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Key of the last drawn call state, to skip redrawing when nothing changed. */
    private String callDrawn = "";
    /** True while a slider is being dragged, so tick does not re-draw the rows. */
    private boolean sliding;
    /** Whether the call screen is open. */
    private boolean callOpen;
    /** Body of the open call screen, re-drawn by tick. */
    private LinearLayout callBody;

    /**
     * Copies the activity's app reference once, so activity.app must already be set when this
     * object is built.
     */
    SocialScreens(MainActivity activity) {
        this.activity = activity;
        this.app = activity.app;
    }

    /**
     * Rounded, outlined panel with 16dp padding on all sides; each block of the friends and
     * settings screens is built inside one.
     */
    private LinearLayout card() {
        LinearLayout c = Ui.column(activity);
        c.setBackground(Ui.outline(Ui.SURFACE, Ui.STROKE, 20));
        c.setPadding(Ui.dp(16), Ui.dp(16), Ui.dp(16), Ui.dp(16));
        return c;
    }

    /**
     * Small faint heading label, used above the lobby, the friend list and each settings card.
     */
    private TextView section(String text) {
        return Ui.text(activity, text, 13, Ui.FAINT, Ui.BLACK);
    }

    /**
     * The work's result is ignored. A null okMessage means success shows no message, but the
     * activity still redraws so the screen reflects the new state; on failure only the message
     * from App.say(e) is shown and no redraw happens.
     */
    private <T> void run(App.Task<T> work, String okMessage) {
        app.run(work, result -> {
            if (okMessage != null) activity.say(okMessage);
            activity.redraw();
        }, e -> activity.say(App.say(e)));
    }

    /**
     * Single-line text dialog. LengthFilter stops typing past max characters, Cancel just closes
     * it, and then is called only with a non-blank value.
     */
    private void prompt(String title, String hint, String preset, int max, App.Done<String> then) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setText(preset);
        field.setSingleLine(true);
        field.setTextColor(Ui.TEXT);
        field.setHintTextColor(Ui.FAINT);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        FrameLayout wrap = new FrameLayout(activity);
        wrap.setPadding(Ui.dp(22), Ui.dp(8), Ui.dp(22), 0);
        wrap.addView(field);
        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(title).setView(wrap)
                .setPositiveButton("Listo", (d, w) -> {
                    // Trimmed before the check, so "  Los pibes " arrives as "Los pibes" and an
                    // all-space entry closes the dialog without calling then.
                    String value = field.getText().toString().trim();
                    if (!value.isEmpty()) then.on(value);
                })
                .setNegativeButton("Cancelar", null).show();
    }

    // --- Amigos ---------------------------------------------------------------------------

    void friends(LinearLayout root) {
        // Builds the friends tab into root from top to bottom: heading, then either a sign-in card
        // or, when signed in, the lobby card, pending invitations, friend requests and the friend
        // list.
        LinearLayout head = Ui.row(activity);
        head.addView(Ui.text(activity, "Amigos", 30, Ui.TEXT, Ui.BLACK), Ui.weight());
        root.addView(head, Ui.margins(Ui.fill(), 20, 18, 20, 6));

        // Without an account only the sign-in card is drawn, and the early return also keeps the
        // add button out of the heading.
        if (!app.hub.signedIn()) {
            // Friends need a signed-in account.
            LinearLayout c = card();
            c.addView(Ui.text(activity, "Entrá con tu Lumbre ID", 20, Ui.TEXT, Ui.BLACK));
            c.addView(Ui.text(activity,
                    "Agregá amigos con su código, chateá y entrá a llamadas de hasta 8 que "
                    + "siguen mientras jugás.", 14, Ui.SOFT, Ui.REGULAR),
                    Ui.margins(Ui.wrap(), 0, 6, 0, 14));
            // While a login is already in progress the button label asks the user to confirm in
            // the browser; tapping still calls activity.login.
            TextView go = Ui.gold(activity, app.hub.loggingIn()
                    ? "Confirmá en tu navegador…" : "Entrar con Lumbre ID");
            go.setOnClickListener(v -> activity.login());
            c.addView(go, Ui.fill());
            // A previous login error, if any, is shown in red under the button.
            if (app.hub.loginError != null)
                c.addView(Ui.text(activity, app.hub.loginError, 13, Ui.DANGER, Ui.REGULAR),
                        Ui.margins(Ui.wrap(), 0, 10, 0, 0));
            root.addView(c, Ui.margins(Ui.fill(), 14, 10, 14, 0));
            return;
        }

        // The add button is appended to the heading row created above, so it sits to the right of
        // the weighted title.
        ImageView add = Ui.iconButton(activity, "mas", Ui.GOLD_INK, Ui.GOLD, 44);
        add.setContentDescription("Agregar un amigo");
        add.setOnClickListener(v -> openSearch());
        head.addView(add);

        Social.State state = app.social.state;
        // Until the social data has loaded, only a loading line is shown and no lobby or friend
        // rows are built.
        if (!app.social.available) {
            root.addView(Ui.text(activity, "Cargando tus amigos…", 15, Ui.SOFT, Ui.REGULAR),
                    Ui.margins(Ui.fill(), 20, 24, 20, 0));
            return;
        }

        // My lobby, or the invitation to create one.
        LinearLayout box = card();
        // Read once while drawing and used only for the button label; the click handler below
        // checks the call again because it may have started or ended since the screen was drawn.
        boolean busy = app.call != null && app.call.active();

        // No lobby yet, so the card offers to create one instead of listing members.
        if (state.lobby == null) {
            box.addView(Ui.text(activity, "Armá un lobby", 20, Ui.TEXT, Ui.BLACK));
            box.addView(Ui.text(activity, "Invitá a tus amigos y hablen mientras juegan. "
                    + "La llamada sigue aunque abras un juego.", 14, Ui.SOFT, Ui.REGULAR),
                    Ui.margins(Ui.wrap(), 0, 6, 0, 14));
            TextView create = Ui.gold(activity, "Crear lobby");
            // The name dialog is preset to "Lobby de " plus the user's name and limited to 40
            // characters; the lobby is created with a null second argument and an empty list.
            create.setOnClickListener(v -> prompt("Nombre del lobby", "Por ejemplo: Los de siempre",
                    "Lobby de " + app.hub.userName(), 40, name ->
                    run(() -> { app.social.createLobby(name, null, new ArrayList<>()); return true; },
                            "Lobby creado.")));
            box.addView(create, Ui.fill());
        } else {
            Social.Lobby lobby = state.lobby;
            box.addView(section("TU LOBBY"));
            box.addView(Ui.text(activity, lobby.name, 22, Ui.TEXT, Ui.BLACK),
                    Ui.margins(Ui.wrap(), 0, 4, 0, 0));
            // Counts both members and voice participants, e.g. one member and nobody in voice
            // gives "1 persona · nadie en llamada", three members with two in voice gives "3
            // personas · 2 en llamada".
            box.addView(Ui.text(activity, lobby.members.size()
                    + (lobby.members.size() == 1 ? " persona" : " personas")
                    + " · " + (lobby.inVoice.isEmpty() ? "nadie en llamada"
                    : lobby.inVoice.size() + " en llamada"), 13, Ui.SOFT, Ui.REGULAR),
                    Ui.margins(Ui.wrap(), 0, 4, 0, 12));

            // The people, with a dot for the ones inside the call.
            LinearLayout people = Ui.row(activity);
            // Each member gets a 38dp avatar whose online dot is reused here to mean "inside the
            // call", decided by membership in lobby.inVoice.
            for (Social.Friend member : lobby.members) {
                Ui.Avatar avatar = new Ui.Avatar(activity, member.name, member.id);
                avatar.online = lobby.inVoice.contains(member.id);
                avatar.setContentDescription(member.name);
                people.addView(avatar, Ui.margins(Ui.lp(Ui.dp(38), Ui.dp(38)),
                        0, 0, 8, 0));
            }
            box.addView(people, Ui.margins(Ui.fill(), 0, 0, 0, 14));

            TextView join = Ui.gold(activity, busy ? "Ver la llamada" : "Entrar a la llamada");
            // An active call opens the call screen; otherwise the activity joins this lobby's
            // call.
            join.setOnClickListener(v -> {
                if (app.call != null && app.call.active()) openCall();
                else activity.joinCall(lobby.id);
            });
            box.addView(join, Ui.fill());

            LinearLayout row = Ui.row(activity);
            TextView chat = Ui.ghost(activity, "Chat");
            chat.setOnClickListener(v -> openChat(lobby.id, lobby.name, "Chat del lobby", true));
            TextView invite = Ui.ghost(activity, "Invitar");
            // pickFriend shows a message instead of a dialog when the friend list is empty.
            invite.setOnClickListener(v -> pickFriend("Invitar al lobby", friend ->
                    run(() -> { app.social.invite(lobby.id, friend.id); return true; },
                            "Invitación enviada a " + friend.name + ".")));
            TextView leave = Ui.danger(activity, "Salir");
            // After confirmation the voice service is told to leave first, matching the warning
            // that leaving the lobby also ends the call, and then the lobby leave runs with no
            // success message.
            leave.setOnClickListener(v -> activity.confirm("Salir del lobby",
                    "Si estás en la llamada, también salís de ella.", "Salir", () -> {
                        VoiceService.command(activity, VoiceService.LEAVE);
                        run(() -> { app.social.leaveLobby(lobby.id); return true; }, null);
                    }));
            row.addView(chat, Ui.weight());
            row.addView(invite, Ui.margins(Ui.weight(), 8, 0, 8, 0));
            row.addView(leave, Ui.weight());
            box.addView(row, Ui.margins(Ui.fill(), 0, 10, 0, 0));
        }
        root.addView(box, Ui.margins(Ui.fill(), 14, 8, 14, 0));

        // Pending lobby invitations.
        for (Social.Invite invitation : state.invites) {
            // One card per pending invitation; accepting or declining calls respondInvite with the
            // lobby id and then run redraws the tab from the refreshed state.
            LinearLayout c = card();
            c.addView(Ui.text(activity, invitation.from.name + " te invitó a " + invitation.name,
                    16, Ui.TEXT, Ui.BLACK));
            LinearLayout row = Ui.row(activity);
            TextView yes = Ui.gold(activity, "Entrar al lobby");
            yes.setOnClickListener(v -> run(() -> {
                app.social.respondInvite(invitation.lobbyId, true);
                return true;
            }, "Entraste a " + invitation.name + "."));
            TextView no = Ui.ghost(activity, "Ahora no");
            no.setOnClickListener(v -> run(() -> {
                app.social.respondInvite(invitation.lobbyId, false);
                return true;
            }, null));
            row.addView(yes, Ui.weight());
            row.addView(no, Ui.margins(Ui.wrap(), 8, 0, 0, 0));
            c.addView(row, Ui.margins(Ui.fill(), 0, 12, 0, 0));
            root.addView(c, Ui.margins(Ui.fill(), 14, 10, 14, 0));
        }

        for (Social.Friend request : state.requests) {
            LinearLayout c = card();
            // Only requests whose direction is "incoming" can be answered here; any other
            // direction is shown as a request the user is waiting on, without buttons.
            boolean incoming = request.direction.equals("incoming");
            c.addView(Ui.text(activity, incoming ? request.name + " quiere ser tu amigo"
                    : "Esperando a " + request.name, 16, Ui.TEXT, Ui.BLACK));
            // The friend code line is drawn only when the request carries a non-empty code.
            if (!request.code.isEmpty())
                c.addView(Ui.text(activity, request.code, 13, Ui.FAINT, Ui.REGULAR),
                        Ui.margins(Ui.wrap(), 0, 3, 0, 0));
            if (incoming) {
                LinearLayout row = Ui.row(activity);
                TextView yes = Ui.gold(activity, "Aceptar");
                yes.setOnClickListener(v -> run(() -> {
                    app.social.respondFriend(request.id, true);
                    return true;
                }, request.name + " ya es tu amigo."));
                TextView no = Ui.ghost(activity, "Rechazar");
                no.setOnClickListener(v -> run(() -> {
                    app.social.respondFriend(request.id, false);
                    return true;
                }, null));
                row.addView(yes, Ui.weight());
                row.addView(no, Ui.margins(Ui.wrap(), 8, 0, 0, 0));
                c.addView(row, Ui.margins(Ui.fill(), 0, 12, 0, 0));
            }
            root.addView(c, Ui.margins(Ui.fill(), 14, 10, 14, 0));
        }

        // Heading counts online friends out of all friends, e.g. five friends with two online
        // gives "2 EN LÍNEA DE 5".
        root.addView(section(state.friends.isEmpty() ? "TODAVÍA SIN AMIGOS"
                : state.online() + " EN LÍNEA DE " + state.friends.size()),
                Ui.margins(Ui.wrap(), 20, 24, 20, 4));
        if (state.friends.isEmpty()) {
            // With no friends yet, the user's own code is shown so it can be shared.
            root.addView(Ui.text(activity, "Pasale tu código " + Hub.code(app.hub.userId())
                    + " a un amigo, o tocá el botón dorado y buscalo por el suyo.", 14,
                    Ui.SOFT, Ui.REGULAR), Ui.margins(Ui.fill(), 20, 6, 20, 0));
        }
        for (Social.Friend friend : state.friends) {
            LinearLayout row = Ui.row(activity);
            // Pressable background gives touch feedback on the row, which reacts to both tap and
            // long press.
            row.setBackground(Ui.pressable(Ui.round(0, 16), 16, 0x22FFFFFF));
            row.setPadding(Ui.dp(6), Ui.dp(9), Ui.dp(6), Ui.dp(9));

            Ui.Avatar avatar = new Ui.Avatar(activity, friend.name, friend.id);
            avatar.online = friend.online;
            row.addView(avatar, Ui.lp(Ui.dp(46), Ui.dp(46)));

            LinearLayout text = Ui.column(activity);
            text.addView(Ui.oneLine(Ui.text(activity, friend.name, 16, Ui.TEXT, Ui.BLACK)));
            // The catalog is looked up only when the friend reports a game; a null game or no
            // match in the catalog leaves game null.
            Catalog.Game game = friend.game == null ? null : app.catalog.find(friend.game);
            // Offline takes precedence, so an offline friend with a game set still reads
            // "Desconectado"; an online friend with a known game reads "Jugando " plus the game
            // name.
            String status = !friend.online ? "Desconectado"
                    : game != null ? "Jugando " + game.name : "En línea";
            text.addView(Ui.text(activity, status, 13, friend.online ? Ui.GREEN : Ui.FAINT,
                    Ui.REGULAR), Ui.margins(Ui.wrap(), 0, 3, 0, 0));
            row.addView(text, Ui.margins(Ui.weight(), 12, 0, 8, 0));

            // Unread messages as a badge.
            if (friend.unread > 0) {
                // Badge text caps at two characters, e.g. 3 unread shows "3" and 12 shows "9+",
                // while the content description below keeps the exact count.
                TextView badge = Ui.text(activity, friend.unread > 9 ? "9+"
                        : String.valueOf(friend.unread), 12, Color.WHITE, Ui.BLACK);
                badge.setGravity(Gravity.CENTER);
                badge.setBackground(Ui.round(Ui.RED, 12));
                row.addView(badge, Ui.lp(Ui.dp(24), Ui.dp(24)));
            }
            row.setContentDescription(friend.name + ", " + status
                    + (friend.unread > 0 ? ", " + friend.unread + " mensajes sin leer" : ""));
            // Tapping opens the direct chat using the status line as subtitle; long press opens
            // the friend menu and returns true so the tap is not also fired.
            row.setOnClickListener(v -> openChat(friend.id, friend.name, status, false));
            row.setOnLongClickListener(v -> { friendMenu(friend); return true; });
            root.addView(row, Ui.margins(Ui.fill(), 14, 2, 14, 0));
        }
        // The long-press hint is shown only when there is at least one friend row to press.
        if (!state.friends.isEmpty())
            root.addView(Ui.text(activity, "Mantené apretado un amigo para invitarlo al lobby, "
                    + "eliminarlo o bloquearlo.", 12, Ui.FAINT, Ui.REGULAR),
                    Ui.margins(Ui.fill(), 20, 14, 20, 0));
    }

    /**
     * Menu entries depend on whether a lobby exists when the menu opens, so the chosen entry is
     * matched by its label prefix rather than by a fixed index; the lobby captured here is the one
     * the invitation goes to.
     */
    private void friendMenu(Social.Friend friend) {
        Social.Lobby lobby = app.social.state.lobby;
        List<String> items = new ArrayList<>();
        if (lobby != null) items.add("Invitar al lobby");
        items.add("Eliminar de amigos");
        items.add("Bloquear");
        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(friend.name)
                .setItems(items.toArray(new String[0]), (d, which) -> {
                    // which indexes the same items list the dialog was built from.
                    String item = items.get(which);
                    if (item.startsWith("Invitar"))
                        run(() -> { app.social.invite(lobby.id, friend.id); return true; },
                                "Invitación enviada a " + friend.name + ".");
                    else if (item.startsWith("Eliminar"))
                        activity.confirm("Eliminar a " + friend.name,
                                "Deja de figurar entre tus amigos.", "Eliminar", () ->
                                run(() -> { app.social.removeFriend(friend.id); return true; }, null));
                    else
                        activity.confirm("Bloquear a " + friend.name,
                                "No va a poder escribirte ni invitarte.", "Bloquear", () ->
                                run(() -> { app.social.block(friend.id, true); return true; },
                                        friend.name + " quedó bloqueado."));
                }).show();
    }

    /**
     * Lists every friend by name, adding " · en línea" for online ones, e.g. "Ana · en línea"; the
     * tapped index is mapped back into the same list and handed to then.
     */
    private void pickFriend(String title, App.Done<Social.Friend> then) {
        List<Social.Friend> friends = app.social.state.friends;
        if (friends.isEmpty()) { activity.say("Primero agregá un amigo."); return; }
        String[] names = new String[friends.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = friends.get(i).name + (friends.get(i).online ? " · en línea" : "");
        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(title).setItems(names, (d, w) -> then.on(friends.get(w))).show();
    }

    // --- Chat and search ------------------------------------------------------------------

    private EditText field(String hint) {
        // Shared styled input with a rounded outline, used by both the search bar and the chat
        // composer.
        EditText f = new EditText(activity);
        f.setHint(hint);
        f.setTextColor(Ui.TEXT);
        f.setHintTextColor(Ui.FAINT);
        f.setTextSize(16);
        f.setBackground(Ui.outline(Ui.SURFACE, Ui.STROKE, 22));
        f.setPadding(Ui.dp(18), Ui.dp(12), Ui.dp(18), Ui.dp(12));
        return f;
    }

    /**
     * Top bar with a back button that pops the current screen, an optional 38dp avatar and a
     * title; the subtitle line is added only when it is non-null and non-empty.
     */
    private LinearLayout header(String title, String subtitle, View avatar) {
        LinearLayout bar = Ui.row(activity);
        bar.setPadding(Ui.dp(8), Ui.dp(8), Ui.dp(14), Ui.dp(8));
        ImageView back = Ui.iconButton(activity, "atras", Ui.TEXT, 0, 44);
        back.setContentDescription("Volver");
        back.setOnClickListener(v -> activity.pop());
        bar.addView(back);
        if (avatar != null)
            bar.addView(avatar, Ui.margins(Ui.lp(Ui.dp(38), Ui.dp(38)), 2, 0, 0, 0));
        LinearLayout text = Ui.column(activity);
        text.addView(Ui.oneLine(Ui.text(activity, title, 17, Ui.TEXT, Ui.BLACK)));
        if (subtitle != null && !subtitle.isEmpty())
            text.addView(Ui.oneLine(Ui.text(activity, subtitle, 12, Ui.SOFT, Ui.REGULAR)),
                    Ui.margins(Ui.wrap(), 0, 2, 0, 0));
        bar.addView(text, Ui.margins(Ui.weight(), 10, 0, 0, 0));
        return bar;
    }

    /**
     * Builds and pushes the search screen: a query bar over a scrolling result list, with the
     * user's own code in the header.
     */
    private void openSearch() {
        LinearLayout box = Ui.column(activity);
        box.addView(header("Agregar un amigo",
                "Tu código es " + Hub.code(app.hub.userId()), null), Ui.fill());

        LinearLayout bar = Ui.row(activity);
        EditText query = field("Código o nombre");
        query.setSingleLine(true);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        bar.addView(query, Ui.weight());
        ImageView go = Ui.iconButton(activity, "buscar", Ui.GOLD_INK, Ui.GOLD, 48);
        go.setContentDescription("Buscar");
        bar.addView(go, Ui.margins(Ui.lp(Ui.dp(48), Ui.dp(48)), 8, 0, 0, 0));
        box.addView(bar, Ui.margins(Ui.fill(), 14, 8, 14, 0));

        LinearLayout results = Ui.column(activity);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(results);
        box.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // The same search runs from the button and from the keyboard action.
        Runnable search = () -> {
            String term = query.getText().toString().trim();
            // Fewer than two characters after trimming only shows a hint and leaves the current
            // results in place.
            if (term.length() < 2) { activity.say("Escribí al menos dos letras o el código completo."); return; }
            // Old results are cleared and a "Buscando…" placeholder stays until the search returns
            // or fails.
            results.removeAllViews();
            results.addView(Ui.text(activity, "Buscando…", 14, Ui.SOFT, Ui.REGULAR),
                    Ui.margins(Ui.fill(), 20, 20, 20, 0));
            // On success the placeholder is replaced by one row per match, or by a not-found
            // message naming the term when the list is empty.
            app.run(() -> app.social.search(term), found -> {
                results.removeAllViews();
                if (found.isEmpty())
                    results.addView(Ui.text(activity, "No encontramos a nadie con «" + term
                            + "». Probá con el código completo, como CG-000123.", 14,
                            Ui.SOFT, Ui.REGULAR), Ui.margins(Ui.fill(), 20, 20, 20, 0));
                for (Social.Friend who : found) {
                    LinearLayout row = Ui.row(activity);
                    row.addView(new Ui.Avatar(activity, who.name, who.id),
                            Ui.lp(Ui.dp(44), Ui.dp(44)));
                    LinearLayout text = Ui.column(activity);
                    text.addView(Ui.oneLine(Ui.text(activity, who.name, 16, Ui.TEXT, Ui.BLACK)));
                    text.addView(Ui.text(activity, who.code, 13, Ui.FAINT, Ui.REGULAR),
                            Ui.margins(Ui.wrap(), 0, 2, 0, 0));
                    row.addView(text, Ui.margins(Ui.weight(), 12, 0, 8, 0));
                    TextView add = Ui.ghost(activity, "Agregar");
                    // On success the button is relabelled, disabled and greyed so the same request
                    // cannot be sent twice from this row; on failure it stays active and an error
                    // is shown.
                    add.setOnClickListener(v -> app.run(() -> { app.social.requestFriend(who.id); return true; },
                            ok -> { add.setText("Solicitud enviada"); add.setEnabled(false);
                                add.setTextColor(Ui.FAINT); },
                            e -> activity.say(App.say(e))));
                    row.addView(add);
                    results.addView(row, Ui.margins(Ui.fill(), 14, 12, 14, 0));
                }
            }, e -> { results.removeAllViews(); activity.say(App.say(e)); });
        };
        go.setOnClickListener(v -> search.run());
        // Any editor action, not only search, triggers the search, and returning true keeps the
        // keyboard from handling it further.
        query.setOnEditorActionListener((v, a, ev) -> { search.run(); return true; });
        // Pushed with no close callback, because the search screen has no polling or shared state
        // to clean up.
        activity.push(box, null);
    }

    /**
     * Builds and pushes a chat with a friend or a lobby, draws messages through show, and polls
     * for new ones until the screen is closed; isLobby changes the fetch and send calls, sender
     * labels, the empty text and read marking.
     */
    void openChat(String withId, String title, String subtitle, boolean isLobby) {
        LinearLayout box = Ui.column(activity);
        box.addView(header(title, subtitle, new Ui.Avatar(activity, title, withId)), Ui.fill());

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        LinearLayout thread = Ui.column(activity);
        // With fillViewport set, bottom gravity keeps a short thread against the composer instead
        // of at the top of the screen.
        thread.setGravity(Gravity.BOTTOM);
        thread.setPadding(Ui.dp(14), Ui.dp(8), Ui.dp(14), Ui.dp(8));
        scroll.addView(thread);
        box.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout bar = Ui.row(activity);
        EditText input = field("Escribí un mensaje");
        input.setMaxLines(4);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        bar.addView(input, Ui.weight());
        ImageView send = Ui.iconButton(activity, "enviar", Ui.GOLD_INK, Ui.GOLD, 48);
        send.setContentDescription("Enviar");
        bar.addView(send, Ui.margins(Ui.lp(Ui.dp(48), Ui.dp(48)), 8, 0, 0, 0));
        box.addView(bar, Ui.margins(Ui.fill(), 12, 6, 12, 10));

        // Single-element arrays let the lambdas below change these values; lastSeen holds the
        // highest message id drawn so far and open turns false when the screen is closed.
        long[] lastSeen = {0};
        boolean[] open = {true};
        String me = app.hub.userId();

        App.Done<List<Social.Message>> show = messages -> {
            // Results arriving after the chat was closed are dropped without touching the views.
            if (!open[0]) return;
            boolean fresh = false;
            for (Social.Message message : messages) {
                // Messages with an id at or below lastSeen, and messages with an empty body, are
                // skipped, e.g. with lastSeen 41 a batch with ids 40, 41, 42 draws only 42 and
                // sets lastSeen to 42; this also stops a sent message from being drawn twice when
                // the next poll returns it.
                if (message.id <= lastSeen[0] || message.body.isEmpty()) continue;
                lastSeen[0] = message.id;
                fresh = true;
                boolean own = message.sender.equals(me);
                LinearLayout bubble = Ui.column(activity);
                bubble.setBackground(Ui.round(own ? Ui.GOLD : Ui.SURFACE_HI, 16));
                bubble.setPadding(Ui.dp(13), Ui.dp(9), Ui.dp(13), Ui.dp(9));
                // Sender names are shown only on other people's bubbles in lobby chats, and only
                // when a name is present.
                if (isLobby && !own && !message.senderName.isEmpty())
                    bubble.addView(Ui.text(activity, message.senderName, 11, Ui.GOLD, Ui.BLACK),
                            Ui.margins(Ui.wrap(), 0, 0, 0, 3));
                TextView body = Ui.text(activity, message.body, 15,
                        own ? Ui.GOLD_INK : Ui.TEXT, Ui.REGULAR);
                // Bubble text wraps at 72% of the screen width, e.g. 1080 pixels gives a limit of
                // 778 pixels after rounding 777.6.
                body.setMaxWidth(Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.72f));
                bubble.addView(body);
                LinearLayout.LayoutParams lp = Ui.margins(Ui.wrap(), 0, 3, 0, 3);
                // Own messages align to the end edge, everyone else's to the start edge.
                lp.gravity = own ? Gravity.END : Gravity.START;
                thread.addView(bubble, lp);
            }
            // The empty-thread notice is added at most once, tagged "vacio", and only when nothing
            // has been drawn and the batch was empty.
            if (thread.getChildCount() == 0 && messages.isEmpty() && thread.getTag() == null) {
                thread.setTag("vacio");
                TextView empty = Ui.text(activity, isLobby
                        ? "Todavía nadie escribió en este lobby."
                        : "Todavía no se escribieron. Mandale el primer mensaje.",
                        14, Ui.FAINT, Ui.REGULAR);
                empty.setGravity(Gravity.CENTER);
                thread.addView(empty, Ui.margins(Ui.fill(), 20, 40, 20, 40));
            } else if (fresh && "vacio".equals(thread.getTag())) {
                thread.setTag("con");
                thread.removeViewAt(0);
            }
            if (fresh) {
                // Posted so the scroll happens after the new bubbles have been laid out.
                scroll.post(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN));
                // Opening the chat counts as reading it.
                if (!isLobby) app.io.execute(() -> app.social.markRead(withId, lastSeen[0]));
            }
        };

        // Poll for new messages every three seconds while the chat is open.
        Runnable poll = new Runnable() {
            // The first run fetches right away; each run asks for messages after the current
            // lastSeen and schedules itself again three seconds later, whether or not the previous
            // fetch has finished, until open is false.
            @Override public void run() {
                if (!open[0]) return;
                app.run(() -> app.social.messages(withId, isLobby, lastSeen[0]),
                        show, null);
                handler.postDelayed(this, 3000);
            }
        };

        // The input is cleared before sending and the text is put back if the send fails; the
        // returned message is drawn through show, so its id updates lastSeen like a polled one.
        send.setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (text.isEmpty()) return;
            input.setText("");
            app.run(() -> app.social.send(withId, isLobby, text),
                    message -> { List<Social.Message> one = new ArrayList<>(); one.add(message); show.on(one); },
                    e -> { input.setText(text); activity.say(App.say(e)); });
        });

        // Closing the screen marks the chat closed and removes the pending poll; the direct run
        // after the push starts the first fetch.
        activity.push(box, () -> { open[0] = false; handler.removeCallbacks(poll); });
        poll.run();
    }

    // --- The call, as a screen ------------------------------------------------------------

    void openCall() {
        // Does nothing when the call screen is already open or there is no call object.
        if (callOpen || app.call == null) return;
        LinearLayout box = Ui.column(activity);
        box.addView(header("Llamada", null, null), Ui.fill());
        callBody = Ui.column(activity);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(callBody);
        box.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // callDrawn is reset so the first tick draws even if an earlier call screen left an
        // identical key.
        callOpen = true;
        callDrawn = "";
        // Closing the screen clears callOpen and callBody, which makes later ticks return
        // immediately.
        activity.push(box, () -> { callOpen = false; callBody = null; });
        // Draws the current state right away instead of waiting for the next snapshot from the
        // service.
        if (app.call != null) tick(app.call.snapshot());
    }

    /** Re-draw the call rows from the service, so volume and mute show live state. */
    void tick(VoiceCall.Snapshot snap) {
        // Skipped while a volume slider is dragged, since rebuilding the rows would replace the
        // slider under the user's finger.
        if (!callOpen || callBody == null || sliding) return;
        // A missing or inactive snapshot closes the call screen, first showing the snapshot's
        // message unless it is empty or "Fuera de llamada".
        if (snap == null || !snap.active) {
            if (snap != null && !snap.message.isEmpty() && !snap.message.equals("Fuera de llamada"))
                activity.say(snap.message);
            activity.pop();
            return;
        }
        boolean overlayAllowed = Settings.canDrawOverlays(activity);
        // The key joins every value the screen displays, including the speaker flag, the overlay
        // permission and each peer's id, name, speaking, muted and connected state; an identical
        // key means nothing visible changed, so the rebuild is skipped. Peer volume is not part of
        // it.
        StringBuilder key = new StringBuilder(snap.message).append(snap.muted)
                .append(snap.deafened).append(VoiceService.speaker)
                .append(overlayAllowed).append(snap.lobbyName);
        for (VoiceCall.Peer peer : snap.peers)
            key.append('|').append(peer.peerId).append(peer.name).append(peer.speaking)
                    .append(peer.muted).append(peer.connected);
        if (key.toString().equals(callDrawn)) return;
        callDrawn = key.toString();

        // Rebuilds the whole body from scratch each time the key changes.
        LinearLayout body = callBody;
        body.removeAllViews();
        body.setPadding(Ui.dp(14), Ui.dp(4), Ui.dp(14), Ui.dp(20));

        body.addView(Ui.text(activity, snap.lobbyName.isEmpty() ? "Llamada" : snap.lobbyName,
                28, Ui.TEXT, Ui.BLACK), Ui.margins(Ui.wrap(), 6, 0, 6, 0));
        body.addView(Ui.text(activity, snap.message, 14, Ui.SOFT, Ui.REGULAR),
                Ui.margins(Ui.wrap(), 6, 4, 6, 14));

        for (VoiceCall.Peer peer : snap.peers) {
            LinearLayout card = Ui.column(activity);
            card.setBackground(Ui.outline(Ui.SURFACE, peer.speaking ? Ui.GOLD : Ui.STROKE, 18));
            card.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(12));

            LinearLayout row = Ui.row(activity);
            Ui.Avatar avatar = new Ui.Avatar(activity, peer.name, peer.userId);
            avatar.speaking = peer.speaking;
            avatar.mutedBadge = peer.muted;
            row.addView(avatar, Ui.lp(Ui.dp(48), Ui.dp(48)));

            LinearLayout text = Ui.column(activity);
            text.addView(Ui.oneLine(Ui.text(activity, peer.self ? peer.name + " (vos)"
                    : peer.name, 17, Ui.TEXT, Ui.BLACK)));
            // Status precedence is muted, then connecting, then speaking, so a muted peer reads
            // "Micrófono silenciado" even while not connected.
            String state = peer.muted ? "Micrófono silenciado" : !peer.connected ? "Conectando…"
                    : peer.speaking ? "Hablando" : "En la llamada";
            text.addView(Ui.text(activity, state, 13, peer.speaking ? Ui.GOLD
                    : peer.muted ? Ui.DANGER : Ui.SOFT, Ui.REGULAR),
                    Ui.margins(Ui.wrap(), 0, 3, 0, 0));
            row.addView(text, Ui.margins(Ui.weight(), 12, 0, 0, 0));
            card.addView(row, Ui.fill());

            // The volume slider is shown only for other peers, never for the user's own row.
            if (!peer.self) {
                // Per-peer volume, 0 to 200%.
                LinearLayout volume = Ui.row(activity);
                volume.addView(Ui.text(activity, "Volumen", 12, Ui.FAINT, Ui.MEDIUM));
                SeekBar slider = new SeekBar(activity);
                // Progress 0 to 200 maps to a volume factor of 0.0 to 2.0, e.g. a stored volume of
                // 0.75 shows as 75 and dragging to 150 sets 1.5.
                slider.setMax(200);
                slider.setProgress((int) Math.round(peer.volume * 100));
                slider.setContentDescription("Volumen de " + peer.name);
                slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar s, int value, boolean user) {
                        // Only changes made by the user are sent on; the setProgress call above
                        // does not change the volume.
                        if (user && app.call != null)
                            app.call.setPeerVolume(peer.userId, value / 100.0);
                    }
                    // These two callbacks make tick skip redraws while the drag is in progress.
                    @Override public void onStartTrackingTouch(SeekBar s) { sliding = true; }
                    @Override public void onStopTrackingTouch(SeekBar s) { sliding = false; }
                });
                volume.addView(slider, Ui.margins(Ui.weight(), 6, 0, 0, 0));
                card.addView(volume, Ui.margins(Ui.fill(), 0, 10, 0, 0));
            }
            body.addView(card, Ui.margins(Ui.fill(), 0, 0, 0, 10));
        }

        // The overlay notice appears only while the permission is missing; it is part of the key,
        // so granting it changes what tick draws.
        if (!overlayAllowed) {
            LinearLayout notice = card();
            notice.addView(Ui.text(activity, "Llevá la llamada encima del juego", 16, Ui.TEXT,
                    Ui.BLACK));
            notice.addView(Ui.text(activity, "Con tu permiso, una burbuja queda arriba del juego "
                    + "para silenciar o salir sin cerrarlo. Sin el permiso la llamada sigue igual "
                    + "y se maneja desde la notificación.", 13, Ui.SOFT, Ui.REGULAR),
                    Ui.margins(Ui.wrap(), 0, 6, 0, 12));
            TextView allow = Ui.ghost(activity, "Permitir la burbuja");
            allow.setOnClickListener(v -> overlaySettings());
            notice.addView(allow, Ui.fill());
            body.addView(notice, Ui.margins(Ui.fill(), 0, 4, 0, 10));
        }

        LinearLayout controls = Ui.row(activity);
        controls.setGravity(Gravity.CENTER);
        ImageView mute = Ui.iconButton(activity, snap.muted ? "microfono-no" : "microfono",
                snap.muted ? Ui.DANGER : Ui.TEXT, Ui.SURFACE_HI, 60);
        mute.setContentDescription(snap.muted ? "Activar micrófono" : "Silenciar micrófono");
        // Mute, deafen and leave are sent as commands to the voice service; the icons change only
        // when a later snapshot brings the new state.
        mute.setOnClickListener(v -> VoiceService.command(activity, VoiceService.MUTE));
        ImageView deaf = Ui.iconButton(activity, snap.deafened ? "oir-no" : "oir",
                snap.deafened ? Ui.DANGER : Ui.TEXT, Ui.SURFACE_HI, 60);
        deaf.setContentDescription(snap.deafened ? "Volver a escuchar" : "Dejar de escuchar");
        deaf.setOnClickListener(v -> VoiceService.command(activity, VoiceService.DEAFEN));
        // Toggles between speaker and earpiece.
        ImageView speaker = Ui.iconButton(activity, "altavoz", VoiceService.speaker
                ? Ui.GOLD : Ui.TEXT, Ui.SURFACE_HI, 60);
        speaker.setContentDescription(VoiceService.speaker
                ? "Altavoz encendido. Tocá para usar el auricular"
                : "Altavoz apagado. Tocá para encenderlo");
        speaker.setOnClickListener(v -> {
            // The speaker state lives in a static field on VoiceService and is read directly both
            // for the icons and for the change key.
            VoiceService.setSpeaker(!VoiceService.speaker);
            callDrawn = ""; // redraw on the next tick
        });
        ImageView leave = Ui.iconButton(activity, "salir", Color.WHITE, Ui.RED, 60);
        leave.setContentDescription("Salir de la llamada");
        leave.setOnClickListener(v -> VoiceService.command(activity, VoiceService.LEAVE));
        // Buttons are added in a fixed order: mute, deafen, speaker, leave.
        for (ImageView button : new ImageView[]{mute, deaf, speaker, leave})
            controls.addView(button, Ui.margins(Ui.lp(Ui.dp(60), Ui.dp(60)), 7, 0, 7, 0));
        body.addView(controls, Ui.margins(Ui.fill(), 0, 14, 0, 0));
    }

    /**
     * Opens the system overlay-permission page for this package; if starting the activity throws,
     * a message tells the user where to find the setting by hand.
     */
    private void overlaySettings() {
        try {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception e) {
            activity.say("Buscá «Mostrar sobre otras apps» en los Ajustes de Android.");
        }
    }

    // --- Ajustes --------------------------------------------------------------------------

    void settings(LinearLayout root) {
        // Builds the settings tab with three cards: account, calls and about.
        root.addView(Ui.text(activity, "Ajustes", 30, Ui.TEXT, Ui.BLACK),
                Ui.margins(Ui.wrap(), 20, 18, 20, 6));

        LinearLayout account = card();
        account.addView(section("LUMBRE ID"));
        // Signed in: avatar, name and code, buttons to rename and copy the code, and sign-out.
        if (app.hub.signedIn()) {
            LinearLayout mine = Ui.row(activity);
            mine.addView(new Ui.Avatar(activity, app.hub.userName(), app.hub.userId()),
                    Ui.lp(Ui.dp(52), Ui.dp(52)));
            LinearLayout text = Ui.column(activity);
            text.addView(Ui.oneLine(Ui.text(activity, app.hub.userName(), 19, Ui.TEXT, Ui.BLACK)));
            text.addView(Ui.text(activity, "Tu código: " + Hub.code(app.hub.userId()), 14, Ui.GOLD,
                    Ui.MEDIUM), Ui.margins(Ui.wrap(), 0, 3, 0, 0));
            mine.addView(text, Ui.margins(Ui.weight(), 12, 0, 0, 0));
            account.addView(mine, Ui.margins(Ui.fill(), 0, 10, 0, 12));

            LinearLayout row = Ui.row(activity);
            TextView rename = Ui.ghost(activity, "Cambiar nombre");
            // The rename dialog caps input at 24 characters; the success message is built from the
            // value entered in the dialog.
            rename.setOnClickListener(v -> prompt("Nombre de jugador", "De 3 a 24 caracteres",
                    app.hub.userName(), 24, newName -> run(() -> {
                        app.hub.rename(newName);
                        return true;
                    }, "Listo, ahora te ven como " + newName + ".")));
            TextView copy = Ui.ghost(activity, "Copiar código");
            copy.setOnClickListener(v -> {
                // Copies the same code shown above, with "Lumbre ID" as the clip label.
                activity.getSystemService(ClipboardManager.class).setPrimaryClip(
                        ClipData.newPlainText("Lumbre ID", Hub.code(app.hub.userId())));
                activity.say("Código copiado. Pasáselo a un amigo para que te agregue.");
            });
            row.addView(rename, Ui.weight());
            row.addView(copy, Ui.margins(Ui.weight(), 8, 0, 0, 0));
            account.addView(row, Ui.fill());

            TextView out = Ui.danger(activity, "Cerrar sesión en este teléfono");
            // On confirmation the call is left first, then logout and clearing the social data run
            // on the io executor; no redraw is requested here.
            out.setOnClickListener(v -> activity.confirm("Cerrar sesión",
                    "Vas a tener que volver a entrar con tu Lumbre ID.", "Cerrar sesión", () -> {
                        VoiceService.command(activity, VoiceService.LEAVE);
                        app.io.execute(() -> { app.hub.logout(); app.social.clear(); });
                    }));
            account.addView(out, Ui.margins(Ui.fill(), 0, 10, 0, 0));
        } else {
            account.addView(Ui.text(activity, "Sin sesión. Podés ver los juegos y jugar; para "
                    + "amigos y llamadas hace falta entrar.", 14, Ui.SOFT, Ui.REGULAR),
                    Ui.margins(Ui.wrap(), 0, 8, 0, 12));
            TextView login = Ui.gold(activity, app.hub.loggingIn()
                    ? "Confirmá en tu navegador…" : "Entrar con Lumbre ID");
            login.setOnClickListener(v -> activity.login());
            account.addView(login, Ui.fill());
            // Cancel is offered only while a login is in progress.
            if (app.hub.loggingIn()) {
                TextView cancel = Ui.ghost(activity, "Cancelar");
                cancel.setOnClickListener(v -> app.hub.cancelLogin());
                account.addView(cancel, Ui.margins(Ui.fill(), 0, 8, 0, 0));
            }
        }
        // Shown both signed in and signed out, below whichever branch ran.
        TextView delete = Ui.ghost(activity, "Solicitar eliminación de cuenta");
        delete.setOnClickListener(v -> activity.openTab(
                "https://lumbreplay.example/launcher/privacy.html#eliminar-cuenta"));
        account.addView(delete, Ui.margins(Ui.fill(), 0, 12, 0, 0));
        root.addView(account, Ui.margins(Ui.fill(), 14, 8, 14, 0));

        // The bubble over games needs the overlay permission.
        LinearLayout voice = card();
        voice.addView(section("LLAMADAS"));
        // Read when the tab is drawn, so the text and button reflect the permission at that
        // moment.
        boolean allowed = Settings.canDrawOverlays(activity);
        voice.addView(Ui.text(activity, "Burbuja encima de los juegos", 16, Ui.TEXT, Ui.BLACK),
                Ui.margins(Ui.wrap(), 0, 10, 0, 0));
        voice.addView(Ui.text(activity, allowed
                ? "Activada. Aparece sólo durante una llamada, cuando salís de Lumbre Play. "
                + "Se puede mover y ocultar."
                : "Desactivada. La llamada sigue mientras jugás y se maneja desde la "
                + "notificación.", 13, Ui.SOFT, Ui.REGULAR),
                Ui.margins(Ui.wrap(), 0, 4, 0, 12));
        TextView permission = Ui.ghost(activity, allowed ? "Cambiar el permiso en Android"
                : "Permitir la burbuja");
        permission.setOnClickListener(v -> overlaySettings());
        voice.addView(permission, Ui.fill());

        // Bubble opacity, stored from 35% to 100%.
        SharedPreferences prefs = activity.getSharedPreferences("voz", Context.MODE_PRIVATE);
        voice.addView(Ui.text(activity, "Opacidad de la burbuja", 14, Ui.TEXT, Ui.MEDIUM),
                Ui.margins(Ui.wrap(), 0, 16, 0, 2));
        SeekBar opacity = new SeekBar(activity);
        // Progress 0 to 65 maps to 0.35 to 1.00; the default 0.90 gives progress 55, progress 0
        // stores 0.35 and progress 65 stores 1.00.
        opacity.setMax(65); // 35 to 100 percent
        opacity.setProgress(Math.round(prefs.getFloat("burbuja.opacidad", .90f) * 100) - 35);
        opacity.setContentDescription("Opacidad de la burbuja");
        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int value, boolean user) {
                // Only user drags are saved, each through apply.
                if (user) prefs.edit().putFloat("burbuja.opacidad", (value + 35) / 100f).apply();
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        voice.addView(opacity, Ui.fill());

        // On API 33 and above the notification permission must be granted at runtime, so the
        // button appears only while it is missing; 42 is the request code.
        if (Build.VERSION.SDK_INT >= 33
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            TextView notifications = Ui.ghost(activity, "Permitir avisos y controles de la llamada");
            notifications.setOnClickListener(v -> activity.requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 42));
            voice.addView(notifications, Ui.margins(Ui.fill(), 0, 14, 0, 0));
        }
        voice.addView(Ui.text(activity, "El micrófono se usa sólo mientras estás en una llamada. "
                + "No se graba nada.", 12, Ui.FAINT, Ui.REGULAR),
                Ui.margins(Ui.wrap(), 0, 12, 0, 0));
        root.addView(voice, Ui.margins(Ui.fill(), 14, 12, 14, 0));

        LinearLayout about = card();
        about.addView(section("ACERCA"));
        about.addView(Ui.text(activity, "Lumbre Play para Android", 16, Ui.TEXT, Ui.BLACK),
                Ui.margins(Ui.wrap(), 0, 10, 0, 0));
        // Test builds add a line naming the hub base address in use.
        if (app.hub.isTest())
            about.addView(Ui.text(activity, "Compilación de pruebas, conectada al hub simulado "
                    + app.hub.base, 12, Ui.GOLD, Ui.REGULAR),
                    Ui.margins(Ui.wrap(), 0, 4, 0, 0));
        TextView policy = Ui.ghost(activity, "Política de privacidad");
        policy.setOnClickListener(v -> activity.openTab(
                "https://lumbreplay.example/launcher/privacy.html"));
        about.addView(policy, Ui.margins(Ui.fill(), 0, 12, 0, 0));
        TextView licenses = Ui.ghost(activity, "Licencias de terceros");
        licenses.setOnClickListener(v -> openLicenses());
        about.addView(licenses, Ui.margins(Ui.fill(), 0, 8, 0, 0));
        TextView site = Ui.ghost(activity, "lumbreplay.example");
        site.setOnClickListener(v -> activity.openTab("https://lumbreplay.example/"));
        about.addView(site, Ui.margins(Ui.fill(), 0, 8, 0, 0));
        root.addView(about, Ui.margins(Ui.fill(), 14, 12, 14, 0));
    }

    /** Shows the bundled third-party licence notices. */
    private void openLicenses() {
        LinearLayout box = Ui.column(activity);
        box.addView(header("Licencias de terceros", null, null), Ui.fill());
        String text;
        try (InputStream in = activity.getAssets().open("LICENCIAS-DE-TERCEROS.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream; each pass copies only the n bytes actually read.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            text = out.toString("UTF-8");
        } catch (Exception e) {
            text = "No se pudo abrir la lista de licencias.";
        }
        TextView body = Ui.text(activity, text, 13, Ui.SOFT, Ui.REGULAR);
        body.setLineSpacing(Ui.dp(3), 1f);
        body.setPadding(Ui.dp(20), Ui.dp(8), Ui.dp(20), Ui.dp(30));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        box.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        activity.push(box, null);
    }

    /** Posts a friends notification that opens the launcher. */
    void notify(String title, String body) {
        // On API 33 and above without the notification permission the call returns without posting
        // anything.
        if (Build.VERSION.SDK_INT >= 33
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        // Tapping brings the launcher forward with single-top; FLAG_UPDATE_CURRENT lets this fixed
        // request code 3 reuse and refresh the same pending intent each time.
        PendingIntent open = PendingIntent.getActivity(activity, 3,
                new Intent(activity, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(activity, App.CHANNEL_SOCIAL)
                .setSmallIcon(R.drawable.ic_voz).setColor(Ui.RED)
                .setContentTitle(title).setContentText(body)
                .setAutoCancel(true).setContentIntent(open).build();
        activity.getSystemService(NotificationManager.class)
                .notify((int) (System.currentTimeMillis() % 100_000) + 100, n);
    }
}
