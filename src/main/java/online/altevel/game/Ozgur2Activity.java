/*
 * Hosts a native game inside a NativeActivity. Before the native side starts, it sets environment
 * variables for the game. It keeps the window immersive and full screen, and builds a login screen
 * and a touch overlay. The native code calls public methods on the game thread. These decode UTF-8
 * byte arrays and forward the work to `login` or `touch` on the UI thread. Those fields are set in
 * `onCreate`, and the callbacks use them without null checks. Static helpers call back into native
 * code and drop the call with a warning if the native methods are not yet linked.
 */
package online.altevel.game;

import android.app.NativeActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class Ozgur2Activity extends NativeActivity
{
    private static final String TAG = "Altevel";
    /**
     * These overrides are read from the launch intent's string extras, and only in debuggable
     * builds.
     */
    private static final String[] ENV_KEYS = { "METIN2_BGFX_RENDERER", "METIN2_ENDPOINT", "METIN2_TRACE_INPUT" };

    private LoginScreen login;
    private TouchUi touch;

    @Override
    protected void onCreate(Bundle state)
    {
        // Must be set before the native library initializes.
        setEnv("METIN2_DATA", new File(getFilesDir(), "game").getAbsolutePath());
        // Release builds have no FLAG_DEBUGGABLE, so intent extras can never change the
        // environment there.
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Intent launch = getIntent();
        // The overrides are applied, like the data path, before `super.onCreate`.
        if (debuggable && launch != null)
        {
            for (String key : ENV_KEYS)
            {
                String value = launch.getStringExtra(key);
                if (value != null)
                {
                    setEnv(key, value);
                    Log.i(TAG, "env from intent: " + key);
                }
            }
        }
        super.onCreate(state);
        fullScreen();
        login = new LoginScreen(this);
        touch = new TouchUi(this);
        // The decor view supplies the insets for the touch overlay and the queue used to post the
        // splash.
        View game = getWindow().getDecorView();
        touch.watchInsets(game);

        // Posting defers the splash until after `onCreate` returns and the view's queue runs it.
        game.post(login::showSplash);
    }

    @Override
    public void onWindowFocusChanged(boolean focused)
    {
        super.onWindowFocusChanged(focused);
        // Runs again on every focus gain, since the system bars can come back while focus is away.
        if (focused)
            fullScreen();
    }

    @Override
    protected void onDestroy()
    {
        // Each field is null if `onCreate` stopped before assigning it.
        if (touch != null)
            touch.destroy();
        if (login != null)
            login.destroy();
        super.onDestroy();
    }

    private void fullScreen()
    {
        Window window = getWindow();
        // ADJUST_NOTHING keeps the soft keyboard from resizing or panning the native surface.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            WindowManager.LayoutParams params = window.getAttributes();
            // Writing the attributes only when the mode differs avoids redundant layout updates,
            // since this runs on each focus gain.
            if (params.layoutInDisplayCutoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
            {
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(params);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            // Lets the content draw under the hidden bars on Android R and later.
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null)
            {
                controller.hide(WindowInsets.Type.systemBars());
                // A swipe shows the bars only transiently, and they hide again.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
        else
        {
            // Before R the same effect needs the deprecated visibility flags, reapplied on each
            // call.
            @SuppressWarnings("deprecation")
            int bars = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(bars);
        }
    }

    // Called from JNI on the game thread; hop to the UI thread to touch views.
    @SuppressWarnings("unused")
    public boolean loginOpen(byte[] version)
    {
        // Returns false only when the activity is finishing. A true result means the UI update was
        // queued, not that it has run.
        if (isFinishing())
            return false;
        // Decoding happens on the calling thread, so the runnable captures only the resulting
        // String.
        String advertised = new String(version, StandardCharsets.UTF_8);
        runOnUiThread(() -> {
            login.open(advertised);
            // Both updates run in one runnable, so the overlay reacts after the login state has
            // changed.
            touch.loginChanged();
        });
        return true;
    }

    @SuppressWarnings("unused")
    public void loginServers(byte[] payload)
    {
        String servers = new String(payload, StandardCharsets.UTF_8);
        runOnUiThread(() -> login.servers(servers));
    }

    @SuppressWarnings("unused")
    public void loginStatus(byte[] code, byte[] message)
    {
        String id = new String(code, StandardCharsets.UTF_8);
        String text = new String(message, StandardCharsets.UTF_8);
        runOnUiThread(() -> login.status(id, text));
    }

    @SuppressWarnings("unused")
    public void loginDone()
    {
        runOnUiThread(() -> {
            login.finish();
            touch.loginChanged();
        });
    }

    boolean loginCovering()
    {
        // False before `login` exists, so early callers see nothing covering the game.
        return login != null && login.covering();
    }

    @SuppressWarnings("unused")
    public boolean loginMuted()
    {
        // Read directly on the calling thread, with no hop to the UI thread.
        return login != null && login.muted();
    }

    /**
     * If the native method is not yet linked, the JVM throws UnsatisfiedLinkError. The payload is
     * then dropped, not queued or retried.
     */
    static void submitSafely(byte[] payload)
    {
        try
        {
            nativeLoginSubmit(payload);
        }
        catch (UnsatisfiedLinkError early)
        {
            Log.w(TAG, "[login] the game is not ready yet");
        }
    }

    static void setMuteSafely(boolean mute)
    {
        try
        {
            nativeSetMute(mute);
        }
        catch (UnsatisfiedLinkError early)
        {
            Log.w(TAG, "[login] the game is not ready yet");
        }
    }

    @SuppressWarnings("unused")
    public void touchVisual(float[] drawRect)
    {
        // The array is copied because the runnable runs later, after this call has returned to
        // native code.
        float[] rect = drawRect.clone();
        runOnUiThread(() -> touch.visual(rect));
    }

    @SuppressWarnings("unused")
    public void touchKeyboard(int characters, boolean nullKey)
    {
        runOnUiThread(() -> touch.keyboard(characters, nullKey));
    }

    @SuppressWarnings("unused")
    public void touchMenu(boolean gameplay, boolean typing, boolean window)
    {
        runOnUiThread(() -> touch.menu(gameplay, typing, window));
    }

    // Dead keys (combining accents) yield no character.
    public static int keyUnicode(int device, int keycode, int meta)
    {
        int unicode;
        try
        {
            // If the device's character map cannot be loaded, the method returns 0, as it does for
            // a dead key.
            unicode = KeyCharacterMap.load(device).get(keycode, meta);
        }
        catch (RuntimeException unloadable)
        {
            return 0;
        }
        // Dead keys carry the COMBINING_ACCENT bit in the returned value, so any value with that
        // bit set becomes 0.
        return (unicode & KeyCharacterMap.COMBINING_ACCENT) != 0 ? 0 : unicode;
    }

    @SuppressWarnings("unused")
    public byte[] clipboardGet()
    {
        // Runs on the caller's thread. It returns an empty array when there is no clip or the clip
        // has no items.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip() || clipboard.getPrimaryClip() == null
            || clipboard.getPrimaryClip().getItemCount() == 0)
        {
            return new byte[0];
        }
        // Only the first item is used. `coerceToText` turns non-text items into text, and a null
        // result becomes an empty string.
        CharSequence text = clipboard.getPrimaryClip().getItemAt(0).coerceToText(this);
        return TouchUi.utf8(text == null ? "" : text.toString());
    }

    @SuppressWarnings("unused")
    public void clipboardSet(byte[] payload)
    {
        String text = new String(payload, StandardCharsets.UTF_8);
        // The decoded text is set as a plain-text primary clip from the UI thread.
        runOnUiThread(() -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null)
                clipboard.setPrimaryClip(ClipData.newPlainText("Özgür2", text));
        });
    }

    static void command(int keycode, int modifiers, int pressable, int keyControl,
        int device, int character, String tag)
    {
        try
        {
            // Any failure to reach the native side only logs, so touch input before the game is
            // ready is discarded.
            nativeTouchCommand(keycode, modifiers, pressable, keyControl, device, character, TouchUi.utf8(tag));
        }
        catch (UnsatisfiedLinkError early)
        {
            Log.w(TAG, "[touch] the game is not ready yet");
        }
    }

    private static void setEnv(String key, String value)
    {
        try
        {
            // Passing overwrite as true replaces any existing value. A failure is logged and
            // startup carries on.
            Os.setenv(key, value, true);
        }
        catch (ErrnoException failure)
        {
            Log.e(TAG, "setenv " + key + " failed", failure);
        }
    }

    /**
     * These native entry points are reached only through the wrappers above, which absorb the link
     * errors.
     */
    private static native void nativeLoginSubmit(byte[] payload);

    private static native void nativeSetMute(boolean mute);

    private static native void nativeTouchCommand(int keycode, int modifiers, int pressable,
        int keyControl, int device, int character, byte[] tag);
}
