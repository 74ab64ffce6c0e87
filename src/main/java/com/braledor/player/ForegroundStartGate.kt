/*
 * Keeps the playback service from being stopped between startForegroundService and its
 * startForeground, which Android requires to follow. A stop asked for in between is remembered and
 * answered once the service has entered the foreground. Called on the main thread only.
 */
package com.braledor.player

/** Decides whether the playback service may be stopped now. */
class ForegroundStartGate {

    /** Foreground starts the system accepted whose service has not entered the foreground yet. */
    private var pending = 0

    /** A stop asked for while a foreground start was pending. */
    private var stopAsked = false

    /** The service is started; a remembered stop no longer applies. */
    fun started() {
        stopAsked = false
    }

    /** A foreground start is about to be asked for; a remembered stop no longer applies. */
    fun foregroundRequested() {
        pending++
        stopAsked = false
    }

    /** The system refused the foreground start just asked for. */
    fun refused() {
        if (pending > 0) pending--
    }

    /** True when the service may be stopped now; otherwise the stop is remembered. */
    fun requestStop(): Boolean {
        if (pending > 0) stopAsked = true
        return pending == 0
    }

    /**
     * The service entered the foreground: true when a stop was asked for meanwhile, which it then
     * carries out itself. With another start still pending, the stop waits for that one.
     */
    fun enteredForeground(): Boolean {
        if (pending > 0) pending--
        val stop = pending == 0 && stopAsked
        if (stop) stopAsked = false
        return stop
    }
}
