/*
 * Checks what the app shows from outside: the launcher and TV launcher entries, label, icon and
 * banner, and the WebView's script setting and start page. It checks that the activity's lifecycle
 * reaches the player, and that each NativePlayer call written in index.html is a method marked
 * @JavascriptInterface. It also checks the engine names the bridge reports.
 */
package br.com.obdetec.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

/** The start, the page and the engines' names. */
public class MainActivityTest extends BridgeTest {

    @Test public void startsFromTheManifestWithThePageAndItsBridge() {
        MainActivity a = page.activity.get();
        PackageManager pm = a.getPackageManager();
        assertEquals(MainActivity.class.getName(),
            pm.getLaunchIntentForPackage("br.com.obdetec.tv").getComponent().getClassName());
        // getLeanbackLaunchIntentForPackage finds the entry that TV launchers start, and it must
        // lead to MainActivity as well.
        assertEquals(MainActivity.class.getName(),
            pm.getLeanbackLaunchIntentForPackage("br.com.obdetec.tv").getComponent().getClassName());
        ApplicationInfo app = a.getApplicationInfo();
        assertEquals("br.com.obdetec.tv", a.getPackageName());
        assertEquals("TV", pm.getApplicationLabel(app).toString());
        assertEquals(R.string.app_name, app.labelRes);
        assertEquals(R.mipmap.ic_launcher, app.icon);
        assertEquals(R.drawable.banner, app.banner);
        assertTrue(page.web.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", shadowOf(page.web).getLastLoadedUrl());

        // The activity's pause, resume and destroy reach the player.
        page.player.open(server.url("/a.mp4"), 0, 0, 0, 1920, 1080);
        page.await("ready");
        assertTrue(page.player.isPlaying());
        page.activity.pause();
        // onPause suspends the player, so playback has stopped with no idling needed.
        assertFalse(page.player.isPlaying());
        page.activity.resume();
        page.idle(100);
        assertTrue(page.player.isPlaying());
        page.activity.pause().stop().destroy();
        // After destroy the player has no current engine, so its name is empty.
        assertEquals("", page.player.engineName());
        // A fresh Page replaces the destroyed one, so that the @After stop() does not pause and
        // destroy the same activity a second time.
        page = new Page();
    }

    @Test public void thePageCallsTheBridgeAndShowsItsEvents() throws Exception {
        String html;
        try (InputStream in = page.activity.get().getAssets().open("index.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The page must define the function that events are sent through, and it must open with
        // the same arguments the tests use.
        assertTrue(html.contains("window.__ap = function (ev, val)"));
        assertTrue(html.contains("NativePlayer.open(url, 0, 0, 0, 1920, 1080)"));
        assertTrue(html.contains("NativePlayer.openLive(url, 0, 0, 1920, 1080)"));
        // WebView hides any method without @JavascriptInterface from the page, so each
        // NativePlayer.name( found here must match such a public method.
        Matcher m = Pattern.compile("NativePlayer\\.(\\w+)\\(").matcher(html);
        int calls = 0;
        while (m.find()) {
            boolean bridged = false;
            for (Method x : NativePlayer.class.getMethods())
                bridged |= x.getName().equals(m.group(1))
                    && x.isAnnotationPresent(JavascriptInterface.class);
            assertTrue(m.group(1), bridged);
            calls++;
        }
        // The page makes exactly five bridge calls, so adding one to index.html means changing
        // this count.
        assertEquals(5, calls);
    }

    @Test public void namesTheEnginesAndTheCurrentOne() throws Exception {
        // Engines are tried in this order, as the fallback tests show: vlc, then exo, then
        // android.
        assertEquals("vlc,exo,android", page.player.engines());
        assertEquals("", page.player.engineName());
        page.player.open(server.url("/a.mp4"), 0, 0, 0, 1920, 1080);
        page.await("ready");
        // The vlc engine reads the first byte of the served file and reports ready, so vlc stays
        // the engine.
        assertEquals("vlc", page.player.engineName());
        JSONObject info = new JSONObject(page.player.info());
        assertEquals("vlc", info.getString("engine"));
        // The vlc engine knows no video track here, so width and height stay 0.
        assertEquals(0, info.getInt("width"));
        assertEquals(0, info.getInt("height"));
    }
}
