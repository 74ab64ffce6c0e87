/*
 * Stand-in for NewPipe Extractor's StreamExtractor, written for this project: asks the YouTube
 * stand-in's /video/ID, whose lines are `status<TAB>S`, `title<TAB>T`, `channel<TAB>C`,
 * `video<TAB>url<TAB>resolution<TAB>width<TAB>height<TAB>codec<TAB>videoonly|muxed` and
 * `audio<TAB>url<TAB>kbit/s<TAB>codec<TAB>track type or empty`, and turns a restricted status into
 * its exception.
 */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.schabi.newpipe.extractor.Extractor;
import org.schabi.newpipe.extractor.exceptions.AgeRestrictedContentException;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.GeographicRestrictionException;
import org.schabi.newpipe.extractor.exceptions.PaidContentException;
import org.schabi.newpipe.extractor.exceptions.PrivateContentException;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;
import org.schabi.newpipe.extractor.exceptions.SignInConfirmNotBotException;
import org.schabi.newpipe.extractor.exceptions.UnsupportedContentInCountryException;
import org.schabi.newpipe.extractor.exceptions.YoutubeMusicPremiumContentException;

/** Reads one video; call fetchPage() before the getters. */
public class StreamExtractor extends Extractor {
    private final String id;
    private String name;
    private StreamType streamType;
    private final List<VideoStream> videoStreams = new ArrayList<>();
    private final List<VideoStream> videoOnlyStreams = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();

    public StreamExtractor(String id) {
        this.id = id;
    }

    /**
     * A second call reads the page again and appends every stream once more, unlike NewPipe
     * Extractor, whose fetchPage() returns at once when the page has already been fetched.
     */
    @Override
    public void fetchPage() throws IOException, ExtractionException {
        String status = "";
        for (String[] f : get("/video/" + id)) {
            switch (f[0]) {
                case "status": status = f[1]; break;
                case "title": name = f[1]; break;
                case "video":
                    VideoStream v = new VideoStream(f[1], f[2], Integer.parseInt(f[3]),
                        Integer.parseInt(f[4]), f[5], f[6].equals("videoonly"));
                    (v.isVideoOnly() ? videoOnlyStreams : videoStreams).add(v);
                    break;
                case "audio":
                    audioStreams.add(new AudioStream(f[1], Integer.parseInt(f[2]), f[3],
                        f[4].isEmpty() ? null : AudioTrackType.valueOf(f[4])));
                    break;
                default: break;
            }
        }
        String what = "Video " + id + ": " + status;
        switch (status) {
            case "ok": streamType = StreamType.VIDEO_STREAM; break;
            case "live": streamType = StreamType.LIVE_STREAM; break;
            case "private": throw new PrivateContentException(what);
            case "age": throw new AgeRestrictedContentException(what);
            case "geo": throw new GeographicRestrictionException(what);
            case "country": throw new UnsupportedContentInCountryException(what);
            case "paid": throw new PaidContentException(what);
            case "premium": throw new YoutubeMusicPremiumContentException(what);
            case "bot": throw new SignInConfirmNotBotException(what);
            case "captcha": throw new ReCaptchaException(what);
            default: throw new ContentNotAvailableException(what);
        }
    }

    public String getName() {
        return name;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    /** Muxed streams: video with audio. */
    public List<VideoStream> getVideoStreams() {
        return videoStreams;
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoOnlyStreams;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }
}
