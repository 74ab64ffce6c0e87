/*
 * Stand-in for NewPipe Extractor's AgeRestrictedContentException, written for this project.
 */
package org.schabi.newpipe.extractor.exceptions;

/** The content needs a confirmed age. */
public class AgeRestrictedContentException extends ContentNotAvailableException {
    public AgeRestrictedContentException(String message) {
        super(message);
    }
}
