/*
 * Stands in for YouTube's site in this project's runs and tests: serves the catalog beside this file
 * (catalog.tsv: id, title, channel, status) over HTTPS on 127.0.0.1 with a TLS key made at start.
 * Run `java stubs/youtube/YouTubeStandIn.java <port|0> <workdir> [catalog]`; once serving it prints
 * `ready <baseUrl> <truststorePath> <truststorePassword>`. Answers are UTF-8 lines, fields split by tabs:
 * - GET /search?q=WORDS: `url title channel` for each video whose title or channel holds every word;
 * - GET /video/ID: `status S`, then for playable and live videos `title T`, `channel C`,
 *   `video url resolution width height codec videoonly|muxed` and `audio url kbit/s codec track`;
 *   an unknown ID is a 404;
 * - GET /media/ID/NAME: two minutes of a generated WAV (long enough to start 1 min 30 s in),
 *   whatever the name (Range is honoured).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The stand-in server. */
public class YouTubeStandIn {
    record Video(String id, String title, String channel, String status) {}

    static final Map<String, Video> CATALOG = new LinkedHashMap<>();
    static final byte[] WAV = wav();
    static String base;

    public static void main(String[] args) throws Exception {
        Path work = Files.createDirectories(Path.of(args[1]));
        Path catalog = args.length > 2 ? Path.of(args[2]) : Path.of(YouTubeStandIn.class
            .getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("catalog.tsv");
        for (String line : Files.readAllLines(catalog)) {
            String[] f = line.split("\t");
            if (!line.startsWith("#") && f.length == 4) CATALOG.put(f[0], new Video(f[0], f[1], f[2], f[3]));
        }

        String pw = UUID.randomUUID().toString().replace("-", "");
        Path key = work.resolve("standin-key.p12");
        Path cert = work.resolve("standin.cer");
        Path trust = work.resolve("standin-trust.p12");
        for (Path p : new Path[] {key, cert, trust}) Files.deleteIfExists(p);
        // The key is self-signed and made anew on each start, so clients can trust it only through
        // the printed truststore, unlike YouTube's site, whose certificate chains to a public
        // certificate authority.
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", key.toString(),
            "-storetype", "PKCS12", "-storepass", pw, "-keypass", pw);
        keytool("-exportcert", "-alias", "standin", "-keystore", key.toString(), "-storetype", "PKCS12",
            "-storepass", pw, "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.toString(),
            "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", pw);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(key)) {
            ks.load(in, pw.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
            new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/search", ex -> text(ex, 200, search(ex.getRequestURI().getRawQuery())));
        server.createContext("/video/", ex -> {
            Video v = CATALOG.get(ex.getRequestURI().getPath().substring("/video/".length()));
            if (v == null) text(ex, 404, "unknown video\n");
            else text(ex, 200, video(v));
        });
        server.createContext("/media/", YouTubeStandIn::media);
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("ready " + base + " " + trust.toAbsolutePath() + " " + pw);
        System.out.flush();
    }

    static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    static String search(String rawQuery) {
        String q = "";
        if (rawQuery != null) {
            for (String param : rawQuery.split("&")) {
                if (param.startsWith("q=")) q = URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8);
            }
        }
        StringBuilder out = new StringBuilder();
        for (Video v : CATALOG.values()) {
            String hay = (v.title() + " " + v.channel()).toLowerCase(Locale.ROOT);
            boolean all = true;
            // A video matches only if its lowercased title and channel together contain every
            // query word as a substring, and an empty query matches every video; YouTube's own
            // search ranks its results rather than filtering by exact words this way.
            for (String word : q.toLowerCase(Locale.ROOT).split("\\s+")) all &= hay.contains(word);
            if (all) {
                out.append("https://www.youtube.com/watch?v=").append(v.id()).append('\t')
                    .append(v.title()).append('\t').append(v.channel()).append('\n');
            }
        }
        return out.toString();
    }

    /** Restricted videos answer only their status. */
    static String video(Video v) {
        StringBuilder out = new StringBuilder("status\t" + v.status() + "\n");
        if (!v.status().equals("ok") && !v.status().equals("live")) return out.toString();
        out.append("title\t").append(v.title()).append("\nchannel\t").append(v.channel()).append('\n');
        String media = base + "/media/" + v.id() + "/";
        // Every playable or live video gets the same fixed list of streams, built from nothing but
        // its ID, whereas YouTube's site offers formats that differ from video to video.
        int[][] sizes = {{640, 360}, {854, 480}, {1280, 720}, {1920, 1080}};
        String[] codecs = {"avc1.64001F", "vp9", "av01.0.08M.08"};
        for (String codec : codecs) {
            for (int[] s : sizes) {
                String label = s[1] + (s[1] == 1080 ? "p60" : "p");
                out.append(String.join("\t", "video", media + "v" + s[1] + "-" + codec.split("\\.")[0], label,
                    "" + s[0], "" + s[1], codec, "videoonly")).append('\n');
            }
        }
        for (int[] s : new int[][] {sizes[0], sizes[2]}) {
            out.append(String.join("\t", "video", media + "m" + s[1] + "-avc1", s[1] + "p", "" + s[0], "" + s[1],
                "avc1.64001F", "muxed")).append('\n');
        }
        out.append("audio\t" + media + "a128-original\t128\tmp4a.40.2\tORIGINAL\n");
        out.append("audio\t" + media + "a48-original\t48\topus\tORIGINAL\n");
        out.append("audio\t" + media + "a160-dubbed\t160\topus\tDUBBED\n");
        // The one plain-http stream, never fetched: the best original track if HTTPS were not required.
        out.append("audio\t" + media.replace("https://", "http://") + "a256-original\t256\tmp4a.40.2\tORIGINAL\n");
        return out.toString();
    }

    static void text(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Serves WAV, or the part a `Range: bytes=FROM-[TO]` header asks for. */
    static void media(HttpExchange ex) throws IOException {
        // Every media URL gets the same generated WAV bytes, whatever codec, resolution or track
        // its name claims, unlike YouTube, which serves the encoded stream itself.
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = WAV.length - 1;
        if (range != null && range.startsWith("bytes=") && !range.startsWith("bytes=-")) {
            String[] p = range.substring(6).split("-", -1);
            from = Integer.parseInt(p[0].trim());
            if (p.length > 1 && !p[1].isBlank()) to = Math.min(to, Integer.parseInt(p[1].trim()));
        } else {
            range = null;
        }
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + WAV.length);
            ex.sendResponseHeaders(416, -1);
            ex.close();
            return;
        }
        if (range != null) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + WAV.length);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(range != null ? 206 : 200, head ? -1 : to - from + 1);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(WAV, from, to - from + 1);
        }
    }

    /** Two minutes of a 440 Hz sine: 16-bit PCM, mono, 8 kHz. */
    static byte[] wav() {
        int rate = 8000;
        int samples = rate * 120;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
            .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000));
        return b.array();
    }
}
