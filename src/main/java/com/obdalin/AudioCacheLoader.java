/*
 * Loads a saved cache map on a worker thread. onHandleIntent reads the named file through read,
 * which parses the text that readText returns. Unless the service was stopped meanwhile, it hands
 * the map to AudioCacheService, and it always ends by sending exactly one local broadcast that
 * names the outcome. The broadcast echoes the file name and the MERGE_AND_DELETE flag from the
 * request, so its receiver can decide what to do with the map. Other cache and playlist code also
 * calls read and readText directly.
 */
package com.obdalin;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file written by AudioCacheSaver and registers its map with
 * AudioCacheService.registerCacheMap before it broadcasts LOADED.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set when the service is stopped while a load runs. The load then ends in CANCELLED.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.obdalin.extra.FILENAME");
        String action;

        try {
            AudioCacheMap map = read(this, fileName);

            // Checked only after the whole read. A stop during parsing still lets the read finish,
            // but the map is then dropped instead of registered.
            if (stopped)
                action = "com.obdalin.AudioCacheLoader.broadcast.CANCELLED";
            else {
                AudioCacheService.registerCacheMap(fileName, map);
                action = "com.obdalin.AudioCacheLoader.broadcast.LOADED";
            }
        }
        catch (FileNotFoundException e) {
            action = "com.obdalin.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            // A status name that is not a CacheItem.Status constant makes valueOf throw
            // IllegalArgumentException, so it ends here together with malformed JSON.
            e.printStackTrace();
            action = "com.obdalin.AudioCacheLoader.broadcast.ERROR";
        }

        Intent broadcast = new Intent(action);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.obdalin.extra.FILENAME", fileName);
        // Defaults to false when the request carried no flag.
        broadcast.putExtra("com.obdalin.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.obdalin.extra.MERGE_AND_DELETE", false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;

        super.onDestroy();
    }

    /**
     * Reads the format that AudioCacheSaver.write describes into a map of the default size, which
     * keeps the folder it was saved with.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject(readText(context, fileName));
        JSONArray items = json.getJSONArray("items");
        // The delete listener is null, so until one is set, evicting a marked item deletes its
        // file without reporting it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

        // Set after construction so that getDirectory returns the saved folder instead of
        // defaultDirectory.
        map.directory = json.getString("directory");

        for (int i = 0; i < items.length(); i++) {
            JSONObject entry = items.getJSONObject(i);
            CacheItem item = new CacheItem();

            item.fileName = entry.getString("fileName");
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.marked = entry.getBoolean("marked");
            item.progress = entry.getInt("progress");

            // Entries go in in file order, least recently used first, which rebuilds the access
            // order. A file with more items than the default size evicts its earliest items while
            // it is read.
            map.items.put(entry.getString("key"), item);
        }

        return map;
    }

    /**
     * Reads a file of the app's own as UTF-8 text. A missing file throws FileNotFoundException.
     */
    static String readText(Context context, String fileName) throws IOException {
        InputStream in = context.openFileInput(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        }
        finally {
            in.close();
        }

        // The whole buffer is decoded at once, so a multibyte character split across two reads
        // still decodes correctly.
        return bytes.toString("UTF-8");
    }
}
