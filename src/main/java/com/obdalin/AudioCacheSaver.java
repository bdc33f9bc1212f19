/*
 * Persists one registered cache map on a worker thread and reports SAVED or ERROR by a local
 * broadcast that carries the file name. The map is looked up by file name rather than passed in
 * the intent, so a name with no registered map ends in ERROR without writing anything. write takes
 * a snapshot of the items under the map's lock and builds the JSON that AudioCacheLoader.read
 * parses. writeText and getForegroundNotification are shared with the updater and the playlist
 * code.
 */
package com.obdalin;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes a cache map to the app's own files. AudioCacheService publishes the map with
 * registerCacheMap under the file name, then starts this service with that name.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The id of the cache workers' foreground notification. It differs from the service's own, so
     * a worker that stops does not take the download progress with it.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs in the foreground for the whole write, under the id shared with the updater.
        startForeground(NOTIFICATION_ID, getForegroundNotification(this));

        String fileName = intent.getStringExtra("com.obdalin.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Starts as ERROR and only a completed write changes it, so a missing map and a failed
        // write are reported the same way.
        String action = "com.obdalin.AudioCacheSaver.broadcast.ERROR";

        if (map != null) {
            try {
                write(this, fileName, map);
                action = "com.obdalin.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(action);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.obdalin.extra.FILENAME", fileName);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Shown on the "audio_cache" channel that AudioCacheService creates.
     */
    static Notification getForegroundNotification(Context context) {
        // The title comes from a string resource. No content text or tap intent is set.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    /**
     * The file is JSON: the map's folder and its items, least recently used first. Example:
     * {"directory":"/data/.../cache/audio","items":[{"key":"http://host/song.mp3",
     * "fileName":"song.mp3","status":"DOWNLOADED","marked":true,"progress":100}]}
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        JSONArray items = new JSONArray();

        // Only turning entries into JSON happens under the lock; building the string and writing
        // the file happen after it is released. Iterating entrySet leaves the access order alone,
        // so the saved order matches the eviction order.
        synchronized (map) {
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();

                items.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("status", item.status.name())
                        .put("marked", item.marked)
                        .put("progress", item.progress));
            }
        }

        // getDirectory writes the default folder when directory is null, so a reloaded map keeps
        // that folder even if the default later changes.
        writeText(context, fileName, new JSONObject()
                .put("directory", map.getDirectory())
                .put("items", items)
                .toString());
    }

    /**
     * Writes the text in UTF-8 to a file of the app's own, in place of what it held.
     */
    static void writeText(Context context, String fileName, String text) throws IOException {
        // MODE_PRIVATE replaces the file's content instead of appending to it.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);

        try {
            out.write(text.getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
    }
}
