/*
 * Starts the YouTube stand-in of stubs/youtube once per test JVM and points the extractor
 * replacement and the JVM's trust store at it, before anything opens a TLS connection.
 */
package com.braledor

import java.io.File

object StandIn {
    /**
     * The stand-in's base URL, e.g. https://127.0.0.1:41234. Kept in a system property, so test class
     * loaders share one stand-in, whose key the JVM's trust store took first.
     */
    val url: String by lazy { System.getProperty("standin.url") ?: start().also { System.setProperty("standin.url", it) } }

    private fun start(): String {
        val work = File("target/standin").apply { mkdirs() }
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "stubs/youtube/YouTubeStandIn.java", "0", work.path,
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val ready = process.inputStream.bufferedReader().readLine()?.split(' ')
            ?: error("the stand-in did not start")
        System.setProperty("javax.net.ssl.trustStore", ready[2])
        System.setProperty("javax.net.ssl.trustStorePassword", ready[3])
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("youtube.standin", ready[1])
        return ready[1]
    }

    fun watch(id: String) = "https://www.youtube.com/watch?v=$id".also { url }

    /** Runs [block] with the stand-in out of reach, as if it were stopped. */
    fun <T> stopped(block: () -> T): T {
        System.setProperty("youtube.standin", "https://127.0.0.1:1")
        return try { block() } finally { System.setProperty("youtube.standin", url) }
    }
}
