/*
 * Holds an ordered list of AudioItems and a current index that previous, advance and shuffle move;
 * shuffling reorders the list itself, so an index holds only for the current order.
 * PlaylistBuilder collects tracks from string arrays or podcast RSS, numbering them by position,
 * and build() copies them with metadata and modes into a new Playlist. PlaylistFile stores a list
 * as JSON and rebuilds it through a builder on load. Builder and file keep their progress in
 * volatile fields, so another thread can cancel them while the worker thread is busy.
 */
package com.belletix.ringtonemobilelegend;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and shuffle and repeat modes. A screen builds it from its four
 * parallel track arrays (files, titles, descriptions, types); a playlist manager builds it on its worker thread,
 * expanding podcast feeds, and stores it as a JSON file.
 * <p>
 * Track types, read case-insensitively: "asset" (a packaged file under {@link #folder}), "remote" (an http file),
 * "stream" (a live stream) and "feed" (a podcast feed whose episodes become remote tracks). Any other type counts as
 * an asset when its file has no scheme, else as remote.
 */
public class Playlist {

    /**
     * OFF ends the list on TRACK_ENDED at the last track, ONE_TRACK replays the current track on
     * TRACK_ENDED, and ALL_TRACKS wraps to the first.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE reorders the list in build() and again each time advance() wraps past the end.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How a list is made: the screens build theirs automatically from their arrays. */
    public enum PlaylistCreateMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track. TRACK_ENDED: a track played to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The asset folder of every list (src/main/assets/tones). */
    static final String ASSET_FOLDER = "tones";
    /**
     * One generator shared by all lists, for shuffle() and for the reshuffle in advance().
     */
    private static final Random RANDOM = new Random();

    /**
     * A null id makes isSameAs false, even against the same list.
     */
    public String id;
    /** Compared by {@link #isSameAs} only when both lists have one. */
    public String key;
    /** Set by the builder; assets are opened at folder + "/" + url. */
    public String folder;
    public String name;
    public String description, url, author, image, category, album;
    public String version, wire, visitor, etag;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The play order; shuffling reorders this list in place, so positions, not ids, decide what
     * plays next.
     */
    private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 before any track is chosen; setCurrentIndex stores any value, and getCurrentItem then
     * returns null for one out of range.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * True when an entry of the arrays needs a network fetch (a podcast feed); such a list is built by the playlist
     * manager. Note the order: types, then files.
     */
    public static boolean isExpandable(Context c, int trackTypesArrayId, int trackFilesArrayId) {
        Resources res = c.getResources();
        // The loop runs over the types array; a type without a matching file gets "" from at() and
        // is not a feed.
        String[] types = res.getStringArray(trackTypesArrayId);
        String[] files = res.getStringArray(trackFilesArrayId);
        for (int i = 0; i < types.length; i++) {
            if (isFeed(types[i], at(files, i))) {
                return true;
            }
        }
        return false;
    }

    /** Called before the service's list is compared with a new one; the lists need no preparation. */
    public static void prepare() {
    }

    private static boolean isFeed(String type, String file) {
        // Locale.US keeps the lower-casing independent of the device language. A "feed" entry
        // whose file is not http or https is no feed; sourceOf then classes it as remote if it has
        // "://", else as an asset.
        String f = file.toLowerCase(Locale.US);
        return "feed".equalsIgnoreCase(type.trim()) && (f.startsWith("http://") || f.startsWith("https://"));
    }

    private static AudioItem.Source sourceOf(String type, String file) {
        String t = type.trim();
        if ("asset".equalsIgnoreCase(t)) return AudioItem.Source.ASSET;
        if ("remote".equalsIgnoreCase(t)) return AudioItem.Source.REMOTE;
        if ("stream".equalsIgnoreCase(t)) return AudioItem.Source.LIVE_STREAM;
        return file.contains("://") ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET;
    }

    private static String at(String[] array, int i) {
        // Gives "" for a null or short array, so the titles, descriptions and types arrays may be
        // shorter than files.
        return array != null && i < array.length ? array[i] : "";
    }

    /** The same playlist: same id, and the same key when both have one. */
    public boolean isSameAs(Playlist other) {
        // Example: equal ids with keys "a" and null match; equal ids with keys "a" and "b" do not.
        return other != null && id != null && id.equals(other.id)
                && (key == null || other.key == null || key.equals(other.key));
    }

    /** The same playlist with the same tracks in the same order, so its index can be trusted. */
    public boolean isEqualTo(Object other) {
        // Takes Object but is not equals(), so collections do not use it; a non-Playlist argument
        // gives false.
        return other instanceof Playlist && isSameAs((Playlist) other) && hasSameOrderAs((Playlist) other);
    }

    /** The same track urls in the same order. */
    public boolean hasSameOrderAs(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            String u = items.get(i).url;
            // Two null urls count as equal; a null against a non-null url does not.
            if (u == null ? other.items.get(i).url != null : !u.equals(other.items.get(i).url)) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    /** Null when i is out of range. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /** Null when i is out of range. */
    public String getItemUrl(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.url : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    /** -1 means none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        // No range check, so -1 can be set to clear the selection.
        currentIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The position of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by identity, so a different AudioItem with the same url gives -1;
            // indexOfUrl matches by url.
            if (items.get(i) == item) return i;
        }
        return -1;
    }

    /** The position of the first track with this url, or -1. */
    public int indexOfUrl(String url) {
        // A null url skips the loop and gives -1.
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) return i;
        }
        return -1;
    }

    /** Moves the current index back by one; from the first track (or none) it wraps to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // Example with 3 tracks: index 2 goes to 1, index 0 or -1 to 2, and a stale index 7 is
            // clamped to 3 and becomes 2.
            currentIndex = (currentIndex > 0 ? Math.min(currentIndex, items.size()) : items.size()) - 1;
        }
    }

    /**
     * Moves to the next track. A track that ended is played again under ONE_TRACK; past the last track the list
     * wraps to the first under ALL_TRACKS or when the user asked (MANUAL), and in SHUFFLE mode the new round gets
     * a new order. Returns false when there is no next track (the list ended with repeat OFF, or it is empty).
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        boolean manual = reason == AdvanceReason.MANUAL;
        // Only a track that ended repeats under ONE_TRACK; a MANUAL advance moves on, and so does
        // one without a valid current index.
        if (!manual && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Math.max turns a start from -1, or any lower stale value, into index 0.
        int next = Math.max(currentIndex + 1, 0);
        if (next >= items.size()) {
            // At the end with repeat OFF the index stays on the last track, so the caller gets
            // false and that track stays current.
            if (!manual && repeatMode == RepeatMode.OFF) {
                return false;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Reshuffles the whole list before restarting, without holding any track at the
                // front as shuffle() does.
                Collections.shuffle(items, RANDOM);
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Puts the tracks in a random order at once; the current track stays current and moves to the front. */
    public void shuffle() {
        // The current item is read before it is removed by index and goes back in at position 0: a
        // 4-track list playing index 2 then has that track first and the other three in random
        // order.
        AudioItem current = getCurrentItem();
        if (current != null) {
            items.remove(currentIndex);
        }
        Collections.shuffle(items, RANDOM);
        if (current != null) {
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /**
     * Builds a Playlist. The screens use it with their Context and their arrays; a playlist manager uses it as an
     * expander on its worker thread, where {@link #cancel()} may come from the main thread.
     */
    public static class PlaylistBuilder {

        /**
         * Copied to the Playlist by build(); null modes leave the Playlist defaults OFF and
         * SEQUENTIAL.
         */
        public String key, id;
        public PlaylistCreateMode createMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String description, url, author, image, category, album, version, wire, visitor, etag;

        private final String name;
        private final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() comes from the main thread while addTracks runs on the worker,
         * and the state queries may run on either.
         */
        private volatile boolean cancelled, started, finished, failed;

        /** Screen side: without tracks it builds an empty seed list for the playlist manager to expand. */
        public PlaylistBuilder(Context c) {
            // Both id and name start null; id is a public field and can be set later, name cannot.
            this(null, null);
        }

        /** Playlist-manager side. */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of four parallel string arrays: files, titles, descriptions, types. */
        public PlaylistBuilder addTracksFromResources(Context c, int filesArr, int titlesArr, int descriptionsArr,
                                                      int typesArr) {
            Resources res = c.getResources();
            return addTracks(res.getStringArray(filesArr), res.getStringArray(titlesArr),
                    res.getStringArray(descriptionsArr), res.getStringArray(typesArr));
        }

        /**
         * Adds one track per file; a feed entry adds the feed's episodes, fetched over HTTP. Stops early once
         * cancelled. A feed that cannot be read makes {@link #build()} return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Marks the builder running even when no files are given.
            started = true;
            // The files array sets the count, and a cancel stops before the next entry; tracks
            // added so far stay in the builder.
            for (int i = 0; i < files.length && !cancelled; i++) {
                String type = at(trackTypes, i);
                if (isFeed(type, files[i])) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    add(new AudioItem(files[i], at(titles, i), at(descriptions, i), sourceOf(type, files[i])));
                }
            }
            return this;
        }

        private void add(AudioItem item) {
            // Ids are positions in this builder as strings, "0" for the first track, with feed
            // episodes numbered in the same sequence.
            item.id = String.valueOf(tracks.size());
            tracks.add(item);
        }

        /** Adds each RSS item that has an enclosure as a remote track with its title and description. */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 throws, which addTracks turns into a failed build.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding leaves the parser to take it from the document.
                parser.setInput(connection.getInputStream(), null);
                AudioItem episode = null;
                // Stops when the document ends or the builder is cancelled; episodes completed
                // before the cancel stay added.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                     event = parser.next()) {
                    // getName is null for text events; the equals checks on string literals handle
                    // that.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        // Tags are read only inside an <item>, so the channel's own title and
                        // description are ignored.
                        episode = new AudioItem(null, "", "", AudioItem.Source.REMOTE);
                    } else if (event == XmlPullParser.START_TAG && episode != null) {
                        // nextText leaves the parser on the end tag of title or description, so
                        // the loop goes on with the next event.
                        if ("enclosure".equals(tag)) episode.url = parser.getAttributeValue(null, "url");
                        else if ("title".equals(tag)) episode.title = parser.nextText();
                        else if ("description".equals(tag)) episode.description = parser.nextText();
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                        // An item without an enclosure url is dropped and takes no id.
                        if (episode.url != null) add(episode);
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The list, with its folder, modes and metadata; in SHUFFLE mode its order is shuffled. Null when a feed could
         * not be read. A cancelled builder still returns what it has: its caller decides.
         */
        public Playlist build() {
            // Set before the failure check, so a failed builder also stops counting as running.
            finished = true;
            if (failed) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.key = key;
            p.name = name;
            p.folder = ASSET_FOLDER;
            p.description = description;
            p.url = url;
            p.author = author;
            p.image = image;
            p.category = category;
            p.album = album;
            p.version = version;
            p.wire = wire;
            p.visitor = visitor;
            p.etag = etag;
            // Copies the track references into the new list, so later reordering of the Playlist
            // leaves the builder's tracks as they were.
            p.items.addAll(tracks);
            if (repeatMode != null) p.repeatMode = repeatMode;
            if (shuffleMode != null) p.shuffleMode = shuffleMode;
            // A new list has no current index, so shuffle() reorders all tracks with none held at
            // the front.
            if (p.shuffleMode == ShuffleMode.SHUFFLE) p.shuffle();
            return p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not yet adding tracks. */
        public boolean isPending() {
            // Builder states: pending before addTracks, running from addTracks until build(), and
            // neither after build().
            return !started && !finished;
        }

        /** Adding tracks, not yet built. */
        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * A playlist file: the list as JSON, with the time it was saved, in the app's files directory. The main thread
     * may set {@link #state} to CANCELLED while the worker thread loads or saves.
     */
    public static class PlaylistFile {

        /**
         * PENDING until load or save starts, RUNNING during it, then DONE or FAILED; CANCELLED is
         * set from outside.
         */
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set on the main thread is seen by the worker between
         * buffers.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in epoch milliseconds. */
        public long timestamp;
        /**
         * The list to save, or the list rebuilt by load; null before a successful load.
         */
        private Playlist playlist;

        /** For loading. */
        public PlaylistFile() {
        }

        /** For saving. */
        public PlaylistFile(Playlist p) {
            playlist = p;
        }

        /** A missing file throws FileNotFoundException; a file that holds no playlist leaves the state FAILED. */
        public void load(Context c, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                InputStream in = c.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // A cancel during reading returns at once: the state stays CANCELLED and
                        // no playlist is built.
                        if (state == State.CANCELLED) return;
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // Open and read errors, including a missing file, set FAILED before they reach the
                // caller.
                state = State.FAILED;
                throw e;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Keys absent from the JSON come back as null through optString's null fallback.
                PlaylistBuilder b = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                b.key = json.optString("key", null);
                b.description = json.optString("description", null);
                b.url = json.optString("url", null);
                b.author = json.optString("author", null);
                b.image = json.optString("image", null);
                b.category = json.optString("category", null);
                b.album = json.optString("album", null);
                b.version = json.optString("version", null);
                b.wire = json.optString("wire", null);
                b.visitor = json.optString("visitor", null);
                b.etag = json.optString("etag", null);
                // items, each item's url and source, and timestamp are required; a missing one
                // throws JSONException and the load ends FAILED.
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    // An unknown source name makes valueOf throw IllegalArgumentException, which
                    // also ends in FAILED.
                    AudioItem item = new AudioItem(o.getString("url"), o.optString("title", null),
                            o.optString("description", null), AudioItem.Source.valueOf(o.getString("source")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    item.id = o.optString("id", null);
                    // Added to tracks directly rather than through add(), so each item keeps its
                    // saved id instead of being renumbered.
                    b.tracks.add(item);
                }
                timestamp = json.getLong("timestamp");
                // No repeat or shuffle mode is stored, so the rebuilt list has OFF and SEQUENTIAL
                // and keeps the saved order.
                playlist = b.build();
                // A cancel that arrives during parsing keeps CANCELLED, although the playlist has
                // been set.
                if (state != State.CANCELLED) state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        /** Writes the list with the current time as its timestamp. */
        public void save(Context c, String filename) throws IOException {
            state = State.RUNNING;
            try {
                // Taken before writing, but stored in timestamp only once the write has finished.
                long now = System.currentTimeMillis();
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("id", item.id));
                }
                // A null value given to put leaves that key out of the JSON, and load reads the
                // missing key back as null.
                JSONObject json = new JSONObject().put("timestamp", now).put("items", items)
                        .put("id", playlist.id).put("key", playlist.key).put("name", playlist.name)
                        .put("description", playlist.description).put("url", playlist.url)
                        .put("author", playlist.author).put("image", playlist.image)
                        .put("category", playlist.category).put("album", playlist.album)
                        .put("version", playlist.version).put("wire", playlist.wire)
                        .put("visitor", playlist.visitor).put("etag", playlist.etag);
                // The last point where a cancel takes effect; once the file is opened the write
                // runs to the end.
                if (state == State.CANCELLED) {
                    throw new InterruptedIOException("Saving " + filename + " was cancelled");
                }
                // MODE_PRIVATE replaces any existing file with that name.
                OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = now;
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                // JSON errors set FAILED and reach the caller as IOException, the only checked
                // type save throws.
                throw new IOException(e);
            }
        }

        /** The loaded list. */
        public Playlist toPlaylist(Context c) {
            // For a loaded file, null until load has built a list; for a file made for saving, the
            // list given to the constructor.
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** The load finished without usable data. */
        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
