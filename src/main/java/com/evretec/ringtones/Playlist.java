/*
 * Holds an ordered list of audio items with an optional current index, and next and previous move
 * that index through a play order that is either the list order or a stored shuffle. Many paired
 * methods are aliases that forward to one implementation, so changing the target changes all of
 * them. toJson and fromJson convert a playlist to and from a JSON object. PlaylistLoader keeps
 * that JSON in a private app file, and PlaylistExpander builds a playlist from resource string
 * arrays.
 */
package com.evretec.ringtones;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one soundboard screen, the one selected, and how playback moves through them.
 * Manual moves wrap around the ends; a finished track moves on by the repeat mode. In shuffle
 * mode the moves follow a shuffled order that starts at the track selected when it was made.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { MANUAL }

    /** Why playback moves on: the listener asked for it, or the track finished playing. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    /**
     * build and fromJson always set this equal to id, and it is not written to JSON.
     */
    public String playlistId;
    public String name;
    public String description;
    public String category;
    public String version;
    public String author;
    public String artwork;
    /** Asset folder the asset tracks' uris are relative to; none means the top of the assets. */
    public String folder;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state when this playlist was handed to it. */
    public PlaybackState playbackState;

    /**
     * Held by reference as passed in, and no method here adds or removes tracks.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no track is selected; every method that sets it leaves either -1 or a valid index.
     */
    private int currentIndex;
    /** Track indexes in shuffled play order, made when first needed in shuffle mode. */
    private List<Integer> shuffleOrder;

    /**
     * An empty list starts with nothing selected, and any other list starts with its first track.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Called before playlists are compared; a playlist keeps no shared state to prepare. */
    public static void prepare() {
    }

    public static void checkState() {
        prepare();
    }

    /**
     * True when any of a screen's tracks is not shipped with the app: such a playlist is expanded
     * by its manager and kept in a file, others are built from the arrays when shown.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);

        // Only as many entries as the shorter array has are checked, and the file names themselves
        // are never read, so empty arrays give false.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isPlayable(int index) {
        return isValidIndex(index);
    }

    public AudioItem getItem(int index) {
        // Null for any index out of range, -1 included, which is how getCurrentItem reports no
        // selection.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public String getUrl(int index) {
        return getUri(index);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first track that AudioItem.matches accepts, so with duplicates the
            // earlier index wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        return indexOfUri(uri);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track that
            // has no uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        return indexOfUri(url);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index out of range clears the selection instead of being clamped: with three tracks,
        // 5 and -2 both give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when nothing is selected.
        return index != -1 && index == currentIndex;
    }

    public boolean isCurrent(int index) {
        return isCurrentIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getCurrent() {
        return getCurrentItem();
    }

    /**
     * Moves to the next track and returns its index. A finished track is played again in
     * ONE_TRACK mode, and after the last one playback ends (false, the selection stays) unless
     * ALL_TRACKS starts the list over.
     */
    public boolean next(AdvanceReason reason) {
        // The result is true when a track is selected for playback, and false for an empty list or
        // when a finished last track ends playback.
        if (items.isEmpty()) {
            return false;
        }
        // The replay leaves currentIndex unchanged, while a manual next still moves on in
        // ONE_TRACK mode.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // With no selection indexOf gives -1, so position 0 picks the first track of the play
        // order.
        int position = order.indexOf(currentIndex) + 1;
        // Example with three tracks in list order and track 2 current: position becomes 3, the
        // end, so a finished track stops playback unless ALL_TRACKS is set, while a manual next
        // wraps to track 0.
        if (position == order.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    public boolean advance(AdvanceReason reason) {
        return next(reason);
    }

    /** Moves to the track before the current one, from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // With no selection indexOf gives -1 and position -2, so the last track is chosen, and
        // moving back from the first position also wraps to the last.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    public boolean moveToPrevious() {
        return previous();
    }

    private List<Integer> playOrder() {
        // Built fresh on each call, so in sequential mode the order is always 0 to size-1.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return order;
        }
        // A stored shuffle is reused while the track count matches, so turning shuffle off and on
        // again resumes the same order.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            Collections.shuffle(order);
            if (isValidIndex(currentIndex)) {
                // Integer.valueOf makes this remove(Object) and drops the value currentIndex,
                // while a plain int would remove by position.
                order.remove(Integer.valueOf(currentIndex));
                // With the current track in front, a manual next goes to a different track, and a
                // full pass returns to the current one only after every other track.
                order.add(0, currentIndex);
            }
            shuffleOrder = order;
        }
        return shuffleOrder;
    }

    /** The very same playlist object. */
    public boolean matches(Object other) {
        // Java picks the overload from the argument's static type, so a Playlist-typed argument
        // goes to matches(Playlist) and compares ids, and only an Object-typed one gets this
        // identity test.
        return this == other;
    }

    /** A playlist of the same screen, possibly another copy of it. */
    public boolean matches(Playlist other) {
        // Two playlists with null ids match each other, since TextUtils.equals treats nulls as
        // equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSamePlaylist(Playlist other) {
        return matches(other);
    }

    public boolean isSameAs(Playlist other) {
        return matches(other);
    }

    public boolean isSame(Playlist other) {
        return matches(other);
    }

    /** The very same playlist object, like matches(Object). */
    public boolean isEqualTo(Playlist other) {
        return this == other;
    }

    JSONObject toJson() throws JSONException {
        // Android's JSONObject removes a key that is put with a null value, so unset fields are
        // absent from the output and fromJson reads them back as null.
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("description", description);
        json.put("category", category);
        json.put("version", version);
        json.put("author", author);
        json.put("artwork", artwork);
        json.put("folder", folder);
        // With source unset the key is absent, which is why fromJson checks has("source") before
        // valueOf.
        json.put("source", source != null ? source.name() : null);
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        // The selection is saved but the shuffle order and playbackState are not, so a reloaded
        // shuffled playlist makes a new order.
        json.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("uri", item.uri);
            // Written with toString and read back with TrackType.fromString, so the two must agree
            // for a saved file to load.
            track.put("type", item.type.toString());
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        // tracks, each track's uri and type, repeatMode, shuffleMode and currentIndex are
        // required: a missing one throws JSONException, and an unknown enum name throws
        // IllegalArgumentException from valueOf.
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                    track.getString("uri"), AudioItem.TrackType.fromString(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        Playlist playlist = new Playlist(items);
        playlist.id = json.optString("id", null);
        playlist.playlistId = playlist.id;
        playlist.name = json.optString("name", null);
        playlist.description = json.optString("description", null);
        playlist.category = json.optString("category", null);
        playlist.version = json.optString("version", null);
        playlist.author = json.optString("author", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.folder = json.optString("folder", null);
        playlist.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        // A saved index outside the loaded track range becomes -1 and does not fail the load.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Reads a playlist saved as JSON in the app's files directory, or saves one there. load() takes
     * the file's time and text; getPlaylist() turns the text into a playlist.
     */
    public static class PlaylistLoader {

        /**
         * The state goes from PENDING to LOADING or SAVING and then to FINISHED or FAILED, and
         * getPlaylist can also set FAILED after a finished load.
         */
        public enum LoaderState { PENDING, LOADING, SAVING, FINISHED, CANCELLED, FAILED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was last written, in milliseconds. */
        public long timestamp;

        private final Playlist playlist;
        private String text;

        /**
         * With no playlist the loader can still load and parse, but save needs the playlist given
         * to the other constructor.
         */
        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            moveTo(LoaderState.LOADING);
            try {
                // getFileStreamPath names the same private file that openFileInput opens, so its
                // lastModified is that file's time.
                File file = context.getFileStreamPath(filename);
                // A missing file throws FileNotFoundException, which is an IOException, so the
                // loader is marked FAILED below.
                InputStream in = context.openFileInput(filename);
                try {
                    timestamp = file.lastModified();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    // The cancel flag is tested after each read, so a cancel stops the load within
                    // one 4096-byte chunk.
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            // After a cancel, CANCELLED stays in place because moveTo never overwrites it.
            moveTo(LoaderState.FINISHED);
        }

        public Playlist getPlaylist(Context context) throws IOException {
            if (text == null) {
                throw new IOException("No playlist loaded");
            }
            try {
                // Each call parses again and returns a new Playlist, so two results match by id
                // but not by identity.
                return fromJson(new JSONObject(text));
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.SAVING);
            try {
                // The JSON is built before the file is opened, so a JSONException leaves any
                // existing file untouched.
                byte[] data = playlist.toJson().toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            moveTo(LoaderState.FINISHED);
        }

        /** A cancelled loader stays cancelled. */
        private void moveTo(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isRunning() {
            return isLoading() || isSaving();
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isFailed() {
            return hasFailed();
        }
    }

    /**
     * Builds a playlist from a screen's four track arrays, taking the other fields as set on it.
     * The id may be given under any of its four names and the name under any of its three.
     */
    public static class PlaylistExpander {

        public String id;
        public String playlistId;
        public String ownerClassName;
        public String className;
        public String name;
        public String path;
        public String key;
        public String description;
        public String category;
        public String version;
        public String author;
        public String artwork;
        public PlaylistSource source;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        /**
         * Tracks accumulate across addTracks calls, and nothing here clears them.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that cancel and the state checks can run on a thread other than the one
         * adding tracks.
         */
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean built;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** Adds one track for each file, until cancelled. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            // A cancel is seen between tracks, and the tracks already added are kept.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // titles, descriptions and types are indexed by the files index, so each must be
                // at least as long as files or this throws ArrayIndexOutOfBoundsException.
                items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.fromString(types[i])));
            }
            running = false;
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            return addTracks(files, titles, descriptions, types);
        }

        public Playlist build() {
            // Copies the tracks, so later addTracks calls do not change a playlist already built,
            // and build may be called again.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            // Example: with id and playlistId null and ownerClassName set, the id is
            // ownerClassName; the name falls back from name to path to key in the same way.
            playlist.id = firstOf(id, playlistId, ownerClassName, className);
            playlist.playlistId = playlist.id;
            playlist.name = firstOf(name, path, key);
            // folder is not set here, and currentIndex starts at 0 or -1 from the constructor.
            playlist.description = description;
            playlist.category = category;
            playlist.version = version;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            built = true;
            return playlist;
        }

        private static String firstOf(String... values) {
            for (String value : values) {
                if (value != null) {
                    return value;
                }
            }
            return null;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True before any build while no tracks are being added and no cancel has been made,
            // including between addTracks calls.
            return !running && !built && !cancelled;
        }

        /** The name some managers give isPending() where they cancel an expander on destroy. */
        public boolean isStarted() {
            return isPending();
        }

        public boolean isRunning() {
            return running;
        }
    }
}
