/*
 * Plays a URL through libVLC into a SurfaceView and turns the player's events into calls on the
 * Backend.L listener. open attaches the video output once, resets the per-stream state and starts
 * a new Media. The event listener then updates the position, duration and playing fields that pos,
 * dur and playing read, and reports buffering, ready once per stream, end, errors, first render
 * and video size. window records the surface size, which is applied at once if attached or later
 * by open. stop detaches the views so the next open re-attaches them, and release frees the player
 * before the library.
 */
package br.com.obdetec.tv;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Playback engine on libVLC: video and audio on a {@link SurfaceView} (no OpenGL).
 * <p>Callbacks are delivered to the listener directly from libVLC's event listener.
 */
class VlcBackend implements Backend {

    private final SurfaceView surfaceView;
    private final Backend.L listener;
    private final LibVLC libVlc;
    private final MediaPlayer mediaPlayer;

    /**
     * True between open's attach and stop's detach, so repeated open calls attach the views only
     * once.
     */
    private boolean attached;
    /**
     * Limits listener.ready to the first Playing event of each stream, so a resume after pause
     * does not report ready again.
     */
    private boolean readySent;
    private volatile boolean sizeSent;
    private volatile long duration;
    private volatile long position;
    private volatile boolean playing;
    /**
     * Last size given to window, kept so open can apply it when it attaches the views.
     */
    private int windowWidth;
    private int windowHeight;

    VlcBackend(Context context, SurfaceView surfaceView, Backend.L listener) {
        this.surfaceView = surfaceView;
        this.listener = listener;

        // Options passed at LibVLC creation, so they apply to every stream this instance plays.
        ArrayList<String> opts = new ArrayList<>();
        opts.add("--http-reconnect");
        opts.add("--avcodec-skiploopfilter=1");
        opts.add("--audio-time-stretch");
        opts.add("--no-sub-autodetect-file");
        libVlc = new LibVLC(context, opts);
        // HTTP user agent used for the streams.
        libVlc.setUserAgent("Seu App", NativePlayer.UA);

        mediaPlayer = new MediaPlayer(libVlc);
        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                switch (event.type) {
                    case MediaPlayer.Event.LengthChanged:
                        duration = event.getLengthChanged();
                        break;
                    case MediaPlayer.Event.Opening:
                        listener.buffering(true);
                        break;
                    case MediaPlayer.Event.Buffering:
                        // The value is a percentage: 42.0 reports buffering(true), and 100.0
                        // reports buffering(false).
                        listener.buffering(event.getBuffering() < 100f);
                        break;
                    case MediaPlayer.Event.Playing:
                        playing = true;
                        if (!readySent) {
                            readySent = true;
                            listener.ready();
                        }
                        break;
                    case MediaPlayer.Event.Paused:
                        playing = false;
                        break;
                    case MediaPlayer.Event.EndReached:
                        playing = false;
                        listener.end();
                        break;
                    case MediaPlayer.Event.EncounteredError:
                        playing = false;
                        listener.error("VLC");
                        break;
                    case MediaPlayer.Event.TimeChanged:
                        position = event.getTimeChanged();
                        // Retries the size on each tick until the video track reports non-zero
                        // dimensions.
                        if (!sizeSent) sendSize();
                        // Falls back to polling the length when no LengthChanged event gave a
                        // positive value.
                        if (duration <= 0) {
                            try {
                                long len = mediaPlayer.getLength();
                                if (len > 0) duration = len;
                            } catch (Throwable ignored) {
                            }
                        }
                        break;
                    case MediaPlayer.Event.Vout:
                        // A count of zero means the outputs went away, so render and size are
                        // reported only when one exists.
                        if (event.getVoutCount() > 0) {
                            listener.rendered();
                            sendSize();
                        }
                        break;
                    default:
                }
            }
        });
    }

    private void sendSize() {
        try {
            IMedia.VideoTrack t = mediaPlayer.getCurrentVideoTrack();
            if (t != null && t.width > 0 && t.height > 0) {
                sizeSent = true;
                int w = t.width;
                // Applies the sample aspect ratio to the width. For example, 720 wide with a ratio
                // of 16/15 gives round(768.0) = 768.
                if (t.sarNum > 0 && t.sarDen > 0) w = Math.round((float) w * t.sarNum / t.sarDen);
                listener.size(w, t.height);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public String name() {
        return "vlc";
    }

    @Override
    public void open(String url, long startPositionMs, boolean isLive, int bufferMs) {
        if (!attached) {
            IVLCVout vout = mediaPlayer.getVLCVout();
            vout.setVideoView(surfaceView);
            vout.attachViews();
            attached = true;
            if (windowWidth > 0) vout.setWindowSize(windowWidth, windowHeight);
        }
        // Reset the per-stream callback flags
        readySent = false;
        sizeSent = false;
        playing = false;
        position = 0;
        duration = 0;

        Media media = new Media(libVlc, Uri.parse(url));
        media.setHWDecoderEnabled(true, false);
        media.addOption(":network-caching=" + bufferMs);
        if (startPositionMs > 0) {
            // The option takes seconds, so 90500 ms becomes ":start-time=90.5".
            media.addOption(":start-time=" + (startPositionMs / 1000.0));
        }
        mediaPlayer.setMedia(media);
        // The player has already taken the media through setMedia, so this local reference is
        // released here.
        media.release();
        mediaPlayer.play();
    }

    @Override
    public void play() {
        mediaPlayer.play();
    }

    @Override
    public void pause() {
        // Calls pause only while playing, so a paused or stopped player is left as it is.
        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    @Override
    public void seek(long positionMs) {
        // Negative targets clamp to 0. Position is set at once so pos() shows the target before
        // the next TimeChanged event.
        mediaPlayer.setTime(Math.max(0, positionMs));
        position = Math.max(0, positionMs);
    }

    @Override
    public long pos() {
        return position;
    }

    @Override
    public long dur() {
        return duration;
    }

    @Override
    public boolean playing() {
        return playing;
    }

    @Override
    public void window(int width, int height) {
        this.windowWidth = width;
        this.windowHeight = height;
        // Before attach the size is only stored, and open applies it later.
        if (attached) {
            mediaPlayer.getVLCVout().setWindowSize(width, height);
        }
    }

    @Override
    public void stop() {
        playing = false;
        // Stop failures are ignored so the views are still detached and the flag is cleared for
        // the next open.
        try {
            mediaPlayer.stop();
        } catch (Exception ignored) {
        }
        if (attached) {
            try {
                mediaPlayer.getVLCVout().detachViews();
            } catch (Exception ignored) {
            }
            attached = false;
        }
    }

    @Override
    public void release() {
        // The player is released before the LibVLC instance it was created from.
        stop();
        try {
            mediaPlayer.release();
        } catch (Exception ignored) {
        }
        try {
            libVlc.release();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean fitsItself() {
        return true; // libVLC already scales by the SurfaceView window (setWindowSize)
    }
}
