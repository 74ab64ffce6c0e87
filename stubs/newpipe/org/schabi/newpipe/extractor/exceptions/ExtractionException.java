/*
 * Stand-in for NewPipe Extractor's ExtractionException, written for this project.
 */
package org.schabi.newpipe.extractor.exceptions;

/** Reading content failed. */
public class ExtractionException extends Exception {
    public ExtractionException(String message) {
        super(message);
    }
}
