/*
 * Stand-in for NewPipe Extractor's StreamType, written for this project.
 */
package org.schabi.newpipe.extractor.stream;

/** Whether a video is a recording or a live stream. */
public enum StreamType {
    VIDEO_STREAM,
    LIVE_STREAM,
}
