/*
 * Checks that Audio539896, opened at its index in MainActivity.SCREENS, reuses the live stream it
 * queried last. A local HttpServer answers /7.html with a status line and counts each request. The
 * first track-info request for a live-stream row shows the status text. A second request for the
 * same row shows the title with the status hidden and adds no request. The server is stopped in
 * finally, so a failed assertion does not leave it running.
 */
package com.belletix.ringtonemobilelegend;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio539896's own variant, which the shared screen tests do not reach. */
@RunWith(RobolectricTestRunner.class)
public class Audio539896Test {

    private ScreenHost host;

    @After
    public void close() {
        host.close();
    }

    /** The screen keeps the stream it queried last: asking again shows the info without status and queries nothing. */
    @Test
    public void repeatedQueryOfTheSameStreamShowsNoStatus() throws Exception {
        AtomicInteger queries = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back through getAddress when
        // the track url is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            queries.incrementAndGet();
            // The page is encoded before sendResponseHeaders because its byte length becomes the
            // fixed Content-Length.
            byte[] page = "<html><body>3,1,9,50,4,64,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            host = new ScreenHost();
            host.open(Arrays.asList(MainActivity.SCREENS).indexOf("Audio539896"));
            int row = host.addTrack("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Radio",
                    AudioItem.Source.LIVE_STREAM);
            // Menu item 6 is used for the lookup, and the shoutcast_text view must be visible in
            // the first answer.
            host.contextItem(row, 6);
            View view = ScreenHost.latestDialog().findViewById(R.id.scrollview);
            assertEquals(View.VISIBLE, view.findViewById(R.id.shoutcast_text).getVisibility());
            // The first info dialog is closed with its positive button before the same row is
            // asked again.
            host.answer(DialogInterface.BUTTON_POSITIVE);
            host.contextItem(row, 6);
            view = ScreenHost.latestDialog().findViewById(R.id.scrollview);
            assertEquals("Radio", ScreenHost.text(view, R.id.title_text));
            assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
            // Across both lookups only one request reached /7.html.
            assertEquals(1, queries.get());
        } finally {
            server.stop(0);
        }
    }
}
