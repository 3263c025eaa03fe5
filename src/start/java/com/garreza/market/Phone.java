/*
 * The phone around the app when Robolectric hosts it: Android's part and the person's hands, no
 * more. It starts the app as Android does (the manifest's App, then MainActivity by its launcher
 * intent), taps, types and goes back as a person would, creates and starts the services the app
 * starts and hands them its later commands, grants (or refuses) the permissions it asks for, and
 * reports what a person would see: the screen's texts, the app's notice, a dialog, notifications,
 * the bubble, and every address or intent the app opened. Used by Start and by the tests.
 */
package com.garreza.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

final class Phone {
    final App app;
    private ActivityController<MainActivity> screen;
    private ServiceController<VoiceService> voice;
    private int startId;
    private boolean refuse;
    private final Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Every address or intent the app opened, and the ones since the last report. */
    final List<String> opened = new ArrayList<>();
    private final List<String> fresh = new ArrayList<>();
    final List<Notification> notifications = new ArrayList<>();
    /** Every notice the app showed, in order. */
    final List<String> notices = new ArrayList<>();
    private final List<Notification> freshNotifications = new ArrayList<>();

    /** The hub setting points at the given hub, then the process starts again as testOptions does. */
    Phone(String hub) {
        app = (App) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("pruebas", Context.MODE_PRIVATE).edit().putString("hub", hub).commit();
        app.onCreate();
    }

