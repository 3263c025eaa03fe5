/*
 * Shared palette, typefaces, dp conversion and builders for styled text, buttons, layouts and
 * drawables used by the app's Android screens. Every size helper goes through dp, which reads a
 * single static density that init overwrites from the display metrics. art loads game cover
 * bitmaps through a two-level cache: an in-memory LruCache keyed by game and size class, and a
 * disk cache of downloaded files. Avatar and Icon are drawn in code rather than loaded from
 * images, and they reuse the same palette, typefaces and dp scale.
 */
package com.garreza.market;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Pequeños ayudantes compartidos por las superficies Android. */
final class Ui {
    /**
     * Colours are fully opaque ARGB ints, with the top byte set to 0xFF, so alpha() can swap only
     * that byte to get a translucent version.
     */
    static final int INK = 0xFF131116;
    static final int SURFACE = 0xFF1C1921;
    static final int SURFACE_HI = 0xFF28232F;
    static final int STROKE = 0xFF352F3F;
    static final int TEXT = 0xFFF5F1E8;
    static final int SOFT = 0xFFB9B1C2;
    static final int FAINT = 0xFF857D90;
    static final int GOLD = 0xFFFFC533;
    static final int GOLD_HI = 0xFFFFD970;
    static final int GOLD_INK = 0xFF1D1404;
    static final int GREEN = 0xFF4ADE80;
    static final int RED = 0xFFDC1F26;
    static final int RED_DEEP = 0xFF8E0F18;
    static final int DANGER = 0xFFFF6B6B;

