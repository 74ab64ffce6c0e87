/*
 * Stand-in for NewPipe Extractor's YoutubeMusicPremiumContentException, written for this project.
 */
package org.schabi.newpipe.extractor.exceptions;

/** The content needs a YouTube Music Premium subscription. */
public class YoutubeMusicPremiumContentException extends ContentNotAvailableException {
    public YoutubeMusicPremiumContentException(String message) {
        super(message);
    }
}
