/*
 * Runs AutoUpdater.checkAndStage against a local HttpServer that serves Modrinth and Hangar
 * version lists and jar files from the routes map. check builds a fresh UpdaterAPI for installed
 * version 1.0.0, Minecraft 1.21.4 and releases only, with both providers pointed at that server.
 * The staged jar lands in plugins/update next to a running jar file. The modrinth and hangar
 * helpers, through file for Modrinth, register each jar's route as a side effect while returning
 * its JSON, and they compute size and hash from the bytes served at that moment. A test therefore
 * only serves the version lists itself, and it can replace a route afterwards to serve different
 * bytes.
 */
package de.garberel.luckTAB.updaterapi;

import com.sun.net.httpserver.HttpServer;
import de.garberel.luckTAB.updaterapi.provider.HangarProvider;
import de.garberel.luckTAB.updaterapi.provider.ModrinthProvider;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The auto-update job against local stand-ins of the Modrinth and Hangar APIs. */
class AutoUpdaterTest {

    /**
     * Only requests carrying exactly this User-Agent get an answer. A provider or download that
     * omits it sees a 404.
     */
    private static final String UA = "Test/1.0";
    /**
     * This is the decoded path and query the Modrinth provider must request: project abc, five
     * loaders and game version 1.21.4. A request in any other order misses the route.
     */
    private static final String MODRINTH = "/modrinth/project/abc/version?loaders=[\"paper\",\"spigot\",\"bukkit\","
            + "\"purpur\",\"folia\"]&game_versions=[\"1.21.4\"]";
    /**
     * Project Dev/Tab on Hangar, asked for 25 versions from offset 0, filtered to Paper on 1.21.4.
     */
    private static final String HANGAR = "/hangar/projects/Dev/Tab/versions?limit=25&offset=0&platform=PAPER"
            + "&platformVersion=1.21.4";

