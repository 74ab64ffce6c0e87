/*
 * Stand-in for NewPipe Extractor's PaidContentException, written for this project.
 */
package org.schabi.newpipe.extractor.exceptions;

/** The content must be bought. */
public class PaidContentException extends ContentNotAvailableException {
    public PaidContentException(String message) {
        super(message);
    }
}
