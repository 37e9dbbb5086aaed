/*
 * Checks how NativePlayer picks and replaces engines. setEngine takes effect only from the next
 * open, and a start that never gets ready passes to the next engine after a timeout. The buffer
 * name sets vlc's network caching and the cache exo is built with, and hlsUrl rewrites
 * Xtream-style live addresses. assertSwitch pins each timeout to the last 100 ms of looper time
 * before it.
 */
package br.com.obdetec.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Engine choice, fallback and buffer, and the rules they rest on. */
public class NativePlayerTest extends BridgeTest {

    @Test public void theEngineChoiceAppliesFromTheNextOpen() {
        page.player.setEngine("exo");
        page.player.open(server.url("/clip.mp4"), 0, 0, 0, 1920, 1080);
        page.await("engine exo");
        page.player.setEngine("android");
        page.idle(10);
        // A new choice leaves the engine already playing as it is.
        assertEquals("exo", page.player.engineName());
        page.player.open(server.url("/clip.mp4"), 0, 0, 0, 1920, 1080);
        page.await("engine vlc");
    }

    /** The next engine after 15 s, 20 s off the first, and the page's error after the last. */
    @Test public void fallsBackOnTheStartTimeout() {
        // A negative preparation delay makes Robolectric's MediaPlayer never finish preparing, so
        // the android engine times out too.
        Page.media(new ShadowMediaPlayer.MediaInfo(10000, -1));
        // silent() takes the connection but never answers, so neither vlc nor exo gets a byte.
        page.player.open(server.silent(), 0, 0, 0, 1920, 1080);
        page.idle(10);
        // vlc, the first engine, gets 15 s, then exo and android 20 s each, and after the last one
        // the page gets the error.
        assertSwitch(15000, "engine exo");
        assertSwitch(20000, "engine android");
        assertSwitch(20000, "error PLAYER tempo esgotado");
    }

    private void assertSwitch(long afterMs, String event) {
        int n = page.count(event);
        // Counting 100 ms before the deadline and again at it proves the switch happens in that
        // last step and not earlier.
        page.idle(afterMs - 100);
        assertEquals(page.events().toString(), n, page.count(event));
        page.idle(100);
        assertEquals(page.events().toString(), n + 1, page.count(event));
    }

    /**
     * Reads the option from the vlc engine's last Media; substring(17) drops the 17 characters of
     * ":network-caching=".
     */
    private String caching() {
        Object media = Page.field(Page.field(page.engine("vlc"), "mediaPlayer"), "media");
        for (Object o : (List<?>) Page.field(media, "options"))
            if (o.toString().startsWith(":network-caching=")) return o.toString().substring(17);
        // null when the open added no caching option.
        return null;
    }

    @Test public void theBufferSetsTheCacheOfEachOpen() {
        // Each case gives the buffer name, the caching for open and the caching for openLive. An
        // unknown name like "outro" gets 1500 for both, and "minimo" lowers only live to 300.
        String[][] cases = {{"grande", "4000", "6000"}, {"minimo", "1500", "300"},
            {"outro", "1500", "1500"}};
        for (String[] c : cases) {
            page.player.setBuffer(c[0]);
            page.player.open(server.url("/a.mp4"), 0, 0, 0, 1920, 1080);
            page.idle(10);
            assertEquals(c[0], c[1], caching());
            page.player.openLive(server.url("/a.mp4"), 0, 0, 1920, 1080);
            page.idle(10);
            assertEquals(c[0], c[2], caching());
        }

        // Exo keeps its player for the same cache and builds another for a new one.
        page.player.setEngine("exo");
        page.player.open(server.url("/clip.mp4"), 0, 0, 0, 1920, 1080);
        page.idle(10);
        Object exo = page.engine("exo"), first = Page.field(exo, "player");
        page.player.open(server.url("/clip.mp4"), 0, 0, 0, 1920, 1080);
        page.idle(10);
        // The same buffer gives the same cache, so the ExoPlayer instance is reused.
        assertSame(first, Page.field(exo, "player"));
        page.player.setBuffer("grande");
        page.player.open(server.url("/clip.mp4"), 0, 0, 0, 1920, 1080);
        page.idle(10);
        assertNotSame(first, Page.field(exo, "player"));
        // "grande" builds it with 4000, the same figure vlc's open got.
        assertEquals(4000, Page.field(exo, "builtCache"));

        // "grande" waits 25 s for the first engine.
        page.player.open(server.silent(), 0, 0, 0, 1920, 1080);
        page.idle(10);
        // Exo is chosen and comes first, so the switch to vlc marks its 25 s wait.
        assertSwitch(25000, "engine vlc");
    }

    @Test public void hlsUrlTakesTheXtreamForms() {
        // A .ts address gains /live/ where it lacks one and .m3u8 in place of .ts, or gains .m3u8
        // when it has no extension. Port and query are kept, while movie and other paths pass
        // unchanged.
        assertEquals("http://h:8080/live/u/p/7.m3u8", NativePlayer.hlsUrl("http://h:8080/u/p/7.ts"));
        assertEquals("http://h/live/u/p/7.m3u8", NativePlayer.hlsUrl("http://h/live/u/p/7"));
        assertEquals("https://h/live/u/p/7.m3u8?t=1", NativePlayer.hlsUrl("https://h/u/p/7.ts?t=1"));
        assertEquals("http://h/movie/u/p/7.mp4", NativePlayer.hlsUrl("http://h/movie/u/p/7.mp4"));
        assertEquals("http://h/clip.mp4", NativePlayer.hlsUrl("http://h/clip.mp4"));
    }
}
