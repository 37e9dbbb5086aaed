/*
 * Runs the default vlc engine through the bridge, with no setEngine needed. One test plays,
 * pauses, seeks, plays and closes a served file, and one sends a 404 so that the next engine takes
 * over.
 */
package br.com.obdetec.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

/** The default engine on the libVLC stand-in. */
public class VlcBackendTest extends BridgeTest {

    @Test public void playsPausesSeeksAndStops() {
        page.player.open(server.url("/a.mp4"), 90.5, 0, 0, 1920, 1080);
        page.await("ready");
        assertEquals("engine vlc", page.events().get(0));
        assertTrue(page.player.isPlaying());
        // Exactly 90.5: the start second goes to vlc as its start time and comes back unchanged.
        assertEquals(90.5, page.player.position(), 0);
        // The first rendered frame takes the cover away.
        assertEquals(View.GONE, page.cover.getVisibility());
        page.player.pause();
        page.idle(10);
        assertFalse(page.player.isPlaying());
        page.player.seek(12);
        page.idle(10);
        // The seek time is reported back at once, so no tolerance is needed.
        assertEquals(12, page.player.position(), 0);
        page.player.play();
        page.idle(10);
        assertTrue(page.player.isPlaying());
        page.player.close();
        page.idle(10);
        assertFalse(page.player.isPlaying());
    }

    @Test public void anErrorHandsOverToTheNextEngine() {
        page.player.open(server.url("/none"), 0, 0, 0, 1920, 1080);
        // The 404 makes vlc's open fail, and exo follows with no ready in between.
        page.await("engine exo");
        assertEquals("engine vlc", page.events().get(0));
        assertFalse(page.events().contains("ready"));
    }
}
