/*
 * Stand-in for NewPipe Extractor's Extractor, written for this project. It GETs from the YouTube
 * stand-in whose base URL is the system property youtube.standin; the answer is UTF-8 text, one
 * record a line, fields split by tabs.
 */
package org.schabi.newpipe.extractor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/** Loads its page from the stand-in in fetchPage(); the getters read what it loaded. */
public abstract class Extractor {
    public abstract void fetchPage() throws IOException, ExtractionException;

    /**
     * The answer's lines split at tabs. An unset property or an unreachable stand-in throws
     * IOException; a 404 means no such content.
     */
    protected static List<String[]> get(String path) throws IOException, ExtractionException {
        String base = System.getProperty("youtube.standin");
        if (base == null) throw new IOException("youtube.standin is not set");
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(10_000);
        try {
            int code = c.getResponseCode();
            if (code == 404) throw new ContentNotAvailableException("Not found: " + path);
            if (code != 200) throw new IOException("HTTP " + code + " for " + path);
            List<String[]> lines = new ArrayList<>();
            try (BufferedReader r = new BufferedReader(
                new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) {
                    if (!l.isEmpty()) lines.add(l.split("\t", -1));
                }
            }
            return lines;
        } finally {
            c.disconnect();
        }
    }
}
