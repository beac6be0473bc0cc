// The start: runs the app in its host, Robolectric, as Android starts it. It plays the engine's
// first call, loginOpen with the server list in stubs/servers.json, runs the main looper, prints
// what the engine stand-in received and the texts on the screen, and writes a picture of the
// screen to target/ozgur2-screen.png. Not named like a test: only the README's start command
// runs it.
package online.altevel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import online.altevel.game.Ozgur2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Site.install();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Ozgur2Activity activity = Robolectric.buildActivity(Ozgur2Activity.class, launch).setup().get();
        activity.loginOpen(Files.readAllBytes(Path.of("stubs", "servers.json")));
        // Two seconds of the main looper: the card's fade-in and the site's answer to the
        // update check.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        System.out.println("engine received: logins " + Engine.logins + ", mutes " + Engine.mutes
                + ", touch commands " + Engine.commands);
        View screen = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        System.out.println("on the screen:");
        print(screen);

        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        Path png = Path.of("target", "ozgur2-screen.png");
        try (OutputStream out = new FileOutputStream(png.toFile())) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.toAbsolutePath());
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView text) {
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
