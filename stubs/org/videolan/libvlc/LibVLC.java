package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for libVLC's LibVLC, whose native libraries can't load on a JVM. It only keeps the
 * HTTP user agent that its media are opened with.
 */
public class LibVLC {

    String userAgent;

    public LibVLC(Context context, List<String> options) {
    }

    public void setUserAgent(String name, String http) {
        userAgent = http;
    }

    public void release() {
    }
}
