/*
 * Exercises two parts of Playlist: a builder that turns a "Feed" entry into its episodes by
 * fetching an RSS document over HTTP, and the navigation rules for advance, previous and shuffle.
 * The feed test serves a fixed RSS body from a local JDK HttpServer and counts requests, so it can
 * tell a fetch that happened from one that was skipped. The navigation test walks a three-track
 * list through each repeat mode, with the expected index checked after every step.
 */
package com.belletix.ringtonemobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belletix.ringtonemobilelegend.Playlist.AdvanceReason;
import com.belletix.ringtonemobilelegend.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Three items in feed order: two episodes with audio enclosures and, between them, one item
     * with no enclosure that must not become a track.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://host/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notes only</title><description>No audio</description></item>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://host/1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    @Test
    public void feedEntryExpandsIntoItsEpisodes() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, and the backlog of 0 takes the default; the
        // actual port is read back when base is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler counts every request that reaches it; paths outside /feed.xml never reach
        // it, and the server answers those with 404.
        server.createContext("/feed.xml", exchange -> {
            requests.incrementAndGet();
            byte[] body = RSS.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String[] types = {"Feed", "asset"};
            // Titles and descriptions are "" for the feed entry because the episodes bring their
            // own.
            Playlist list = new Playlist.PlaylistBuilder("id", "name").addTracks(
                    new String[]{base + "/feed.xml", "a4.ogg"}, new String[]{"", "A4"}, new String[]{"", ""}, types)
                    .build();
            // The feed entry is replaced by its 2 playable episodes in feed order, with the asset
            // after them: Episode 2, Episode 1, A4.
            assertEquals(3, list.size());
            AudioItem episode = list.getItem(0);
            assertEquals("Episode 2 Second http://host/2.mp3", episode.title + " " + episode.description + " " + episode.url);
            assertTrue(episode.isRemote() && !episode.source.isLiveStream());
            assertEquals("Episode 1", list.getItem(1).title);
            assertTrue(list.getItem(2).isAsset());

            // A builder cancelled from elsewhere fetches nothing; a feed that cannot be read gives no list.
            Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "name");
            // The cancel happens before addTracks, so the builder must skip the fetch and build an
            // empty list instead of null.
            cancelled.cancel();
            assertEquals(0, cancelled.addTracks(new String[]{base + "/feed.xml"}, null, null, types).build().size());
            // Still 1 request, the one from the first build, which proves the cancelled builder
            // never contacted the server.
            assertEquals(1, requests.get());
            // A feed that cannot be fetched makes build return null, not an empty list.
            assertNull(new Playlist.PlaylistBuilder("id", "name")
                    .addTracks(new String[]{base + "/missing.xml"}, null, null, types).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void advanceFollowsRepeatModeAndShuffleKeepsTheCurrentTrack() {
        Playlist list = new Playlist.PlaylistBuilder("id", "name").addTracks(new String[]{"c4.ogg", "e4.ogg", "g4.ogg"},
                new String[]{"C4", "E4", "G4"}, null, new String[]{"asset", "asset", "asset"}).build();
        // Starting at index 2, the last of three tracks, with the default repeat mode.
        list.setCurrentIndex(2);
        assertFalse("the list ends after its last track", list.advance(AdvanceReason.TRACK_ENDED));
        // A manual advance wraps around even though the track-ended advance above stopped at the
        // end.
        assertTrue(list.advance(AdvanceReason.MANUAL));
        assertEquals("next wraps to the first track", 0, list.getCurrentIndex());
        list.repeatMode = RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, an ended track stays at index 0, while a manual advance still moves on
        // to 1.
        assertTrue(list.advance(AdvanceReason.TRACK_ENDED));
        assertEquals("an ended track plays again", 0, list.getCurrentIndex());
        list.advance(AdvanceReason.MANUAL);
        assertEquals("next leaves a repeated track", 1, list.getCurrentIndex());
        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // ALL_TRACKS wraps from index 2 to 0 on TRACK_ENDED; previous from 0 then wraps back to 2.
        assertTrue(list.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals("previous wraps to the last track", 2, list.getCurrentIndex());

        list.setCurrentIndex(1);
        AudioItem current = list.getCurrentItem();
        // Shuffling with index 1 current must keep the same AudioItem current.
        list.shuffle();
        assertSame(current, list.getCurrentItem());
        HashSet<String> urls = new HashSet<String>();
        for (int i = 0; i < list.size(); i++) {
            urls.add(list.getItemUrl(i));
        }
        // Three distinct URLs after the shuffle show the items were reordered with none lost or
        // duplicated.
        assertEquals(3, urls.size());
    }
}
