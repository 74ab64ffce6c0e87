/*
 * Stand-in for NewPipe Extractor's PrivateContentException, written for this project.
 */
package org.schabi.newpipe.extractor.exceptions;

/** The content is private. */
public class PrivateContentException extends ContentNotAvailableException {
    public PrivateContentException(String message) {
        super(message);
    }
}
