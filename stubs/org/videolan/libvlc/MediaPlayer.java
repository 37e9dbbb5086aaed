/*
 * Unlike libVLC, which decodes the stream and reports events as playback goes, this stub reads one
 * byte on a daemon thread. It then sends Buffering 100, Playing and the time from the :start-time
 * option, calling the listener straight away under this object's lock.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Stand-in for libVLC's MediaPlayer. It decodes nothing: play() opens the media's address on a
 * thread of its own and reads from it, then reports the events a player would, so the code that
 * drives libVLC runs on a JVM. Events of a media that was stopped or replaced are dropped.
 */
public class MediaPlayer {

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Opening = 1;
        public static final int Buffering = 2;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int EndReached = 6;
        public static final int EncounteredError = 7;
        public static final int TimeChanged = 8;
        public static final int LengthChanged = 9;
        public static final int Vout = 10;

        public final int type;
        private final long value;

        Event(int type, long value) {
            this.type = type;
            this.value = value;
        }

        public float getBuffering() {
            return value;
        }

        public long getTimeChanged() {
            return value;
        }

        public long getLengthChanged() {
            return value;
        }

        public int getVoutCount() {
            return (int) value;
        }
    }

    private final IVLCVout vout = new IVLCVout() {
        public void setVideoView(SurfaceView view) {
        }

        public void attachViews() {
            attached = true;
        }

        public void detachViews() {
            attached = false;
        }

        // Empty here; libVLC sizes its video output to these dimensions.
        public void setWindowSize(int width, int height) {
        }
    };

    private EventListener listener;
    private Media media;
    // Bumped by setMedia and stop; events carry the value they started under.
    private int generation;
    private boolean started, opened, playing;
    private volatile boolean attached;

    /**
     * The LibVLC argument is ignored here; libVLC's player is built on that instance.
     */
    public MediaPlayer(LibVLC libVlc) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public synchronized void setMedia(Media media) {
        generation++;
        started = opened = false;
        this.media = media;
    }

    public synchronized void play() {
        if (media == null) return;
        if (opened) {
            send(generation, Event.Playing, 0);
            return;
        }
        if (started) return;
        started = true;
        final int gen = generation;
        final Media m = media;
        send(gen, Event.Opening, 0);
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    read(m);
                } catch (IOException e) {
                    send(gen, Event.EncounteredError, 0);
                    return;
                }
                synchronized (MediaPlayer.this) {
                    if (gen != generation) return;
                    opened = true;
                    send(gen, Event.Buffering, 100);
                    send(gen, Event.Playing, 0);
                    long start = startMs(m);
                    if (start > 0) send(gen, Event.TimeChanged, start);
                    if (attached) send(gen, Event.Vout, 1);
                }
            }
        }, "libvlc-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** Opens the address and reads its first byte; an empty one fails like an unreadable one. */
    private static void read(Media m) throws IOException {
        URLConnection c = new URL(m.uri.toString()).openConnection();
        if (c instanceof HttpURLConnection && m.libVlc.userAgent != null)
            c.setRequestProperty("User-Agent", m.libVlc.userAgent);
        try (InputStream in = c.getInputStream()) {
            if (in.read() < 0) throw new IOException("empty media");
        }
    }

    private static long startMs(Media m) {
        for (String o : m.options)
            if (o.startsWith(":start-time="))
                return Math.round(Double.parseDouble(o.substring(12)) * 1000);
        return 0;
    }

    private synchronized void send(int gen, int type, long value) {
        if (gen != generation || listener == null) return;
        if (type == Event.Playing) playing = true;
        else if (type == Event.Paused || type == Event.Stopped || type == Event.EncounteredError)
            playing = false;
        listener.onEvent(new Event(type, value));
    }

    public synchronized void pause() {
        send(generation, Event.Paused, 0);
    }

    public synchronized void stop() {
        generation++;
        started = opened = false;
        send(generation, Event.Stopped, 0);
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized void setTime(long time) {
        send(generation, Event.TimeChanged, time);
    }

    /** Nothing is decoded, so the length is unknown. */
    public long getLength() {
        return 0;
    }

    /** Nothing is decoded, so no track is known. */
    public IMedia.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    public synchronized void release() {
        stop();
        listener = null;
    }
}
