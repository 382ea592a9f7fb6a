/*
 * doInBackground records the stream URL, asks its host and port for /7.html and hands the body to
 * parse, and every failure leaves a code in errorCode and returns null. The url and errorCode
 * fields carry those values from the background step to onPostExecute. The callback always gets
 * onMetadata, and when the fetch failed it gets onError first.
 */
package com.evretec.ringtones;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of the stream server behind a stream URL. Its body holds
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * A failure reports the stream URL and a code to onError, then empty() to onMetadata:
 * -1 the page could not be parsed, -2 the server could not be reached, -3 the server answered
 * with an HTTP error.
 */
public class StreamInfoTask extends TrackInfoTask<TrackInfo2> {
    public interface MetadataCallback {
        void onMetadata(TrackInfo2 trackInfo);

        void onError(String url, int errorCode);
    }

    private final MetadataCallback callback;
    private String url;
    private int errorCode;

    public StreamInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo2 doInBackground(Object... params) {
        this.url = (String) params[0];
        try {
            URL stream = new URL(this.url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends its page only to browsers, and the stream itself to anyone else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status other than 200, redirects included, counts as an HTTP error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    this.errorCode = -3;
                    return null;
                }
                StringBuilder page = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // readLine drops line breaks, so the lines are joined with no separator.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    page.append(line);
                }
                reader.close();
                return parse(page.toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // MalformedURLException is an IOException too, so a bad stream URL also reports -2.
            this.errorCode = -2;
            return null;
        }
    }

    private TrackInfo2 parse(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // The tags are found case-insensitively in lower, but the text is cut from page; start + 6
        // skips the six characters of <body>.
        if (start >= 0 && end > start) {
            // The song title is last and may itself hold commas.
            String[] fields = page.substring(start + 6, end).split(",", 7);
            // Fewer than seven fields, or a non-numeric value in any of the first six, ends in
            // code -1; for example 3,1,10,500,8,128,Song, Live parses with the title Song, Live.
            if (fields.length == 7) {
                try {
                    return new TrackInfo2(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        this.errorCode = -1;
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo2 trackInfo) {
        if (trackInfo == null) {
            this.callback.onError(this.url, this.errorCode);
            trackInfo = TrackInfo2.empty();
        }
        this.callback.onMetadata(trackInfo);
    }
}
