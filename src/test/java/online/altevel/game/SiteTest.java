/*
 * Checks the newer-version notice and the site links with the Site stub installed before the form
 * opens.
 */
package online.altevel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import online.altevel.stubs.Site;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in a JVM of its own (surefire forks one per class): the update check runs once per process. */
@RunWith(RobolectricTestRunner.class)
public class SiteTest {

    @Test
    public void aNewerVersionOnTheSiteShowsTheNoticeAndTheLinksOpenTheSite() throws Exception {
        Site.install();
        Ozgur2Activity activity = Host.form();
        // The notice appears only after the loop sleeps in real time as well as idling the main
        // looper. The loop polls 100 times, 50 ms apart, about 5 s in all.
        for (int i = 0; i < 100 && Host.find(Host.screen(), "Yeni sürüm var") == null; i++) {
            Thread.sleep(50);
            Host.idle(0);
        }
        assertNotNull(Host.find(Host.screen(), "İndirmek için dokun (2026.12.01-1200)"));

        Host.find(Host.screen(), "Yeni sürüm var. İndirmek için dokun.").performClick();
        Host.find(Host.screen(), "Kayıt ol").performClick();
        Host.find(Host.screen(), "Şifremi unuttum").performClick();
        // Robolectric hands the started intents back newest first.
        for (String page : new String[]{"/user/passwordlostrequest", "/", "/download/android"}) {
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://" + Site.HOST + page, browser.getDataString());
        }
    }
}
