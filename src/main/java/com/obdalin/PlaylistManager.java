/*
 * Runs playlist requests one at a time on the worker thread. LOAD reads a stored playlist and
 * checks its age, EXPAND builds a new playlist from string-array resources on top of the current
 * one, and SAVE writes the current playlist. Each outcome is reported by a local broadcast and by
 * a status kept in a field and mirrored into SharedPreferences, which the static helpers read.
 * CANCEL is handled outside the queue: onStartCommand flags the running loader or expander on the
 * main thread, and the worker checks those flags. The current playlist is static, so it outlives
 * the service instance.
 */
package com.obdalin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * Every ACTION_ constant is built from this prefix, so request actions and broadcast actions
     * share one namespace. getActionPrefix returns it.
     */
    private static final String _ACTION_PREFIX = "com.obdalin.Audioplayer_1606547908_18896dbfaf.PlaylistManager.";
    /**
     * The same value as the private constant, public so receivers can build filters from it.
     */
    public static final String ACTION_PREFIX = _ACTION_PREFIX;
    /**
     * Request actions, sent to this service.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions for local receivers. LOADED carries FILENAME and PLAYLIST_ID, EXPANDED
     * carries PLAYLIST_ID, SAVED carries FILENAME, and NOT_LOADED carries STATUS and FILENAME.
     * ERROR carries STATUS, plus FILENAME or PLAYLIST_ID when known.
     */
    public static final String ACTION_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * This prefix differs from the action prefix. Receivers must read extras through these
     * constants rather than rebuilding the keys.
     */
    private static final String _EXTRA_PREFIX = "com.obdalin.PlaylistManager.extra.";
    /**
     * PLAYLIST_ID and STATUS appear only on broadcasts. The others are request extras, and
     * FILENAME is used both ways.
     */
    public static final String EXTRA_PLAYLIST_ID = _EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = _EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = _EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = _EXTRA_PREFIX + "FILENAME";
    /**
     * Read with getLongExtra, so it must be put as a long for the value to count.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = _EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = _EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = _EXTRA_PREFIX + "STATUS";

    /**
     * Key under which the current status is stored in SharedPreferences.
     */
    private static final String STATUS = "STATUS";
    /**
     * Replaced on every load and save. Volatile because onStartCommand cancels it on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistStorage loader;
    /**
     * Assigned only by EXPAND and kept after that request ends. A later LOAD in the same instance
     * still checks its cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so EXPAND and SAVE in a later service instance still see the playlist from an
     * earlier LOAD, as long as the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * setStatus mirrors this into SharedPreferences, so the static helpers can read it without a
     * service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never cleared here. Every later LOAD or EXPAND handled by the
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check, so any stored copy is accepted. Without the extra,
     * onHandleIntent uses one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The data URI is null; the action and the class alone address the request.
        Intent i = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper w) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        // The same preferences file and key that putStatus writes.
        SharedPreferences p = w.getSharedPreferences("com.obdalin.Audioplayer_1606547908_18896dbfaf.PlaylistManager", Context.MODE_PRIVATE);
        if (p != null && p.contains(STATUS)) {
            // The default never applies, because contains was checked first.
            readStatus = PlaylistStatus.valueOf(p.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    public static String getActionPrefix() {
        return _ACTION_PREFIX;
    }

    /**
     * Loads, expands or saves a playlist, depending on the requested action.
     * 
     * @param intent
     *            The requested action. see {@link PlaylistManager}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // briefly true even for a rejected request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a stored copy older than one day counts as STALE.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // Null and empty filenames both fall through to the error broadcast below, with
                // ERROR_LOADING as the status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Cancellation is checked after the read returns, because CANCEL can arrive
                    // while loadPlaylist is blocked. An expander cancelled earlier in this
                    // instance also counts.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Falls through to the ERROR broadcast below, which carries
                        // CANCELLED_LOADING and the filename.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                    } else if (playlist != null) {
                        // Only a FRESH copy gets here, because loadPlaylist returns null for every
                        // other outcome, and the status stays FRESH.
                        Intent i = new Intent();
                        i.setAction(ACTION_LOADED_BROADCAST);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast, so receivers calling getCurrentPlaylist
                        // get this playlist.
                        setCurrentPlaylist(playlist);
                        i.putExtra(EXTRA_FILENAME, filename);
                        // The id of the loaded playlist, so receivers can tell which playlist
                        // arrived.
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                        return;
                    } else {
                        Intent i = new Intent();
                        i.setAction(ACTION_NOT_LOADED_BROADCAST);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: NOT_FOUND, STALE,
                        // ERROR_LOADING, or still LOADING when the reader ended in FAILED without
                        // an exception.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                        return;
                    }
                }
                // Reached for an empty or null filename, or for a cancelled load.
                sendErrorBroadcast(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding and isSavingOrExpanding report it
                // while the new playlist is built.
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No filename or id is known yet, so the broadcast carries only the status.
                    sendErrorBroadcast(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                // Callers must pass all four ids. getStringArray throws
                // Resources.NotFoundException for id 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveAsFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING
                // and an error broadcast.
                final boolean doSave = !"".equals(saveAsFileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Checked before any resource is read, so a request already cancelled does no
                // work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                }
                final Resources musicRes = getResources();
                // If getResources returned null, newPlaylist would stay null and the request would
                // end in ERROR_EXPANDING below.
                if (musicRes != null) {
                    // Kept in the field so onStartCommand and onDestroy can cancel a running
                    // expansion.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.baseDir);
                    // All four arrays are read before expanding. They must be parallel, with
                    // titles, descriptions and types at least as long as files.
                    final String[] files = musicRes.getStringArray(filesResId);
                    final String[] titles = musicRes.getStringArray(titlesResId);
                    final String[] descriptions = musicRes.getStringArray(descriptionsResId);
                    final String[] trackTypes = musicRes.getStringArray(trackTypesResId);
                    // The expanded playlist keeps the settings, metadata, attributes and
                    // extras of the current one.
                    expander.settings = playlist.settings;
                    expander.metadata = playlist.metadata;
                    expander.attributes = playlist.attributes;
                    expander.extras = playlist.extras;
                    // expand returns the expander itself, so build runs even after a cancel. The
                    // check below then drops that partial playlist.
                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
                // Checked before newPlaylist, so a cancel during expand wins over the playlist
                // that build returned anyway.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist that was expanded, before currentPlaylist
                    // is replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent i = new Intent();
                    i.setAction(ACTION_EXPANDED_BROADCAST);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the static playlist before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    setCurrentPlaylist(newPlaylist);
                    i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                    // Saving runs after the EXPANDED broadcast and sends its own SAVED or error
                    // broadcast, moving status on to SAVED or ERROR_SAVING.
                    if (doSave) {
                        // Saves newPlaylist itself, not whatever currentPlaylist holds by then.
                        savePlaylist(newPlaylist, saveAsFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist persists SAVING again for valid input, or ERROR_SAVING for a
                // missing playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                // Writes the static current playlist. A null playlist, or a null or empty
                // filename, ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Sends its own SAVED or ERROR broadcast.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onCreate() {
        // broadcastManager is set below, before the worker handles any intent.
        super.onCreate();
        // Broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel a running load or expansion
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.state == Playlist.PlaylistStorage.ReaderState.PENDING
                        || loader.state == Playlist.PlaylistStorage.ReaderState.RUNNING)) {
            // Only a reader found PENDING or RUNNING is marked. The SAVING check leaves a storage
            // that is writing alone, since write never checks its state.
            loader.state = Playlist.PlaylistStorage.ReaderState.CANCELLED;
        }
        // An expander already in DONE or CANCELLED is left as it is.
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread, because the worker thread may be busy with the very
        // load or expansion being cancelled. The intent is still queued and is a no-op in
        // onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Persists for the life of this instance and is checked by every later LOAD and
            // EXPAND.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStorage.ReaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id stops the service even if other requests are queued.
            stopSelf();
        }
        // The intent still goes through IntentService, which queues it like any other.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Tries to load a playlist from storage.
     * 
     * @param filename
     *            The unique name of the requested playlist.
     * @param maxAgeMillis
     *            maximum age of the stored playlist; not checked if <= 0.
     * @return {@link Playlist}, null otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;
        // A fresh storage for each load, published in the field so a CANCEL on the main thread can
        // reach it during the read.
        loader = new Playlist.PlaylistStorage();
        try {
            // Taken before the read, so read time does not count as age. Example: loadedAt
            // 10000, now 12000, max 5000 gives age 2000, which is FRESH. A loadedAt after now
            // gives a negative age, which is STALE unless max <= 0.
            long now = System.currentTimeMillis();
            // A cancel that arrives during this call leaves the state CANCELLED, and the check
            // below then skips the age test.
            loader.read(this, filename);
            // A FAILED read throws nothing, so null is returned and status stays LOADING.
            if (!(loader.isCancelled() || loader.state == Playlist.PlaylistStorage.ReaderState.FAILED)) {
                final long age = now - loader.loadedAt;
                // A max age of 0 or below short-circuits both age tests.
                if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                    newPlaylist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears only of FRESH loads; stale, failed or cancelled ones
                    // leave its playlist unchanged.
                    AudioService.onPlaylistLoaded(newPlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Needs both a playlist and a non-empty filename; otherwise nothing is written.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a writer, so onDestroy's SAVING check protects it.
            loader = new Playlist.PlaylistStorage(playlist);
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments and for a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);

        sendErrorBroadcast(filename, null);
    }

    private void sendSavedBroadcast(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_SAVED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent as the enum name; receivers convert it back with PlaylistStatus.valueOf.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is what broadcasts report, and the preference is what the static helpers
        // report.
        this.status = status;
        putStatus(STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences p = getSharedPreferences("com.obdalin.Audioplayer_1606547908_18896dbfaf.PlaylistManager", Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor ed = p.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                ed.commit();
            }
        }
    }

    /**
     * The playlist last loaded or expanded by this service.
     */
    static Playlist getCurrentPlaylist() {
        // Reads the static field without a lock. It is null before the first LOAD unless
        // setCurrentPlaylist was called.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code install a playlist for later EXPAND or SAVE requests.
        currentPlaylist = playlist;
    }

    /**
     * These helpers use the persisted status, not the state of a running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper w) {
        PlaylistStatus status = readStatus(w);
        // Because the status is persisted, a process that ended during a load still reads LOADING
        // here until a later request changes it.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper w) {
        PlaylistStatus status = readStatus(w);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper w) {
        PlaylistStatus status = readStatus(w);
        return status == PlaylistStatus.EXPANDING;
    }
}
