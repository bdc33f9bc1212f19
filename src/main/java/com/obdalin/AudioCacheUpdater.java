/*
 * Handles SET_DOWNLOADED requests. It finds the cache map for the named cache file, preferring the
 * one registered in memory, records the key as downloaded under the file name of the given path,
 * and writes the map back to the same file. It then sends SAVED, or ERROR on failure, carrying
 * every extra of the request so the receiver can act on the original key and path.
 */
package com.obdalin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for another cache file than the active one in that file.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Enters the foreground before the action check, so even an ignored intent briefly runs
        // under the shared notification.
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.getForegroundNotification(this));

        if (!"com.obdalin.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String cacheFileName = intent.getStringExtra("com.obdalin.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.obdalin.extra.KEY");
        String path = intent.getStringExtra("com.obdalin.extra.PATH");
        // Hands KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT back to AudioCacheService.
        Intent broadcast = new Intent("com.obdalin.AudioCacheUpdater.broadcast.SAVED");

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, including ones this service never reads.
        broadcast.putExtras(intent);

        try {
            // The map of that file held in memory, else the file itself, else a new map.
            AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileName);

            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, cacheFileName);
                }
                catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }

            // Only the name is stored; getPath later rebuilds the full path from the map's folder.
            map.setFileName(key, new File(path).getName());
            map.setMarked(key, true);
            // Each setter takes the map's lock separately. Status comes last, so a registered
            // map's status listener hears DOWNLOADED only after the item is already named and
            // marked.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);

            AudioCacheSaver.write(this, cacheFileName, map);
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException here comes from a status name in the file that is not a
            // constant.
            e.printStackTrace();
            broadcast.setAction("com.obdalin.AudioCacheUpdater.broadcast.ERROR");
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
