/*
 * Stand-in for NewPipe Extractor's VideoStream, written for this project.
 */
package org.schabi.newpipe.extractor.stream;

/** A video stream, either video-only or muxed with audio. */
public class VideoStream {
    private final String url;
    private final String resolution;
    private final int width;
    private final int height;
    private final String codec;
    private final boolean videoOnly;

    VideoStream(String url, String resolution, int width, int height, String codec, boolean videoOnly) {
        this.url = url;
        this.resolution = resolution;
        this.width = width;
        this.height = height;
        this.codec = codec;
        this.videoOnly = videoOnly;
    }

    public String getUrl() {
        return url;
    }

    /** A label such as "720p" or "1080p60". */
    public String getResolution() {
        return resolution;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Such as "avc1.64001F", "vp9" or "av01.0.08M.08". */
    public String getCodec() {
        return codec;
    }

    public boolean isVideoOnly() {
        return videoOnly;
    }
}
