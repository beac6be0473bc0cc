package online.altevel.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import online.altevel.stubs.Engine;
import online.altevel.stubs.ShadowEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as the host does and finds what the screen shows. */
final class Host {

    /** The start's server list: two servers, several channels, Turkish names. */
    static final String SERVERS = read(Path.of("stubs", "servers.json"));

    /** The last app started, to take it through the rest of its life. */
    static ActivityController<Ozgur2Activity> app;

    private Host() {
    }

    /** A fresh process's engine and environment, then the activity as the launcher starts it. */
    static Ozgur2Activity start(Intent launch) {
        Engine.clear();
        ShadowEnvironment.clear();
        app = Robolectric.buildActivity(Ozgur2Activity.class, launch).setup();
        return app.get();
    }

    /** Started, with the login form open on {@link #SERVERS}. */
    static Ozgur2Activity form() {
        Ozgur2Activity activity = start(new Intent(Intent.ACTION_MAIN));
        activity.loginOpen(TouchUi.utf8(SERVERS));
        idle(0);
        return activity;
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static View screen() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The shown view whose text, hint or description is this; null when none is. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (text.contentEquals(String.valueOf(root.getContentDescription()))
                || root instanceof TextView view && (text.contentEquals(view.getText())
                        || text.contentEquals(String.valueOf(view.getHint())))) {
            return (T) root;
        }
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