    /**
     * Typeface.create with a family name is resolved once when the class loads, and the result is
     * shared by every view and Paint.
     */
    static final Typeface BLACK = Typeface.create("sans-serif-black", Typeface.NORMAL);
    static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    static final Typeface REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);

    /**
     * Until init runs, this default is used, so dp(16) gives round(16 * 2.6) = 42 px whatever the
     * real screen density is.
     */
    private static float density = 2.6f;
    /** Caché compartida de carátulas descargadas (28 MB). */
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(
        28 * 1024 * 1024) {
        // The cache is sized in bytes rather than entries, so its 28 MB limit counts each bitmap's
        // pixel memory and evicts the least recently used covers once the total goes over.
        @Override protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * Must run before any view is built, because every dp() result depends on this value and
     * values computed earlier are not recomputed.
     */
    static void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds to the nearest pixel, so at density 2.0, dp(0.3f) gives 1 and dp(0.2f) gives 0.
     */
    static int dp(float value) { return Math.round(value * density); }

    /**
     * Any exception from Color.parseColor, for a malformed or absent value, is swallowed and the
     * caller's fallback is returned instead.
     */
    static int color(String value, int fallback) {
        try { return Color.parseColor(value); }
        catch (Exception ignored) { return fallback; }
    }

    /**
     * Keeps the RGB bits and replaces the alpha byte; amount is expected in 0..1, so for example
     * 0.55 becomes round(140.25) = 140, which is 0x8C.
     */
    static int alpha(int color, float amount) {
        return (color & 0x00FFFFFF) | (Math.round(255f * amount) << 24);
    }

    /**
     * Radius is given in dp and converted here, so callers pass layout units, not pixels.
     */
    static GradientDrawable round(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * The stroke is always 1 dp wide and is drawn over the rounded fill made by round().
     */
    static GradientDrawable outline(int fill, int stroke, float radius) {
        GradientDrawable drawable = round(fill, radius);
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Colours run from the first to the second in the given orientation; a radius of 0 gives
     * square corners.
     */
    static GradientDrawable gradient(int top, int bottom, float radius, GradientDrawable.Orientation orientation) {
        GradientDrawable drawable = new GradientDrawable(orientation, new int[]{top, bottom});
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * The rounded white mask only sets where the ripple may draw, so the press effect stays inside
     * the same corner radius as the base; its colour does not show.
     */
    static Drawable pressable(Drawable base, float radius, int rippleColor) {
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), base, round(Color.WHITE, radius));
    }

    /**
     * Size is passed to setTextSize without a unit, so it is read as sp.
     */
    static TextView text(Context context, CharSequence value, float size, int color, Typeface face) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(face);
        // Turning off font padding lets the dp paddings and heights set by callers decide the
        // spacing without extra room above and below the text.
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Returns the same view so it can wrap a call to text() in one expression.
     */
    static TextView oneLine(TextView view) {
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /**
     * Primary call-to-action button: dark text on a gold gradient that is lighter at the top, at
     * least 52 dp tall.
     */
    static TextView gold(Context context, CharSequence value) {
        TextView button = text(context, value, 16, GOLD_INK, BLACK);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(52));
        button.setPadding(dp(22), dp(12), dp(22), dp(12));
        // The radius of 16 is passed twice so the gradient corners and the ripple mask match; the
        // ripple is a translucent black to darken the gold when pressed.
        button.setBackground(pressable(gradient(GOLD_HI, GOLD, 16, GradientDrawable.Orientation.TOP_BOTTOM), 16, 0x33000000));
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    /**
     * Secondary button: an outlined dark surface with a light ripple, slightly smaller than
     * gold().
     */
    static TextView ghost(Context context, CharSequence value) {
        TextView button = text(context, value, 15, TEXT, MEDIUM);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        button.setPadding(dp(18), dp(10), dp(18), dp(10));
        button.setBackground(pressable(outline(SURFACE_HI, STROKE, 14), 14, 0x33FFFFFF));
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    /**
     * Same shape and padding as ghost(); only the text colour changes.
     */
    static TextView danger(Context context, CharSequence value) {
        TextView button = ghost(context, value);
        button.setTextColor(DANGER);
        return button;
    }

    /**
     * Children stack top to bottom; gravity is left at its default, unlike row().
     */
    static LinearLayout column(Context context) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    /**
     * Children are centred vertically so icons and text of different heights line up.
     */
    static LinearLayout row(Context context) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Width and height are raw values in pixels or MATCH_PARENT/WRAP_CONTENT; they are not passed
     * through dp.
     */
    static LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * Full width, height of the content.
     */
    static LinearLayout.LayoutParams fill() {
        return new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    }

    static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    }

    /**
     * Width 0 with weight 1 makes the child share the row's leftover width equally with other
     * weighted siblings; it is meant for horizontal rows.
     */
    static LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
    }

    /**
     * Changes and returns the same params object, so it can wrap fill(), wrap() or weight()
     * inline; margins are given in dp.
     */
    static LinearLayout.LayoutParams margins(LinearLayout.LayoutParams params, float left, float top,
                                             float right, float bottom) {
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        return params;
    }

    /**
     * Fixed-size empty view used as a spacer; the LinearLayout params it sets assume a
     * LinearLayout parent.
     */
    static View gap(Context context, float width, float height) {
        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(width), dp(height)));
        return view;
    }

    /** Dos iniciales estables: la de nombre y apellido, si existe. */
    static String initials(String raw) {
        // Null and blank names both end in "?", so avatars always have a label.
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) return "?";
        // Splitting on runs of whitespace after trim gives no empty leading part, so parts[0]
        // always has at least one character here.
        String[] parts = value.split("\\s+");
        String first = parts[0].substring(0, 1);
        // "ana lopez" gives "AL" from two words; a single word "Ana" gives its first two letters
        // "AN"; a one-letter name "A" gives just "A".
        String second = parts.length > 1 ? parts[1].substring(0, 1)
            : parts[0].length() > 1 ? parts[0].substring(1, 2) : "";
        return (first + second).toUpperCase(Locale.ROOT);
    }

    /**
     * The same key always maps to the same palette colour, so a user keeps one colour across
     * screens and sessions.
     */
    static int avatarColor(String key) {
        int[] colors = {0xFF8E3B46, 0xFF3B6E8E, 0xFF6B4E9B, 0xFF2F7D5B,
            0xFF9B6A2E, 0xFF7A3E7F, 0xFF3F5BA9, 0xFF8A5A44};
        // The remainder lies between -7 and 7, so Math.abs keeps the index inside the array even
        // for negative hash codes; a null key hashes like the empty string.
        return colors[Math.abs((key == null ? "" : key).hashCode() % colors.length)];
    }

    /**
     * Size is the button's diameter in dp; the icon inside stays at 24 dp.
     */
    static ImageView iconButton(Context context, String name, int color, int background, float size) {
        ImageView view = new ImageView(context);
        view.setImageDrawable(new Icon(name, color, 24));
        // CENTER draws the icon at its intrinsic size without scaling, so a larger button only
        // adds padding around it.
        view.setScaleType(ImageView.ScaleType.CENTER);
        // A corner radius of half the size turns the square background and ripple mask into a
        // circle.
        view.setBackground(pressable(round(background, size / 2f), size / 2f, 0x33FFFFFF));
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        view.setClickable(true);
        view.setFocusable(true);
        return view;
    }

    /**
     * Carga diferida con caché en memoria. Primero intenta el arte empaquetado en la APK;
     * después, la imagen del juego (data: o una URL de confianza, guardada en caché de disco).
     */
    static void art(ImageView view, Catalog.Game game, int width) {
        // The placeholder gradient, tinted with the game's colour or gold if that colour cannot be
        // parsed, shows until a bitmap arrives or when none can be loaded.
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackground(gradient(alpha(color(game.color, GOLD), 0.55f), SURFACE, 0,
            GradientDrawable.Orientation.TL_BR));
        // Widths above 220 dp use the "g" key and others "c", so each game keeps at most two
        // decoded sizes in memory.
        String key = game.id + "@" + (width > dp(220) ? "g" : "c");
        // The tag marks which request the view is currently waiting for; recycled views change it
        // when they are rebound.
        view.setTag(key);
        Bitmap cached = MEMORY.get(key);
        if (cached != null) { view.setImageBitmap(cached); return; }
        // Clears any bitmap left from the view's previous game so the placeholder shows while
        // loading.
        view.setImageDrawable(null);
        App app = App.get();
        // The result is always put in the memory cache, but it is applied to the view only if its
        // tag still equals this key; a view rebound to another game in the meantime keeps its new
        // image.
        app.run(() -> load(app, game, width), bitmap -> {
            if (bitmap == null) return;
            MEMORY.put(key, bitmap);
            if (key.equals(view.getTag())) view.setImageBitmap(bitmap);
        }, null);
    }

    /**
     * Returns null when the game has no usable art; read or download errors from the remote path
     * are thrown to the caller.
     */
    private static Bitmap load(App app, Catalog.Game game, int width) throws Exception {
        byte[] bytes = null;
        // Art bundled in the assets wins; a missing asset throws, is ignored and leaves bytes null
        // so the remote source is tried.
        try (InputStream asset = app.getAssets().open("artwork/" + game.id + ".jpg")) {
            bytes = readAll(asset);
        } catch (Exception ignored) { }

        if (bytes == null && game.image != null) {
            String url = app.hub.absolute(game.image);
            // A null from absolute means the image reference could not be resolved, and nothing
            // more is tried.
            if (url == null) return null;
            if (url.startsWith("data:")) {
                int comma = url.indexOf(',');
                // Only base64 data URLs are decoded; any other data: form leaves bytes null, so
                // the method returns null.
                if (comma > 0 && url.substring(0, comma).endsWith(";base64"))
                    bytes = Base64.decode(url.substring(comma + 1), Base64.DEFAULT);
            } else if (app.hub.trusted(url)) {
                // Caché en disco indexada por el SHA-1 de la URL.
                File cacheFile = new File(app.getCacheDir(), "arte-" + hex(
                    MessageDigest.getInstance("SHA-1").digest(url.getBytes())) + ".img");
                // A zero-length file counts as missing, so a download that failed after the file
                // was created is fetched again next time.
                if (!cacheFile.isFile() || cacheFile.length() == 0) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(15000);
                    // The input stream is opened before the file is created, so a failed
                    // connection does not leave an empty cache file behind.
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(cacheFile)) {
                        output.write(readAll(input));
                    } finally { connection.disconnect(); }
                }
                // The image is always read back from the cache file, whether it was just
                // downloaded or already there.
                try (InputStream input = new FileInputStream(cacheFile)) { bytes = readAll(input); }
            }
        }
        if (bytes == null) return null;

        // The first decode reads only the image dimensions, without allocating pixels, to choose
        // the sample size.
        BitmapFactory.Options sizing = new BitmapFactory.Options();
        sizing.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, sizing);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Halves the image while the next halving is still at least max(240, width) px: a 2000 px
        // image for width 300 gets 2 and then 4, and stops because 2000 / 8 = 250 < 300, giving a
        // 500 px bitmap. If the bounds could not be read, outWidth is not positive and the size
        // stays 1.
        while (sizing.outWidth / (options.inSampleSize * 2) >= Math.max(240, width))
            options.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Reads the stream to its end in 16 KB chunks into one array; the caller owns and closes the
     * stream.
     */
    private static byte[] readAll(InputStream input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = input.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            // The limit is checked after each chunk, so up to 12 MB plus one buffer may be read
            // before the exception stops the load.
            if (out.size() > 12 * 1024 * 1024) throw new IllegalStateException("imagen demasiado grande");
        }
        return out.toByteArray();
    }

    /**
     * Writes each byte as two lowercase hex digits; a SHA-1 digest becomes a fixed 40-character
     * name.
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        // %02x on a Byte formats negative values as unsigned, so 0xAB prints as "ab" and not as a
        // sign-extended int.
        for (byte value : bytes) builder.append(String.format("%02x", value));
        return builder.toString();
    }

    /** Avatar de usuario con estado superpuesto. Se dibuja en vez de cargar imágenes. */
    static final class Avatar extends View {
        /**
         * One Paint is reused for every shape, so colour and style are set again before each draw
         * call.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String label = "?";
        private int fill = SURFACE_HI;
        /**
         * Changing these flags does not redraw the view by itself; onDraw reads them on the next
         * draw, so callers must trigger one.
         */
        boolean online;
        boolean mutedBadge;
        boolean speaking;

        Avatar(Context context, String name, String uid) {
            super(context);
            set(name, uid);
        }

        /**
         * Label and colour are recomputed together, and invalidate makes the change appear.
         */
        void set(String name, String uid) {
            label = initials(name);
            // The colour follows the uid when there is one, so a user who renames keeps the same
            // colour; without a uid it falls back to the name.
            fill = avatarColor(uid == null || uid.isEmpty() ? name : uid);
            invalidate();
        }

        /**
         * The avatar is a circle as large as the shorter side, centred in the view.
         */
        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            float radius = Math.min(width, height) / 2f;
            // While speaking, the fill circle shrinks by 3 dp so the gold circle drawn underneath
            // shows as a ring.
            float halo = speaking ? dp(3) : 0;
            if (speaking) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(GOLD);
                canvas.drawCircle(width / 2f, height / 2f, radius, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            canvas.drawCircle(width / 2f, height / 2f, radius - halo, paint);
            paint.setColor(TEXT);
            paint.setTypeface(BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(radius * 0.78f);
            // Ascent is negative and descent positive, so subtracting their average from the
            // centre puts the middle of the glyphs on the vertical centre.
            float baseline = height / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(label, width / 2f, baseline, paint);
            // mutedBadge has priority: when both flags are set the badge is red rather than green.
            if (online || mutedBadge) {
                float badge = radius * 0.30f;
                paint.setColor(INK);
                // A slightly larger INK circle is drawn first so a 2 dp dark ring separates the
                // badge from the avatar.
                canvas.drawCircle(width - badge, height - badge, badge + dp(2), paint);
                paint.setColor(mutedBadge ? DANGER : GREEN);
                canvas.drawCircle(width - badge, height - badge, badge, paint);
            }
        }
    }

    /** Iconos vectoriales dibujados con trazo redondeado. */
    static final class Icon extends Drawable {
        /**
         * The paint stays in STROKE style between calls; fill() and dot() switch it only for their
         * own shape.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String name;
        private final int size;

        /**
         * The intrinsic size is turned into pixels here using the density at construction time.
         */
        Icon(String name, int color, float sizeDp) {
            this.name = name;
            this.size = dp(sizeDp);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke width is in the 24-unit drawing grid, so it grows and shrinks with the
            // canvas scale in draw().
            paint.setStrokeWidth(2f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        /**
         * Reported as translucent because only the strokes are painted and the rest of the bounds
         * stays transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        /**
         * Fills the path and then restores STROKE, so shapes drawn after it stay outlined.
         */
        private void fill(Canvas canvas, Path path) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
        }

        private void dot(Canvas canvas, float x, float y, float radius) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
        }

        /**
         * Every shape is given in a 24 by 24 unit grid; save and restore keep the translate and
         * scale from leaking into later drawing on the same canvas.
         */
        @Override public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            // The shorter side of the bounds sets the scale so icons keep their proportions; a 48
            // px square gives a scale of 2.
            float scale = Math.min(getBounds().width(), getBounds().height()) / 24f;
            canvas.scale(scale, scale);
            Path path = new Path();
            // Names are matched exactly, so an unknown name falls to the default three dots
            // instead of failing.
            switch (name) {
                case "inicio":
                    path.moveTo(4, 11); path.lineTo(12, 4); path.lineTo(20, 11);
                    path.lineTo(20, 20); path.lineTo(14.5f, 20); path.lineTo(14.5f, 14);
                    path.lineTo(9.5f, 14); path.lineTo(9.5f, 20); path.lineTo(4, 20); path.close();
                    canvas.drawPath(path, paint); break;
                case "biblioteca":
                    canvas.drawRoundRect(new RectF(4, 4, 10.5f, 10.5f), 1.6f, 1.6f, paint);
                    canvas.drawRoundRect(new RectF(13.5f, 4, 20, 10.5f), 1.6f, 1.6f, paint);
                    canvas.drawRoundRect(new RectF(4, 13.5f, 10.5f, 20), 1.6f, 1.6f, paint);
                    canvas.drawRoundRect(new RectF(13.5f, 13.5f, 20, 20), 1.6f, 1.6f, paint); break;
                case "mas": canvas.drawLine(12, 5, 12, 19, paint); canvas.drawLine(5, 12, 19, 12, paint); break;
                case "atras": canvas.drawLine(15, 5, 8, 12, paint); canvas.drawLine(8, 12, 15, 19, paint); break;
                case "cerrar":
                    canvas.drawLine(6, 6, 18, 18, paint); canvas.drawLine(18, 6, 6, 18, paint); break;
                case "enviar":
                    path.moveTo(4, 20); path.lineTo(21, 12); path.lineTo(4, 4);
                    path.lineTo(4, 10); path.lineTo(14, 12); path.lineTo(4, 14); path.close();
                    fill(canvas, path); break;
                case "microfono":
                case "microfono-no":
                    canvas.drawRoundRect(new RectF(9, 3, 15, 14), 3, 3, paint);
                    canvas.drawArc(new RectF(5.5f, 5, 18.5f, 17.5f), 0, 180, false, paint);
                    canvas.drawLine(12, 17.5f, 12, 21, paint); canvas.drawLine(9, 21, 15, 21, paint);
                    // The "-no" variant is the same shape crossed out by a diagonal line from top
                    // left to bottom right.
                    if (name.endsWith("-no")) canvas.drawLine(4, 3.5f, 20, 20.5f, paint);
                    break;
                case "oir":
                case "oir-no":
                    canvas.drawArc(new RectF(4.5f, 4, 19.5f, 19), 180, 180, false, paint);
                    canvas.drawRoundRect(new RectF(3.5f, 12, 7.5f, 19), 1.6f, 1.6f, paint);
                    canvas.drawRoundRect(new RectF(16.5f, 12, 20.5f, 19), 1.6f, 1.6f, paint);
                    if (name.endsWith("-no")) canvas.drawLine(4, 3.5f, 20, 20.5f, paint);
                    break;
                case "altavoz":
                    path.moveTo(4, 9.5f); path.lineTo(8, 9.5f); path.lineTo(12.5f, 5.5f);
                    path.lineTo(12.5f, 18.5f); path.lineTo(8, 14.5f); path.lineTo(4, 14.5f);
                    path.close(); canvas.drawPath(path, paint);
                    canvas.drawArc(new RectF(11, 8.5f, 17, 15.5f), -55, 110, false, paint);
                    canvas.drawArc(new RectF(10, 5, 21, 19), -50, 100, false, paint);
                    break;
                case "amigos":
                    canvas.drawCircle(9, 9, 3.2f, paint);
                    canvas.drawArc(new RectF(3, 14, 15, 26), 180, 180, false, paint);
                    canvas.drawArc(new RectF(14, 5.5f, 20, 11.5f), -80, 200, false, paint);
                    canvas.drawArc(new RectF(15, 14.5f, 22.5f, 24), 250, 110, false, paint);
                    break;
                case "buscar":
                    canvas.drawCircle(10.5f, 10.5f, 6, paint); canvas.drawLine(15, 15, 20, 20, paint); break;
                case "salir":
                    canvas.drawArc(new RectF(3, 9, 21, 23), 200, 140, false, paint);
                    canvas.drawLine(4.2f, 13.2f, 7.5f, 15.4f, paint);
                    canvas.drawLine(19.8f, 13.2f, 16.5f, 15.4f, paint); break;
                case "ajustes":
                    canvas.drawLine(4, 7, 20, 7, paint); canvas.drawLine(4, 12, 20, 12, paint); canvas.drawLine(4, 17, 20, 17, paint);
                    dot(canvas, 9, 7, 2.4f); dot(canvas, 15.5f, 12, 2.4f); dot(canvas, 8, 17, 2.4f); break;
                case "chat":
                    path.moveTo(5, 5); path.lineTo(19, 5); path.lineTo(19, 15.5f);
                    path.lineTo(11, 15.5f); path.lineTo(6.5f, 19.5f); path.lineTo(6.5f, 15.5f);
                    path.lineTo(5, 15.5f); path.close(); canvas.drawPath(path, paint); break;
                case "ocultar": canvas.drawLine(5, 12, 19, 12, paint); break;
                case "abrir":
                    canvas.drawLine(10, 5, 5, 5, paint); canvas.drawLine(5, 5, 5, 19, paint);
                    canvas.drawLine(5, 19, 19, 19, paint); canvas.drawLine(19, 19, 19, 14, paint);
                    canvas.drawLine(13, 5, 19, 5, paint); canvas.drawLine(19, 5, 19, 11, paint);
                    canvas.drawLine(19, 5, 11, 13, paint); break;
                // Any unmatched name, including an empty one, draws three filled dots in a row
                // across the middle.
                default: dot(canvas, 6, 12, 1.6f); dot(canvas, 12, 12, 1.6f); dot(canvas, 18, 12, 1.6f);
            }
            canvas.restore();
        }
    }
}