    @TempDir
    Path dir;
    /** Answers by decoded path and query; anything else, or another user agent, gets a 404. */
    private final Map<String, byte[]> routes = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;
    private File ownJar;
    private File updateFolder;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system choose a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // getQuery returns the query already decoded, so the route keys are written with plain
            // brackets and quotes.
            byte[] body = UA.equals(exchange.getRequestHeaders().getFirst("User-Agent"))
                    ? routes.get(exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query)) : null;
            // A length of -1 sends the 404 with no body. A 200 declares the exact body length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ownJar = dir.resolve("plugins/LuckTAB.jar").toFile();
        Files.createDirectories(ownJar.getParentFile().toPath());
        Files.writeString(ownJar.toPath(), "running jar");
        // The update folder is not created here, so a successful checkAndStage must create it
        // itself.
        updateFolder = dir.resolve("plugins/update").toFile();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void stagesTheHighestReleaseOfAllProvidersAndKeepsIt() throws Exception {
        serve(MODRINTH, "[" + modrinth("1.1.0", "release", file("m.jar", "modrinth 1.1.0", true)) + "]");
        serve(HANGAR, "{\"result\":[" + hangar("1.0.5", "Release", "h1.jar", "hangar 1.0.5") + ","
                + hangar("1.2.0", "Release", "h2.jar", "hangar 1.2.0") + "]}");

        // Modrinth offers 1.1.0 and Hangar offers 1.0.5 and 1.2.0. The highest across both
        // providers is Hangar's 1.2.0, whose bytes must be staged exactly.
        AutoUpdater.Result result = check();
        assertEquals(AutoUpdater.Status.STAGED, result.status());
        assertEquals("1.2.0", result.version());
        // The Hangar channel Release counts as the accepted type release.
        assertArrayEquals(routes.get("/files/h2.jar"), Files.readAllBytes(staged()));

        // A second check finds 1.2.0 already in the update folder and reports ALREADY_STAGED
        // rather than downloading it again.
        assertEquals(AutoUpdater.Status.ALREADY_STAGED, check().status());
    }

    @Test
    void takesModrinthsPrimaryFile() throws Exception {
        // The non-primary sources.jar is listed first, so picking the first file would stage the
        // wrong jar. Hangar's empty result leaves Modrinth as the only source.
        serve(MODRINTH, "[" + modrinth("1.1.0", "release", file("sources.jar", "sources", false) + ","
                + file("main.jar", "main 1.1.0", true)) + "]");
        serve(HANGAR, "{\"result\":[]}");

        assertEquals(AutoUpdater.Status.STAGED, check().status());
        assertEquals("main 1.1.0", Files.readString(staged()));
    }

    @Test
    void failsWhenTheServedFileDoesNotMatchItsHash() throws Exception {
        serve(MODRINTH, "[" + modrinth("1.1.0", "release", file("m.jar", "genuine!", true)) + "]");
        serve(HANGAR, "{\"result\":[]}");
        // The hash was computed from "genuine!". Both strings are 8 bytes, so only the SHA-512
        // check can catch the swap.
        serve("/files/m.jar", "tampered"); // same size, other bytes

        assertEquals(AutoUpdater.Status.FAILED, check().status());
        assertFalse(Files.exists(staged()));
    }

    @Test
    void ignoresANewerBetaWhenOnlyReleasesCount() throws Exception {
        // The 2.0.0 betas on both providers are not accepted. The only release, 1.0.0, equals the
        // installed 1.0.0, so nothing is newer.
        serve(MODRINTH, "[" + modrinth("2.0.0", "beta", file("b.jar", "beta", true)) + ","
                + modrinth("1.0.0", "release", file("r.jar", "release", true)) + "]");
        serve(HANGAR, "{\"result\":[" + hangar("2.0.0", "Beta", "hb.jar", "beta") + "]}");

        assertEquals(AutoUpdater.Status.UP_TO_DATE, check().status());
    }

    @Test
    void versionsCompareTheirPartsAsNumbers() {
        // 10 is greater than 9 as numbers, although "2.10" sorts before "2.9" as text. The v
        // prefix is dropped.
        assertTrue(Versions.isNewer("v2.10", "2.9"));
        assertEquals(0, Versions.compare("3.0-BETA", "3.0"));
        assertEquals(0, Versions.compare("3.0", "3.0.0"));
    }

    private AutoUpdater.Result check() {
        UpdaterAPI api = UpdaterAPI.builder("1.0.0", UA)
                .addProvider(new ModrinthProvider("abc", UA, base + "/modrinth"))
                .addProvider(new HangarProvider("Dev", "Tab", UA, base + "/hangar"))
                .minecraftVersion("1.21.4").acceptedTypes(Set.of("release")).build();
        return new AutoUpdater(api, UA).checkAndStage(ownJar, updateFolder);
    }

    private Path staged() {
        // The staged jar takes the running jar's name, not the served file name such as h2.jar.
        return updateFolder.toPath().resolve("LuckTAB.jar");
    }

    private void serve(String route, String body) {
        // A second call with the same route replaces the body, which the hash mismatch test relies
        // on.
        routes.put(route, body.getBytes(StandardCharsets.UTF_8));
    }

    private static String modrinth(String number, String type, String files) {
        return "{\"version_number\":\"" + number + "\",\"version_type\":\"" + type + "\",\"files\":[" + files + "]}";
    }

    /** A Modrinth file entry; the jar is served at /files/{name}. */
    private String file(String name, String content, boolean primary) throws Exception {
        // The entry's size and SHA-512 come from these bytes, so they go stale if the route is
        // served again later.
        serve("/files/" + name, content);
        byte[] jar = routes.get("/files/" + name);
        return "{\"url\":\"" + base + "/files/" + name + "\",\"filename\":\"" + name + "\",\"size\":" + jar.length
                + ",\"primary\":" + primary + ",\"hashes\":{\"sha512\":\"" + hex("SHA-512", jar) + "\"}}";
    }

    /** A Hangar version entry; the jar is served at /files/{name}. */
    private String hangar(String version, String channel, String name, String content) throws Exception {
        serve("/files/" + name, content);
        byte[] jar = routes.get("/files/" + name);
        // The download sits under the PAPER platform, with a null externalUrl and the SHA-256 of
        // the served bytes.
        return "{\"name\":\"" + version + "\",\"channel\":{\"name\":\"" + channel + "\"},\"downloads\":{\"PAPER\":{"
                + "\"downloadUrl\":\"" + base + "/files/" + name + "\",\"externalUrl\":null,\"fileInfo\":{\"name\":\""
                + name + "\",\"sizeBytes\":" + jar.length + ",\"sha256Hash\":\"" + hex("SHA-256", jar) + "\"}}}}";
    }

    private static String hex(String algorithm, byte[] bytes) throws Exception {
        // HexFormat.of() writes lower-case hex digits.
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
    }
}
