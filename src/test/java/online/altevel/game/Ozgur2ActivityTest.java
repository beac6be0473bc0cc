/*
 * Checks the activity's start-up, launch environment, clipboard, key-to-character mapping and
 * teardown, each from a fresh Host.start, so no test sees the previous one's engine calls or
 * environment. The DeadKeyMaps shadow applies only to the keyUnicode test, through @Config. It
 * adds a device whose key map fails to load and makes Alt with ` give a combining grave accent, so
 * both zero cases can be reached.
 */
package online.altevel.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.system.Os;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyCharacterMap;

@RunWith(RobolectricTestRunner.class)
public class Ozgur2ActivityTest {

    @Test
    public void startShowsTheSplashThenTheFormWithTheDefaultChannel() {
        Ozgur2Activity activity = Host.start(new Intent(Intent.ACTION_MAIN));
        assertNotNull(Host.find(Host.screen(), "Oyun hazırlanıyor…"));
        // The splash counts as the login cover until loginOpen runs.
        assertTrue(activity.loginCovering());

        assertTrue(activity.loginOpen(TouchUi.utf8(Host.SERVERS)));
        Host.idle(0);
        assertNull(Host.find(Host.screen(), "Oyun hazırlanıyor…"));
        TextView chosen = Host.find(Host.screen(), "Kanal 2");
        // The default channel, Kanal 2, takes the chosen colour, and the others keep parchment.
        assertEquals(LoginScreen.DARK_TEXT, chosen.getCurrentTextColor());
        TextView other = Host.find(Host.screen(), "Kanal 1");
        assertEquals(LoginScreen.PARCHMENT, other.getCurrentTextColor());
        assertNotNull(Host.find(Host.screen(), "Kanal 3"));
        // Çınar, a name in the stub's server list, is not shown on the opened form.
        assertNull(Host.find(Host.screen(), "Çınar"));
    }

    @Test
    public void environmentIsSetBeforeTheEngineAndExtrasOnlyOnDebuggableBuilds() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("METIN2_ENDPOINT", "127.0.0.1:13000")
                .putExtra("OTHER", "x");
        Ozgur2Activity release = Host.start(launch);
        assertEquals(release.getFilesDir() + "/game", Os.getenv("METIN2_DATA"));
        // A release start sets the data path from the files directory but ignores launch extras.
        assertNull(Os.getenv("METIN2_ENDPOINT"));

        // The flag stays set on the shared application, so the second start counts as debuggable.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Host.start(launch);
        assertEquals("127.0.0.1:13000", Os.getenv("METIN2_ENDPOINT"));
        // Even then, only METIN2_ENDPOINT passes through to the environment, and other extras are
        // dropped.
        assertNull(Os.getenv("OTHER"));
    }

    @Test
    public void clipboardCarriesUtf8BothWaysAndEmptyGivesNoBytes() {
        Ozgur2Activity activity = Host.start(new Intent(Intent.ACTION_MAIN));
        // An empty clipboard gives a zero-length array, not null.
        assertEquals(0, activity.clipboardGet().length);
        activity.clipboardSet(TouchUi.utf8("Özgür ğüşıöç 😀"));
        // Multi-byte letters and an emoji outside the BMP come back byte for byte as UTF-8.
        assertArrayEquals(TouchUi.utf8("Özgür ğüşıöç 😀"), activity.clipboardGet());
    }

    @Test
    @Config(shadows = DeadKeyMaps.class)
    public void keyUnicodeGivesCharactersAndZeroForDeadKeysAndUnknownDevices() {
        int virtual = KeyCharacterMap.VIRTUAL_KEYBOARD;
        assertEquals('a', Ozgur2Activity.keyUnicode(virtual, KeyEvent.KEYCODE_A, 0));
        assertEquals('A', Ozgur2Activity.keyUnicode(virtual, KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON));
        // The shadow returns a combining accent for this key, and keyUnicode gives 0 for it.
        assertEquals(0, Ozgur2Activity.keyUnicode(virtual, KeyEvent.KEYCODE_GRAVE, KeyEvent.META_ALT_ON));
        // Loading the key map for this device throws, and keyUnicode gives 0 rather than passing
        // the exception on.
        assertEquals(0, Ozgur2Activity.keyUnicode(DeadKeyMaps.UNKNOWN, KeyEvent.KEYCODE_A, 0));
    }

    @Test
    public void destroyWhileCoveredDismissesTheCover() {
        Ozgur2Activity activity = Host.form();
        Host.app.pause().stop().destroy();
        // Destroy dismisses the cover dialog and clears the covering state.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.loginCovering());
    }

    /** Keyboards as a device may have them: Alt with ` is a dead grave accent, and one device has no map. */
    @Implements(KeyCharacterMap.class)
    public static class DeadKeyMaps extends ShadowKeyCharacterMap {

        /**
         * The one device number for which the load below throws.
         */
        static final int UNKNOWN = 99;

        @Implementation
        protected static KeyCharacterMap load(int device) {
            if (device == UNKNOWN) {
                throw new KeyCharacterMap.UnavailableException("no key map for device " + device);
            }
            return ShadowKeyCharacterMap.load(device);
        }

        @Implementation
        protected static char nativeGetCharacter(long ptr, int keyCode, int metaState) {
            if (keyCode == KeyEvent.KEYCODE_GRAVE && (metaState & KeyEvent.META_ALT_ON) != 0) {
                return '\u0300';
            }
            return ShadowKeyCharacterMap.nativeGetCharacter(ptr, keyCode, metaState);
        }
    }
}
