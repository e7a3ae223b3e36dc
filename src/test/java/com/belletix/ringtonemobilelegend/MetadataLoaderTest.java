/*
 * Runs MetadataLoader, an AsyncTask, against a local HttpServer whose /7.html status code and body
 * are set before each call. load starts the loader on a stream url, waits up to 10 s for the
 * background work, and then idles the main looper so that the callbacks posted there run. It
 * returns whatever onLoaded received, while calls records the order of the callbacks.
 */
package com.belletix.ringtonemobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The live-stream status that the track-info jobs show: MetadataLoader reads a SHOUTcast 7.html page
 * (served here by the test) and reports failures with their codes before the empty status.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataLoaderTest {

    private HttpServer server;
    /**
     * Both fields are volatile because the test thread sets them and the server's handler thread
     * reads them.
     */
    private volatile int status;
    private volatile String body;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            // The stored body is encoded to fix the Content-Length sent with the status.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ShoutcastStatus load(int httpStatus, String html) throws Exception {
        status = httpStatus;
        body = html;
        // Clearing calls on each load means assertions see only that call's callbacks.
        calls.clear();
        // A one-element array lets the anonymous callback store the status it receives.
        final ShoutcastStatus[] loaded = new ShoutcastStatus[1];
        MetadataLoader loader = new MetadataLoader(new InfoCallback() {
            @Override
            public void onLoaded(ShoutcastStatus s) {
                calls.add("loaded");
                loaded[0] = s;
            }

            @Override
            public void onError(String html, int code) {
                calls.add("error " + code + " " + html);
            }
        });
        // The url names a stream path, but only /7.html is served on that host and port, so a
        // successful read shows the loader requests the status page there.
        loader.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
        // get returns once the background work ends. The callbacks run only after the following
        // idle.
        loader.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return loaded[0];
    }

    @Test
    public void readsStatusPage() throws Exception {
        // The six numbers map in order to current listeners, online status, peak, max, unique
        // listeners and bitrate. The title is everything after them, comma included.
        ShoutcastStatus s = load(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>7,1,15,100,5,128,Artist - Song, Live</body></html>");
        assertEquals(List.of("loaded"), calls);
        assertEquals("Artist - Song, Live", s.getStreamTitle());
        assertEquals(7, s.currentListeners);
        assertEquals(1, s.onlineStatus);
        assertEquals(15, s.peakListeners);
        assertEquals(100, s.maxListeners);
        assertEquals(5, s.uniqueListeners);
        assertEquals(128, s.bitrate);
    }

    @Test
    public void reportsErrorsThenEmptyStatus() throws Exception {
        // A page without status fields gives error -1 with the body. onLoaded then receives the
        // shared empty instance, which assertSame checks by identity.
        assertSame(ShoutcastStatus.empty(), load(200, "<html><body>Not a status page</body></html>"));
        assertEquals(List.of("error -1 <html><body>Not a status page</body></html>", "loaded"), calls);
        // A 404 answer gives error -3 with the body, again followed by the empty status.
        assertSame(ShoutcastStatus.empty(), load(404, "missing"));
        assertEquals(List.of("error -3 missing", "loaded"), calls);
    }
}
