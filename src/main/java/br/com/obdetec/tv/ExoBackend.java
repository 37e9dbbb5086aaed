/*
 * Plays a URL through a Media3 ExoPlayer that draws onto the given SurfaceView, and turns player
 * callbacks into Backend listener events. open() builds the player only when none exists or the
 * cache budget changed, then loads and prepares the item; play, pause and seek do nothing while
 * the player is null. A main-looper task copies position, duration and playing state into volatile
 * fields every 250 ms, so pos(), dur() and playing() can lag by up to that interval. release()
 * stops that task and drops the player; a later open() rebuilds both.
 */
package br.com.obdetec.tv;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

/**
 * Motor Media3/ExoPlayer.
 */
public class ExoBackend implements Backend {

    private final Context ctx;
    private final SurfaceView surfaceView;
    private final L listener;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private ExoPlayer player;
    /**
     * Starts at -1, but build() compares it only when a player exists, so the first open() always
     * builds.
     */
    private int builtCache = -1;
    private boolean live;
    /**
     * Reset by each open() so ready() fires once per opened item, on its first STATE_READY.
     */
    private boolean readySent;

    /**
     * Volatile so reads from any thread see the latest values written by tick on the main thread.
     */
    private volatile long pos, dur;
    private volatile boolean playing;

    // Atualiza o cache de posicao/duracao/estado a cada 250ms
    private final Runnable tick = new Runnable() {
        public void run() {
            if (player != null) {
                try {
                    pos = player.getCurrentPosition();
                    long d = player.getDuration();
                    // An unknown or non-positive duration, as Media3 reports for unknown lengths,
                    // is stored as 0.
                    dur = (d <= 0) ? 0 : d;
                    playing = player.isPlaying();
                } catch (Exception e) {
                }
            }
            // Reschedules itself on the main looper even while there is no player. Only release()
            // removes it, and build() starts it again.
            ui.postDelayed(this, 250);
        }
    };

    public ExoBackend(Context context, SurfaceView surfaceView,
                      L listener) {
        this.ctx = context;
        this.surfaceView = surfaceView;
        this.listener = listener;
        // Polling starts before any player exists; until open() builds one, tick only reschedules
        // itself.
        ui.post(tick);
    }

    /**
     * Constroi (ou reconstroi) o ExoPlayer com o cache do canal. O LoadControl
     * guarda o orcamento de buffer no player, entao mudar o cache exige rebuild.
     */
    private void build(int cacheMs) {
        // Example: two opens with 3000 reuse the player; a later open with 5000 releases it and
        // builds a new one.
        if (player != null && builtCache == cacheMs) return;
        if (player != null) {
            try { player.release(); } catch (Exception e) { }
            player = null;
        }
        builtCache = cacheMs;
        // Removing before posting keeps a single tick chain, so rebuilding after release()
        // restarts polling without doubling it.
        ui.removeCallbacks(tick);
        ui.post(tick);

        // Worked numbers: cacheMs 3000 gives min buffer max(15000, 12000) = 15000, max 50000, 3000
        // ms before playback starts and 6000 ms after a rebuffer; cacheMs 5000 raises the min to
        // 20000.
        DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        Math.max(15000, cacheMs * 4),
                        50000,
                        cacheMs, cacheMs * 2)
                .build();

        // Redirects http:// -> https:// do provedor precisam ser seguidos.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(NativePlayer.UA)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(10000)
                .setReadTimeoutMs(15000);

        player = new ExoPlayer.Builder(ctx)
                .setLoadControl(lc)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(http))
                .build();
        player.setVideoSurfaceView(surfaceView);
        player.addListener(new Player.Listener() {
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING) {
                    listener.buffering(true);
                } else if (state == Player.STATE_READY) {
                    listener.buffering(false);
                    if (!readySent) {
                        readySent = true;
                        listener.ready();
                    }
                } else if (state == Player.STATE_ENDED) {
                    listener.end();
                }
            }

            public void onRenderedFirstFrame() {
                listener.rendered();
            }

            // Example: 720x576 with a pixel ratio of 1.4222 is reported as 1024x576.
            @Override
            public void onVideoSizeChanged(VideoSize s) {
                // largura corrigida pelo aspecto do pixel
                if (s.width > 0 && s.height > 0)
                    listener.size(Math.round(s.width * s.pixelWidthHeightRatio),
                            s.height);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Ficou atras da janela do vivo: volta para a posicao padrao
                if (error.errorCode
                        == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                        && player != null) {
                    // Recovers in place without telling the listener: the same item moves to its
                    // default position and is prepared again.
                    player.seekToDefaultPosition();
                    player.prepare();
                } else {
                    // The code reaches the listener as "EXO_" plus Media3's code name, e.g.
                    // EXO_ERROR_CODE_IO_NETWORK_CONNECTION_FAILED.
                    listener.error("EXO_" + error.getErrorCodeName());
                }
            }
        });
    }

    public String name() {
        return "exo";
    }

    public void open(String url, long resumeMs, boolean isLive, int cacheMs) {
        build(cacheMs);
        this.live = isLive;
        this.readySent = false;
        this.pos = 0;
        this.dur = 0;
        // no vivo pedimos HLS (ver NativePlayer.hlsUrl)
        String playUrl = isLive ? NativePlayer.hlsUrl(url) : url;
        MediaItem.Builder b = new MediaItem.Builder().setUri(Uri.parse(playUrl));
        // Any URL containing ".m3u8" anywhere, query included, is marked HLS; other URLs are left
        // to the factory's own detection.
        if (playUrl.contains(".m3u8"))
            b.setMimeType(MimeTypes.APPLICATION_M3U8);
        // Reattached on every open because stop() detaches the surface from the player.
        player.setVideoSurfaceView(surfaceView);
        // A resumeMs of 0 or less starts at the item's default position.
        if (resumeMs > 0) player.setMediaItem(b.build(), resumeMs);
        else player.setMediaItem(b.build());
        player.setPlayWhenReady(true);
        player.prepare();
    }

    public void play() {
        if (player != null) player.setPlayWhenReady(true);
    }

    public void pause() {
        if (player != null) player.setPlayWhenReady(false);
    }

    public void seek(long toMs) {
        if (player != null) player.seekTo(Math.max(0, toMs));
    }

    public long pos() {
        return pos;
    }

    public long dur() {
        return dur;
    }

    public boolean playing() {
        return playing;
    }

    public void stop() {
        // Cleared at once so playing() reads false before the next tick.
        playing = false;
        if (player == null) return;
        try {
            player.stop();
            player.clearMediaItems();
            // The player itself is kept, so the next open() with the same cache reuses it.
            player.clearVideoSurfaceView(surfaceView);
        } catch (Exception e) {
        }
    }

    public void release() {
        // Polling stops here and restarts only when a later open() builds a new player.
        ui.removeCallbacks(tick);
        if (player != null) {
            try { player.release(); } catch (Exception e) { }
            player = null;
        }
    }

    public boolean fitsItself() {
        return false;
    }

    /**
     * No-op: frames go to the SurfaceView passed in, so x and y are not used.
     */
    public void window(int x, int y) {
    }
}
