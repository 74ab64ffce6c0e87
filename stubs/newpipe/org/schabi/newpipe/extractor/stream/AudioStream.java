/*
 * Stand-in for NewPipe Extractor's AudioStream, written for this project.
 */
package org.schabi.newpipe.extractor.stream;

/** An audio-only stream. */
public class AudioStream {
    private final String url;
    private final int averageBitrate;
    private final String codec;
    private final AudioTrackType audioTrackType;

    AudioStream(String url, int averageBitrate, String codec, AudioTrackType audioTrackType) {
        this.url = url;
        this.averageBitrate = averageBitrate;
        this.codec = codec;
        this.audioTrackType = audioTrackType;
    }

    public String getUrl() {
        return url;
    }

    /** In kbit/s. */
    public int getAverageBitrate() {
        return averageBitrate;
    }

    public String getCodec() {
        return codec;
    }

    /** May be null. */
    public AudioTrackType getAudioTrackType() {
        return audioTrackType;
    }
}
