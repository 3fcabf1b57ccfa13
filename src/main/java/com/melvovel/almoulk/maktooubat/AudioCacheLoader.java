/*
 * Turns a saved cache file back into an AudioCacheMap on the IntentService worker thread, hands
 * the map to AudioCacheService and reports the outcome by local broadcast. AudioCacheUpdater
 * reuses read to get a map that is not in memory.
 */
package com.melvovel.almoulk.maktooubat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache file from the app's files folder off the main thread, puts its map with
 * AudioCacheService.putCache and replies LOADED, FILE_NOT_FOUND or ERROR with the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.melvovel.almoulk.maktooubat.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.melvovel.almoulk.maktooubat.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.melvovel.almoulk.maktooubat.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Builds a fresh map sized by AudioCacheService.getMaxSize with no delete listener, so files
     * of items trimmed while reading are deleted without anyone being told. The reader is closed
     * even when read throws.
     */
    static AudioCacheMap read(Context context, String file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(file), StandardCharsets.UTF_8))) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String file = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.FILENAME");
        String action = BROADCAST_LOADED;
        try {
            AudioCacheService.putCache(file, read(this, file));
        } catch (FileNotFoundException e) {
            // This catch comes ahead of the IOException one because FileNotFoundException is a
            // subclass of IOException, so a missing file gets its own reply.
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a bad status name or a bad number in the file.
            action = BROADCAST_ERROR;
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get back whatever the sender put in.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
