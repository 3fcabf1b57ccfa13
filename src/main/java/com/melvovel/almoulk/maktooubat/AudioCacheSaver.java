/*
 * Writes one in-memory cache map to its file on the worker thread of an IntentService that stays
 * in the foreground for its whole life, then reports the outcome by local broadcast.
 * AudioCacheUpdater shares write and notification, so both write the same format.
 */
package com.melvovel.almoulk.maktooubat;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes AudioCacheService.getCache(FILENAME) to that file in the app's files folder off the main
 * thread and replies SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.melvovel.almoulk.maktooubat.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.melvovel.almoulk.maktooubat.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shown while a cache file is written; a service started with startForegroundService must
     * go to the foreground with one.
     */
    static Notification notification(Context context) {
        // Built for the notification channel with id audio_cache, titled by the status_saving
        // string.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    static void write(Context context, String file, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file. The writer is closed, which
        // flushes it, even when write throws.
        try (Writer out = new OutputStreamWriter(context.openFileOutput(file, MODE_PRIVATE), StandardCharsets.UTF_8)) {
            map.write(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes to the foreground as soon as the service is created, before any intent is handled.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String file = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.FILENAME");
        String action = BROADCAST_SAVED;
        try {
            // If getCache gives null, the NullPointerException from writing is caught below and
            // the reply is ERROR.
            write(this, file, AudioCacheService.getCache(file));
        } catch (IOException | RuntimeException e) {
            action = BROADCAST_ERROR;
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and updater, this service sends back only FILENAME, not the other
        // request extras.
        reply.putExtra("com.melvovel.almoulk.maktooubat.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
