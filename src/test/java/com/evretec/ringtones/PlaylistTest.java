/*
 * Checks Playlist's navigation rules and its save and load round trip, using the three tracks of
 * the first screen's arrays. Tests set repeatMode and shuffleMode directly, move with next and
 * previous, and compare getCurrentIndex with the expected track.
 */
package com.evretec.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Built from the first screen's arrays, so indices 0 to 2 exist.
     */
    private Playlist tones() {
        return new Playlist.PlaylistExpander(context).addTracks(context, R.array.Audio266200_track_files,
                R.array.Audio266200_track_titles, R.array.Audio266200_track_descriptions, R.array.Audio266200_track_types).build();
    }

    @Test
    public void afterTheLastTrackPlaybackEndsUnlessRepeatingAll() {
        Playlist playlist = tones();
        playlist.setCurrentIndex(2);

        // Without a repeat mode, next on the last track returns false and the index stays at 2.
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        // ALL_TRACKS wraps from 2 to 0, and previous from 0 wraps back to 2.
        assertEquals(0, playlist.getCurrentIndex());

        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void oneTrackRepeatsOnCompletionWhileTheListenerCanMoveOn() {
        Playlist playlist = tones();
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);

        // A COMPLETED advance under ONE_TRACK stays on 2, while a MANUAL one still moves on and
        // wraps to 0.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndPreviousGoesBackTheSameWay() {
        Playlist playlist = tones();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);

        List<Integer> played = new ArrayList<>();
        played.add(playlist.getCurrentIndex());
        // Three advances from track 1 with shuffle and repeat-all both on.
        for (int i = 0; i < 3; i++) {
            playlist.next(Playlist.AdvanceReason.COMPLETED);
            played.add(playlist.getCurrentIndex());
        }
        // The first three picks cover all three tracks, and after that full pass the fourth is
        // track 1 again, where the pass began.
        assertEquals(3, new HashSet<>(played.subList(0, 3)).size());
        assertEquals(Integer.valueOf(1), played.get(3));

        // previous walks the recorded order backwards: played[2], played[1], then played[0], which
        // is 1.
        for (int i = 2; i >= 0; i--) {
            playlist.previous();
            assertEquals(played.get(i), Integer.valueOf(playlist.getCurrentIndex()));
        }
    }

    @Test
    public void aSavedPlaylistLoadsBackWithItsSettingsAndSelection() throws Exception {
        Playlist playlist = tones();
        playlist.id = "Audio266200";
        playlist.description = "Tones";
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // An artist set on a single item shows that per-item fields survive the round trip too.
        playlist.getItem(1).artist = "Someone";
        new Playlist.PlaylistLoader(playlist).save(context, "tones.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "tones.json");
        Playlist loaded = loader.getPlaylist(context);

        // matches compares the loaded playlist with the one saved; the asserts after it cover
        // description, both modes, the selection and the item's artist.
        assertTrue(loaded.matches(playlist));
        assertEquals("Tones", loaded.description);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(AudioItem.areSame(playlist.getItem(1), loaded.getCurrentItem()));
        assertEquals("Someone", loaded.getCurrentItem().artist);
    }
}
