/*
 * Opening /none, which the server answers with 404, makes vlc and exo each fail, so NativePlayer
 * reaches its last engine. Robolectric's MediaPlayer then plays a 10 s media there. The tests
 * cover the start position and end, error codes, and stale callbacks after a reopen. They also
 * cover pause, play, seek, reopen and close, the layout of the surface and cover for rectangle,
 * stage, fill and zoom, and suspend and release.
 */
package br.com.obdetec.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Controls, layout and suspend, on the Android engine and of it: vlc and exo fail on an address
 * that nothing serves, and Robolectric's MediaPlayer plays it from the media info given here, as
 * a device would have the media.
 */
@Config(qualifiers = "w1280dp-h720dp-mdpi")
public class MpBackendTest extends BridgeTest {

    /**
     * Arguments are the duration in ms and a preparation delay of 0.
     */
    private final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);

    @Before public void giveTheMedia() { Page.media(info); }

    private void open(double startSec) {
        // The rectangle 480,270 960x540 in 1920x1080 stage units is a half-size box set in by a
        // quarter on each side.
        page.player.open(server.url("/none"), startSec, 480, 270, 960, 540);
        page.await("engine android");
    }

    private MediaPlayer mediaPlayer() {
        return (MediaPlayer) Page.field(page.engine("android"), "mp");
    }

    private void assertBox(View v, int left, int top, int width, int height) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
        // Compared as one string, so a failure shows all four values at once.
        assertEquals(left + "," + top + " " + width + "x" + height,
            p.leftMargin + "," + p.topMargin + " " + p.width + "x" + p.height);
    }

    @Test public void readyAtTheResumePositionThenTheEnd() {
        open(3);
        page.await("ready");
        page.idle(250);
        // Started at 3 s, the position after 250 ms is near 3, with the tolerance allowing for the
        // time already played.
        assertEquals(3, page.player.position(), 0.3);
        // The media info's 10000 ms, in seconds.
        assertEquals(10, page.player.duration(), 0);
        page.await("end");
    }

    @Test public void anErrorReachesThePageAsWhatAndExtra() {
        // At 500 ms the shadow reports what 1 (MEDIA_ERROR_UNKNOWN) with extra -1004
        // (MEDIA_ERROR_IO).
        info.scheduleErrorAtOffset(500, 1, -1004);
        open(0);
        // Android is the last engine, so its error goes to the page, coded as ANDROID_what_extra.
        page.await("error PLAYER ANDROID_1_-1004");
    }

    @Test public void ignoresTheCallbacksOfAReplacedPlayer() {
        open(0);
        page.await("ready");
        MediaPlayer old = mediaPlayer();
        MediaPlayer.OnCompletionListener done = shadowOf(old).getOnCompletionListener();
        page.player.reopen();
        page.await("ready", 2);
        // This fires the completion listener of the MediaPlayer that the reopen replaced; the
        // engine must drop it, so no end reaches the page.
        done.onCompletion(old);
        page.idle(100);
        assertFalse(page.events().contains("end"));
    }

    @Test public void controls() {
        // Preparing takes 1 s, so the pause below arrives while the media is still preparing.
        info.setPreparationDelay(1000);
        open(0);
        // A pause asked before ready stays in force once ready.
        page.player.pause();
        page.await("ready");
        page.idle(500);
        assertFalse(page.player.isPlaying());
        page.player.play();
        page.idle(300);
        assertTrue(page.player.isPlaying());
        page.player.seek(4);
        page.idle(300);
        assertEquals(4, page.player.position(), 0.3);
        // reopen restarts the same engine from 0.
        page.player.reopen();
        page.await("ready", 2);
        page.idle(300);
        // One "engine android" for the first open and one for the reopen.
        assertEquals(2, page.count("engine android"));
        assertTrue(page.player.position() < 1);
        int seen = page.events().size();
        page.player.close();
        // 30 s of looper time then pass without a single event, so neither a timeout nor an end
        // fires after close.
        page.idle(30000);
        assertBox(page.surface, 0, 0, 1, 1);
        assertEquals(View.GONE, page.cover.getVisibility());
        assertEquals(seen, page.events().size());
    }

    @Test public void laysTheVideoOutUnderThePageRectangle() throws Exception {
        open(0);
        page.await("ready");
        // Stage units scale into the 1280x720 WebView by 2/3.
        assertBox(page.surface, 320, 180, 640, 360);
        assertBox(page.cover, 320, 180, 640, 360);
        assertEquals(View.VISIBLE, page.cover.getVisibility());
        // The cover is hidden within 1.5 s of ready.
        page.idle(1500);
        assertEquals(View.GONE, page.cover.getVisibility());

        // A 4:3 video fits inside the rectangle.
        MediaPlayer mp = mediaPlayer();
        ((MediaPlayer.OnVideoSizeChangedListener) Page.field(mp, "mOnVideoSizeChangedListener"))
            .onVideoSizeChanged(mp, 640, 480);
        page.idle(10);
        // A 640x480 video fitted into 640x360 is limited by height: its width is 360*4/3 = 480,
        // centred at 320 + (640-480)/2 = 400. The cover keeps the whole rectangle.
        assertBox(page.surface, 400, 180, 480, 360);
        assertBox(page.cover, 320, 180, 640, 360);
        // info() reports the size that the video last gave.
        assertEquals(640, new JSONObject(page.player.info()).getInt("width"));

        // Stage mode fits in the whole parent, or fills it cropped.
        page.player.setRect(0, 0, 1920, 1080);
        page.player.setStage(1280, 720);
        page.idle(10);
        // The rectangle now covers a 1280x720 stage, so units equal pixels. The 4:3 video fits 720
        // high and 960 wide, centred at (1280-960)/2 = 160.
        assertBox(page.surface, 160, 0, 960, 720);
        page.player.setFill(true);
        page.idle(10);
        // Fill covers the width instead: 1280 wide and 1280*3/4 = 960 high, centred at (720-960)/2
        // = -120.
        assertBox(page.surface, 0, -120, 1280, 960);

        // Zoom grows full-screen live only.
        page.player.setStage(1920, 1080);
        page.player.setZoom(1.5);
        page.idle(10);
        // On this non-live media the 1.5 zoom changes nothing, and the box is the 4:3 fit again.
        assertBox(page.surface, 160, 0, 960, 720);
        page.player.openLive(server.url("/none"), 0, 0, 1920, 1080);
        page.await("engine android", 2);
        // Live at full screen with zoom 1.5, 1280x720 grows to 1920x1080, centred at -320,-180;
        // the cover keeps the unzoomed 1280x720.
        assertBox(page.surface, -320, -180, 1920, 1080);
        assertBox(page.cover, 0, 0, 1280, 720);
    }

    @Test public void resumesOnlyWhatThePageWantedAndReleasesEveryEngine() {
        open(0);
        page.await("ready");
        page.player.pause();
        page.activity.pause().resume();
        page.idle(300);
        // The page had paused before the activity paused, so the resume leaves it paused.
        assertFalse(page.player.isPlaying());

        MediaPlayer mp = mediaPlayer();
        Object exo = page.engine("exo");
        page.activity.pause().stop().destroy();
        // Destroying the activity releases every engine made, not only the current one: the
        // MediaPlayer reaches END and exo's player field is cleared.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertNull(Page.field(exo, "player"));
        assertEquals("", page.player.engineName());
        // A fresh Page, so that @After does not destroy this activity twice.
        page = new Page();
    }
}