    /** The person taps the launcher icon. */
    Phone open() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screen = Robolectric.buildActivity(MainActivity.class, launch).setup();
        settle();
        return this;
    }

    MainActivity activity() { return screen.get(); }

    // ─── time ──────────────────────────────────────────────────────

    /** Runs what is due on the main thread, then Android's part: services, permissions, intents. */
    void settle() {
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            services();
            permissions();
        }
        shadowOf(Looper.getMainLooper()).idle();
        observe();
    }

    /** The app runs for this long: the clock moves with real time, so the network has time too. */
    void pass(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) step();
    }

    /** Runs the app until the condition holds, at most ten seconds. */
    boolean until(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            step();
        }
        return true;
    }

    /** Runs the app until the screen (or the notice) shows the text; false after ten seconds. */
    boolean shows(String text) {
        return until(() -> screen().contains(text) || text.equals(notice()));
    }

    private void step() {
        try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        settle();
    }

    // ─── Android's part ────────────────────────────────────────────

    private void services() {
        dropStopped();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() == null
                    || !intent.getComponent().getClassName().equals(VoiceService.class.getName())) continue;
            if (voice == null) voice = Robolectric.buildService(VoiceService.class, intent).create();
            voice.withIntent(intent).startCommand(0, ++startId);
            dropStopped();
        }
    }

    /** A service that stopped itself is taken down; the next start makes a new one. */
    private void dropStopped() {
        if (voice == null || !shadowOf(voice.get()).isStoppedBySelf()) return;
        voice.destroy();
        voice = null;
    }

    /** Answers the app's request for permissions as Android does: as the result of the activity it started. */
    private void permissions() {
        ShadowActivity.IntentForResult asked = screen == null ? null : shadowOf(screen.get()).getNextStartedActivityForResult();
        if (asked == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction())) return;
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (!refuse) shadowOf(app).grantPermissions(names);
        refuse = false;
        int[] results = new int[names.length];
        for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(names[i]);
        shadowOf(screen.get()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private void observe() {
        String notice = notice();
        if (notice != null && (notices.isEmpty() || !notice.equals(notices.get(notices.size() - 1)))) notices.add(notice);
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) continue; // answered by permissions()
            String address = describe(intent);
            opened.add(address);
            fresh.add(address);
            // The app's own activity is single top: the running one gets the intent and comes to the front.
            if (screen != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                screen.newIntent(intent);
                if (!app.visible) screen.restart().resume();
            }
        }
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (seen.add(notification)) {
                notifications.add(notification);
                freshNotifications.add(notification);
            }
    }

    static String describe(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
            return (intent.hasExtra("android.support.customtabs.extra.SESSION") ? "pestaña " : "navegador ") + intent.getData();
        if (intent.getComponent() != null) return "app " + intent.getComponent().getPackageName();
        return intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData());
    }

    /** The next request for permissions is refused. */
    void refuseNextPermission() { refuse = true; }

    void allowOverlay() { ShadowSettings.setCanDrawOverlays(true); }

    /** Another app on the phone, at this version, with a launcher activity. */
    void install(String pkg, long versionCode, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = versionName;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Principal";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
    }

    /** The person goes to another app; the app keeps running behind. */
    void leave() {
        screen.pause().stop();
        settle();
    }

    void comeBack() {
        screen.restart().resume();
        settle();
    }

    void recreate() {
        screen.recreate();
        settle();
    }

    /** An intent for the running activity, like a link or the notification's tap. */
    void deliver(Intent intent) {
        screen.newIntent(intent);
        settle();
    }

    /** The Android back key: a dialog first, then the app. */
    void back() {
        Dialog dialog = dialog();
        if (dialog != null) dialog.cancel();
        else screen.get().onBackPressed();
        // Back on Inicio leaves the app: Android then takes the activity down.
        if (screen.get().isFinishing()) {
            screen.pause().stop().destroy();
            screen = null;
        }
        settle();
    }

    /** Taps a notification's action by its title, or the notification itself by its title. */
    void tapNotification(String label) throws PendingIntent.CanceledException {
        for (int i = notifications.size() - 1; i >= 0; i--) {
            Notification notification = notifications.get(i);
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions)
                if (label.contentEquals(action.title)) { action.actionIntent.send(); settle(); return; }
            if (label.contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TITLE, ""))) {
                notification.contentIntent.send();
                settle();
                return;
            }
        }
        throw new IllegalStateException("No hay una notificación «" + label + "»");
    }

    // ─── the person's hands ────────────────────────────────────────

    void tap(String label) {
        Dialog dialog = dialog();
        if (dialog instanceof AlertDialog alert) {
            int item = alert.getListView() == null ? -1 : item(((ShadowAlertDialog) Shadow.extract(alert)).getItems(), label);
            if (item >= 0) { ((ShadowAlertDialog) Shadow.extract(alert)).clickOnItem(item); settle(); return; }
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                TextView button = alert.getButton(which);
                if (button != null && button.isShown() && label.contentEquals(button.getText())) { button.performClick(); settle(); return; }
            }
        }
        View view = find(label);
        while (!view.isClickable() && view.getParent() instanceof View parent) view = parent;
        view.performClick();
        settle();
    }

    /** The list item with this text, else the first that starts with it; -1 when none. */
    private static int item(CharSequence[] items, String label) {
        for (int i = 0; i < items.length; i++) if (label.contentEquals(items[i])) return i;
        for (int i = 0; i < items.length; i++) if (items[i].toString().startsWith(label)) return i;
        return -1;
    }

    void longPress(String label) {
        View view = find(label);
        while (!view.isLongClickable() && view.getParent() instanceof View parent) view = parent;
        view.performLongClick();
        settle();
    }

    /** Types into the field that shows this hint. */
    void type(String hint, String text) {
        for (View view : visible())
            if (view instanceof EditText field && field.getHint() != null && hint.contentEquals(field.getHint())) {
                field.requestFocus();
                field.setText(text);
                settle();
                return;
            }
        throw new IllegalStateException("No hay un campo «" + hint + "»");
    }

    /** Moves a slider, found by its description, with the arrow keys as a person's hand would. */
    void slide(String label, int progress) {
        SeekBar slider = null;
        for (View view : visible())
            if (view instanceof SeekBar bar && label.contentEquals(bar.getContentDescription())) slider = bar;
        if (slider == null) throw new IllegalStateException("No se ve el control «" + label + "» en: " + screen());
        slider.setKeyProgressIncrement(1);
        while (slider.getProgress() != progress) {
            int key = slider.getProgress() < progress ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
            slider.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        settle();
    }

    /** Drags the bubble by this much, or taps it when both are 0. */
    void bubble(int dx, int dy) {
        View bubble = find("Llamada de Chavito Games");
        long now = SystemClock.uptimeMillis();
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        if (dx != 0 || dy != 0)
            bubble.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
        settle();
    }

    /** The person confirms the last page opened in the browser (the hub's sign-in) as this player. */
    void confirmSignIn(String name) throws IOException {
        browser(lastAddress(), "nombre=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&accion=confirmar");
        until(() -> app.hub.signedIn());
        settle();
    }

    void refuseSignIn() throws IOException {
        browser(lastAddress(), "accion=rechazar");
        until(() -> !app.hub.loggingIn());
        settle();
    }

    private String lastAddress() {
        for (int i = opened.size() - 1; i >= 0; i--)
            if (opened.get(i).startsWith("pestaña ") || opened.get(i).startsWith("navegador "))
                return opened.get(i).substring(opened.get(i).indexOf(' ') + 1);
        throw new IllegalStateException("El navegador no abrió nada");
    }

    /** What the browser does with the page: shows it, then sends its form. */
    static String browser(String address, String form) throws IOException {
        HttpURLConnection page = (HttpURLConnection) new URL(address).openConnection();
        if (page.getResponseCode() != 200) throw new IOException("La página respondió " + page.getResponseCode());
        page.getInputStream().readAllBytes();
        HttpURLConnection send = (HttpURLConnection) new URL(address).openConnection();
        send.setDoOutput(true);
        send.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream output = send.getOutputStream()) { output.write(form.getBytes(StandardCharsets.UTF_8)); }
        try (InputStream input = send.getResponseCode() < 400 ? send.getInputStream() : send.getErrorStream()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ─── what the person sees ──────────────────────────────────────

    Dialog dialog() {
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The views a person sees, in reading order: a dialog, else the bubble, else the app. */
    private List<View> visible() {
        List<View> views = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog != null) collect(dialog.getWindow().getDecorView(), views);
        else if (!app.visible) for (View overlay : overlays()) collect(overlay, views);
        else collect(screen.get().getWindow().getDecorView(), views);
        return views;
    }

    /** Windows drawn over other apps, like the call's bubble. */
    private List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        WindowManager windows = app.getSystemService(WindowManager.class);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews())
            if (view.getLayoutParams() instanceof WindowManager.LayoutParams place
                    && place.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) overlays.add(view);
        return overlays;
    }

    /** Children drawn later that fill their parent with an opaque page hide the ones before. */
    private static void collect(View view, List<View> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        into.add(view);
        if (!(view instanceof ViewGroup group)) return;
        int first = 0;
        if (group instanceof FrameLayout)
            for (int i = group.getChildCount() - 1; i > 0 && first == 0; i--) if (covers(group.getChildAt(i))) first = i;
        for (int i = first; i < group.getChildCount(); i++) collect(group.getChildAt(i), into);
    }

    private static boolean covers(View view) {
        ViewGroup.LayoutParams place = view.getLayoutParams();
        if (view.getVisibility() != View.VISIBLE || place == null || place.width != -1 || place.height != -1) return false;
        if (view.getBackground() instanceof ColorDrawable color && color.getAlpha() == 255) return true;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) if (covers(group.getChildAt(i))) return true;
        return false;
    }

    /** The view showing this text or description; a person waits a while for it to show. */
    View find(String label) {
        View[] found = new View[1];
        if (until(() -> (found[0] = lookup(label)) != null)) return found[0];
        throw new IllegalStateException("No se ve «" + label + "» en: " + screen());
    }

    private View lookup(String label) {
        List<View> views = visible();
        for (View view : views)
            if (view instanceof TextView text && label.contentEquals(text.getText())
                    || view.getContentDescription() != null && label.contentEquals(view.getContentDescription())) return view;
        for (View view : views)
            if (view instanceof TextView text && text.getText().toString().startsWith(label)) return view;
        return null;
    }

    /** The app's own notice (its toast), when it shows. */
    String notice() {
        if (screen == null || !app.visible) return null;
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof TextView toast && toast.getVisibility() == View.VISIBLE) return toast.getText().toString();
        return null;
    }

    /** The texts a person reads, in order: words, and [descriptions] of icons, avatars and sliders. */
    List<String> texts() {
        List<String> texts = new ArrayList<>();
        String notice = notice();
        for (View view : visible()) {
            if (view instanceof TextView text) {
                String value = text.getText().toString();
                if (!value.isEmpty() && !value.equals(notice)) texts.add(value);
                else if (view instanceof EditText field && field.getHint() != null) texts.add("[" + field.getHint() + "]");
            } else if (!(view instanceof ViewGroup) && view.getContentDescription() != null) {
                texts.add("[" + view.getContentDescription()
                        + (view instanceof ProgressBar bar ? ": " + bar.getProgress() + "/" + bar.getMax() : "") + "]");
            }
        }
        return texts;
    }

    String screen() { return String.join(" | ", texts()); }

    /** What changed for the person since the last report, one line each. */
    String report() {
        StringBuilder out = new StringBuilder();
        Dialog dialog = dialog();
        if (screen == null) out.append("(la app se cerró)\n");
        else if (!app.visible && dialog == null) out.append(overlays().isEmpty() ? "(fuera de la app)\n" : "burbuja: ");
        if (screen != null && (app.visible || dialog != null || !overlays().isEmpty())) out.append(screen()).append('\n');
        if (dialog instanceof AlertDialog alert) {
            ShadowAlertDialog shadow = Shadow.extract(alert);
            out.append("diálogo: ").append(shadow.getTitle());
            if (shadow.getMessage() != null && shadow.getMessage().length() > 0) out.append(" — ").append(shadow.getMessage());
            out.append('\n');
        }
        if (notice() != null) out.append("aviso: ").append(notice()).append('\n');
        for (Notification n : freshNotifications)
            out.append("notificación (").append(n.getChannelId()).append("): ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" — ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT))
                    .append(n.actions == null ? "" : " " + actions(n)).append('\n');
        for (String address : fresh) out.append("abre: ").append(address).append('\n');
        freshNotifications.clear();
        fresh.clear();
        return out.toString();
    }

    private static String actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) titles.add("[" + action.title + "]");
        return String.join(" ", titles);
    }

    /** Draws the screen as Android would and saves it as PNG (needs native graphics). */
    void capture(String file) throws IOException {
        View root = screen.get().getWindow().getDecorView();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The person is done: the call, the screen and the app's loops stop. */
    void close() {
        if (voice != null) {
            voice.destroy();
            voice = null;
        }
        if (screen != null) screen.pause().stop().destroy();
        screen = null;
        app.social.stop();
        app.hub.cancelLogin();
        ShadowSettings.setCanDrawOverlays(false);
    }
}
