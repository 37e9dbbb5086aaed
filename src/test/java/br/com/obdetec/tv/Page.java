package br.com.obdetec.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * MainActivity as its page sees it: the NativePlayer object registered on the WebView, the
 * events handed to window.__ap, and the main looper's time. Tests using it name Page.Web in
 * their shadows.
 */
class Page {

    /** Keeps every script and lets the WebView take its frame, as on a device. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();
        @RealObject private WebView real;

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
        }

        /** WebView hands its frame to a provider that Robolectric lacks: this keeps it. */
        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            boolean changed = left != real.getLeft() || top != real.getTop()
                || right != real.getRight() || bottom != real.getBottom();
            ReflectionHelpers.setField(real, "mLeft", left);
            ReflectionHelpers.setField(real, "mTop", top);
            ReflectionHelpers.setField(real, "mRight", right);
            ReflectionHelpers.setField(real, "mBottom", bottom);
            return changed;
        }
    }

    private static final Pattern EVENT = Pattern.compile("__ap\\('(\\w+)',\"(.*)\"\\)$");

    final ActivityController<MainActivity> activity;
    final WebView web;
    final NativePlayer player;
    final View surface, cover;

    Page() {
        MediaCodecUtil.clearDecoderInfoCache();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.get()
            .findViewById(android.R.id.content)).getChildAt(0);
        surface = root.getChildAt(0);
        cover = root.getChildAt(1);
        web = (WebView) root.getChildAt(2);
        player = (NativePlayer) shadowOf(web).getJavascriptInterface("NativePlayer");
    }

    /** The page's events in order, as "name value". */
    List<String> events() {
        List<String> out = new ArrayList<>();
        for (String s : ((Web) Shadow.extract(web)).scripts) {
            Matcher m = EVENT.matcher(s);
            if (m.find()) out.add((m.group(1) + " " + m.group(2)).trim());
        }
        return out;
    }

    int count(String event) {
        int n = 0;
        for (String e : events()) if (e.equals(event)) n++;
        return n;
    }

    /** Moves the main looper's clock on by ms, leaving the engines' threads real time to work. */
    void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
            try { Thread.sleep(1); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Idles until the page has had the event n times, for 60 s of looper time at the most. */
    void await(String event, int n) {
        for (int t = 0; t < 60000 && count(event) < n; t += 50) idle(50);
        assertTrue("no " + event + " x" + n + " in " + events(), count(event) >= n);
    }

    void await(String event) { await(event, 1); }

    void destroy() {
        activity.pause().stop().destroy();
    }

    /** Robolectric's MediaPlayer plays any address with this media info, as a device has it. */
    static void media(final ShadowMediaPlayer.MediaInfo info) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) { return info; }
        });
    }

    /** A private field of the app's own objects, for what no getter shows. */
    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** An engine that the player made, by name. */
    Object engine(String name) {
        return ((Map<?, ?>) field(player, "made")).get(name);
    }
}
