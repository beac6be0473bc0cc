/*
 * Drives the login form through the activity's login entry points and checks what the screen shows
 * and what reaches the engine stub. Each test begins with Host.form or Host.start, which clear the
 * engine stub and environment. The tests then feed server lists, statuses and taps, and read the
 * result back two ways: through find, which idles the main looper before searching the dialog, and
 * through submit, which parses the newest request in Engine.logins as JSON. Order of steps
 * matters, because a submit leaves the form busy until a status ends it.
 */
package online.altevel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import online.altevel.stubs.Engine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Test
    public void serverListsReplaceTheChannelsAndBadOnesKeepThem() throws Exception {
        Ozgur2Activity activity = Host.form();
        // One server, 7, with channel 1 named Kuzey and channel 9 with no name, which shows as
        // CH9; channel 9 is the default.
        activity.loginServers(TouchUi.utf8("{\"servers\":[{\"id\":7,\"channels\":[{\"id\":1,\"name\":\"Kuzey\"},"
                + "{\"id\":9}]}],\"server\":7,\"channel\":9}"));
        // The new list replaces the old one whole, so the first list's Kanal 2 is gone.
        assertNull(Host.find(Host.screen(), "Kanal 2"));
        assertEquals(LoginScreen.DARK_TEXT, this.<TextView>find("CH9").getCurrentTextColor());
        assertEquals(LoginScreen.PARCHMENT, this.<TextView>find("Kuzey").getCurrentTextColor());

        // A list with no servers, then text that is not JSON: neither changes the form.
        activity.loginServers(TouchUi.utf8("{\"server\":1}"));
        activity.loginServers(TouchUi.utf8("{servers: ["));
        assertNotNull(find("Kuzey"));
        // Server 7 from the last good list still goes with the login.
        assertEquals(7, submit("Ali", "1").getInt("server"));

        // An unknown default server falls back to the first.
        activity.loginStatus(TouchUi.utf8("idle"), TouchUi.utf8(""));
        // Default server 42 matches no server, so server 1 is used, with its default channel 2.
        activity.loginServers(TouchUi.utf8(Host.SERVERS.replace("\"server\": 1", "\"server\": 42")));
        assertNotNull(find("Kanal 3"));
        JSONObject request = submit("Ali", "1");
        assertEquals(1, request.getInt("server"));
        assertEquals(2, request.getInt("channel"));
    }

    @Test
    public void aTappedChannelGoesWithTheLogin() throws Exception {
        Host.form();
        // A tapped channel takes the chosen colour and replaces the default channel 2 in the
        // request.
        find("Kanal 3").performClick();
        assertEquals(LoginScreen.DARK_TEXT, this.<TextView>find("Kanal 3").getCurrentTextColor());
        assertEquals(3, submit("Ali", "1").getInt("channel"));
    }

    @Test
    public void submitChecksTheFormSendsItOnceAndRemembersTheId() throws Exception {
        Host.form();
        // An empty form asks for the ID first and sends nothing.
        clickLogin();
        assertNotNull(find("Kullanıcı adını yaz."));
        this.<EditText>find("Kullanıcı adı").setText("  Özgür Yılmaz ");
        clickLogin();
        TextView message = find("Şifreni yaz.");
        // The same red as the error status in statusShowsErrorsAndEndsBusy.
        assertEquals(0xFFFF7A6B, message.getCurrentTextColor());
        assertTrue(Engine.logins.isEmpty());

        JSONObject request = submit(null, " gizli şifre ");
        // The ID is trimmed of spaces, while the password goes exactly as typed.
        assertEquals("Özgür Yılmaz", request.getString("id"));
        assertEquals(" gizli şifre ", request.getString("pwd"));
        assertEquals(1, request.getInt("server"));
        assertNotNull(find("Bağlanılıyor…"));
        // A click while busy sends nothing, so only one login is recorded.
        clickLogin();
        assertEquals(1, Engine.logins.size());

        // A new start clears the engine stub, so the remembered ID must come from storage that
        // outlives the activity.
        Host.app.pause().stop().destroy();
        Host.form();
        assertEquals("Özgür Yılmaz", this.<EditText>find("Kullanıcı adı").getText().toString());
        // Enter in the ID moves to the password; Enter in the password submits.
        EditText password = find("Şifre");
        this.<EditText>find("Kullanıcı adı").onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(password.isFocused());
        password.setText("x");
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        // The count is back to one because Host.form cleared the logins; this one came from the GO
        // action.
        assertEquals(1, Engine.logins.size());
    }

    @Test
    public void statusShowsErrorsAndEndsBusy() throws Exception {
        Ozgur2Activity activity = Host.form();
        submit("Ali", "1");
        // The label sits inside the row that takes clicks and is enabled or disabled.
        View button = (View) find("GİRİŞ YAP").getParent();
        assertFalse(button.isEnabled());

        activity.loginStatus(TouchUi.utf8("error"), TouchUi.utf8("Şifre yanlış"));
        assertEquals(0xFFFF7A6B, this.<TextView>find("Şifre yanlış").getCurrentTextColor());
        assertTrue(button.isEnabled());

        activity.loginStatus(TouchUi.utf8("busy"), TouchUi.utf8("Sıradasın"));
        assertFalse(button.isEnabled());
        // A queue status re-enables the button and shows its message in gold, where an error shows
        // in red.
        activity.loginStatus(TouchUi.utf8("queue"), TouchUi.utf8("Sunucu dolu"));
        assertTrue(button.isEnabled());
        assertEquals(LoginScreen.GOLD, this.<TextView>find("Sunucu dolu").getCurrentTextColor());
    }

    @Test
    public void loginDoneFadesToLoadingThenDismissesInLandscape() {
        Ozgur2Activity activity = Host.form();
        // loginDone ends the cover at once and turns the screen to landscape, while the loading
        // text still fades out.
        activity.loginDone();
        assertFalse(activity.loginCovering());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Looked up before any idling, which would run the fade to its end.
        assertNotNull(Host.find(Host.screen(), "Giriş yapılıyor…"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After 2000 ms the fade has ended and the dialog is dismissed.
        Host.idle(2000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void soundToggleStoresTheFlagAndTellsTheEngine() {
        Ozgur2Activity activity = Host.form();
        find("Oyun sesi").performClick();
        assertTrue(activity.loginMuted());
        find("Oyun sesi").performClick();
        assertFalse(activity.loginMuted());
        // Each click flips the stored flag and tells the engine, in order.
        assertEquals(List.of(true, false), Engine.mutes);
    }

    @Test
    public void theEyeShowsAndHidesThePassword() {
        Host.form();
        EditText password = find("Şifre");
        find("Şifreyi göster").performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        find("Şifreyi göster").performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    @Test
    public void debugBuildsLogInFromTheTestAccountFile() throws Exception {
        Ozgur2Activity release = Host.start(new Intent(Intent.ACTION_MAIN));
        File file = new File(release.getFilesDir(), "m2-test-account");
        Files.writeString(file.toPath(), "# deneme\nM2_LOGIN = \"Özgür\"\nM2_PASSWORD='şifre 1'\n");
        release.loginOpen(TouchUi.utf8(Host.SERVERS));
        // Without the debuggable flag, the file is neither read nor deleted and no login goes out,
        // even after 2000 ms.
        Host.idle(2000);
        assertTrue(file.isFile());
        assertTrue(Engine.logins.isEmpty());

        // The flag is set on the shared application info, so the next start sees a debug build.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Host.form();
        // The file is deleted on reading. The comment line and the quotes around each value are
        // dropped: 'şifre 1' fills in as şifre 1.
        assertFalse(file.exists());
        assertEquals("şifre 1", this.<EditText>find("Şifre").getText().toString());
        assertTrue(Engine.logins.isEmpty());
        // The automatic login goes out within 1500 ms of the form opening, not at once.
        Host.idle(1500);
        JSONObject request = new JSONObject(Engine.logins.get(0));
        assertEquals("Özgür", request.getString("id"));
        assertEquals("şifre 1", request.getString("pwd"));
    }

    private <T extends View> T find(String text) {
        // Lets a pending layout run: the card shows a row only once laid out.
        Host.idle(0);
        return Host.find(Host.screen(), text);
    }

    /**
     * The click goes to the label's parent row, the view that holds the click listener.
     */
    private void clickLogin() {
        ((View) find("GİRİŞ YAP").getParent()).performClick();
    }

    /** Fills what is given, submits, and returns the request that reached the engine. */
    private JSONObject submit(String id, String password) throws Exception {
        // With a null ID the field keeps whatever text it already has.
        if (id != null) {
            this.<EditText>find("Kullanıcı adı").setText(id);
        }
        this.<EditText>find("Şifre").setText(password);
        clickLogin();
        return new JSONObject(Engine.logins.get(Engine.logins.size() - 1));
    }
}
