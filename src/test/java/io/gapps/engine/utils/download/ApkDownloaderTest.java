/*
 * Checks two edge cases of ApkDownloader.download: a URL whose file name would lead out of the
 * target folder, and a body sent without a Content-Length. Each test uses its own temporary
 * folder, and the progress listener does nothing.
 */
package io.gapps.engine.utils.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloaderTest {

    @Test
    public void aNameThatLeavesTheFolderWritesNothingAndGivesNull() throws Exception {
        // The folder sits inside a parent, so a file written by escaping the folder would show up
        // beside it.
        File parent = Files.createTempDirectory("apk").toFile();
        File folder = new File(parent, "cache");
        folder.mkdir();

        // %2F encodes a slash, so the decoded last segment reads ../escaped.apk.
        File apk = new ApkDownloader(progress -> { }).download(folder, "http://localhost:1/..%2Fescaped.apk");

        assertNull(apk);
        // Nothing was written in the parent either.
        assertFalse(new File(parent, "escaped.apk").exists());
    }

    @Test
    public void aResponseWithoutALengthIsReadToItsEnd() throws Exception {
        byte[] apk = new byte[20_000];
        new Random(1).nextBytes(apk);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // A length of 0 makes the server send the body in chunks, with no Content-Length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(apk);
            // Closing the exchange ends the chunked body, which is the only end the reader can
            // detect.
            exchange.close();
        });
        server.start();
        try {
            File folder = Files.createTempDirectory("apk").toFile();
            File file = new ApkDownloader(progress -> { }).download(folder, "http://localhost:" + server.getAddress().getPort() + "/app.apk");

            // Every byte arrives, so the downloader reads until the stream ends instead of relying
            // on a length.
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        } finally {
            server.stop(0);
        }
    }
}
