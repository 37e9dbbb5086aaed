package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

/** Stand-in for libVLC's video output: the view that a player draws on. */
public interface IVLCVout {

    void setVideoView(SurfaceView view);

    void attachViews();

    void detachViews();

    void setWindowSize(int width, int height);
}
