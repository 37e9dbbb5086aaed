/*
 * Wraps an Android MediaPlayer behind the Backend interface: it opens a URL asynchronously and
 * passes preparation, buffering, rendering, size, completion and error events to the listener.
 * Each open stops any previous player and installs a new one in mp, and every callback compares
 * its player with mp so events from a replaced or stopped player are ignored. Position, duration
 * and playing state are cached in volatile fields that tick() refreshes, so the getters never
 * touch the player. Play and pause called before preparation only record the intent in want, which
 * onPrepared then applies.
 */
package br.com.obdetec.tv;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.util.HashMap;
import java.util.Map;

/** Android MediaPlayer backend, rendering on the shared SurfaceHolder. */
class MpBackend implements Backend {

    /** Supplies the shared SurfaceHolder to render on. */
    interface Holder { SurfaceHolder get(); }

    private final Context ctx;
    private final Holder holder;
    private final Backend.L listener;

    private MediaPlayer mp;            // null until open and after stop
    /**
     * Set only by the current player's onPrepared; play, pause, seek and tick do nothing until it
     * is true, since those MediaPlayer calls are invalid before preparation.
     */
    private boolean prepared;
    /**
     * Volatile so getters called from another thread see the latest values written by tick and the
     * callbacks.
     */
    private volatile long pos, dur;
    private volatile boolean playing;

    /**
     * Offset applied by seekTo once prepared; 0 or less starts from the beginning.
     */
    private long startMs;
    private boolean want = true;       // the user's play/pause intent (independent of `playing`)

    MpBackend(Context ctx, Holder holder, Backend.L listener) {
        this.ctx = ctx; this.holder = holder; this.listener = listener;
    }

    @Override public String name() { return "android"; }
    @Override public boolean fitsItself() { return false; }   // the video size is reported through the listener instead
    @Override public void window(int w, int h) {}             // no-op

    @Override
    public void open(String url, long startMs, boolean live, int cacheMs) {
        // Releasing the previous player and clearing mp first makes any of its late callbacks fail
        // the identity check.
        stop();
        prepared = false;
        // Opening always starts playback once prepared.
        want = true;
        this.startMs = startMs;
        pos = 0; dur = 0;

        MediaPlayer p = new MediaPlayer();
        mp = p;
        try {
            p.setAudioStreamType(AudioManager.STREAM_MUSIC);
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", NativePlayer.UA);
            // Live streams are played through their HLS URL.
            p.setDataSource(ctx, Uri.parse(live ? NativePlayer.hlsUrl(url) : url), headers);
            SurfaceHolder sh = holder.get();
            if (sh != null) p.setDisplay(sh);
            p.setScreenOnWhilePlaying(true);

            p.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer mp) {
                    // Drops events from a player that a later open replaced or that stop released.
                    if (mp != MpBackend.this.mp) return;
                    prepared = true;
                    // A failed seek is ignored so playback still starts from the beginning.
                    if (MpBackend.this.startMs > 0) try { mp.seekTo((int) MpBackend.this.startMs); } catch (Exception e) {}
                    if (want) mp.start();
                    // Mirrors want rather than assuming true, because pause() called during
                    // preparation only cleared want.
                    playing = want;
                    listener.ready();
                }
            });
            p.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (mp != MpBackend.this.mp) return false;
                    // The first rendered frame also clears the buffering state reported at open.
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) listener.buffering(true);
                    else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) listener.buffering(false);
                    else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) { listener.rendered(); listener.buffering(false); }
                    return false;
                }
            });
            p.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
                    if (mp != MpBackend.this.mp) return;
                    listener.size(w, h);
                }
            });
            p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    if (mp != MpBackend.this.mp) return;
                    playing = false;
                    listener.end();
                }
            });
            p.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Stale players also return true so their errors produce no completion
                    // callback.
                    if (mp != MpBackend.this.mp) return true;
                    playing = false;
                    // For example what=1 and extra=-1004 give "ANDROID_1_-1004".
                    listener.error("ANDROID_" + what + "_" + extra);
                    return true;   // handled: no completion follows
                }
            });
            // Cleared later by a BUFFERING_END or rendering-start info event, not by onPrepared.
            listener.buffering(true);
            // Asynchronous: the synchronous prepare() would block the caller.
            p.prepareAsync();
        } catch (Exception e) {
            // For example a failing setDataSource may report "ANDROID_OPEN IOException".
            listener.error("ANDROID_OPEN " + e.getClass().getSimpleName());
        }
    }

    /** Refreshes the cached position, duration and playing state. */
    void tick() {
        MediaPlayer p = mp;
        // Exceptions from the getters leave the previously cached values in place.
        if (p == null || !prepared) return;
        try { pos = p.getCurrentPosition(); dur = p.getDuration(); playing = p.isPlaying(); }
        catch (Exception e) {}
    }

    /** Re-binds the player's display to a (recreated) surface. */
    void surface(SurfaceHolder sh) {
        MediaPlayer p = mp;
        // Does nothing before open or after stop; the next open takes its surface from
        // holder.get().
        if (p != null) try { p.setDisplay(sh); } catch (Exception e) {}
    }

    @Override public void play() {
        // Before preparation only the intent is stored, and onPrepared starts playback.
        want = true;
        MediaPlayer p = mp;
        if (p != null && prepared) try { p.start(); } catch (Exception e) {}
    }

    @Override public void pause() {
        want = false;
        MediaPlayer p = mp;
        if (p != null && prepared) try { p.pause(); } catch (Exception e) {}
    }

    @Override public void seek(long ms) {
        MediaPlayer p = mp;
        // Negative targets clamp to the start, so seek(-500) seeks to 0.
        if (p != null && prepared) try { p.seekTo((int) Math.max(0, ms)); } catch (Exception e) {}
    }

    @Override public long pos() { return pos; }
    /**
     * A non-positive duration, as an unknown or live duration may be reported, reads as 0.
     */
    @Override public long dur() { return dur > 0 ? dur : 0; }
    @Override public boolean playing() { return playing; }

    @Override
    public void stop() {
        MediaPlayer p = mp;
        if (p == null) return;
        // Clearing mp before reset and release makes callbacks fired during teardown fail the
        // identity check.
        mp = null; prepared = false; playing = false;
        try { p.reset(); } catch (Exception e) {}
        try { p.release(); } catch (Exception e) {}
    }

    /**
     * The backend stays usable, since a later open creates a new player.
     */
    @Override public void release() { stop(); }
}
