/*
 * Stand-in for NewPipe Extractor's ServiceList, written for this project: the one service it uses.
 */
package org.schabi.newpipe.extractor;

/** Holds the YouTube service, which talks to the YouTube stand-in. */
public final class ServiceList {
    public static final StreamingService YouTube = new StreamingService();

    private ServiceList() {
    }
}
