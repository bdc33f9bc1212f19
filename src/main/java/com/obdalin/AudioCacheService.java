/*
 * Keeps a cache of downloaded audio items in an AudioCacheMap, starts download, save and load work
 * in other services, and turns their local broadcasts into its own AudioCache broadcasts. A
 * download requested through onStartCommand or the bound API goes through downloadFile. That call
 * enters the foreground, adds the key to pendingDownloads and starts FileDownloader.
 * FileDownloaderReceiver then updates item status, and as each pending download ends it lowers
 * foregroundCount; at zero the service saves if anything changed and leaves the foreground. The
 * static cacheMaps registry hands maps over by file name: startSaver registers a map before
 * starting the saver, and a LOADED broadcast is answered by looking the map up. saveFileName and
 * loadFileName keep one save and one load per name in flight, and lastChangeTime against
 * lastSaveTime decides whether a save is due.
 */
package com.obdalin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Size argument given to every AudioCacheMap this service creates; getDefaultCacheSize returns
     * the same value.
     */
    private static final int CACHE_MAP_SIZE = 1024;

    /**
     * Static, so it is shared by every instance of the service and by static callers. It stays
     * null until the first registerCacheMap, which is why getCacheMap checks for null before
     * looking anything up.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file whose map is currentCache; it is empty until switchCacheMap sets it.
     * downloadFile tags each download with it, and FileDownloaderReceiver compares the tag with it
     * to decide whether a result belongs to the current map.
     */
    String currentFileName = "";
    LocalBroadcastManager localBroadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save now running, or empty for none. startSaver sets it, and the saver receiver
     * clears it when the matching SAVED, CANCELLED or ERROR arrives.
     */
    private String saveFileName;
    /**
     * Name of the load now running, or empty for none. startLoader uses it to skip a second load
     * of the same name.
     */
    private String loadFileName;
    /**
     * A load name waiting for the running save to end; the saver receiver starts it once the save
     * ends, and startLoader clears it when it starts that name.
     */
    private String queuedFileName = "";
    private NotificationManager notificationManager;
    /**
     * Count of started downloads that have not yet ended. It goes up in
     * startForegroundNotification and down as each pending download ends. At zero or below it is
     * clamped to 0, and the service saves if needed and calls stopForeground.
     */
    private int foregroundCount;
    /**
     * Keys of downloads in progress. It is created lazily and reset to null whenever it empties,
     * so every reader must allow for null.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Stamped on every item status change and on each load; isChangedSinceSave compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Attached to whichever map becomes current. It reports each file deletion from the map as a
     * DELETED broadcast, or as an error broadcast that carries the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String fileName, String path, boolean success) {
            if (success)
                broadcastDeleted(fileName, path);
            else
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Made when the service object is built. onCreate replaces it only if it is null or the EMPTY
     * sentinel.
     */
    AudioCacheMap currentCache = new AudioCacheMap(CACHE_MAP_SIZE, deleteListener);

    /**
     * Every map that becomes current gets this listener. Each status change updates
     * lastChangeTime, so the next saveIfChanged writes the cache. The change is sent as a
     * STATUS_CHANGE broadcast carrying the enum name, then passed on to statusListener when one is
     * set.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void setItemStatus(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.obdalin.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obdalin.extra.STATUS", status.name());
            intent.putExtra("com.obdalin.extra.FILE", fileName);

            localBroadcaster.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.setItemStatus(fileName, status);
        }
    };

    static int getDefaultCacheSize() {
        return CACHE_MAP_SIZE;
    }

    /**
     * The count goes up before startForeground. Progress notifications use the same id, so they
     * replace this notification rather than add another.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;

        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance; onUnbind returns true.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * An empty or null name is ignored. A null map removes the entry for that name, and otherwise
     * the map replaces any entry already stored under it.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() == 0)
            return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

        if (map != null)
            cacheMaps.put(fileName, map);
        else
            cacheMaps.remove(fileName);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Points the static default directory at an "audio" folder in the app cache directory, set
        // again on every create.
        AudioCacheMap.defaultDirectory = new File(getCacheDir(), "audio").getPath();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The "audio_cache" id must match the one
        // given to the builder in getNotificationBuilder. The channel has low importance, is
        // hidden on the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (this.currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(CACHE_MAP_SIZE, deleteListener);

        // Without this listener, status changes in the current map would not update lastChangeTime
        // or reach broadcast listeners.
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered only when its field is null, so a repeated onCreate does not
        // register it twice; onDestroy unregisters each one and sets it back to null. The filters
        // require CATEGORY_DEFAULT, which the broadcasts this service sends also carry.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obdalin.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.obdalin.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obdalin.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obdalin.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obdalin.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();

            localBroadcaster.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obdalin.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.obdalin.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obdalin.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();

            localBroadcaster.registerReceiver(this.saverReceiver, filter);
            // Registering the saver receiver starts with no save in flight.
            saveFileName = "";
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obdalin.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.obdalin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obdalin.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obdalin.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();

            localBroadcaster.registerReceiver(this.loaderReceiver, filter);
            loadFileName = "";
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obdalin.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.obdalin.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obdalin.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            localBroadcaster.registerReceiver(this.updaterReceiver, filter);
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a finished
     * download was tagged with a cache file other than the current one. SAVED always broadcasts
     * DOWNLOADED. Only a key still in pendingDownloads takes part in the foreground bookkeeping,
     * so results for downloads this instance did not count never lower foregroundCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obdalin.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.obdalin.extra.KEY");

                if (fileName == null || fileName.length() == 0)
                    return;

                String path = intent.getStringExtra("com.obdalin.extra.PATH");

                // The autoplay PendingIntent fires only when the AUTOPLAY flag is set; if it has
                // been cancelled, the CanceledException is ignored.
                if (intent.getBooleanExtra("com.obdalin.extra.AUTOPLAY", false)) {
                    PendingIntent autoplay = intent.getParcelableExtra("com.obdalin.extra.AUTOPLAY_INTENT");

                    if (autoplay != null) {
                        try {
                            autoplay.send();
                        }
                        catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                if (isPending(fileName)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileName);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(fileName, path);

                    // Example: two downloads are started, so the count is 2. The first one ends
                    // and the count drops to 1, so the service stays in the foreground. The second
                    // drops it to 0, which saves changes and removes the notification.
                    foregroundCount--;

                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else
                    broadcastDownloaded(fileName, path);

            }
            else if ("com.obdalin.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR from the updater do the same pending and foreground cleanup
                // as SAVED but send no broadcast, and they ignore keys that are not pending.
                String fileName = intent.getStringExtra("com.obdalin.extra.KEY");

                if (fileName == null || fileName.length() == 0 || !isPending(fileName))
                    return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fileName);

                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                foregroundCount--;

                if (foregroundCount <= 0) {
                    foregroundCount = 0;

                    saveIfChanged();
                    stopForeground(true);
                }
            }
            else if ("com.obdalin.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.obdalin.extra.KEY");

                if (fileName == null || fileName.length() == 0 || !isPending(fileName))
                    return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fileName);

                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                foregroundCount--;

                if (foregroundCount <= 0) {
                    foregroundCount = 0;

                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result is accepted when its tag names the current cache
     * file, or when the current map already has the key; any other result is ignored, except that
     * DOWNLOADED may still be passed on to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing tag leaves same false, so the result then depends on whether the current
            // map has the key.
            String cacheFileName = intent.getStringExtra("com.obdalin.extra.AUDIO_CACHE_FILENAME");
            boolean same = false;

            if (cacheFileName != null)
                same = cacheFileName.equals(currentFileName);

            if ("com.obdalin.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.obdalin.extra.FROM_URI");

                if (fileName == null || fileName.length() == 0)
                    return;

                if (!same) {
                    if (!currentCache.hasItem(fileName))
                        return;
                }

                String path = intent.getStringExtra("com.obdalin.extra.TO_PATH");

                // Adds the key to pendingDownloads as well, so a download started somewhere else
                // still counts as pending once its DOWNLOADING arrives. The set makes a repeated
                // add harmless.
                currentCache.setStatus(fileName, CacheItem.Status.DOWNLOADING);
                addPendingDownload(fileName);

                Intent broadcast = new Intent();

                broadcast.setAction("com.obdalin.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.obdalin.extra.FROM_URI", fileName);
                broadcast.putExtra("com.obdalin.extra.TO_PATH", path);

                localBroadcaster.sendBroadcast(broadcast);
            }

            if ("com.obdalin.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.obdalin.extra.FROM_URI");

                if (fileName == null || fileName.length() == 0)
                    return;

                if (same || currentCache.hasItem(fileName)) {
                    String path = intent.getStringExtra("com.obdalin.extra.TO_PATH");

                    // Marks the item and sets it to DOWNLOADED in the current map; the status
                    // listener then stamps lastChangeTime, so the cache will be saved.
                    currentCache.setMarked(fileName, true);
                    currentCache.setStatus(fileName, CacheItem.Status.DOWNLOADED);

                    if (intent.getBooleanExtra("com.obdalin.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.obdalin.extra.AUTOPLAY_INTENT");

                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Worked out before the key is removed below, because after removal isPending
                    // would always return false.
                    boolean pending = (same || isPending(fileName));

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileName);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(fileName, path);

                    // With a matching tag the count is lowered even when the key was no longer in
                    // the set.
                    if (pending) {
                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download tagged with another cache file, or with no tag, is passed on to
                // AudioCacheUpdater so that file's cache can record it. All the original extras
                // are forwarded, plus KEY, PATH and the cache file name. It is sent only when all
                // three are non-empty, and whether or not the current map had the key.
                if (!same) {
                    String path = intent.getStringExtra("com.obdalin.extra.TO_PATH");

                    if (cacheFileName != null && !cacheFileName.isEmpty() && fileName != null && !fileName.isEmpty()
                            && path != null && !path.isEmpty()) {
                        Intent update = new Intent("com.obdalin.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        update.putExtras(intent.getExtras());

                        update.putExtra("com.obdalin.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        update.putExtra("com.obdalin.extra.KEY", fileName);
                        update.putExtra("com.obdalin.extra.PATH", path);

                        ContextCompat.startForegroundService(AudioCacheService.this, update);
                    }
                }

                return;
            }

            if ("com.obdalin.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra("com.obdalin.extra.FROM_URI");

                if (fileName == null || fileName.length() == 0)
                    return;

                if (!same) {
                    if (!currentCache.hasItem(fileName))
                        return;
                }

                // Both sizes default to 0 when absent and are cast to int for the progress bar.
                long progress = intent.getLongExtra("com.obdalin.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.obdalin.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.obdalin.extra.TO_PATH");
                String content = "";

                // Shows only the last path segment: it splits on '/' and falls back to '\\'. For
                // example, "/cache/audio/a.mp3" becomes "a.mp3", and a path with neither separator
                // is shown whole.
                if (path != null) {
                    content = path;

                    int index = content.lastIndexOf('/');

                    if (index < 0)
                        index = content.lastIndexOf('\\');

                    if (index >= 0)
                        content = content.substring(index + 1);
                }

                // The shared builder keeps its title and icon, so only the text and progress
                // change. Notifying with the foreground id updates the notification already shown.
                Notification notification = getNotificationBuilder()
                        .setContentText(content)
                        .setProgress((int)total, (int)progress, false)
                        .build();

                notificationManager.notify(R.id.audio_download_notification, notification);

                return;
            }

            if ("com.obdalin.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.obdalin.extra.FROM_URI");

                if (fileName == null || fileName.length() == 0)
                    return;

                if (!same) {
                    if (!currentCache.hasItem(fileName))
                        return;
                }

                // The status is set even for a download that is not pending; only the foreground
                // bookkeeping below needs a pending key.
                currentCache.setStatus(fileName, CacheItem.Status.CANCELLED);

                boolean pending = (same || isPending(fileName));

                if (!pending)
                    return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fileName);

                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                foregroundCount--;

                if (foregroundCount <= 0) {
                    foregroundCount = 0;

                    saveIfChanged();
                    stopForeground(true);
                }

                return;
            }

            if ("com.obdalin.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.obdalin.extra.FROM_URI");

                if (fileName == null || fileName.length() == 0)
                    return;

                if (!same) {
                    if (!currentCache.hasItem(fileName))
                        return;
                }

                currentCache.setStatus(fileName, CacheItem.Status.ERROR);

                String message = intent.getStringExtra("com.obdalin.extra.ERROR_MESSAGE");

                // With no message, the generic error broadcast is sent, and its FILE extra is
                // empty rather than this key.
                if (message == null || message.length() == 0)
                    broadcastError();
                else {
                    Intent broadcast = new Intent();

                    broadcast.setAction("com.obdalin.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.obdalin.extra.ERROR_MESSAGE", message);
                    broadcast.putExtra("com.obdalin.extra.FILE", fileName);

                    localBroadcaster.sendBroadcast(broadcast);
                }

                boolean pending = (same || isPending(fileName));

                if (!pending)
                    return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fileName);

                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                foregroundCount--;

                if (foregroundCount <= 0) {
                    foregroundCount = 0;

                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Reacts only to the save that is in flight, meaning a name equal to saveFileName, so results
     * for other names are ignored. Each outcome clears saveFileName and then starts any queued
     * load; only SAVED stamps lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obdalin.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.obdalin.extra.FILENAME");

                if (fileName != null && fileName.equals(saveFileName)){
                    // Setting lastSaveTime makes isChangedSinceSave false until the next status
                    // change or load.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();

                    broadcast.setAction("com.obdalin.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.obdalin.extra.FILENAME", fileName);

                    localBroadcaster.sendBroadcast(broadcast);

                    saveFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.obdalin.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.obdalin.extra.FILENAME");

                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastCancelled(fileName);

                    saveFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.obdalin.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.obdalin.extra.FILENAME");

                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastError();

                    saveFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A plain LOADED is accepted only for the current file name. A MERGE_AND_DELETE load of
     * another file adopts that file's map, merges the current entries into it, re-registers it
     * under the current name and deletes the source file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obdalin.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.obdalin.extra.FILENAME");

                if (fileName == null || fileName.length() == 0)
                    return;

                boolean delete = intent.getBooleanExtra("com.obdalin.extra.MERGE_AND_DELETE", false);
                boolean doLoad = false;

                if (!delete) {
                    if (fileName.equals(currentFileName)) {
                        // With save true, the loaded map found in the registry takes in the
                        // current map's entries before it becomes current. If the registry has no
                        // map for the name, switchCacheMap instead starts a new empty map and
                        // another load.
                        switchCacheMap(fileName, true);

                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadFileName = "";
                    }
                }
                else {
                    // Adopt the loaded map, merging the current entries into it, then delete its file.
                    if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        AudioCacheMap cacheMap = getCacheMap(fileName);

                        if (cacheMap != null) {
                            doLoad = true;

                            // Listeners are attached before the map becomes current, so its status
                            // changes and deletions come through this service.
                            cacheMap.deleteListener = deleteListener;
                            cacheMap.statusListener = cacheStatusListener;

                            if (cacheMap != currentCache && currentCache != null)
                                cacheMap.mergeFrom(currentCache);

                            currentCache = cacheMap;

                            // Registered under the current name, so a later save of
                            // currentFileName writes the merged map.
                            registerCacheMap(currentFileName, currentCache);

                            // The source file is looked up in the app's private files directory.
                            // Its deletion runs in the background, and the result is ignored.
                            File file = getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();

                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                    }
                                }).execute(path);
                            }

                            // Records that the source file is gone, then drops its registry entry
                            // so getCacheMap no longer returns the adopted map under the old name.
                            markFileNotFound(AudioCacheService.this, fileName);
                            registerCacheMap(fileName, null);
                        }
                    }
                }

                // Set only on the merge path; the plain path already sends its own LOADED
                // broadcast.
                if (doLoad) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                }
            }
            else if ("com.obdalin.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.obdalin.extra.FILENAME");

                if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastCancelled(fileName);

                    loadFileName = "";
                }
            }
            else if ("com.obdalin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file is only recorded in preferences; otherwise it
                // counts as an error for the load in flight and frees loadFileName.
                String fileName = intent.getStringExtra("com.obdalin.extra.FILENAME");
                boolean delete = intent.getBooleanExtra("com.obdalin.extra.MERGE_AND_DELETE", false);

                if (delete)
                    markFileNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastError();

                    loadFileName = "";
                }
            }
            else if ("com.obdalin.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.obdalin.extra.FILENAME");
                boolean delete = intent.getBooleanExtra("com.obdalin.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped without a broadcast.
                if (!delete && fileName != null && fileName.equals(loadFileName)) {
                    broadcastError();

                    loadFileName = "";
                }
            }
        }
    }

    /**
     * Unregisters every receiver, resets the save and load names, then saves if anything changed.
     * That save must come before currentCache is set to null, because startSaver returns at once
     * for a null map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentCache != null) {
            // The map may still be held in the static registry, so its listeners are detached to
            // stop it calling into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        // After this, the public getters return their defaults, and any pending delete callback
        // returns without acting.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START only gets the service running. For SAVE_CACHE and LOAD_CACHE, a missing or empty
     * FILENAME falls back to currentFileName. Every action returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.obdalin.AudioCache.action.START"))
            return START_NOT_STICKY;

        if (action.equals("com.obdalin.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.obdalin.extra.FILENAME");

            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            boolean onlyIfChanged = intent.getBooleanExtra("com.obdalin.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED, the save runs only if a change has happened since the last
            // confirmed save.
            if (onlyIfChanged) {
                if (isChangedSinceSave())
                    saveFile(fileName);
            }
            else
                saveFile(fileName);
        }
        else if (action.equals("com.obdalin.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.obdalin.extra.FILENAME");

            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            startLoader(fileName);
        }
        else if (action.equals("com.obdalin.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.obdalin.AudioCache.action.DOWNLOAD")) {
            String fileName = intent.getStringExtra("com.obdalin.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obdalin.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obdalin.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.obdalin.extra.AUTOPLAY_INTENT");

            downloadFile(fileName, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.obdalin.AudioCache.action.DELETE")) {
            final String fileName = intent.getStringExtra("com.obdalin.extra.FROM_URI");

            deleteCachedFile(fileName);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Both times start at 0, so this stays false until the first status change or load. It is true
     * again after any change later than the last SAVED result.
     */
    private boolean isChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and then reused. Text and progress set on it stay in place for later builds until
     * they are set again; downloadFile resets the text to "".
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }

    private void addPendingDownload(String fileName) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();

        pendingDownloads.add(fileName);
    }

    /**
     * Always saves the current map, whatever name it is given.
     */
    final void saveFile(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Does nothing when nothing has changed or currentFileName is still empty, since startSaver
     * rejects an empty name.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave())
            startSaver(currentFileName, currentCache);
    }

    /**
     * These setters forward to the current map and do nothing after onDestroy has cleared it.
     */
    public final void setItemProgress(String key, int percent) {
        if (currentCache != null)
            currentCache.setProgress(key, percent);
    }

    public final void setItemProgressStatus(String key, int percent, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setProgressStatus(key, percent, status);
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setStatus(key, status);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();

        intent.setAction("com.obdalin.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdalin.extra.FROM_URI", fromUri);
        intent.putExtra("com.obdalin.extra.TO_PATH", path);

        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Writes "notfound_" plus the name as true in the private "AudioCacheService" preferences;
     * apply writes in the background. An empty or null name is ignored.
     */
    private static void markFileNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_"+fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Looks up the map registered for fileName. If there is none, a fresh map is registered under
     * that name and a load is started to fill it. If there is one, it becomes current with this
     * service's listeners, first merging the old current entries into it when save is true. For
     * example, switching from "a" to a registered "b" with save true leaves b's map holding a's
     * entries too. In both cases currentFileName becomes fileName.
     */
    final void switchCacheMap(String fileName, boolean save) {
        AudioCacheMap newMap = getCacheMap(fileName);

        if (newMap == null) {
            this.currentCache = new AudioCacheMap(CACHE_MAP_SIZE, deleteListener);
            currentCache.statusListener = cacheStatusListener;

            registerCacheMap(fileName, currentCache);
            startLoader(fileName);
        }
        else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = cacheStatusListener;

            if (save && currentCache != null && newMap != currentCache)
                newMap.mergeFrom(currentCache);

            currentCache = newMap;
        }

        this.currentFileName = fileName;
    }

    /**
     * The map is registered under the name before the saver starts, so the saver can find it with
     * getCacheMap. A second request for the name already being saved is dropped until the saver
     * receiver clears saveFileName.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() == 0 || map == null)
            return;

        if (fileName.equals(saveFileName))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        AudioCacheService.registerCacheMap(fileName, map);

        intent.putExtra("com.obdalin.extra.FILENAME", fileName);

        saveFileName = fileName;

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts a load with plain startService, unlike the saver. A second call for the name already
     * loading is ignored until a result clears loadFileName.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() == 0 || fileName.equals(loadFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.obdalin.extra.FILENAME", fileName);

        loadFileName = fileName;

        startService(intent);

        if (fileName.equals(queuedFileName))
            queuedFileName = "";
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();

        intent.setAction("com.obdalin.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdalin.extra.FROM_URI", fromUri);
        intent.putExtra("com.obdalin.extra.TO_PATH", path);

        localBroadcaster.sendBroadcast(intent);
    }

    public final void setItemMarked(String fileName, boolean marked) {
        if (currentCache != null)
            currentCache.setMarked(fileName, marked);
    }

    /**
     * Carries an empty FILE extra, so listeners cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.obdalin.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdalin.extra.FILE", "");

        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();

        intent.setAction("com.obdalin.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdalin.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.obdalin.extra.FILE", fileName);

        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Tolerates a null set and a null name, returning false.
     */
    final boolean isPending(String fileName) {
        return (pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName));
    }

    /**
     * Returns null for an empty name, before any registration, or for a name with no map.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() == 0)
            return null;

        if (cacheMaps == null)
            return null;

        return cacheMaps.get(fileName);
    }

    /**
     * Never overwrites or autoplays. It returns true when the file is already pending, is cached
     * on disk, or a download was started.
     */
    public final boolean downloadIfMissing(String fileName) {
        return downloadFile(fileName, false, false, null);
    }

    /**
     * Returns true at once for a pending key, even though that call's autoplay request is dropped.
     * It returns false for no map, an empty name or no connectivity.
     */
    public final boolean downloadFile(String fileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fileName))
            return true;

        if (currentCache == null || fileName == null || fileName.length() == 0)
            return false;

        if (!overwrite) {
            // A cached entry whose file is missing on disk falls through and is downloaded again.
            if (currentCache.isCached(fileName)) {
                String path = currentCache.getPath(fileName);

                if (new File(path).exists()) {
                    currentCache.setStatus(fileName, CacheItem.Status.READY);

                    broadcastAlreadyInCache(fileName, path);

                    return true;
                }
            }
        }

        if (!ConnectivityChecker.isConnected())
            return false;

        // Only a download that is started enters the foreground and adds one to foregroundCount,
        // which its completion removes again.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        startForegroundNotification(notification);

        currentCache.setStatus(fileName, CacheItem.Status.QUEUED);

        File path = new File(currentCache.getDirectory());

        // Creates the whole directory tree if it is missing; the result is not checked.
        path.mkdirs();

        // The item's file name is set before getPath is called, so TO_PATH points at the new file.
        String content = currentCache.createFileName(fileName);

        currentCache.setFileName(fileName, content);

        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra("com.obdalin.extra.FROM_URI", fileName);
        intent.putExtra("com.obdalin.extra.TO_PATH", currentCache.getPath(fileName));
        intent.putExtra("com.obdalin.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.obdalin.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver compares this tag with currentFileName. If the cache is switched
        // before the download ends, the result is sent to AudioCacheUpdater for the file it was
        // started for.
        intent.putExtra("com.obdalin.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        intent.putExtra("com.obdalin.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null)
            intent.putExtra("com.obdalin.extra.AUTOPLAY_INTENT", autoplayIntent);

        intent.putExtra("com.obdalin.extra.OVERWRITE", false);

        ArrayList<String> list = new ArrayList<String>();

        list.add("text/html");
        intent.putStringArrayListExtra("com.obdalin.extra.UNACCEPTABLE_MIME_TYPES", list);

        startService(intent);
        addPendingDownload(fileName);

        return true;
    }

    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();

        intent.setAction("com.obdalin.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdalin.extra.FROM_URI", fromUri);
        intent.putExtra("com.obdalin.extra.TO_PATH", path);

        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Returns false for no map, an empty name, no connectivity or an item that is not cached;
     * otherwise it returns true even while the delete is still running. If the file is already
     * gone, the item is unmarked and set to READY at once, and no DELETED broadcast is sent.
     */
    public final boolean deleteCachedFile(final String fileName) {
        if (currentCache == null || fileName == null || fileName.length() == 0)
            return false;

        if (!ConnectivityChecker.isConnected())
            return false;

        if (currentCache.isCached(fileName)) {
            final String path = currentCache.getPath(fileName);

            if (path != null && path.length() > 0) {
                File file = new File(path);

                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // This callback runs after the delete finishes, so it acts on whatever
                            // map is current at that moment, and on none once the service is gone.
                            if (currentCache == null)
                                return;

                            if (success) {
                                currentCache.setMarked(fileName, false);
                                currentCache.setStatus(fileName, CacheItem.Status.READY);

                                broadcastDeleted(fileName, path);
                            }
                            else
                                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                        }
                    });

                    task.execute(path);
                }
                else {
                    currentCache.setMarked(fileName, false);
                    currentCache.setStatus(fileName, CacheItem.Status.READY);
                }
            }

            return true;
        }
        else
            return false;
    }

    /**
     * The getters below fall back to an empty item, false or "" once onDestroy has cleared the
     * map.
     */
    public final CacheItem getItem(String key) {
        if (currentCache != null)
            return currentCache.getItem(key);
        else
            return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (currentCache != null)
            return currentCache.hasItem(key);
        else
            return false;
    }

    public final boolean isCached(String key) {
        if (currentCache != null)
            return currentCache.isCached(key);
        else
            return false;
    }

    public final String getItemPath(String key) {
        if (currentCache != null)
            return currentCache.getPath(key);
        else
            return "";
    }

    public final String getItemFileName(String path) {
        if (currentCache != null)
            return currentCache.getFileName(path);
        else
            return "";
    }

    public final String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getDirectory();
        else
            return "";
    }

    /**
     * Sent after a load is adopted, either by switchCacheMap or by a merge.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();

        intent.setAction("com.obdalin.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdalin.extra.FILENAME", fileName);

        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent when the matching save or load in flight was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();

        intent.setAction("com.obdalin.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdalin.extra.FILENAME", fileName);

        localBroadcaster.sendBroadcast(intent);
    }
}
