/*
 * Stand-in for NewPipe Extractor's ReCaptchaException, written for this project.
 */
package org.schabi.newpipe.extractor.exceptions;

/** The site asks for a captcha. */
public class ReCaptchaException extends ExtractionException {
    public ReCaptchaException(String message) {
        super(message);
    }
}
