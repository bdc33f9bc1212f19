/*
 * Robolectric tests drive PlaylistManager through load, expand, save and cancel requests. They
 * check the broadcasts it sends, the status it stores and the playlist it hands to AudioService.
 * Each request runs synchronously through handle(), so results exist when the call returns.
 * Playlist files are written beforehand with AudioCacheSaver.writeText, and the Broadcasts
 * recorder made in setUp captures the five result actions so tests read the latest intent of each.
 * The current playlist is static, so setUp clears it before every test.
 */
package com.obdalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final Class<PlaylistManager> MANAGER =
            PlaylistManager.class;
    private static final String STATUS = PlaylistManager.EXTRA_STATUS;

    private Application app;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only these actions are recorded; last(action) returns the most recent intent received
        // for one of them.
        broadcasts = new Broadcasts(PlaylistManager.ACTION_LOADED_BROADCAST,
                PlaylistManager.ACTION_NOT_LOADED_BROADCAST,
                PlaylistManager.ACTION_EXPANDED_BROADCAST,
                PlaylistManager.ACTION_SAVED_BROADCAST,
                PlaylistManager.ACTION_ERROR_BROADCAST);
        // Cleared so a playlist left by an earlier test cannot satisfy an expand or save here.
        PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Closed after each test so the recorder made in setUp does not outlive it.
        broadcasts.close();
    }

    private void handle(Intent intent) {
        // The controller runs onCreate, then handles the intent on the calling thread, then
        // onDestroy.
        Robolectric.buildIntentService(MANAGER, intent).create().handleIntent().destroy();
    }

    private Intent load(String name) {
        // Tests add EXTRA_MAX_AGE_MILLISECS to the returned intent when the age check matters.
        return PlaylistManager.createLoadIntent(app, name);
    }

    /**
     * Minimal playlist with id rock, base dir /music, shuffle on and one track; savedAt sets the
     * age that the max-age check sees.
     */
    private void writePlaylist(String name, long savedAt) throws Exception {
        AudioCacheSaver.writeText(app, name, "{\"savedAt\":" + savedAt + ",\"id\":\"rock\",\"baseDir\":\"/music\","
                + "\"settings\":{\"shuffle\":true},\"metadata\":{},\"attributes\":{},\"extras\":{},"
                + "\"tracks\":[{\"file\":\"/music/a.mp3\",\"title\":\"A\",\"description\":\"\",\"type\":\"audio\"}]}");
    }

    private String last(String action, String extra) {
        // Fails with a NullPointerException if no broadcast of that action was recorded.
        return broadcasts.last(action).getStringExtra(extra);
    }

    @Test
    public void loadBroadcastsThePlaylistAndHandsItToThePlayer() throws Exception {
        // Saved one second ago, well inside the 60000 ms max age passed below.
        writePlaylist("rock.json", System.currentTimeMillis() - 1000);
        handle(load("rock.json").putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 60000L));

        assertEquals("rock", last(PlaylistManager.ACTION_LOADED_BROADCAST,
                PlaylistManager.EXTRA_PLAYLIST_ID));
        // Same instance, not an equal copy: the manager passes its own object to AudioService.
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertEquals("/music/a.mp3", AudioService.playlist.tracks.get(0).file);
        assertTrue(AudioService.playlist.settings.getBoolean("shuffle"));
    }

    @Test
    public void loadThatFindsNoUsablePlaylistSaysWhy() throws Exception {
        // No file of that name gives NOT_FOUND on the not-loaded broadcast.
        handle(load("missing.json"));

        assertEquals("NOT_FOUND", last(PlaylistManager.ACTION_NOT_LOADED_BROADCAST, STATUS));

        // Saved 60000 ms ago against a max age of 1000 ms, so the load is refused as STALE.
        writePlaylist("old.json", System.currentTimeMillis() - 60000);
        handle(load("old.json").putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000L));

        assertEquals("STALE", last(PlaylistManager.ACTION_NOT_LOADED_BROADCAST, STATUS));

        // A file that cannot be parsed leaves the status at LOADING.
        AudioCacheSaver.writeText(app, "broken.json", "not a playlist");
        handle(load("broken.json"));

        assertEquals("LOADING", last(PlaylistManager.ACTION_NOT_LOADED_BROADCAST, STATUS));

        // An empty name goes to the error broadcast, not to the not-loaded one.
        handle(load(""));

        assertEquals("ERROR_LOADING", last(PlaylistManager.ACTION_ERROR_BROADCAST, STATUS));
    }

    @Test
    public void expandMakesTracksFromTheResourcesAndSavesThem() throws Exception {
        writePlaylist("rock.json", System.currentTimeMillis());
        // Loading first gives the expand a current playlist; the expanded result keeps its id rock
        // and its shuffle setting.
        handle(load("rock.json"));

        // Framework arrays, the files the shortest of them.
        Resources res = app.getResources();
        String[] files = res.getStringArray(android.R.array.organizationTypes);
        String[] titles = res.getStringArray(android.R.array.postalAddressTypes);

        handle(new Intent(PlaylistManager.ACTION_EXPAND)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "expanded.json")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, android.R.array.organizationTypes)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, android.R.array.phoneTypes)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));

        Playlist expanded = PlaylistManager.getCurrentPlaylist();

        assertEquals("rock", last(PlaylistManager.ACTION_EXPANDED_BROADCAST,
                PlaylistManager.EXTRA_PLAYLIST_ID));
        assertNotNull(broadcasts.last(PlaylistManager.ACTION_SAVED_BROADCAST));
        // The track count follows the files array; the longer arrays supply values matched by
        // index.
        assertEquals(files.length, expanded.tracks.size());
        // Each file name is resolved against the playlist's base dir, e.g. files[1] under /music.
        assertEquals(new File("/music", files[1]).getPath(), expanded.tracks.get(1).file);
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertTrue(expanded.settings.getBoolean("shuffle"));

        // Reloading the saved file checks the round trip: a new object with the same tracks and
        // track types.
        handle(load("expanded.json").putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 60000L));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();

        assertNotSame(expanded, loaded);
        assertEquals(expanded.tracks.size(), loaded.tracks.size());
        assertEquals(expanded.tracks.get(1).file, loaded.tracks.get(1).file);
        assertEquals(expanded.tracks.get(1).type, loaded.tracks.get(1).type);
    }

    @Test
    public void expandOrSaveWithoutWhatTheyNeedGiveErrors() {
        // With no extras at all and no current playlist, expand is expected to fail with
        // ERROR_EXPANDING; a bare save likewise gives ERROR_SAVING.
        handle(new Intent(PlaylistManager.ACTION_EXPAND));

        assertEquals("ERROR_EXPANDING", last(PlaylistManager.ACTION_ERROR_BROADCAST, STATUS));

        handle(new Intent(PlaylistManager.ACTION_SAVE));

        assertEquals("ERROR_SAVING", last(PlaylistManager.ACTION_ERROR_BROADCAST, STATUS));
    }

    @Test
    public void cancelBeforeALoadEndsItCancelled() throws Exception {
        writePlaylist("rock.json", System.currentTimeMillis());

        // get() returns the created service without handling anything, so the test can call its
        // entry points in a chosen order.
        PlaylistManager manager = Robolectric.buildIntentService(MANAGER).create().get();

        // The cancel arrives through onStartCommand before onHandleIntent runs the load, fixing
        // the order the test needs.
        manager.onStartCommand(new Intent(PlaylistManager.ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(load("rock.json"));

        // The cancelled state is both persisted, as readStatus shows, and sent on the error
        // broadcast.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(app));
        assertEquals("CANCELLED_LOADING", last(PlaylistManager.ACTION_ERROR_BROADCAST, STATUS));
    }

    @Test
    public void statusHelpersFollowThePersistedStatus() {
        // A fresh application has no stored status, which reads back as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(app));

        String[] statuses = {"LOADING", "EXPANDING", "SAVING"};
        // Rows follow statuses; columns are isLoadingOrExpanding, isSavingOrExpanding and
        // isExpanding, so SAVING makes only the middle one true.
        boolean[][] expected = {{true, false, false}, {true, true, true}, {false, true, false}};

        for (int i = 0; i < statuses.length; i++) {
            // Writes the status straight into the manager's preferences under key STATUS, the
            // store readStatus reads; commit makes it visible before the checks.
            app.getSharedPreferences("com.obdalin.Audioplayer_1606547908_18896dbfaf.PlaylistManager", Context.MODE_PRIVATE).edit()
                    .putString("STATUS", statuses[i]).commit();

            // The status string is the assertion message, naming the failing row.
            assertEquals(statuses[i], expected[i][0], PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(statuses[i], expected[i][1], PlaylistManager.isSavingOrExpanding(app));
            assertEquals(statuses[i], expected[i][2], PlaylistManager.isExpanding(app));
        }
    }
}
