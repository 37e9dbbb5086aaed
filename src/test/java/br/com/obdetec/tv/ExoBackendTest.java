/*
 * Drives the ExoPlayer engine through the bridge, with setEngine("exo") in @Before making it the
 * first engine of each test; events are read back from the page. One test plays a 2 s clip to its
 * end and reopens it at a start second. One opens a live .ts address that the server answers as a
 * finished stream. One checks that a bad HTTP status both moves on to the next engine and reaches
 * a standalone ExoBackend's listener as a code.
 */
package br.com.obdetec.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** A video and a live stream on the real ExoPlayer. */
public class ExoBackendTest extends BridgeTest {

    /**
     * A good open, in order: the engine is named first, then buffering goes on and off, then
     * ready.
     */
    private static final List<String> OPENED =
        List.of("engine exo", "buffering 1", "buffering 0", "ready");

    @Before public void preferExo() { page.player.setEngine("exo"); }

    @Test public void opensAVideoToItsEnd() {
        // The four numbers after the start second are the video rectangle's left, top, width and
        // height in stage units, so 0,0 1920x1080 covers the whole stage.
        page.player.open(server.url("/clip.mp4"), 0, 0, 0, 1920, 1080);
        page.await("ready");
        assertEquals(OPENED, page.events());
        page.idle(1000);
        // The served clip is 2 s long, and duration() is in seconds.
        assertEquals(2.0, page.player.duration(), 0.05);
        assertTrue(page.player.position() > 0);
        page.await("end");

        // A start second resumes there.
        page.player.open(server.url("/clip.mp4"), 1.5, 0, 0, 1920, 1080);
        // Events pile up across opens in one Page, so this waits for the second ready.
        page.await("ready", 2);
        page.idle(250);
        assertTrue(page.player.position() >= 1.5);
    }

    @Test public void playsLiveAsHlsAndReopensTwiceBeforeTheNextEngine() {
        // openLive has no start second. The .ts address is rewritten to /live/user/pass/7.m3u8,
        // which the server answers with a one-segment playlist that ends.
        page.player.openLive(server.url("/user/pass/7.ts"), 0, 0, 1920, 1080);
        page.await("ready");
        page.idle(500);
        assertTrue(page.player.isPlaying());
        // A live stream reports a duration of 0.
        assertEquals(0, page.player.duration(), 0);
        // The stream ends after ready: two reopens on exo, then vlc.
        page.await("engine vlc");
        List<String> got = new ArrayList<>();
        // Buffering events depend on timing, so they are dropped before the order is compared.
        for (String e : page.events()) if (!e.startsWith("buffering")) got.add(e);
        assertEquals(List.of("engine exo", "ready", "engine exo", "ready", "engine exo", "ready",
            "engine vlc"), got.subList(0, got.indexOf("engine vlc") + 1));
    }

    @Test public void itsErrorCodeReachesTheFallbackAndAReleasedEngineOpensAgain() {
        // The server answers /none with 404.
        page.player.open(server.url("/none"), 0, 0, 0, 1920, 1080);
        // ExoPlayer retries a bad status a few times, well within the 15 s start timeout.
        page.idle(10000);
        // Exo comes first here, so its failure hands over to vlc.
        assertEquals(List.of("engine exo", "buffering 1", "engine vlc"), page.events().subList(0, 3));

        final List<String> errors = new ArrayList<>();
        ExoBackend exo = new ExoBackend(page.activity.get(), null, new Backend.L() {
            public void buffering(boolean on) {}
            public void ready() {}
            public void rendered() {}
            public void end() {}
            public void error(String code) { errors.add(code); }
            public void size(int w, int h) {}
        });
        exo.open(server.url("/none"), 0, false, 1500);
        page.idle(10000);
        exo.release();
        // Only one code arrives, even though ExoPlayer retried the request.
        assertEquals(List.of("EXO_ERROR_CODE_IO_BAD_HTTP_STATUS"), errors);

        // Released, it opens again and polls position and duration once more.
        exo.open(server.url("/clip.mp4"), 0, false, 1500);
        page.idle(1000);
        assertTrue(exo.pos() > 0);
        // dur() is in milliseconds, unlike the bridge's duration() in seconds.
        assertEquals(2000, exo.dur(), 50);
        exo.release();
    }
}
