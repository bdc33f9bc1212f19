package com.obdalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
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

    private static final Class<Audioplayer_1606547908_18896dbfaf_PlaylistManager> MANAGER =
            Audioplayer_1606547908_18896dbfaf_PlaylistManager.class;
    private static final String STATUS = Audioplayer_1606547908_18896dbfaf_PlaylistManager.EXTRA_STATUS;

    private Application app;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        broadcasts = new Broadcasts(Audioplayer_1606547908_18896dbfaf_PlaylistManager.ACTION_LOADED_BROADCAST,
                Audioplayer_1606547908_18896dbfaf_PlaylistManager.ACTION_NOT_LOADED_BROADCAST,
                Audioplayer_1606547908_18896dbfaf_PlaylistManager.ACTION_EXPANDED_BROADCAST,
                Audioplayer_1606547908_18896dbfaf_PlaylistManager.ACTION_SAVED_BROADCAST,
                Audioplayer_1606547908_18896dbfaf_PlaylistManager.ACTION_ERROR_BROADCAST);
        Audioplayer_1606547908_18896dbfaf_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        broadcasts.close();
    }

    private void handle(Intent intent) {
        Robolectric.buildIntentService(MANAGER, intent).create().handleIntent().destroy();
    }

    private Intent load(String name) {
        return Audioplayer_1606547908_18896dbfaf_PlaylistManager.createLoadIntent(app, name);
    }

    private void writePlaylist(String name, long savedAt) throws Exception {
        AudioCacheSaver.writeText(app, name, "{\"savedAt\":" + savedAt + ",\"id\":\"rock\",\"baseDir\":\"/music\","
                + "\"settings\":{\"shuffle\":true},\"metadata\":{},\"attributes\":{},\"extras\":{},"
                + "\"tracks\":[{\"file\":\"/music/a.mp3\",\"title\":\"A\",\"description\":\"\",\"type\":\"audio\"}]}");
    }

    private String last(String action, String extra) {
        return broadcasts.last(action).getStringExtra(extra);
    }

    @Test
    public void loadBroadcastsThePlaylistAndHandsItToThePlayer() throws Exception {
        writePlaylist("rock.json", System.currentTimeMillis() - 1000);
        handle(load("rock.json").putExtra(Audioplayer_1606547908_18896dbfaf_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 60000L));

        assertEquals("rock", last(Audioplayer_1606547908_18896dbfaf_PlaylistManager.ACTION_LOADED_BROADCAST,
                Audioplayer_1606547908_18896dbfaf_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertSame(Audioplayer_1606547908_18896dbfaf_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertEquals("/music/a.mp3", AudioService.playlist.tracks.get(0).file);
        assertTrue(AudioService.playlist.settings.getBoolean("shuffle"));
    }

    @Test
    public void loadThatFindsNoUsablePlaylistSaysWhy() throws Exception {
        handle(load("missing.json"));

        assertEquals("NOT_FOUND", last(Audioplayer_1606547908_18896dbfaf_PlaylistManager.ACTION_NOT_LOADED_BROADCAST, STATUS));

        writePlaylist("old.json", System.currentTimeMillis() - 60000);
        handle(load("old.json").putExtra(Audioplayer_1606547908_18896dbfaf_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000L));

        assertEquals("STALE", last(Audioplayer_1606547908_18896dbfaf_PlaylistManager.ACTION_NOT_LOADED_BROADCAST, STATUS));

        // A file that cannot be parsed leaves the status at LOADING.
        AudioCacheSaver.writeText(app, "broken.json", "not a playlist");
        handle(load("broken.json"));

        assertEquals("LOADING", last(Audioplayer_1606547908_18896dbfaf_PlaylistManager.ACTION_NOT_LOADED_BROADCAST, STATUS));

        handle(load(""));

        assertEquals("ERROR_LOADING", last(Audioplayer_1606547908_18896dbfaf_PlaylistManager.ACTION_ERROR_BROADCAST, STATUS));
    }

    @Test
    public void expandMakesTracksFromTheResourcesAndSavesThem() throws Exception {
        writePlaylist("rock.json", System.currentTimeMillis());
        handle(load("rock.json"));

        // Framework arrays, the files the shortest of them.
        Resources res = app.getResources();
        String[] files = res.getStringArray(android.R.array.organizationTypes);
        String[] titles = res.getStringArray(android.R.array.postalAddressTypes);

        handle(new Intent(Audioplayer_1606547908_18896dbfaf_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audioplayer_1606547908_18896dbfaf_PlaylistManager.EXTRA_FILENAME, "expanded.json")
                .putExtra(Audioplayer_1606547908_18896dbfaf_PlaylistManager.EXTRA_FILES_RES_ID, android.R.array.organizationTypes)
                .putExtra(Audioplayer_1606547908_18896dbfaf_PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(Audioplayer_1606547908_18896dbfaf_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(Audioplayer_1606547908_18896dbfaf_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, android.R.array.phoneTypes)
                .putExtra(Audioplayer_1606547908_18896dbfaf_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));

        Playlist expanded = Audioplayer_1606547908_18896dbfaf_PlaylistManager.getCurrentPlaylist();

        assertEquals("rock", last(Audioplayer_1606547908_18896dbfaf_PlaylistManager.ACTION_EXPANDED_BROADCAST,
                Audioplayer_1606547908_18896dbfaf_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertNotNull(broadcasts.last(Audioplayer_1606547908_18896dbfaf_PlaylistManager.ACTION_SAVED_BROADCAST));
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(new File("/music", files[1]).getPath(), expanded.tracks.get(1).file);
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertTrue(expanded.settings.getBoolean("shuffle"));

        handle(load("expanded.json").putExtra(Audioplayer_1606547908_18896dbfaf_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 60000L));
        Playlist loaded = Audioplayer_1606547908_18896dbfaf_PlaylistManager.getCurrentPlaylist();

        assertNotSame(expanded, loaded);
        assertEquals(expanded.tracks.size(), loaded.tracks.size());
        assertEquals(expanded.tracks.get(1).file, loaded.tracks.get(1).file);
        assertEquals(expanded.tracks.get(1).type, loaded.tracks.get(1).type);
    }

    @Test
    public void expandOrSaveWithoutWhatTheyNeedGiveErrors() {
        handle(new Intent(Audioplayer_1606547908_18896dbfaf_PlaylistManager.ACTION_EXPAND));

        assertEquals("ERROR_EXPANDING", last(Audioplayer_1606547908_18896dbfaf_PlaylistManager.ACTION_ERROR_BROADCAST, STATUS));

        handle(new Intent(Audioplayer_1606547908_18896dbfaf_PlaylistManager.ACTION_SAVE));

        assertEquals("ERROR_SAVING", last(Audioplayer_1606547908_18896dbfaf_PlaylistManager.ACTION_ERROR_BROADCAST, STATUS));
    }

    @Test
    public void cancelBeforeALoadEndsItCancelled() throws Exception {
        writePlaylist("rock.json", System.currentTimeMillis());

        Audioplayer_1606547908_18896dbfaf_PlaylistManager manager = Robolectric.buildIntentService(MANAGER).create().get();

        manager.onStartCommand(new Intent(Audioplayer_1606547908_18896dbfaf_PlaylistManager.ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(load("rock.json"));

        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1606547908_18896dbfaf_PlaylistManager.readStatus(app));
        assertEquals("CANCELLED_LOADING", last(Audioplayer_1606547908_18896dbfaf_PlaylistManager.ACTION_ERROR_BROADCAST, STATUS));
    }

    @Test
    public void statusHelpersFollowThePersistedStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1606547908_18896dbfaf_PlaylistManager.readStatus(app));

        String[] statuses = {"LOADING", "EXPANDING", "SAVING"};
        boolean[][] expected = {{true, false, false}, {true, true, true}, {false, true, false}};

        for (int i = 0; i < statuses.length; i++) {
            app.getSharedPreferences("com.obdalin.Audioplayer_1606547908_18896dbfaf.PlaylistManager", 0).edit()
                    .putString("STATUS", statuses[i]).commit();

            assertEquals(statuses[i], expected[i][0], Audioplayer_1606547908_18896dbfaf_PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(statuses[i], expected[i][1], Audioplayer_1606547908_18896dbfaf_PlaylistManager.isSavingOrExpanding(app));
            assertEquals(statuses[i], expected[i][2], Audioplayer_1606547908_18896dbfaf_PlaylistManager.isExpanding(app));
        }
    }
}
