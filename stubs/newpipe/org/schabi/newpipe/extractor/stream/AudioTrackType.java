/*
 * Stand-in for NewPipe Extractor's AudioTrackType, written for this project.
 */
package org.schabi.newpipe.extractor.stream;

/** What an audio track carries. */
public enum AudioTrackType {
    ORIGINAL,
    DUBBED,
    DESCRIPTIVE,
}
