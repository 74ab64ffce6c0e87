/*
 * Stand-in for NewPipe Extractor's ContentNotAvailableException, written for this project.
 */
package org.schabi.newpipe.extractor.exceptions;

/** The content does not exist or cannot be shown. */
public class ContentNotAvailableException extends ExtractionException {
    public ContentNotAvailableException(String message) {
        super(message);
    }
}
