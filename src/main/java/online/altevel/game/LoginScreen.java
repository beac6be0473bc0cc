/*
 * Runs a native sign-in cover over the game in a fullscreen dialog. showSplash opens a Screen with
 * the logo over a spinner. open loads the server data and fades in a card with username, password
 * and channel chips, and submit packs those choices into UTF-8 JSON bytes for
 * Ozgur2Activity.submitSafely. The caller then uses status to mark the button busy or show an
 * error, and finish fades everything out, dismisses the dialog and turns the activity back to
 * landscape. The dialog and screen fields are set together by showSplash and cleared together by
 * finish and destroy; open, servers and status do nothing more while screen is null. Alongside
 * this, a once-per-process background check compares the installed versionName with a version
 * stamp fetched from the site and can add a tappable update notice to the card.
 */
package online.altevel.game;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native login screen in a fullscreen dialog over the game: a splash while
 * the game loads, then the login form. Submit serializes
 * {@code {server, channel, id, pwd}} and hands it to
 * {@link Ozgur2Activity#submitSafely}.
 */
final class LoginScreen {

    /**
     * Log tag for every message written from this class, including the background version check
     * and the debug test-account path.
     */
    private static final String TAG = "Altevel";
    /**
     * Name of the private SharedPreferences file that holds the remembered username and the mute
     * flag.
     */
    private static final String PREFS = "altevel";
    /**
     * Preference key for the last username that passed the empty-field checks in submit; the
     * Screen constructor reads it back into the username field.
     */
    private static final String KEY_LOGIN_ID = "m2.login.id";
    /**
     * Preference key for the sound toggle; a missing value reads as not muted.
     */
    private static final String KEY_MUTED = "m2.loginMuted";

    // --- Palette ---
    static final int GOLD = 0xFFE3BD6B;
    /**
     * Dimmed gold, about 55 percent alpha, used for the channel heading and the field icons.
     */
    private static final int GOLD_DIM = 0x8CC9A359;
    /**
     * Light text color for titles, field text and unselected channel chips.
     */
    static final int PARCHMENT = 0xFFF5E3B8;
    /**
     * Dark text drawn on gold: the login button label, its spinner and the selected channel chip.
     */
    static final int DARK_TEXT = 0xFF2B1A08;
    /**
     * Text color of the status line when setStatus receives the "error" kind.
     */
    private static final int ERROR = 0xFFFF7A6B;

    // Debug builds read login and password from this file in the app's files dir.
    private static final String TEST_ACCOUNT_FILE = "m2-test-account";
    /**
     * Format of both the APK's {@code versionName} and the site's
     * {@code files.json} "version": "YYYY.MM.DD-HHmm", so newer compares greater.
     */
    private static final java.util.regex.Pattern APK_VERSION =
            java.util.regex.Pattern.compile("20[0-9]{2}\\.[0-9]{2}\\.[0-9]{2}-[0-9]{4}");
    /**
     * Checked once per process.
     */
    private static boolean apkChecked;
    /**
     * The site files.json version when newer, else null. Written by the
     * check thread, read by the screen on the UI thread.
     */
    private static volatile String newerApk;
    /**
     * Host activity that supplies resources, preferences, the dialog's context and the requested
     * orientation, and starts browser intents.
     */
    private final Activity activity;
    /**
     * Preferences opened once in the constructor and shared by the inner Screen for the mute flag
     * and the remembered username.
     */
    private final SharedPreferences prefs;
    /**
     * Current screen view, or null before showSplash and after finish or destroy; the
     * version-check callback and the public methods all test it before use.
     */
    private Screen screen;
    /**
     * Fullscreen dialog that hosts the screen; non-null exactly while covering() reports true.
     */
    private Dialog dialog;

    /**
     * The version check starts here, so it runs at the first construction in the process, even
     * before any splash is shown.
     */
    LoginScreen(Activity activity) {
        this.activity = activity;
        // MODE_PRIVATE keeps the preferences file readable only by this app.
        this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Safe to call for every new instance, because checkNewerApk returns at once after the
        // first call in the process.
        checkNewerApk();
    }

    /**
     * Once per process and off the main thread, compares the installed
     * versionName with the site's files.json "version" and shows an update
     * notice when the site's is newer. Only versionNames in the stamp format
     * are checked; a failed read is logged and otherwise ignored.
     */
    private void checkNewerApk() {
        // The flag is set under the class lock before any other work, so two instances created at
        // once cannot both start a check, and a failed check is not retried in the same process.
        synchronized (LoginScreen.class) {
            if (apkChecked) {
                return;
            }
            apkChecked = true;
        }
        String installed;
        try {
            // Reads this package's own versionName; a lookup failure ends the check quietly.
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return;
        }
        if (installed == null) {
            // A missing versionName becomes a word that the stamp pattern rejects, so the next
            // test ends the check.
            installed = "dev";
        }
        // Only stamp-formatted versions go on. Because every field has a fixed width, a plain
        // string comparison orders them by date and time: "2024.12.31-0900" compares greater than
        // "2024.05.01-1200" because "12" sorts after "05".
        if (!APK_VERSION.matcher(installed).matches()) {
            return;
        }
        // The lambda needs an effectively final copy, since installed may have been reassigned
        // above.
        final String current = installed;
        // Network access runs on a named background thread so the UI thread never blocks on the
        // request.
        new Thread(() -> {
            try {
                // The query parameter is the current time in whole seconds, which changes the URL
                // each second so cached copies are not reused.
                HttpURLConnection http = (HttpURLConnection) new URL(
                        "https://game-site.example/android/files.json?t=" + System.currentTimeMillis() / 1000).openConnection();
                // Connect and read timeouts of eight seconds each keep a dead network from holding
                // the thread indefinitely.
                http.setConnectTimeout(8000);
                http.setReadTimeout(8000);
                http.setUseCaches(false);
                // Any status other than 200 ends the check without a message.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = http.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // The loop stops at end of stream, on a zero-length read, or once 64 KiB have
                    // been collected. The size test comes after each read, so the body stays below
                    // 64 KiB plus one 4 KiB buffer.
                    for (int n; (n = in.read(buffer)) > 0 && body.size() < 65536; ) {
                        body.write(buffer, 0, n);
                    }
                }
                // A body that is not a JSON object throws and is logged by the catch below; a
                // missing "version" yields an empty string, which fails the pattern test.
                String remote = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8)).optString("version", "");
                // The remote value must match the same stamp format before the lexicographic
                // comparison; an equal or older stamp leaves newerApk null.
                if (APK_VERSION.matcher(remote).matches() && remote.compareTo(current) > 0) {
                    Log.i(TAG, "[login] a newer APK is on the site: " + remote + " (this is " + current + ")");
                    // Stored before posting to the UI thread. A Screen built later also shows the
                    // notice, because its constructor calls showUpdateNotice.
                    newerApk = remote;
                    // View changes must happen on the UI thread; if no screen exists yet, the
                    // stored value waits for the next one.
                    activity.runOnUiThread(() -> {
                        if (screen != null) {
                            screen.showUpdateNotice();
                        }
                    });
                }
            } catch (Exception e) {
                // no news is not an error: the player may not be online yet
                Log.i(TAG, "[login] APK version check: " + e.getClass().getSimpleName());
            }
        }, "altevel-apk-check").start();
    }

    /**
     * Decodes an image from the app's assets; null when it cannot be read.
     */
    static Bitmap asset(Context context, String name) {
        // try-with-resources closes the asset stream whether or not decoding succeeds.
        try (InputStream in = context.getAssets().open(name)) {
            // decodeStream itself returns null for data it cannot decode; a missing asset throws
            // and is handled below, so callers always have to accept null.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // The failure is logged and null is returned, leaving the ImageView blank instead of
            // crashing the screen.
            Log.w(TAG, "asset " + name + ": " + e);
            return null;
        }
    }

    /** Whether the login screen's sound toggle is off. */
    boolean muted() {
        // Reads the stored flag on every call, so toggleSound's write is seen by the next read.
        return prefs.getBoolean(KEY_MUTED, false);
    }

    /** True between the splash opening and {@link #finish} dismissing it. */
    boolean covering() {
        // Tied to the dialog field rather than to visibility, so it turns false as soon as finish
        // starts fading out, not when the dismiss happens.
        return dialog != null;
    }

    /**
     * Shows the cover while the game loads: the logo over a spinner.
     */
    void showSplash() {
        // Opening twice would stack dialogs, and a finishing activity cannot show one, so either
        // case returns without creating a screen.
        if (dialog != null || activity.isFinishing()) {
            return;
        }
        // The screen is built with the activity as its context, and its constructor also fills the
        // remembered username and shows any known update notice.
        screen = new Screen(activity);
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Not cancelable, so the back key cannot dismiss the cover before finish or destroy.
        dialog.setCancelable(false);

        dialog.setContentView(screen);
        // getWindow can return null; all window styling below is skipped in that case and the
        // dialog is still shown.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The keyboard starts hidden, and ADJUST_RESIZE lets its inset reach the screen's
            // insets listener, which lifts the card above it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // From Android P on, content is also drawn into the display cutout area along the
            // short edges.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attrs = window.getAttributes();
                attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(attrs);
            }
            // Edge-to-edge drawing uses setDecorFitsSystemWindows on R and later and the layout
            // flags on older versions; either way the screen itself applies the bar insets in
            // onLayout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false);
            } else {
                screen.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
        // Orientation changes after show, so the dialog is already attached when the activity
        // rotates.
        dialog.show();
        // Portrait while the login screen is up; finish() returns to landscape.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * Reveals the login form, opening the splash first if needed.
     *
     * @param servers JSON with a {@code servers} array (each with {@code id},
     *                {@code name} and {@code channels}) and optional
     *                {@code server} and {@code channel} defaults
     *
     * @return false when there is no screen to show the form on
     */
    boolean open(String servers) {
        // The splash is opened on demand, so open works whether or not showSplash was called
        // earlier.
        if (dialog == null) {
            showSplash();
        }
        // Still null when showSplash bailed out because a dialog existed without a screen or the
        // activity was finishing.
        if (screen == null) {
            return false;
        }
        // Servers are set before the form is shown, so the channel chips are built before the card
        // fades in.
        screen.setServers(servers);
        // showForm does nothing after its first call, so a repeated open only refreshes the server
        // list.
        screen.showForm();
        return true;
    }

    /**
     * Replaces the server list and defaults shown by the form.
     */
    void servers(String servers) {
        // Before a splash exists the list is dropped; it has to be passed again through open.
        if (screen != null) {
            screen.setServers(servers);
        }
    }

    /** Sets the message label and swaps the button between idle and busy. */
    void status(String kind, String message) {
        // Ignored when no screen is up, for example after finish has started.
        if (screen != null) {
            screen.setStatus(kind, message);
        }
    }

    /**
     * Login is done: fade the form out to a loading line, then dismiss the
     * dialog.
     */
    void finish() {
        // Landscape is restored even when no screen exists, so this call always undoes
        // showSplash's portrait request.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        if (screen == null) {
            return;
        }
        // The dialog is captured in a local because both fields are cleared at once below, while
        // the dismiss only runs at the end of the fade.
        final Dialog finishing = dialog;
        // The callback runs as the end action of the screen's fade, about 1.25 seconds later: 900
        // ms delay plus 350 ms fade.
        screen.finish(() -> {
            try {
                // Dismiss can throw if the window is already gone by the time the animation ends;
                // that is logged instead of crashing.
                finishing.dismiss();
            } catch (RuntimeException e) {
                Log.w(TAG, "[login] dismiss: " + e);
            }
        });
        // Clearing now makes covering() false and lets showSplash build a fresh cover while the
        // old one is still fading.
        screen = null;
        dialog = null;
    }

    /**
     * Activity teardown before the dialog was dismissed.
     */
    void destroy() {
        // Dismiss errors during teardown are swallowed because the window may already be detached.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (RuntimeException ignored) {
            }
        }
        // Both fields are cleared even when there was no dialog, so later calls see no screen.
        dialog = null;
        screen = null;
    }

    private static String unquote(String value) {
        // Strips one matching pair of double or single quotes. For example "\"abc\"" becomes abc,
        // while 'x" and a lone quote character stay unchanged because the ends differ or the
        // length is under 2.
        if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"")
                || value.startsWith("'") && value.endsWith("'"))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private GradientDrawable rounded(int fill, float radiusPx, int stroke) {
        // Builds a rounded rectangle with a fill, a corner radius in pixels and a border in the
        // given color.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radiusPx);
        // The border is one dp rounded to whole pixels, and never thinner than 1 px: 1 px at
        // density 1.0, 3 px at density 2.75.
        drawable.setStroke(Math.max(1, Math.round(activity.getResources().getDisplayMetrics().density)), stroke);
        return drawable;
    }

    private static int withAlpha(int rgb, float alpha) {
        // Replaces the alpha byte and keeps the RGB: alpha 0.35 gives round(89.25) = 89, so GOLD
        // becomes 0x59E3BD6B.
        return Color.argb(Math.round(alpha * 255f), Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }

    // ------------------------------------------------------------------
    //  The screen: splash and form
    // ------------------------------------------------------------------
    private final class Screen extends ViewGroup {

        /**
         * Pixels per dp for this screen; every size in the layout math below is written in dp and
         * multiplied by this.
         */
        private final float dp;

        private final ImageView background;

        private final View shade;

        private final ImageView logo;

        private final ProgressBar splashSpinner;

        private final TextView splashLabel;

        private final FrameLayout sound;

        private final Glyph soundGlyph;

        private final Card card;

        private final TextView title;

        private final TextView subtitle;

        private final Field user;

        private final Field password;

        private final TextView channelTitle;

        private final LinearLayout channels;

        private final TextView statusLabel;

        private final FrameLayout login;

        private final TextView loginText;

        private final ProgressBar loginSpinner;

        private final TextView register;

        private final TextView forgot;
        // --- Update notice ---
        private final LinearLayout notice;

        private final TextView noticeDetail;
        /**
         * Last accepted servers array; setServers only replaces it when the incoming JSON has a
         * "servers" array.
         */
        private JSONArray servers = new JSONArray();

        /**
         * Server id sent on submit. Starting at -1, it picks the first server until a "server"
         * default or a matching entry sets it.
         */
        private int serverId = -1;

        /**
         * Channel id sent on submit; rebuildChannels moves it to the server's first channel when
         * the server does not list it.
         */
        private int channelId = 1;
        /**
         * False during the splash and again after finish starts. onLayout uses it to move the logo
         * between the splash position and the top.
         */
        private boolean formShown;

        /**
         * Set only through setStatus("busy"); while it is true, submit returns immediately.
         */
        private boolean busy;

        /**
         * Top inset (status bar and cutout) in pixels, written by the insets listener and read by
         * onLayout.
         */
        private int insetTop;

        private int insetBottom;

        /**
         * Bottom inset including the keyboard; onLayout takes whichever of this and insetBottom
         * leaves the card higher.
         */
        private int imeBottom;
        // --- Debug builds fill the form from a test account file. ---
        // Checked once: the file is deleted the moment it is read
        private boolean testAccountChecked;

        /**
         * Views are created and added here, but none of them get bounds until onLayout positions
         * them by hand through place.
         */
        Screen(Context context) {
            super(context);
            dp = context.getResources().getDisplayMetrics().density;
            // Black shows behind the background image while it loads, or if the asset cannot be
            // read.
            setBackgroundColor(Color.BLACK);
            // Children may draw outside their bounds, for example the card sliding in from below
            // its slot and the press-scaled button.
            setClipChildren(false);

            background = new ImageView(context);
            background.setScaleType(ImageView.ScaleType.CENTER_CROP);
            background.setImageBitmap(LoginScreen.asset(context, "login-bg.webp"));
            addView(background);
            // Vertical overlay: light at the top, dark toward the bottom where
            // the card sits.
            shade = new View(context) {
                // The gradient shader depends on the view height, so it is rebuilt in
                // onSizeChanged rather than in the constructor.
                private final Paint paint = new Paint();

                @Override
                protected void onSizeChanged(int w, int h, int ow, int oh) {
                    // Four stops from top to bottom: light dimming, nearly clear at 30 percent,
                    // then about 75 percent and 95 percent black at 62 percent and the bottom, so
                    // text on the card stays readable.
                    paint.setShader(new LinearGradient(0, 0, 0, h, new int[]{
                            0x40000000, 0x0D000000, 0xBF000000, 0xF2000000
                    }, new float[]{
                            0f, 0.30f, 0.62f, 1f
                    }, Shader.TileMode.CLAMP));
                }

                @Override
                protected void onDraw(Canvas canvas) {
                    canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
                }
            };
            addView(shade);

            logo = new ImageView(context);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setImageBitmap(LoginScreen.asset(context, "logo.webp"));
            // Elevation lifts the logo above the sibling views, which stay at elevation zero, so
            // it draws on top of them and casts a shadow.
            logo.setElevation(12f * dp);
            addView(logo);

            splashSpinner = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
            splashSpinner.setIndeterminateTintList(ColorStateList.valueOf(GOLD));
            addView(splashSpinner);
            // Splash caption; finish later reuses it for the sign-in line.
            splashLabel = label(context, "Oyun hazırlanıyor…", 15f, Typeface.BOLD,
                    withAlpha(PARCHMENT, 0.80f));
            splashLabel.setGravity(Gravity.CENTER);
            addView(splashLabel);

            // Sound toggle: speaker when on, crossed speaker when muted.
            soundGlyph = new Glyph(Glyph.SPEAKER_ON, GOLD);
            ImageView glyphView = new ImageView(context);
            glyphView.setImageDrawable(soundGlyph);
            sound = new FrameLayout(context);
            // A 40dp square with a 20dp corner radius is drawn as a circle.
            sound.setBackground(rounded(0x59000000, 20f * dp, withAlpha(GOLD, 0.35f)));
            // A 22dp glyph in a 40dp target
            sound.addView(glyphView, new FrameLayout.LayoutParams(
                    (int) (22f * dp), (int) (22f * dp), Gravity.CENTER));
            sound.setOnClickListener(view -> toggleSound());
            sound.setContentDescription("Oyun sesi");
            addView(sound);
            // Sets the initial icon from the stored flag. applySound reads the sound field, so it
            // must run after that field is assigned.
            applySound();

            card = new Card(context);
            // Hidden until showForm fades it in.
            card.setAlpha(0f);
            addView(card);

            title = label(context, "Giriş yap", 26f, Typeface.BOLD, PARCHMENT);
            subtitle = label(context, "Hesabınla maceraya devam et", 15f, Typeface.NORMAL,
                    0x99FFFFFF);
            card.addView(title);
            card.addView(subtitle);

            // The username field has no mask; the password field gets the password input type and
            // the show/hide eye.
            user = new Field(context, Glyph.PERSON, "Kullanıcı adı", false);
            password = new Field(context, Glyph.LOCK, "Şifre", true);
            // Enter in the ID moves to the password, Enter in the password submits.
            user.edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            // Any editor action in the username field, not only NEXT, moves focus to the password
            // field.
            user.edit.setOnEditorActionListener((view, actionId, event) -> {
                password.edit.requestFocus();
                return true;
            });
            password.edit.setImeOptions(EditorInfo.IME_ACTION_GO);
            // Any editor action in the password field, including Enter, goes to submit, which
            // applies the same empty and busy checks as the button.
            password.edit.setOnEditorActionListener((view, actionId, event) -> {
                submit();
                return true;
            });
            card.addView(user);
            card.addView(password);

            channelTitle = label(context, "KANAL", 12f, Typeface.BOLD, GOLD_DIM);
            card.addView(channelTitle);
            channels = new LinearLayout(context);
            channels.setOrientation(LinearLayout.HORIZONTAL);
            card.addView(channels);

            // Message line; hidden while empty.
            statusLabel = label(context, "", 14f, Typeface.BOLD, GOLD);
            // At most two lines fit the 38dp status row that Card reserves.
            statusLabel.setMaxLines(2);
            statusLabel.setGravity(Gravity.CENTER);
            card.addView(statusLabel);

            // Gold gradient button with a small dark spinner while busy.
            login = new FrameLayout(context);
            // Vertical gold gradient from a lighter top to a darker bottom, with a 16dp corner
            // radius.
            GradientDrawable goldened = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                            0xFFF5D685, 0xFFC29145
            });
            goldened.setCornerRadius(16f * dp);
            login.setBackground(goldened);
            loginText = label(context, "GİRİŞ YAP", 17f, Typeface.BOLD, DARK_TEXT);
            loginText.setGravity(Gravity.CENTER);
            login.addView(loginText, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Hidden until setStatus("busy") shows it at the button's right end.
            loginSpinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            loginSpinner.setIndeterminateTintList(ColorStateList.valueOf(DARK_TEXT));
            loginSpinner.setVisibility(GONE);
            FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(
                    (int) (20f * dp), (int) (20f * dp), Gravity.CENTER_VERTICAL | Gravity.END);
            spinnerParams.rightMargin = (int) (20f * dp);
            login.addView(loginSpinner, spinnerParams);
            login.setOnClickListener(view -> submit());
            // Press-in scale that springs back on release.
            login.setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // 120 ms press to 97 percent; release or cancel springs back with overshoot
                    // over 350 ms.
                    view.animate().scaleX(0.97f).scaleY(0.97f).setDuration(120).start();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    view.animate().scaleX(1f).scaleY(1f).setDuration(350)
                            .setInterpolator(new OvershootInterpolator(2f)).start();
                }
                return false;
            });
            card.addView(login);

            // Links into the site's own pages.
            register = link(context, "Kayıt ol", "/");
            forgot = link(context, "Şifremi unuttum", "/user/passwordlostrequest");
            card.addView(register);
            card.addView(forgot);

            // The update notice sits at the top of the card when shown.
            notice = new LinearLayout(context);
            notice.setOrientation(LinearLayout.VERTICAL);
            notice.setGravity(Gravity.CENTER);
            notice.setBackground(rounded(0x73000000, 14f * dp, withAlpha(GOLD, 0.60f)));
            TextView noticeTitle = label(context, "Yeni sürüm var", 15f, Typeface.BOLD, GOLD);
            noticeTitle.setGravity(Gravity.CENTER);
            noticeDetail = label(context, "", 13f, Typeface.NORMAL, withAlpha(PARCHMENT, 0.85f));
            noticeDetail.setGravity(Gravity.CENTER);
            notice.addView(noticeTitle, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            detailParams.topMargin = (int) (4f * dp);
            notice.addView(noticeDetail, detailParams);
            // The notice is tappable and opens the site's Android download page in a browser.
            notice.setOnClickListener(view -> openSite("/download/android"));
            notice.setContentDescription("Yeni sürüm var. İndirmek için dokun.");
            // Stays hidden until showUpdateNotice has a version to show; Card adds 70dp of height
            // only while it is visible.
            notice.setVisibility(GONE);
            card.addView(notice);
            // Covers a check that finished before this screen was built, since the check thread
            // only notifies a screen that already exists.
            showUpdateNotice();

            // The remembered username is filled in so that only the password has to be typed; the
            // test account may later replace it.
            String remembered = prefs.getString(KEY_LOGIN_ID, "");
            if (!TextUtils.isEmpty(remembered)) {
                user.edit.setText(remembered);
            }

            // Insets are only recorded here; requestLayout lets onLayout move the sound button and
            // the card.
            setOnApplyWindowInsetsListener((view, windowInsets) -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On R and later the bar and cutout insets come separately from the keyboard
                    // inset.
                    Insets bars = windowInsets.getInsets(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout());
                    Insets ime = windowInsets.getInsets(WindowInsets.Type.ime());
                    insetTop = bars.top;
                    insetBottom = bars.bottom;
                    imeBottom = ime.bottom;
                } else {
                    insetTop = windowInsets.getSystemWindowInsetTop();
                    // The system-window bottom includes the keyboard; the
                    // stable inset caps the bar part.
                    insetBottom = Math.min(
                            windowInsets.getSystemWindowInsetBottom(),
                            windowInsets.getStableInsetBottom());
                    // Before R the whole system-window bottom, keyboard included, stands in for
                    // the keyboard inset.
                    imeBottom = windowInsets.getSystemWindowInsetBottom();
                }
                requestLayout();
                // Returned unconsumed, so children still see the same insets.
                return windowInsets;
            });
        }

        /**
         * Shared factory for every text view on the screen: size in sp, default family with the
         * given style, and vertical centering.
         */
        private TextView label(Context context, String text, float sp, int style, int color) {
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            view.setTypeface(Typeface.create(Typeface.DEFAULT, style));
            view.setTextColor(color);
            // Without extra font padding the text centers tightly in the fixed-height rows that
            // place gives it.
            view.setIncludeFontPadding(false);
            view.setGravity(Gravity.CENTER_VERTICAL);
            return view;
        }

        private TextView link(Context context, String text, String route) {
            TextView view = label(context, text, 15f, Typeface.BOLD, GOLD);
            view.setGravity(Gravity.CENTER);
            // Each link opens the site path given as route.
            view.setOnClickListener(v -> openSite(route));
            return view;
        }

        /**
         * Paints the button from the flag: speaker when on, crossed speaker
         * when muted.
         */
        private void applySound() {
            // The glyph kind and the accessibility state both follow the stored flag, not a local
            // copy.
            boolean muted = muted();
            soundGlyph.kind = muted ? Glyph.SPEAKER_OFF : Glyph.SPEAKER_ON;
            // invalidateSelf redraws the glyph, since changing kind alone does not trigger a draw.
            soundGlyph.invalidateSelf();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // State description is an R+ API and is announced by accessibility services
                // alongside the content description.
                sound.setStateDescription(muted ? "kapalı" : "açık");
            }
        }

        private void toggleSound() {
            // Flips the stored flag, saves it asynchronously with apply, passes the new value to
            // Ozgur2Activity.setMuteSafely, and repaints the icon.
            boolean muted = !muted();
            prefs.edit().putBoolean(KEY_MUTED, muted).apply();
            Ozgur2Activity.setMuteSafely(muted);
            applySound();
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Takes the full size offered by the parent; children are measured in place, not here.
            setMeasuredDimension(MeasureSpec.getSize(widthSpec),
                    MeasureSpec.getSize(heightSpec));
        }

        private void place(View view, float left, float top, float width, float height) {
            // Each edge is rounded separately, so views whose float edges meet share the same
            // pixel edge without gaps.
            int l = Math.round(left);
            int t = Math.round(top);
            int r = Math.round(left + width);
            int b = Math.round(top + height);
            // Measures exactly to the rounded size before layout, clamping negatives to zero for
            // the case where the space runs out.
            view.measure(MeasureSpec.makeMeasureSpec(Math.max(0, r - l), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, b - t), MeasureSpec.EXACTLY));
            view.layout(l, t, r, b);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            float w = right - left;
            float h = bottom - top;
            // Background and shade cover the whole screen, not only the inset-free area, so they
            // extend under the system bars.
            place(background, 0, 0, w, h);
            place(shade, 0, 0, w, h);

            // Sound toggle in the top-right corner.
            place(sound, w - 16f * dp - 40f * dp, insetTop + 8f * dp,
                    40f * dp, 40f * dp);

            // The card is 40dp narrower than the screen, capped at 440dp; on a 360dp wide phone it
            // is 320dp.
            float cardW = Math.min(w - 40f * dp, 440f * dp);
            // Card records this width and returns the height of its visible rows; it has to run
            // before placing the card.
            float cardH = card.layoutContent(cardW);
            // The card sits on whichever is higher, the bar inset plus 16dp or the keyboard plus
            // 12dp. For h = 800dp, a bar inset of 48dp and no keyboard: min(736, 788) = 736dp.
            // With a 300dp keyboard: min(736, 488) = 488dp.
            float cardBottom = Math.min(h - insetBottom - 16f * dp,
                    h - imeBottom - 12f * dp);
            float cardY = cardBottom - cardH;
            float cardX = (w - cardW) / 2f;
            place(card, cardX, cardY, cardW, cardH);

            // The 960x298 logo at up to 0.78 of the width (cap 380dp), 24dp
            // below the top inset once the form shows; hidden when the card
            // leaves it less than 50dp.
            float logoTopMin = insetTop + 24f * dp;
            // Vertical space left between the logo's top and the card, keeping a 16dp gap above
            // the card.
            float room = cardY - logoTopMin - 16f * dp;
            float logoW = Math.min(w * 0.78f, 380f * dp);
            // Keeps the 960:298 aspect ratio: at 280.8dp wide, the logo is about 87.2dp tall.
            float logoH = logoW * 298f / 960f;
            // The height is capped by room and floored at zero when the card overlaps the logo
            // area.
            logoH = Math.max(0f, Math.min(logoH, room));
            // During the splash the logo sits at 28 percent of the height; once the form shows it
            // moves to the top.
            float logoTop = formShown ? logoTopMin : h * 0.28f;
            place(logo, (w - logoW) / 2f, logoTop, logoW,
                    logoH > 0f ? logoH : logoW * 298f / 960f);
            // The logo is only hidden while the form shows; during the splash it stays visible
            // whatever room says.
            logo.setAlpha(formShown && room < 50f * dp ? 0f : 1f);

            float spinner = 48f * dp;
            // A 48dp spinner centered on the 62 percent line of the screen.
            place(splashSpinner, w / 2f - spinner / 2f, h * 0.62f - spinner / 2f,
                    spinner, spinner);
            // The 22dp caption starts 23dp below the 62 percent line, just under the spinner's
            // bottom edge at 24dp.
            place(splashLabel, 0, h * 0.62f + 34f * dp - 11f * dp, w, 22f * dp);
        }

        // Shows the update notice once a newer APK has been found.
        void showUpdateNotice() {
            // Read once from the volatile field so the test and the text use the same value.
            String version = newerApk;
            // Does nothing before the check has found a newer version, or when the notice is
            // already visible.
            if (version == null || notice.getVisibility() == VISIBLE) {
                return;
            }
            noticeDetail.setText("İndirmek için dokun (" + version + ")");
            notice.setVisibility(VISIBLE);
            // The notice adds a row, so the card has to measure its new height.
            requestLayout();
        }

        void showForm() {
            // Guards against repeated calls from open; finish sets the flag back to false.
            if (formShown) {
                return;
            }
            formShown = true;
            splashSpinner.setVisibility(GONE);
            splashLabel.setVisibility(GONE);

            // The card floats up and fades in.
            card.setTranslationY(40f * dp);
            // Layout moves the logo to the top and gives the card its slot, while the card slides
            // up the 40dp offset and fades in over 550 ms.
            requestLayout();
            card.animate().alpha(1f).translationY(0f).setDuration(550)
                    .setInterpolator(new DecelerateInterpolator(1.6f)).start();
            // Only tries the debug test account at the first showForm.
            fillTestAccount();
        }

        void setServers(String servers) {
            try {
                // Input that is not a JSON object throws into the catch, and the previous list
                // stays.
                JSONObject json = new JSONObject(servers);
                JSONArray list = json.optJSONArray("servers");
                if (list == null) {
                    return;
                }
                // "server" and "channel" only change the stored choice when the keys are present,
                // so missing defaults keep the player's current selection.
                this.servers = list;
                if (json.has("server")) {
                    serverId = json.optInt("server", serverId);
                }
                if (json.has("channel")) {
                    channelId = json.optInt("channel", channelId);
                }
                // Runs after every accepted list so the chips match the selected server.
                rebuildChannels();
            } catch (Exception e) {
                // an unreadable dictionary keeps showing the previous one
                Log.w(TAG, "[login] servers: " + e);
            }
        }

        /**
         * Returns the server whose id equals serverId, otherwise the first server, or null for an
         * empty list.
         */
        private JSONObject currentServer() {
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.optJSONObject(i);
                // Entries without an id read as -2, which never equals the initial -1 but can
                // equal a serverId that some default set to -2.
                if (server != null && server.optInt("id", -2) == serverId) {
                    return server;
                }
            }
            // Example: with serverId -1 and servers [{id: 5}, {id: 7}], no entry matches, so
            // server 5 is returned.
            return servers.length() > 0 ? servers.optJSONObject(0) : null;
        }

        private void rebuildChannels() {
            channels.removeAllViews();
            JSONObject server = currentServer();
            if (server != null) {
                // Adopts the returned server's id, so a fallback choice is what submit sends.
                serverId = server.optInt("id", serverId);
            }
            JSONArray list = server != null ? server.optJSONArray("channels") : null;
            if (list == null) {
                list = new JSONArray();
            }

            // A channel the server does not have falls back to its first one.
            boolean known = false;
            for (int i = 0; i < list.length(); i++) {
                if (list.optJSONObject(i) != null && list.optJSONObject(i).optInt("id") == channelId) {
                    known = true;
                }
            }
            if (!known && list.length() > 0 && list.optJSONObject(0) != null) {
                // An entry without an id reads as 0.
                channelId = list.optJSONObject(0).optInt("id");
            }

            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                final int id = item.optInt("id");
                String text = item.optString("name", "");
                // A chip with no name is labeled from its id, so channel 2 shows as "CH2".
                TextView chip = label(getContext(), text.isEmpty() ? "CH" + id : text, 15f, Typeface.BOLD, PARCHMENT);
                chip.setGravity(Gravity.CENTER);
                // The tag holds the channel id, which paintChannels compares with channelId.
                chip.setTag(id);
                chip.setOnClickListener(view -> {
                    // Tapping only changes the selection and repaints; it does not submit.
                    channelId = id;
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    paintChannels();
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                // The 8dp gap goes to the left of every chip except the first.
                if (channels.getChildCount() > 0) {
                    params.leftMargin = (int) (8f * dp);
                }
                channels.addView(chip, params);
            }
            paintChannels();
            // The chip count decides whether Card shows the channel row, so the card height may
            // change.
            requestLayout();
        }

        private void paintChannels() {
            for (int i = 0; i < channels.getChildCount(); i++) {
                TextView chip = (TextView) channels.getChildAt(i);
                // Unboxes the Integer tag set in rebuildChannels.
                boolean selected = (int) chip.getTag() == channelId;
                // The selected chip gets a 90 percent gold fill, a gold border and dark text; the
                // others get a dark fill, a faint white border and light text.
                chip.setBackground(rounded(selected ? withAlpha(GOLD, 0.90f) : 0x66000000,
                        12f * dp, selected ? GOLD : 0x26FFFFFF));
                chip.setTextColor(selected ? DARK_TEXT : PARCHMENT);
            }
        }

        private void submit() {
            // The button and the keyboard's action both come here; ignore them
            // while a login is pending.
            if (busy) {
                return;
            }
            // The username is trimmed, but the password is sent exactly as typed.
            String id = user.edit.getText().toString().trim();
            String pwd = password.edit.getText().toString();
            if (id.isEmpty()) {
                // An empty field shows a red message, shakes the card and focuses the field with
                // the keyboard open.
                setStatus("error", "Kullanıcı adını yaz.");
                showKeyboard(user.edit);
                return;
            }
            if (pwd.isEmpty()) {
                setStatus("error", "Şifreni yaz.");
                showKeyboard(password.edit);
                return;
            }
            // The username is remembered before submitting, whether or not the login later
            // succeeds.
            prefs.edit().putString(KEY_LOGIN_ID, id).apply();
            login.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            try {
                JSONObject request = new JSONObject();
                // Request JSON keys are server, channel, id and pwd, taken from the current
                // selection and the two fields.
                request.put("server", serverId);
                request.put("channel", channelId);
                request.put("id", id);
                request.put("pwd", pwd);
                // Passed to Ozgur2Activity.submitSafely as UTF-8 bytes.
                Ozgur2Activity.submitSafely(request.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                Log.w(TAG, "[login] request could not be built");
                // If building or submitting the request throws, the button stays idle and no
                // status is shown.
                return;
            }
            // Marked busy only after submitSafely returns; the caller clears it through a later
            // status call with another kind.
            setStatus("busy", "Bağlanılıyor…");
        }

        void setStatus(String kind, String message) {
            // Only "busy" and "error" have effects; any other kind is idle with a gold message,
            // and an empty message hides the status row.
            boolean busy = "busy".equals(kind);
            boolean error = "error".equals(kind);
            this.busy = busy;
            statusLabel.setText(message);
            statusLabel.setTextColor(error ? ERROR : GOLD);

            // A disabled button ignores taps while busy, and the busy field also blocks the
            // keyboard path.
            login.setEnabled(!busy);
            login.setAlpha(busy ? 0.75f : 1f);
            loginSpinner.setVisibility(busy ? VISIBLE : GONE);

            if (error) {
                // REJECT exists only from R on; older versions use the long-press pattern.
                card.performHapticFeedback(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? HapticFeedbackConstants.REJECT : HapticFeedbackConstants.LONG_PRESS);
                // The shake is a 400 ms damped wobble of the card's horizontal offset: -10, 9, -6,
                // 4, then back to 0 dp.
                ObjectAnimator.ofFloat(card, "translationX",
                        0, -10f * dp, 9f * dp, -6f * dp, 4f * dp, 0).setDuration(400).start();
            }

            // The message row appears and disappears, changing the card's height.
            requestLayout();
        }

        /**
         * Fades the form out to a loading line, then fades the screen and
         * runs {@code andThen}.
         */
        void finish(Runnable andThen) {
            // The keyboard is closed first so the card can drop back into its place as the insets
            // shrink.
            hideKeyboard();
            // The card fades over 200 ms while the splash spinner and caption come back.
            card.animate().alpha(0f).setDuration(200).start();
            // Clearing formShown sends the logo back to the splash position at the next layout.
            formShown = false;
            splashLabel.setText("Giriş yapılıyor…");
            splashLabel.setVisibility(VISIBLE);
            splashSpinner.setVisibility(VISIBLE);
            requestLayout();
            // The whole screen stays visible for 900 ms, fades over 350 ms, and then andThen
            // dismisses the dialog.
            animate().alpha(0f).setStartDelay(900).setDuration(350)
                    .withEndAction(andThen).start();
        }

        private void showKeyboard(EditText edit) {
            // Focus comes first, because showSoftInput acts on the focused view.
            edit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // SHOW_IMPLICIT is a request that the system may decline.
                imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
            }
        }

        private void hideKeyboard() {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Uses this view's window token, which works whichever field had focus.
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
            // Both fields lose focus, so their borders go back to the unfocused color.
            user.edit.clearFocus();
            password.edit.clearFocus();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A tap outside the fields dismisses the keyboard.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                hideKeyboard();
            }
            // Returning true keeps receiving the rest of each gesture on empty screen areas.
            return true;
        }

        /**
         * Opens a site route in the player's browser.
         */
        private void openSite(String route) {
            // Starting the intent throws when no app handles it; that is logged instead of
            // crashing.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://game-site.example" + route)));
            } catch (RuntimeException e) {
                Log.w(TAG, "[login] no browser for " + route);
            }
        }

        private void fillTestAccount() {
            // Checked once per screen, even if the build or the file later changes.
            if (testAccountChecked) {
                return;
            }
            testAccountChecked = true;
            // Release builds skip this without touching the file.
            if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                return;
            }
            File file = new File(activity.getFilesDir(), TEST_ACCOUNT_FILE);
            if (!file.isFile()) {
                return;
            }
            String id = null;
            String pwd = null;
            try {
                // Reads KEY=value lines. Lines without '=' or starting with it are skipped, and a
                // later matching line replaces an earlier one.
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    int at = line.indexOf('=');
                    if (at <= 0) {
                        continue;
                    }
                    String key = line.substring(0, at).trim();
                    // Surrounding whitespace and then one pair of matching quotes are removed, so
                    // PLAYER_LOGIN = "tester" gives tester.
                    String value = unquote(line.substring(at + 1).trim());
                    // Only the key suffixes matter: any key ending in _LOGIN sets the id, and any
                    // ending in _PASSWORD sets the password.
                    if (key.endsWith("_LOGIN")) {
                        id = value;
                    } else if (key.endsWith("_PASSWORD")) {
                        pwd = value;
                    }
                }
            } catch (Exception e) {
                // an unreadable file leaves the form unfilled, never a crash
                Log.w(TAG, "[login] test account file unreadable");
            }

            // The credentials are in memory already; the delete is best-effort.
            if (!file.delete()) {
                Log.w(TAG, "[login] test account file could not be deleted");
            }
            // Both values are needed; with either one missing, the form keeps the remembered
            // username.
            if (id == null || pwd == null) {
                Log.w(TAG, "[login] test account file has no login/password");
                return;
            }
            Log.i(TAG, "[login] debug build: the form is filled from the test account file");
            user.edit.setText(id);
            password.edit.setText(pwd);
            // Then log in automatically.
            postDelayed(this::submit, 1500);
        }

        /**
         * The form card: a dark translucent panel with a gold border.
         */
        private final class Card extends ViewGroup {

            /**
             * Card width from the last layoutContent call; onLayout uses it instead of its own
             * bounds.
             */
            private float cw;

            Card(Context context) {
                super(context);
                // Dark translucent fill with a 28dp corner radius and a dim gold border.
                setBackground(rounded(0x96120E0C, 28f * dp, 0x59C9A359));
                // Clipping to the outline trims children at the rounded corners.
                setClipToOutline(true);
            }

            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // Accepts the exact size that place passes in.
                setMeasuredDimension(MeasureSpec.getSize(widthSpec),
                        MeasureSpec.getSize(heightSpec));
            }

            /**
             * Remembers the card width and returns the card height for the
             * rows that are currently shown.
             */
            float layoutContent(float width) {
                // The parent calls this before placing the card, so cw is current when
                // Card.onLayout runs.
                cw = width;
                float edge = 22f * dp;
                float height = edge;
                if (notice.getVisibility() == VISIBLE) {
                    // Each term must match one step of onLayout, or rows would spill out of or
                    // leave gaps in the card; the notice takes 56dp plus a 14dp gap.
                    height = height + (56f * dp + 14f * dp);
                }
                // Title 34, subtitle 20 plus a 20 gap, username 52 plus 12, password 52 plus 18.
                height = height + 34f * dp + (20f * dp + 20f * dp)
                        + (52f * dp + 12f * dp) + (52f * dp + 18f * dp);
                if (channels.getChildCount() > 1) {
                    // The channel row adds 80dp only for two or more chips, the same test onLayout
                    // uses.
                    height += 16f * dp + 8f * dp + 40f * dp + 16f * dp;
                }
                if (statusLabel.getText().length() > 0) {
                    height = height + (38f * dp + 8f * dp);
                }
                // Button 56 plus 10, then 40dp of links and 10dp of bottom padding. With dp = 1
                // and only the always-present rows, the height is 22+34+40+64+70+66+50 = 346; with
                // channels and a message it is 472.
                return height + (56f * dp + 10f * dp) + (40f * dp + 10f * dp);
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                float edge = 22f * dp;
                // Content width is the card width minus 22dp on each side.
                float contentW = cw - edge * 2f;
                float y = edge;
                if (notice.getVisibility() == VISIBLE) {
                    place(notice, edge, y, contentW, 56f * dp);
                    y += 56f * dp + 14f * dp;
                }
                place(title, edge, y, contentW, 32f * dp);
                y += 34f * dp;
                place(subtitle, edge, y, contentW, 20f * dp);
                y += 20f * dp + 20f * dp;
                place(user, edge, y, contentW, 52f * dp);
                y += 52f * dp + 12f * dp;
                place(password, edge, y, contentW, 52f * dp);
                y += 52f * dp + 18f * dp;

                // The channel row appears only with more than one channel.
                boolean multi = channels.getChildCount() > 1;
                channelTitle.setVisibility(multi ? VISIBLE : GONE);
                channels.setVisibility(multi ? VISIBLE : GONE);
                if (multi) {
                    // The heading is indented 2dp more than the other rows.
                    place(channelTitle, edge + 2f * dp, y, contentW, 16f * dp);
                    y += 16f * dp + 8f * dp;
                    place(channels, edge, y, contentW, 40f * dp);
                    y += 40f * dp + 16f * dp;
                }

                // The message row takes space only while it has text.
                boolean status = statusLabel.getText().length() > 0;
                statusLabel.setVisibility(status ? VISIBLE : GONE);
                if (status) {
                    place(statusLabel, edge, y, contentW, 38f * dp);
                    y += 38f * dp + 8f * dp;
                }

                place(login, edge, y, contentW, 56f * dp);
                y += 56f * dp + 10f * dp;
                // Register and forgot-password share the last row in two equal halves.
                float half = contentW / 2f;
                place(register, edge, y, half, 40f * dp);
                place(forgot, edge + half, y, half, 40f * dp);
            }
        }
    }

    /**
     * Small vector icons drawn in a 24-unit box.
     */
    static final class Glyph extends Drawable {

        /**
         * Values for kind; any value other than the first four draws the speaker, muted unless it
         * equals SPEAKER_ON.
         */
        static final int PERSON = 0, LOCK = 1, EYE = 2, EYE_SLASH = 3,
                SPEAKER_ON = 4, SPEAKER_OFF = 5;

        /**
         * Package-visible so callers can switch the icon, followed by invalidateSelf to redraw it.
         */
        int kind;

        /**
         * Fill paint for solid shapes; both paints share the color from the constructor.
         */
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Round-capped stroke paint for outlines; its width is reset in every draw.
         */
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

        Glyph(int kind, int color) {
            this.kind = kind;
            fill.setColor(color);
            fill.setStyle(Paint.Style.FILL);
            line.setColor(color);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeCap(Paint.Cap.ROUND);
            line.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            // Scale the 24-unit box to the bounds, centered.
            Rect b = getBounds();
            // Fits the 24-unit box into the smaller side. A 22dp view at density 2 is 44 px, so s
            // is about 1.83, and stroke widths are in box units too.
            float s = Math.min(b.width(), b.height()) / 24f;
            canvas.save();
            // Centers the scaled box, so a non-square bounds leaves equal margins on the long
            // axis.
            canvas.translate(b.exactCenterX() - 12f * s, b.exactCenterY() - 12f * s);
            canvas.scale(s, s);
            // Default stroke for the lock shackle; the eye and speaker cases set their own width.
            line.setStrokeWidth(2.2f);
            switch (kind) {
                case PERSON:
                    // Head, then the bust as a half disc
                    canvas.drawCircle(12f, 7.5f, 4.5f, fill);
                    // The half disc spans 13.5 to 30 vertically, so its lower part falls outside
                    // the 24-unit box.
                    canvas.drawArc(new RectF(3.5f, 13.5f, 20.5f, 30f), 180f, 180f, true, fill);
                    break;
                case LOCK:
                    canvas.drawRoundRect(new RectF(4.5f, 10.5f, 19.5f, 21.5f), 2.5f, 2.5f, fill);
                    Path shackle = new Path();
                    shackle.moveTo(8f, 10.5f);
                    shackle.lineTo(8f, 7.5f);
                    // The shackle is a half circle from 180 degrees through 180, joined to two
                    // short uprights.
                    shackle.arcTo(new RectF(8f, 3.5f, 16f, 11.5f), 180f, 180f);
                    shackle.lineTo(16f, 10.5f);
                    canvas.drawPath(shackle, line);
                    break;
                case EYE:
                case EYE_SLASH:
                    line.setStrokeWidth(1.8f);
                    Path eye = new Path();
                    eye.moveTo(2f, 12f);
                    // Two quadratic curves through opposite control points make the almond eye
                    // outline.
                    eye.quadTo(12f, 2.5f, 22f, 12f);
                    eye.quadTo(12f, 21.5f, 2f, 12f);
                    canvas.drawPath(eye, line);
                    canvas.drawCircle(12f, 12f, 3.2f, fill);
                    // The slash shows that the password is hidden.
                    if (kind == EYE_SLASH) {
                        line.setStrokeWidth(2f);
                        canvas.drawLine(4f, 3.5f, 20f, 20.5f, line);
                    }
                    break;
                default:
                    // Speaker cone, with sound waves when on or a cross when off.
                    Path cone = new Path();
                    cone.moveTo(3f, 9f);
                    cone.lineTo(7f, 9f);
                    cone.lineTo(12f, 4.5f);
                    cone.lineTo(12f, 19.5f);
                    cone.lineTo(7f, 15f);
                    cone.lineTo(3f, 15f);
                    cone.close();
                    canvas.drawPath(cone, fill);
                    line.setStrokeWidth(1.9f);
                    if (kind == SPEAKER_ON) {
                        // Two concentric 100-degree arcs to the right of the cone stand for sound
                        // waves.
                        canvas.drawArc(new RectF(10f, 8f, 18f, 16f), -50f, 100f, false, line);
                        canvas.drawArc(new RectF(8.5f, 4.5f, 21.5f, 19.5f), -50f, 100f, false, line);
                    } else {
                        // Two crossing lines right of the cone mark the muted state.
                        canvas.drawLine(15.5f, 9f, 21.5f, 15f, line);
                        canvas.drawLine(21.5f, 9f, 15.5f, 15f, line);
                    }
                    break;
            }
            // Restores the translate and scale so the canvas is unchanged for later drawing.
            canvas.restore();
        }

        /**
         * Alpha and color filter apply to both paints so the whole icon changes together.
         */
        @Override
        public void setAlpha(int alpha) {
            fill.setAlpha(alpha);
            line.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            fill.setColorFilter(filter);
            line.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Always reported as translucent, since the shapes leave the rest of the bounds empty.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            // A 48 px intrinsic size; the ImageViews here scale it with CENTER_INSIDE.
            return 48;
        }

        @Override
        public int getIntrinsicHeight() {
            return 48;
        }
    }

    // ------------------------------------------------------------------
    //  Text fields: dark rounded box, gold border when focused, icon
    //  inside the box
    // ------------------------------------------------------------------
    private final class Field extends FrameLayout {

        /**
         * Pixels per dp, read again here because Field does not extend Screen.
         */
        private final float dp;

        /**
         * Kept as a field so the focus listener can recolor the border.
         */
        private final GradientDrawable box;

        /**
         * Package-visible so Screen can read, fill and focus the text box directly.
         */
        final EditText edit;

        Field(Context context, int icon, String hint, boolean isPassword) {
            super(context);
            dp = context.getResources().getDisplayMetrics().density;
            // Dark 45 percent fill with a 14dp corner radius and a faint white border.
            box = rounded(0x73000000, 14f * dp, 0x1FFFFFFF);
            setBackground(box);

            ImageView iconView = new ImageView(context);
            iconView.setImageDrawable(new Glyph(icon, GOLD_DIM));
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconView.setPadding((int) (11f * dp), 0, (int) (11f * dp), 0);
            // A 38dp wide icon slot; with its 8dp margin it ends at 46dp, inside the text's 54dp
            // left margin.
            LayoutParams iconParams = new LayoutParams((int) (16f * dp + 22f * dp),
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START);
            addView(iconView, iconParams);
            // The margin is set on the same params object after addView, before any layout pass
            // reads it.
            iconParams.leftMargin = (int) (8f * dp);

            edit = new EditText(context);
            // The default EditText underline is removed so only the rounded box shows.
            edit.setBackground(null);
            edit.setTextColor(PARCHMENT);
            edit.setHintTextColor(0x6BFFFFFF);
            edit.setHint(hint);
            edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
            edit.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            edit.setSingleLine(true);
            edit.setPadding(0, 0, 0, 0);
            edit.setGravity(Gravity.CENTER_VERTICAL);
            // The cursor wears the brand too
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // setTextCursorDrawable exists only from Q on; older versions keep the default
                // cursor.
                edit.setTextCursorDrawable(cursor());
            }
            if (isPassword) {
                edit.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Autofill hints let password managers fill this field as a password, and the
                // other as a username.
                edit.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
            } else {
                edit.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                edit.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
            }
            edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
            // The bold face is set again after setInputType, because changing the input type can
            // change the typeface.
            edit.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            FrameLayout.LayoutParams editParams = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            editParams.leftMargin = (int) (54f * dp);
            // The password field leaves 54dp on the right for the 46dp eye button and its 4dp
            // margin.
            editParams.rightMargin = (int) ((isPassword ? 54 : 16) * dp);
            addView(edit, editParams);

            if (isPassword) {
                final Glyph eye = new Glyph(Glyph.EYE_SLASH, GOLD_DIM);
                ImageView eyeView = new ImageView(context);
                eyeView.setImageDrawable(eye);
                eyeView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                eyeView.setPadding((int) (12f * dp), 0, (int) (12f * dp), 0);
                eyeView.setContentDescription("Şifreyi göster");
                eyeView.setOnClickListener(view -> {
                    // Reads whether the password variation is currently set; the starting type set
                    // above makes the first tap reveal the text.
                    boolean hidden = (edit.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    // The caret position is kept because changing the input type can reset the
                    // selection; -1 when there is none is clamped to 0.
                    int caret = edit.getSelectionEnd();
                    edit.setInputType(InputType.TYPE_CLASS_TEXT
                            | (hidden ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                    : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                    edit.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    edit.setSelection(Math.max(0, caret));
                    // An open eye shows once the text is visible, a slashed eye while it is
                    // hidden.
                    eye.kind = hidden ? Glyph.EYE : Glyph.EYE_SLASH;
                    eye.invalidateSelf();
                });
                LayoutParams eyeParams = new LayoutParams((int) (46f * dp),
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
                eyeParams.rightMargin = (int) (4f * dp);
                addView(eyeView, eyeParams);
            }

            edit.setOnFocusChangeListener((view, focused) -> {
                // Focus changes only the border: gold when focused, faint white when not.
                box.setStroke(Math.max(1, (int) dp),
                        focused ? GOLD : 0x1FFFFFFF);
            });
        }

        private Drawable cursor() {
            GradientDrawable bar = new GradientDrawable();
            bar.setColor(GOLD);
            // A 2dp by 20dp gold bar used as the text cursor.
            bar.setSize((int) (2f * dp), (int) (20f * dp));
            return bar;
        }
    }
}
