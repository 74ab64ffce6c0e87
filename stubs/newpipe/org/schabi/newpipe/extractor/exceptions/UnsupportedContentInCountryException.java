/*
 * Stand-in for NewPipe Extractor's UnsupportedContentInCountryException, written for this project.
 */
package org.schabi.newpipe.extractor.exceptions;

/** The content is not offered in this country. */
public class UnsupportedContentInCountryException extends ContentNotAvailableException {
    public UnsupportedContentInCountryException(String message) {
        super(message);
    }
}
