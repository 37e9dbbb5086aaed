package org.videolan.libvlc.interfaces;

/** Stand-in for libVLC's IMedia: the video track's description. */
public interface IMedia {

    class VideoTrack {
        public int width;
        public int height;
        public int sarNum;
        public int sarDen;
    }
}
