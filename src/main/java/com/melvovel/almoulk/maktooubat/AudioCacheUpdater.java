/*
 * Records a finished download in a cache file even when no map for that file is loaded, doing the
 * read, change and write as one step on the worker thread under a foreground notification. When
 * the map is in memory it is changed in place, so its status listener hears of DOWNLOADED and the
 * saved file matches the map.
 */
package com.melvovel.almoulk.maktooubat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the map of the cache file
 * AUDIO_CACHE_FILENAME (the one in memory, else the file's, else a new one) and saves it to that
 * file, off the main thread. Replies SAVED or ERROR with the request's extras (KEY, PATH and the
 * autoplay ones).
 */
public class AudioCacheUpdater extends IntentService {

    public static final String BROADCAST_SAVED = "com.melvovel.almoulk.maktooubat.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.melvovel.almoulk.maktooubat.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String file = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.KEY");
        final String path = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.PATH");
        String action = BROADCAST_SAVED;
        try {
            AudioCacheMap map = AudioCacheService.getCache(file);
            if (map == null) {
                // A map read or made here is not handed to AudioCacheService; it lives only until
                // it is written.
                map = getFileStreamPath(file).exists() ? AudioCacheLoader.read(this, file)
                        : new AudioCacheMap(AudioCacheService.getMaxSize(), null);
            }
            // Only the last segment of the path is stored, because item paths are rebuilt from
            // AudioCacheMap.directory.
            map.setFileName(key, new File(path).getName());
            // A kept item is never dropped by later trims.
            map.setKeep(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is written, replacing what the file held before.
            AudioCacheSaver.write(this, file, map);
        } catch (IOException | RuntimeException e) {
            action = BROADCAST_ERROR;
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
