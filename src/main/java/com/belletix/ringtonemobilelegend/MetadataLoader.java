/*
 * Runs one HTTP GET for a stream's status page on the AsyncTask worker thread, parses it, and
 * returns the result to InfoTask, which calls deliver on the UI thread. Failures are never thrown:
 * fail() records a body and code in volatile fields and returns an empty status, and deliver turns
 * a non-zero code into onError before onLoaded.
 */
package com.belletix.ringtonemobilelegend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live stream from its SHOUTcast v1 status page, scheme://host:port/7.html,
 * whose body holds CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE (the song title may contain commas). On success the callback gets
 * onLoaded(status). On failure it gets onError(body, code) and then onLoaded(ShoutcastStatus.empty()),
 * so a waiting dialog never hangs; codes -1 (not a status page) and -3 (HTTP status not 200) pass
 * the body, -2 (input/output failure) passes null.
 */
public class MetadataLoader extends InfoTask<String, ShoutcastStatus> {

    private static final int TIMEOUT_MILLIS = 10000;
    /** A status page is short; reading stops here in case the server sends a stream instead. */
    private static final int MAX_BODY_BYTES = 65536;
    /**
     * The text inside <body>; a missing </body> runs to the end of the text, as in a body cut at
     * the read limit.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Whole-text match: six integers, then the rest as the title without trailing whitespace;
     * "12,1,30,100,25,128,Artist - Song, Live" gives the title "Artist - Song, Live".
     */
    private static final Pattern STATUS = Pattern.compile(
            "\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)\\s*", Pattern.DOTALL);

    private volatile String errorBody;
    /**
     * 0 while no failure is recorded; fail() never passes 0, so deliver tells success by it.
     */
    private volatile int errorCode;

    public MetadataLoader(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastStatus doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            // Keeps the scheme, host and port of the stream url and replaces its path; a url
            // without a port gives -1, which URL takes as the default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // The body may be empty when the server sends none, since read returns "" for a
                // null stream.
                return fail(read(connection.getErrorStream()), -3);
            }
            String body = read(connection.getInputStream());
            ShoutcastStatus status = parse(body);
            return status != null ? status : fail(body, -1);
        } catch (IOException | RuntimeException e) {
            return fail(null, -2);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void deliver(ShoutcastStatus status) {
        if (errorCode != 0) {
            callback.onError(errorBody, errorCode);
        }
        callback.onLoaded(status);
    }

    private ShoutcastStatus fail(String body, int code) {
        errorBody = body;
        errorCode = code;
        return ShoutcastStatus.empty();
    }

    /**
     * The status in a 7.html body, or null when the body is not one.
     */
    static ShoutcastStatus parse(String html) {
        if (html == null) {
            return null;
        }
        Matcher body = BODY.matcher(html);
        // Without a <body> tag the whole text is parsed, so a bare status line works too.
        Matcher fields = STATUS.matcher(body.find() ? body.group(1) : html);
        if (!fields.matches()) {
            return null;
        }
        try {
            ShoutcastStatus status = new ShoutcastStatus(fields.group(7));
            status.currentListeners = Integer.parseInt(fields.group(1));
            status.onlineStatus = Integer.parseInt(fields.group(2));
            status.peakListeners = Integer.parseInt(fields.group(3));
            status.maxListeners = Integer.parseInt(fields.group(4));
            status.uniqueListeners = Integer.parseInt(fields.group(5));
            status.bitrate = Integer.parseInt(fields.group(6));
            return status;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The limit is checked before each read, so the body can exceed MAX_BODY_BYTES by less
            // than one 4096-byte buffer.
            while (out.size() < MAX_BODY_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // A multi-byte character cut at the limit decodes to a replacement character rather
            // than failing.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
