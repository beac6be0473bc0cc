// Stand-in for the game engine, the native library behind Ozgur2Activity: it takes the three
// natives the activity calls and keeps what it received, for the start and the tests to read.
// It plays no game and no login server; they call the activity's engine-facing methods
// (loginOpen, loginServers, touchMenu, ...) as the engine does.
package online.altevel.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import online.altevel.game.Ozgur2Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Ozgur2Activity.class)
public class Engine extends ShadowNativeActivity {

    /** Each login request, as the JSON text it came in. */
    public static final List<String> logins = new ArrayList<>();

    /** Each mute flag, in order. */
    public static final List<Boolean> mutes = new ArrayList<>();

    /** Each touch command with all its fields. */
    public static final List<Command> commands = new ArrayList<>();

    /** Forgets what came before, as a fresh engine would. */
    public static void clear() {
        logins.clear();
        mutes.clear();
        commands.clear();
    }

    @Implementation
    protected static void nativeLoginSubmit(byte[] payload) {
        logins.add(new String(payload, StandardCharsets.UTF_8));
    }

    @Implementation
    protected static void nativeSetMute(boolean mute) {
        mutes.add(mute);
    }

    @Implementation
    protected static void nativeTouchCommand(int keycode, int modifiers, int pressable,
            int keyControl, int device, int character, byte[] tag) {
        commands.add(new Command(keycode, modifiers, pressable, keyControl, device, character,
                new String(tag, StandardCharsets.UTF_8)));
    }

    /** One nativeTouchCommand call. */
    public record Command(int keycode, int modifiers, int pressable, int keyControl, int device,
            int character, String tag) {
    }
}
