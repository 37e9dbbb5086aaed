/*
 * Places a native video surface and a black cover view in the given FrameLayout, lines them up
 * with a rectangle that the page inside the WebView asks for, and reports player events back to
 * that page. Each JavaScript call posts its work to the main-thread Handler, and each backend
 * callback is posted there too, so playback state is changed on the UI thread. An open builds an
 * ordered chain of engine names, and begin() starts the engine at the current step. A start
 * timeout or an error moves on to the next engine, and a live stream that already became ready
 * gets two restarts first. layout() maps the page rectangle from a virtual stage, 1920x1080 by
 * default, into pixels and sizes the surface and the cover.
 */
package br.com.obdetec.tv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class NativePlayer implements SurfaceHolder.Callback {

    static final String UA = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 "
        + "(KHTML, like Gecko) Chrome Mobile Safari/537.36";

    private final Activity act;
    private final WebView web;
    private final SurfaceView surface;
    private final View cover;
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * One backend per engine name, created on first use and reused by later opens and retries
     * until release() clears it.
     */
    private final Map<String, Backend> made = new HashMap<>();

    private Backend cur;
    private String url;
    private boolean wantPlay;
    private boolean live;
    private String pref = "vlc";
    private String buffer = "normal";
    private boolean fill;
    private List<String> chain = new ArrayList<>();
    /**
     * Index into chain of the engine being tried; retries counts live restarts and is reset
     * whenever the step changes or a stream is opened or reopened.
     */
    private int step;
    private int token;
    private int retries;
    private long startMs;

    /**
     * The page's rectangle in stage coordinates (rx, ry, rw, rh) and the stage size (sw, sh); vw
     * and vh stay 0 until the backend reports a video size.
     */
    private double rx = 0, ry = 0, rw = 1920, rh = 1080;
    private double zoom = 1;
    private double sw = 1920, sh = 1080;
    private int vw, vh;

    /**
     * rendered controls the cover: while it is false, layout() shows the black cover over the box.
     */
    private boolean ready, rendered;
    private SurfaceHolder holder;

    /**
     * Groups: scheme and host, an optional "live/" prefix, two path segments, a numeric id with an
     * optional ".ts", and an optional query.
     */
    private static final Pattern XT = Pattern.compile(
        "^(https?://[^/]+)/(?:live/)?([^/?]+)/([^/?]+)/(\\d+)(?:\\.ts)?(\\?.*)?$");

    static String hlsUrl(String u) {
        Matcher m = XT.matcher(u);
        if (!m.matches()) return u;
        return m.group(1) + "/live/" + m.group(2) + "/" + m.group(3) + "/"
            + m.group(4) + ".m3u8" + (m.group(5) == null ? "" : m.group(5));
    }

    /**
     * Only the value is escaped with JSONObject.quote, so ev must be a plain word with no quotes;
     * if the page has not defined window.__ap, the script does nothing.
     */
    private void js(final String ev, final String val) {
        ui.post(new Runnable() {
            public void run() {
                web.evaluateJavascript("window.__ap&&window.__ap('" + ev + "',"
                    + JSONObject.quote(val == null ? "" : val) + ")", null);
            }
        });
    }

    NativePlayer(Activity act, FrameLayout root, WebView web) {
        this.act = act;
        this.web = web;

        surface = new SurfaceView(act);
        surface.getHolder().addCallback(this);
        // The surface starts at 1x1 so that its holder callbacks can fire before anything opens;
        // hide() shrinks it back to this size.
        root.addView(surface, new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.LEFT));

        cover = new View(act);
        cover.setBackgroundColor(Color.BLACK);
        cover.setVisibility(View.GONE);
        root.addView(cover, new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.LEFT));

        // Routes the volume keys to the music stream while this activity is in front.
        act.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        web.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int l, int t, int r, int b,
                                       int ol, int ot, int or, int ob) {
                // Re-runs layout only when the WebView's size or position actually changed, not on
                // every layout pass.
                if ((r - l) != (or - ol) || (b - t) != (ob - ot)
                        || l != ol || t != ot) layout();
            }
        });

        ui.post(tick);
    }

    /**
     * Polls an MpBackend every 250 ms and does nothing for other engines; the loop runs until
     * release() removes it.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            if (cur instanceof MpBackend) ((MpBackend) cur).tick();
            ui.postDelayed(this, 250);
        }
    };

    private static boolean hasExo() {
        try {
            // Both the backend class and the media3 player must load; any Throwable, such as a
            // missing class, counts as absent.
            Class.forName("br.com.obdetec.tv.ExoBackend");
            Class.forName("androidx.media3.exoplayer.ExoPlayer");
            return true;
        }
        catch (Throwable t) {
            return false;
        }
    }

    /**
     * The exo backend is created by reflection, so the app still loads when that class is absent.
     * A failure is logged and returns null without caching, so a later call tries again.
     */
    private Backend make(String name) {
        Backend old = made.get(name);
        if (old != null) return old;

        // The listener is built before its backend exists, so the array is filled in afterwards;
        // until then mine() is false and early events are dropped.
        final Backend[] self = new Backend[1];
        Backend.L l = listener(self);
        Backend b;
        try {
            if (name.equals("vlc"))
                b = new VlcBackend(act, surface, l);
            else if (name.equals("exo")) {
                Class<?> c = Class.forName("br.com.obdetec.tv.ExoBackend");
                b = (Backend) c.getConstructor(Context.class, SurfaceView.class,
                    Backend.L.class).newInstance(act, surface, l);
            }
            else
                b = new MpBackend(act, new MpBackend.Holder() {
                    // The holder is read on each call, because the surface can be created or
                    // destroyed after this backend is made.
                    public SurfaceHolder get() { return holder; }
                }, l);
        }
        catch (Throwable t) {
            Log.e("MaxPro", "motor " + name + " não abriu", t);
            return null;
        }
        self[0] = b;
        made.put(name, b);
        return b;
    }

    private Backend.L listener(final Backend[] self) {
        return new Backend.L() {
            // Drops events from a backend that has been replaced, and any event after close().
            private boolean mine() { return url != null && cur != null && cur == self[0]; }

            public void buffering(final boolean b) {
                ui.post(new Runnable() { public void run() {
                    if (mine()) js("buffering", b ? "1" : "0"); } });
            }
            public void ready() {
                ui.post(new Runnable() { public void run() {
                    if (mine()) onReady(); } });
            }
            public void rendered() {
                ui.post(new Runnable() { public void run() {
                    if (!mine()) return;
                    // The first frame is on screen, so the cover is removed and buffering is
                    // cleared.
                    rendered = true;
                    cover.setVisibility(View.GONE);
                    js("buffering", "0");
                } });
            }
            public void size(final int w, final int h) {
                ui.post(new Runnable() { public void run() {
                    if (!mine()) return;
                    vw = w; vh = h;
                    layout();
                } });
            }
            public void end() {
                ui.post(new Runnable() { public void run() {
                    if (mine()) onEnd(); } });
            }
            public void error(final String why) {
                ui.post(new Runnable() { public void run() {
                    if (mine()) onFail(why); } });
            }
        };
    }

    /**
     * With pref "exo" and exo available the order is exo, vlc, android; otherwise it is vlc, then
     * exo if available, then android, which is always the last fallback.
     */
    private List<String> order() {
        List<String> out = new ArrayList<>();
        boolean exo = hasExo();
        if (pref.equals("exo") && exo) { out.add("exo"); out.add("vlc"); }
        else { out.add("vlc"); if (exo) out.add("exo"); }
        out.add("android");
        return out;
    }

    /**
     * Cache in ms: "grande" gives 6000 for live and 4000 otherwise; "minimo" gives 300 for live
     * and 1500 otherwise; any other setting gives 1500.
     */
    private int cacheMs() {
        if (buffer.equals("grande")) return live ? 6000 : 4000;
        if (buffer.equals("minimo")) return live ? 300 : 1500;
        return 1500;
    }

    private final Runnable startTimeout = new Runnable() {
        public void run() {
            // Fires only if the engine never reported ready before its deadline.
            if (url == null || ready) return;
            next("tempo esgotado");
        }
    };

    /**
     * Needs a non-empty chain and a step within range, which open2 and next() keep.
     */
    private void begin() {
        ui.removeCallbacks(startTimeout);
        token++;
        final String name = chain.get(step);
        Backend b = make(name);
        if (b == null) { next("sem " + name); return; }

        // A retry on the same engine reuses that object and reopens it; only a different previous
        // engine is stopped.
        if (cur != null && cur != b) cur.stop();
        cur = b;
        ready = false;
        rendered = false;
        vw = vh = 0;
        // With rendered false and vw at 0, this shows the cover over the box until a frame
        // arrives.
        layout();

        try {
            cur.open(url, startMs, live, cacheMs());
        }
        catch (Throwable t) {
            next(name + " " + t.getClass().getSimpleName());
            return;
        }
        // The stream opens and is then paused at once if the page had paused it or the player is
        // suspended.
        if (!wantPlay || suspended) cur.pause();

        js("engine", name);

        // Deadline: 15000 ms, or 25000 ms with "grande", plus 5000 ms for any fallback engine; for
        // example "grande" at step 1 gives 30000 ms.
        int ms = buffer.equals("grande") ? 25000 : 15000;
        if (step != 0) ms += 5000;
        ui.postDelayed(startTimeout, ms);
    }

    private void next(String why) {
        if (url == null) return;
        // When the chain is used up the page gets one error, for example "PLAYER tempo esgotado",
        // and nothing further is tried.
        if (step + 1 < chain.size()) { step++; retries = 0; begin(); }
        else {
            ui.removeCallbacks(startTimeout);
            js("error", "PLAYER " + why);
        }
    }

    private void onReady() {
        if (url == null) return;
        ready = true;
        ui.removeCallbacks(startTimeout);
        // Some engines may never call rendered(), so the cover is removed 1500 ms after ready
        // anyway.
        ui.postDelayed(new Runnable() { public void run() {
            if (ready && !rendered) { rendered = true; cover.setVisibility(View.GONE); }
        } }, 1500);
        js("ready", "");
    }

    private void onFail(String why) {
        if (url == null) return;
        // A live stream that already played restarts the same engine from 0 up to two times, and
        // the third failure moves on. A failure before ready moves on at once.
        if (ready && live && retries < 2) { retries++; startMs = 0; begin(); return; }
        next(why);
    }

    private void onEnd() {
        if (url == null) return;
        // A live stream that ends is handled as a failure, so it restarts or falls back instead of
        // sending "end".
        if (live) { onFail("fim da transmissão"); return; }
        js("end", "");
    }

    /**
     * Set by suspend() and cleared by restore(); begin() reads it so that an engine opened
     * meanwhile stays paused.
     */
    private boolean suspended;

    private void layout() {
        if (url == null) { hide(); return; }
        int webWidth = web.getWidth(), webHeight = web.getHeight();
        View parent = (View) web.getParent();
        if (webWidth <= 0 || webHeight <= 0 || parent == null) {
            // The WebView has not been measured yet, so this tries again every 100 ms.
            ui.postDelayed(new Runnable() { public void run() { layout(); } }, 100);
            return;
        }

        // full means the rectangle covers the whole default stage. stage also needs a stage width
        // other than 1920, and then the box fills the parent view.
        boolean full = rx == 0 && ry == 0 && rw >= 1920 && rh >= 1080;
        boolean stage = full && sw != 1920;

        // Fits the stage into the WebView, centred. Example: a 1280x720 web view and a 1920x1080
        // stage give s of about 0.667; rect 960,540,960,540 becomes l=640, t=360, w=640, h=360.
        double s = Math.min(webWidth / sw, webHeight / sh);
        double ox = web.getLeft() + (webWidth - sw * s) / 2;
        double oy = web.getTop() + (webHeight - sh * s) / 2;
        double l = ox + rx * s, t = oy + ry * s;
        double w = Math.max(2, rw * s), h = Math.max(2, rh * s);
        if (stage) { l = 0; t = 0; w = parent.getWidth(); h = parent.getHeight(); }

        // The cover keeps the box from before the zoom, so the zoom only enlarges the surface.
        FrameLayout.LayoutParams cp = params(l, t, w, h);

        // Zoom applies only to live full-screen video, around the centre. For example, 1.5 on a
        // 1280x720 box gives 1920x1080 at -320,-180.
        if (live && zoom > 1 && full) {
            double cx = l + w / 2, cy = t + h / 2;
            w *= zoom; h *= zoom;
            l = cx - w / 2; t = cy - h / 2;
        }

        double left = l, top = t, width = w, height = h;
        if (stage && vw > 0 && vh > 0) {
            double vr = (double) vw / vh;
            // Stage mode sizes the surface to the video's aspect ratio: with fill set, the video
            // covers the box and is cropped; without it, it fits inside with bars. Example: box
            // 1920x1080, fill on, 4:3 video gives height 1440 and top -180.
            if ((w / h > vr) == fill) { double nh = w / vr; top = t + (h - nh) / 2; height = nh; }
            else { double nw = h * vr; left = l + (w - nw) / 2; width = nw; }
        }
        else if (cur != null && !cur.fitsItself() && vw > 0 && vh > 0) {
            // The engine does not scale the video itself, so the surface is letterboxed. A 640x360
            // box with a 4:3 video gives width 480 and left l+80.
            double vr = (double) vw / vh;
            if (w / h > vr) { width = h * vr; left = l + (w - width) / 2; }
            else { height = w / vr; top = t + (h - height) / 2; }
        }
        FrameLayout.LayoutParams p = params(left, top, width, height);
        surface.setLayoutParams(p);
        cover.setLayoutParams(cp);
        cover.setVisibility(rendered ? View.GONE : View.VISIBLE);
        // The engine is told the rounded pixel size that the surface actually got.
        if (cur != null) cur.window(p.width, p.height);
    }

    /**
     * Rounds to whole pixels; negative margins are kept, which lets a zoomed surface extend past
     * the edges.
     */
    private static FrameLayout.LayoutParams params(double l, double t, double w, double h) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            (int) Math.round(w), (int) Math.round(h), Gravity.TOP | Gravity.LEFT);
        lp.leftMargin = (int) Math.round(l);
        lp.topMargin = (int) Math.round(t);
        return lp;
    }

    /**
     * Only moves the views aside; it does not stop the engine.
     */
    private void hide() {
        surface.setLayoutParams(new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.LEFT));
        cover.setVisibility(View.GONE);
    }

    @JavascriptInterface
    public void setEngine(final String e) {
        // Any value other than "exo" selects vlc. The choice is read by order(), so it takes
        // effect on the next open and not on reopen().
        ui.post(new Runnable() { public void run() { pref = "exo".equals(e) ? "exo" : "vlc"; } });
    }

    @JavascriptInterface
    public void setBuffer(final String b) {
        ui.post(new Runnable() { public void run() {
            // Unknown values fall back to "normal"; the cache size and timeout use it from the
            // next begin().
            buffer = "grande".equals(b) || "minimo".equals(b) ? b : "normal"; } });
    }

    @JavascriptInterface
    public String engines() { return hasExo() ? "vlc,exo,android" : "vlc,android"; }

    /**
     * Reads cur directly on the calling thread instead of posting, as do the other getters that
     * return a value.
     */
    @JavascriptInterface
    public String engineName() { Backend c = cur; return c == null ? "" : c.name(); }

    @JavascriptInterface
    public void open(String u, double startSec, double x, double y, double w, double h) {
        // The start time is given in seconds and stored in ms; for example 12.5 becomes 12500.
        open2(u, startSec, x, y, w, h, false);
    }

    @JavascriptInterface
    public void openLive(String u, double x, double y, double w, double h) {
        open2(u, 0, x, y, w, h, true);
    }

    private void open2(final String u, final double startSec,
                       final double x, final double y, final double w, final double h,
                       final boolean isLive) {
        ui.post(new Runnable() { public void run() {
            // url is set before begin(), so the listener's mine() check accepts the new engine's
            // events.
            url = u;
            startMs = (long) (startSec * 1000);
            wantPlay = true;
            live = isLive;
            rx = x; ry = y; rw = w; rh = h;
            chain = order();
            step = 0; retries = 0;
            begin();
        } });
    }

    @JavascriptInterface
    public void setStage(final double w, final double h) {
        ui.post(new Runnable() { public void run() {
            // A width or height of 0 or less is ignored.
            if (w > 0 && h > 0) { sw = w; sh = h; layout(); }
        } });
    }

    @JavascriptInterface
    public void setFill(final boolean f) {
        ui.post(new Runnable() { public void run() { fill = f; layout(); } });
    }

    @JavascriptInterface
    public void setZoom(final double z) {
        ui.post(new Runnable() { public void run() {
            // Clamped to the range 1 to 1.5, so 2 becomes 1.5 and 0.5 becomes 1.
            zoom = Math.max(1, Math.min(1.5, z)); layout(); } });
    }

    @JavascriptInterface
    public void setRect(final double x, final double y, final double w, final double h) {
        ui.post(new Runnable() { public void run() {
            rx = x; ry = y; rw = w; rh = h; layout();
        } });
    }

    @JavascriptInterface
    public void play() {
        ui.post(new Runnable() { public void run() {
            // wantPlay is kept even when nothing is open, and begin() applies it on the next open.
            wantPlay = true;
            if (cur != null && url != null) cur.play();
        } });
    }

    @JavascriptInterface
    public void pause() {
        ui.post(new Runnable() { public void run() {
            wantPlay = false;
            if (cur != null && url != null) cur.pause();
        } });
    }

    @JavascriptInterface
    public void seek(final double sec) {
        ui.post(new Runnable() { public void run() {
            if (cur != null && url != null) cur.seek((long) (sec * 1000));
        } });
    }

    @JavascriptInterface
    public double position() { Backend c = cur; return c == null ? 0 : c.pos() / 1000.0; }

    /**
     * Live streams report a duration of 0; the engines' ms values are turned into seconds.
     */
    @JavascriptInterface
    public double duration() { Backend c = cur; return c == null || live ? 0 : c.dur() / 1000.0; }

    @JavascriptInterface
    public boolean isPlaying() { Backend c = cur; return c != null && c.playing(); }

    @JavascriptInterface
    public String info() {
        Backend c = cur;
        // JSON built by hand; width and height stay 0 until the engine reports a size.
        return "{\"width\":" + vw + ",\"height\":" + vh
            + ",\"engine\":\"" + (c == null ? "" : c.name()) + "\"}";
    }

    @JavascriptInterface
    public void reopen() {
        ui.post(new Runnable() { public void run() {
            if (url == null || chain.isEmpty()) return;
            // Restarts the current engine step from the beginning; it does not go back to the
            // first engine.
            startMs = 0; retries = 0; begin();
        } });
    }

    @JavascriptInterface
    public void close() {
        ui.post(new Runnable() { public void run() {
            // With url null, all pending listener events and timeouts are ignored; engines stay
            // cached in made for the next open.
            url = null;
            wantPlay = false;
            ui.removeCallbacks(startTimeout);
            token++;
            if (cur != null) cur.stop();
            hide();
        } });
    }

    void suspend() {
        suspended = true;
        // wantPlay is left as it is, so restore() resumes only if the page still wanted playback;
        // errors from pause are ignored.
        if (cur != null && url != null) try { cur.pause(); } catch (Exception e) {}
    }

    void restore() {
        suspended = false;
        if (cur != null && url != null && wantPlay) try { cur.play(); } catch (Exception e) {}
    }

    /**
     * Stops the tick loop and the start timeout, then releases every cached engine and ignores any
     * that fail.
     */
    void release() {
        url = null;
        ui.removeCallbacks(tick);
        ui.removeCallbacks(startTimeout);
        for (Backend b : made.values()) try { b.release(); } catch (Throwable t) {}
        made.clear();
        cur = null;
    }

    @Override public void surfaceCreated(SurfaceHolder h) {
        // The holder is stored for engines created later; an MpBackend that already exists is
        // given it directly.
        holder = h;
        if (cur instanceof MpBackend) ((MpBackend) cur).surface(h);
    }
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {
        holder = h;
        // Passes the new surface size to the active engine.
        if (cur != null && url != null) cur.window(w, hh);
    }
    @Override public void surfaceDestroyed(SurfaceHolder h) {
        holder = null;
        if (cur instanceof MpBackend) ((MpBackend) cur).surface(null);
    }
}
