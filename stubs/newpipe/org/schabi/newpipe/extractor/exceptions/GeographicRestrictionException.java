/*
 * Stand-in for NewPipe Extractor's GeographicRestrictionException, written for this project.
 */
package org.schabi.newpipe.extractor.exceptions;

/** The content is blocked in this region. */
public class GeographicRestrictionException extends ContentNotAvailableException {
    public GeographicRestrictionException(String message) {
        super(message);
    }
}
