/*
 * Stand-in for NewPipe Extractor's SignInConfirmNotBotException, written for this project.
 */
package org.schabi.newpipe.extractor.exceptions;

/** The site asks to sign in to confirm this is not a bot. */
public class SignInConfirmNotBotException extends ExtractionException {
    public SignInConfirmNotBotException(String message) {
        super(message);
    }
}
