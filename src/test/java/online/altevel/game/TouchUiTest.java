/*
 * Drives TouchUi through the activity's touchMenu, touchKeyboard and touchVisual calls after a
 * finished login, then checks which buttons show, where they stand, whether the IMM shadow reports
 * the soft keyboard open, and the commands in Engine.commands. input builds a fresh connection
 * from the focused view, which must be the hidden input the keyboard opened. ime gives the exact
 * command that typing and Enter or Delete send, so a test's expected list matches field for field.
 */
package online.altevel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import online.altevel.stubs.Engine;
import online.altevel.stubs.Engine.Command;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchUiTest {

    private static final int VIRTUAL = KeyCharacterMap.VIRTUAL_KEYBOARD;

    private Ozgur2Activity activity;

    private View game;

    /** Past the login screen, as the engine takes the player into the game. */
    @Before
    public void inGame() {
        activity = Host.form();
        // Idling 2000 ms runs the loading fade to its end, so the cover is dismissed and the layer
        // shows.
        activity.loginDone();
        Host.idle(2000);
        game = activity.getWindow().getDecorView();
    }

    @Test
    public void eachMenuStateShowsItsButtons() {
        // Before any touchMenu call, all three buttons stay hidden.
        assertShown();
        activity.touchMenu(true, false, false);
        assertShown("Saldır");
        activity.touchMenu(true, true, false);
        assertShown("Klavye");
        activity.touchMenu(true, false, true);
        assertShown("Kapat");
        // A window counts even outside gameplay, and a window or a text field hides attack.
        activity.touchMenu(false, true, true);
        assertShown("Kapat", "Klavye");
    }

    @Test
    public void keyButtonsSendDownAndUpWithTheirFields() {
        activity.touchMenu(true, false, false);
        Host.idle(100);
        // Each touch goes straight to the button, so a press and its lift send a down command and
        // an up command tagged with the button's name.
        touch(Host.find(game, "Saldır"), MotionEvent.ACTION_DOWN);
        touch(Host.find(game, "Saldır"), MotionEvent.ACTION_UP);
        activity.touchMenu(false, false, true);
        Host.idle(100);
        touch(Host.find(game, "Kapat"), MotionEvent.ACTION_DOWN);
        // A cancelled touch releases the key as a lift would.
        touch(Host.find(game, "Kapat"), MotionEvent.ACTION_CANCEL);
        assertEquals(List.of(
                new Command(KeyEvent.KEYCODE_SPACE, 0, 1, 1, VIRTUAL, 0, "attack"),
                new Command(KeyEvent.KEYCODE_SPACE, 0, 1, 0, VIRTUAL, 0, "attack"),
                new Command(KeyEvent.KEYCODE_ESCAPE, 0, 1, 1, VIRTUAL, 0, "close"),
                new Command(KeyEvent.KEYCODE_ESCAPE, 0, 1, 0, VIRTUAL, 0, "close")), Engine.commands);
    }

    @Test
    public void typedTextGoesAsCodePointsWithinTheLimit() {
        activity.touchKeyboard(3, false);
        assertTrue(keyboardShown());
        // With a limit of 3, ğ, the emoji as one code point and a are sent, and x is dropped.
        input().commitText("ğ😀ax", 1);
        assertEquals(List.of(ime(0, 'ğ'), ime(0, 0x1F600), ime(0, 'a')), Engine.commands);

        // The keyboard button opens the keyboard again and sends nothing.
        activity.touchKeyboard(0, false);
        assertFalse(keyboardShown());
        activity.touchMenu(true, true, false);
        Host.idle(100);
        Host.find(game, "Klavye").performClick();
        assertTrue(keyboardShown());
        // The button reopens the keyboard without adding a command, so the count stays at the
        // three typed characters.
        assertEquals(3, Engine.commands.size());
    }

    @Test
    public void enterAndDeleteReachTheEngineOnlyWithNullKey() {
        activity.touchKeyboard(5, false);
        InputConnection input = input();
        input.performEditorAction(EditorInfo.IME_ACTION_DONE);
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // Without nullKey, neither Done nor Delete sends anything.
        assertTrue(Engine.commands.isEmpty());

        activity.touchKeyboard(5, true);
        input = input();
        input.performEditorAction(EditorInfo.IME_ACTION_DONE);
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        input.deleteSurroundingText(1, 0);
        // Done and Enter down each send Enter, Enter up is ignored, and Delete down and
        // deleteSurroundingText each send Delete.
        assertEquals(List.of(ime(KeyEvent.KEYCODE_ENTER, 0), ime(KeyEvent.KEYCODE_ENTER, 0),
                ime(KeyEvent.KEYCODE_DEL, 0), ime(KeyEvent.KEYCODE_DEL, 0)), Engine.commands);
    }

    @Test
    public void theLoginCoverHidesTheLayerAndItComesBackAfterLoginDone() {
        activity.touchMenu(true, false, false);
        activity.touchKeyboard(4, false);
        activity.loginOpen(TouchUi.utf8(Host.SERVERS));
        Host.idle(0);
        // The cover hides the whole layer and closes the keyboard.
        assertNull(Host.find(game, "Saldır"));
        assertFalse(keyboardShown());

        activity.loginDone();
        // loginDone shows the layer again with the last menu state, without a new touchMenu call.
        assertShown("Saldır");
    }

    @Test
    public void buttonsStandInsideThePictureAndClearOfTheKeyboard() {
        activity.touchMenu(false, true, true);
        activity.touchVisual(new float[]{10f, 20f, 250f, 400f});
        Host.idle(100);
        View close = Host.find(game, "Kapat");
        View reopen = Host.find(game, "Klavye");
        // Attack is hidden, so close is the lowest button and its right edge stays inside the
        // picture's right edge of 250.
        assertTrue(close.getRight() <= 250 && close.getRight() > 150 && close.getBottom() <= 400);
        // Reopen stacks above close and shares its right edge.
        assertTrue(reopen.getBottom() <= close.getTop());
        assertEquals(close.getRight(), reopen.getRight());

        // A 200-pixel keyboard inset raises the floor, so the buttons move up above it.
        game.dispatchApplyWindowInsets(new android.view.WindowInsets.Builder()
                .setInsets(android.view.WindowInsets.Type.ime(), android.graphics.Insets.of(0, 0, 0, 200)).build());
        Host.idle(100);
        assertTrue(close.getBottom() <= game.getHeight() - 200);
    }

    @Test
    public void destroyRemovesTheLayerAndClosesTheKeyboard() {
        activity.touchMenu(true, false, false);
        activity.touchKeyboard(4, false);
        Host.idle(100);
        View layer = (View) Host.find(game, "Saldır").getParent();
        Host.app.pause().stop().destroy();
        assertFalse(keyboardShown());
        // The layer, the attack button's parent, is removed from the window.
        assertNull(layer.getParent());
    }

    private void assertShown(String... labels) {
        Host.idle(100);
        for (String label : new String[]{"Saldır", "Kapat", "Klavye"}) {
            // Each label is shown exactly when it is listed; the label names the failing case.
            assertEquals(label, List.of(labels).contains(label), Host.find(game, label) != null);
        }
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Point (5, 5) is in the view's own coordinates, so the touch lands wherever the button is
        // laid out.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5f, 5f, 0));
    }

    private InputConnection input() {
        View focused = game.findFocus();
        // Fails if no view has focus, which happens when touchKeyboard has not opened the
        // keyboard.
        assertNotNull(focused);
        return focused.onCreateInputConnection(new EditorInfo());
    }

    private boolean keyboardShown() {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .isSoftInputVisible();
    }

    private static Command ime(int keycode, int character) {
        return new Command(keycode, 0, 0, 0, VIRTUAL, character, "ime");
    }
}
