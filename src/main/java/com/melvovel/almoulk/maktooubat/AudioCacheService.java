/*
 * Keeps the in-memory AudioCacheMap for the current cache file and coordinates the helper services
 * that load it, save it, download into it and update other cache files. Requests arrive through
 * onStartCommand actions or through the AudioCacheApi methods reached via the binder; the work is
 * handed to AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater by intent.
 * Their results come back as local broadcasts to four inner receivers registered in onCreate,
 * which update cacheMap, the pending-download set and the active-download counter, then send
 * BROADCAST_* intents of their own. A static map, filled through putCache and read through
 * getCache, holds AudioCacheMap objects by file name outside any one service instance. Each
 * download raises a foreground notification, and when the active count falls back to zero a
 * changed map is saved and the notification is removed.
 */
package com.melvovel.almoulk.maktooubat;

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

/**
 * Implements AudioCacheApi so that bound clients, given the ServiceBinder from onBind, can call
 * the same cache operations directly that started intents reach through onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Set in onCreate and used for every receiver registration and every outgoing broadcast, so
     * onCreate must run before any broadcast helper or receiver is used; LocalBroadcastManager
     * keeps these intents inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    static public final String ACTION_SAVE_CACHE = "com.melvovel.almoulk.maktooubat.AudioCache.action.SAVE_CACHE";
    static public final String ACTION_LOAD_CACHE = "com.melvovel.almoulk.maktooubat.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.melvovel.almoulk.maktooubat.AudioCache.action.SET_ITEM";

    static public final String ACTION_START = "com.melvovel.almoulk.maktooubat.AudioCache.action.START"; // Intent with this action just starts the AudioCache.
    static public final String ACTION_DOWNLOAD = "com.melvovel.almoulk.maktooubat.AudioCache.action.DOWNLOAD";
    static public final String ACTION_DELETE = "com.melvovel.almoulk.maktooubat.AudioCache.action.DELETE";

    /**
     * Sent either with an ERROR_MESSAGE and the FILE it concerns, or, from broadcastError, with no
     * message and an empty FILE extra.
     */
    static public final String BROADCAST_ERROR = "com.melvovel.almoulk.maktooubat.AudioCache.broadcast.ERROR";
    static public final String BROADCAST_SAVED = "com.melvovel.almoulk.maktooubat.AudioCache.broadcast.SAVED";
    static public final String BROADCAST_LOADED = "com.melvovel.almoulk.maktooubat.AudioCache.broadcast.LOADED";
    static public final String BROADCAST_CANCELLED = "com.melvovel.almoulk.maktooubat.AudioCache.broadcast.CANCELLED";
    static public final String BROADCAST_ALREADY_IN_CACHE = "com.melvovel.almoulk.maktooubat.AudioCache.broadcast.ALREADY_IN_CACHE";
    static public final String BROADCAST_DOWNLOADING = "com.melvovel.almoulk.maktooubat.AudioCache.broadcast.DOWNLOADING";
    static public final String BROADCAST_DOWNLOADED = "com.melvovel.almoulk.maktooubat.AudioCache.broadcast.DOWNLOADED";
    static public final String BROADCAST_DELETED = "com.melvovel.almoulk.maktooubat.AudioCache.broadcast.DELETED";
    /**
     * Sent by itemStatusListener for every item status change, carrying the status enum name in
     * STATUS and the item key in FILE.
     */
    static public final String BROADCAST_STATUS_CHANGE = "com.melvovel.almoulk.maktooubat.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Optional second recipient of item status changes; itemStatusListener calls it after sending
     * the local broadcast, and nothing happens when it is null.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Name of the cache file whose map is currently held in cacheMap; setCurrentFile sets it. Save
     * and load commands fall back to it when they carry no FILENAME, and startDownload tags each
     * request with it so download results can be matched to the right file.
     */
    String currentFileName = "";

    /**
     * A file name waiting to be loaded once the running save finishes; each saver result branch
     * loads it and clears it, and loadFile also clears it when it starts a load for the same name.
     */
    private String queuedFileName = "";
    /**
     * Name of the file a saver run is in progress for, or empty when none is. startSaver refuses a
     * second save for the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Name of the file a loader run is in progress for, or empty; loadFile skips a repeat request
     * for this name and the loader receiver only reports cancel and error results that match it.
     */
    private String loadingFileName;

    /**
     * Shared across all instances in the process; stays null until the first putCache with a
     * non-empty key and is then a ConcurrentHashMap keyed by cache file name.
     */
    static private Map<String, AudioCacheMap> caches = null;

    /**
     * isDirty compares these two timestamps. lastChangeTime is stamped by every item status change
     * and by each completed load or merge, while lastSaveTime is stamped only when the saver
     * confirms the save of savingFileName.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. startForegroundNotification
     * increments it, and each finished, cancelled or failed download that belongs to this instance
     * decrements it. The receivers clamp it at zero, and reaching zero triggers saveCurrent and
     * stopForeground.
     */
    private int activeDownloads;

    /**
     * Handles the saver's SAVED, CANCELLED and ERROR results. Each branch acts only when the
     * FILENAME extra matches savingFileName, so results from an older save that was superseded by
     * a save under another name are ignored. Each branch clears savingFileName and then starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ( "com.melvovel.almoulk.maktooubat.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                final String file = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.FILENAME");
                if ( file != null && file.equals(savingFileName) ) {
                    // Stamping the save time makes isDirty false until the next status change or
                    // load moves lastChangeTime past it.
                    lastSaveTime = System.currentTimeMillis();
                    Intent aIntent = new Intent();
                    aIntent.setAction(BROADCAST_SAVED);
                    aIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    aIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(aIntent);
                    // Cleared before the queued load starts, so a later startSaver call for the
                    // same name is no longer refused.
                    savingFileName = "";
                    // loadFile clears queuedFileName itself when it starts the load; the explicit
                    // clear after it also drops the name when loadFile skipped it because that
                    // file was already being loaded.
                    if ( queuedFileName != null && queuedFileName.length() > 0 ) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ( "com.melvovel.almoulk.maktooubat.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                final String file = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.FILENAME");
                if ( file != null && file.equals(savingFileName) ) {
                    broadcastCancelled(file);
                    savingFileName = "";
                    if ( queuedFileName != null && queuedFileName.length() > 0 ) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ( "com.melvovel.almoulk.maktooubat.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                final String file = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.FILENAME");
                if ( file != null  && file.equals(savingFileName) ) {
                    // A saver error is reported with no message and an empty FILE extra, so
                    // listeners cannot tell from the broadcast which file failed.
                    broadcastError();
                    savingFileName = "";
                    if ( queuedFileName != null && queuedFileName.length() > 0 ) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles loader results. A LOADED result flagged MERGE_AND_DELETE folds another cache file's
     * map into the current one and then removes that file's storage. A plain LOADED result is
     * acted on only for currentFileName and makes the loaded map current. Cancel, not-found and
     * error results are reported only for the file in loadingFileName, and merge-flagged errors
     * are not reported at all.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ( "com.melvovel.almoulk.maktooubat.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                final String file = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.FILENAME");
                if ( file != null && file.length() > 0 ) {
                    // With the flag set, the loaded file is a separate cache file being absorbed
                    // into the current one, not a file being opened.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.melvovel.almoulk.maktooubat.extra.MERGE_AND_DELETE", false);
                    if ( mergeAndDelete ) {
                        boolean shouldBroadcast = false;
                        // Skipping the current file prevents merging a map into itself and then
                        // deleting the current file's stored data, its static entry and marking it
                        // not found.
                        if ( file != null && file.length() > 0 && !file.equals(currentFileName) ) {
                            // The loader is expected to have registered the loaded map under this
                            // name; if getCache returns null, nothing is merged, deleted or
                            // broadcast.
                            AudioCacheMap cache = getCache(file);
                            if ( cache != null ) {
                                if ( cache != null ) {
                                    cache.deleteListener = mapDeleteListener;
                                    cache.statusListener = itemStatusListener;
                                    // mergeToOlder is called on the loaded map with the current
                                    // map as its argument. It is skipped when both are the same
                                    // object or there is no current map, and in those cases the
                                    // loaded map simply becomes current.
                                    if ( cache != cacheMap && cacheMap != null ) {
                                        cache.mergeToOlder(cacheMap);
                                    }
                                    cacheMap = cache;
                                    // Registering the merged map under currentFileName means later
                                    // getCache(currentFileName) calls and saves use it, not the
                                    // map that was current before.
                                    putCache(currentFileName, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. FileDeleteTask removes that file
                                // asynchronously, and its result is ignored here.
                                final File mapFile = getFileStreamPath(file);
                                final String mapPath = mapFile.getAbsolutePath();
                                if ( mapFile.exists() ) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean deleted) {

                                        }
                                    });
                                    task.execute(mapPath);
                                }
                                // Records the name in preferences so isNotFound reports true for
                                // it from now on.
                                markNotFound(AudioCacheService.this, file);
                                if ( file != null && file.length() > 0 && caches != null ) {
                                    // The merged-away map no longer stays reachable under its old
                                    // name through getCache.
                                    caches.remove(file);
                                }
                                shouldBroadcast = true;
                            }
                        }
                        if ( shouldBroadcast ) {
                            // Moving lastChangeTime forward makes isDirty true, so the next
                            // saveCurrent writes the merged map out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFileName)) {
                        // With appendOlderItems true, setCurrentFile picks up the map the loader
                        // registered under this name and merges the previous cacheMap into it. If
                        // nothing is registered, it creates an empty map and calls loadFile. That
                        // call is skipped, because loadingFileName still equals this file until
                        // the line after the broadcast, so no second loader run starts.
                        setCurrentFile(file, true);
                        if (file.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFileName = "";
                    }
                }
            } else if ( "com.melvovel.almoulk.maktooubat.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                final String file = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.FILENAME");
                if ( file != null && file.equals(loadingFileName) ) {
                    broadcastCancelled(file);
                    loadingFileName = "";
                }
            } else if ( "com.melvovel.almoulk.maktooubat.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                final String file = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melvovel.almoulk.maktooubat.extra.MERGE_AND_DELETE", false);
                // For a merge candidate that no longer exists, the name is only recorded as not
                // found, and nothing is broadcast.
                if ( mergeAndDelete ) {
                    markNotFound(AudioCacheService.this, file);
                } else if ( file != null && file.equals(loadingFileName) ) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ( "com.melvovel.almoulk.maktooubat.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                final String file = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melvovel.almoulk.maktooubat.extra.MERGE_AND_DELETE", false);
                if ( ! mergeAndDelete ) {
                    if (file != null && file.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles FileDownloader progress events. Each event is acted on when the download was
     * requested for currentFileName or cacheMap.isDownloaded returns true for the URL. A finished
     * download for another cache file is additionally forwarded to AudioCacheUpdater so it is
     * recorded in that file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The file name startDownload attached when the request was made. It differs from
            // currentFileName when the current file changed after the download started, so
            // forCurrentFile is then false.
            final String file = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested for the current cache file.
            boolean forCurrentFile = file != null && file.equals(currentFileName);

            if ( "com.melvovel.almoulk.maktooubat.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                final String url = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.FROM_URI");
                if ( url != null && url.length() > 0 ) {
                    if (forCurrentFile || cacheMap.isDownloaded(url)) {
                        final String path = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.TO_PATH");

                        // Marks the item and adds it to the pending set even if startDownload
                        // already did; the set keeps one copy of each URL.
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(url);

                        Intent aIntent = new Intent();
                        aIntent.setAction(BROADCAST_DOWNLOADING);
                        aIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        aIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.FROM_URI", url);
                        aIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(aIntent);
                    }
                }
            }
            if ( "com.melvovel.almoulk.maktooubat.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                final String url = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.FROM_URI");
                if ( url != null && url.length() > 0 ) {
                    if (forCurrentFile || cacheMap.isDownloaded(url)) {

                        final String path = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.TO_PATH");
                        // Keep is set before the status change, so any listener reacting to
                        // DOWNLOADED already sees the item marked to keep. The status change also
                        // stamps lastChangeTime through itemStatusListener.
                        cacheMap.setKeep(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                        // Broadcast the autoplayer to autoplay.
                        boolean autoplay = intent.getBooleanExtra("com.melvovel.almoulk.maktooubat.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // If the PendingIntent has been cancelled, send throws
                            // CanceledException, and the autoplay step is skipped with nothing
                            // reported.
                            PendingIntent pIntent = intent.getParcelableExtra("com.melvovel.almoulk.maktooubat.extra.AUTOPLAY_INTENT");
                            if (pIntent != null) {
                                try {
                                    pIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Must be computed before the URL is removed from pendingDownloads below;
                        // after the removal isPendingDownload would always return false.
                        boolean updateActiveCount = forCurrentFile || isPendingDownload(url);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            // The set is set back to null whenever it empties, so null is how "no
                            // pending downloads" is represented.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(url, path);
                        if (updateActiveCount) {
                            // Example: with one active download the counter goes from 1 to 0, so
                            // the map is saved if it changed and the foreground notification is
                            // removed. If it was already 0 it would go to -1 and is clamped back
                            // to 0.
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the block above handled the event; it hands the finished
                    // download to AudioCacheUpdater so the cache file it was requested for records
                    // the URL and path.
                    if ( ! forCurrentFile ) {
                        // Record the download in the cache file it was requested for.
                        final String path = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.TO_PATH");
                        if ( file != null && file.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0 ) {
                            // All extras of the original event, including any autoplay flag and
                            // intent, are copied over, then the file, key and path are set
                            // explicitly. ContextCompat.startForegroundService uses
                            // startForegroundService on Android 8.0 and later and startService
                            // before that.
                            Intent cpIntent = new Intent("com.melvovel.almoulk.maktooubat.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if ( intent != null ) {
                                cpIntent.putExtras(intent.getExtras());
                            }
                            cpIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.AUDIO_CACHE_FILENAME", file);
                            cpIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.KEY", url);
                            cpIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, cpIntent);
                        }
                    }
                }
            }
            if ( "com.melvovel.almoulk.maktooubat.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                final String url = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.FROM_URI");
                if ( url != null && url.length() > 0 ) {
                    if ( forCurrentFile || cacheMap.isDownloaded(url) ) {
                        long progress = intent.getLongExtra("com.melvovel.almoulk.maktooubat.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.melvovel.almoulk.maktooubat.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.TO_PATH");
                        String shortfilename = "";
                        if (path != null) {
                            // Keeps only the last path segment for the notification text, trying
                            // '/' first and then '\\'. Example: "/data/files/audio_cache/a1.mp3"
                            // gives "a1.mp3", and a path with neither separator is shown whole.
                            int lastSlash = path.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = path.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                shortfilename = path.substring(lastSlash + 1);
                            } else {
                                shortfilename = path;
                            }

                        }
                        // Reuses the one shared builder, so each progress event rewrites the same
                        // notification. The long byte counts are narrowed to int for setProgress.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(shortfilename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id that startForeground posted, so this updates the
                        // foreground notification in place without adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancelled download sets the item status. The counter is released only when this
            // instance owns the download, meaning it was for the current file or is in the pending
            // set.
            if ( "com.melvovel.almoulk.maktooubat.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                final String url = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.FROM_URI");
                if ( url != null && url.length() > 0 ) {
                    if (forCurrentFile || cacheMap.isDownloaded(url)) {
                        cacheMap.setStatus(url, CacheItem.Status.CANCELLED);

                        if (forCurrentFile || isPendingDownload(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // A failed download sets the ERROR status and broadcasts the downloader's message with
            // the URL when there is one, or a generic error otherwise. It then releases the
            // counter under the same ownership test as a cancel.
            if ( "com.melvovel.almoulk.maktooubat.FileDownloader.broadcast.ERROR".equals(action) ) {
                final String url = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.FROM_URI");
                if ( url != null && url.length() > 0 ) {
                    if (forCurrentFile || cacheMap.isDownloaded(url)) {
                        cacheMap.setStatus(url, CacheItem.Status.ERROR);

                        final String message = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent aIntent = new Intent();
                            aIntent.setAction(BROADCAST_ERROR);
                            aIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            aIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.ERROR_MESSAGE", message);
                            aIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.FILE", url);
                            broadcastManager.sendBroadcast(aIntent);
                        } else {
                            broadcastError();
                        }

                        if (forCurrentFile || isPendingDownload(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded into another cache file.
     * SAVED fires any autoplay intent and always broadcasts BROADCAST_DOWNLOADED. SAVED, CANCELLED
     * and ERROR each release the pending entry and the active count only when the key is still
     * pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ( "com.melvovel.almoulk.maktooubat.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                final String key = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.KEY");
                if ( key != null && key.length() > 0 ) {
                    final String path = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.PATH");

                    // Broadcast the autoplayer to autoplay.
                    boolean autoplay = intent.getBooleanExtra("com.melvovel.almoulk.maktooubat.extra.AUTOPLAY", false);
                    if ( autoplay ) {
                        PendingIntent pIntent = intent.getParcelableExtra("com.melvovel.almoulk.maktooubat.extra.AUTOPLAY_INTENT");
                        if ( pIntent != null ) {
                            try {
                                pIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // Only URLs this instance started, or saw a DOWNLOADING event for, are
                    // pending. Results for other keys are still broadcast but leave
                    // activeDownloads untouched.
                    if ( isPendingDownload(key) ) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ( "com.melvovel.almoulk.maktooubat.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                final String key = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.KEY");
                if ( key != null && key.length() > 0 ) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ( "com.melvovel.almoulk.maktooubat.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                final String key = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.KEY");
                if ( key != null && key.length() > 0 ) {
                    if ( isPendingDownload(key) ) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The fixed size passed to every AudioCacheMap this service constructs.
     */
    static int getMaxSize() {
        return 1024;
    }
    /**
     * Turns the map's asynchronous delete results into a BROADCAST_DELETED or a BROADCAST_ERROR
     * carrying a formatted message. Its declaration must stay above cacheMap, because field
     * initializers run in textual order and cacheMap's initializer reads it.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteFinished(final String key, final String path, final boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the instance so AudioCacheApi calls have a map at once. The status listener is
     * attached in onCreate, and setCurrentFile or a merge can later replace the map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getMaxSize(), mapDeleteListener);

    /**
     * Attached to whichever map is current. Each item status change stamps lastChangeTime, which
     * marks the cache dirty, broadcasts BROADCAST_STATUS_CHANGE and forwards the change to
     * listener.
     */
    private AudioCacheApi.StatusListener itemStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String path, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent aIntent = new Intent();
            aIntent.setAction(BROADCAST_STATUS_CHANGE);
            aIntent.addCategory(Intent.CATEGORY_DEFAULT);
            aIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.STATUS", status.name());
            aIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.FILE", path);
            broadcastManager.sendBroadcast(aIntent);
            if ( listener != null) {
                listener.onStatusChanged(path, status);
            }
        }
    };

    /**
     * URLs whose downloads this instance still expects results for; null stands for empty, and
     * every removal site resets it to null when it empties.
     */
    private Set<String> pendingDownloads = null;

    /**
     * Sets up shared state before anything can use it: the broadcast manager, the static context
     * for NetworkUtils, the static AudioCacheMap directory and the notification channel. It then
     * attaches the status listener and registers each receiver once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.context = getApplicationContext();
        // The cache directory is the "audio_cache" folder under the app's internal files
        // directory, set statically so every AudioCacheMap uses it.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Android 8.0 and later need the "audio_cache" channel before getNotificationBuilder's
        // notifications can be posted. It is low importance, without lights, vibration or badge,
        // and hidden on the lock screen.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, so status changes are
        // never attached to the shared instance.
        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {
            cacheMap = new AudioCacheMap(getMaxSize(), mapDeleteListener);
        }
        cacheMap.statusListener = itemStatusListener;

        // Each receiver is created and registered only when its field is null, so a second
        // onCreate on the same object does not register it twice.
        if ( downloaderReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.melvovel.almoulk.maktooubat.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melvovel.almoulk.maktooubat.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melvovel.almoulk.maktooubat.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melvovel.almoulk.maktooubat.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melvovel.almoulk.maktooubat.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null ) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if ( saverReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.melvovel.almoulk.maktooubat.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melvovel.almoulk.maktooubat.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melvovel.almoulk.maktooubat.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null ) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the name means saver results that arrive before any new save are
                // ignored.
                savingFileName = "";
            }
        }
        if ( loaderReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.melvovel.almoulk.maktooubat.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melvovel.almoulk.maktooubat.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melvovel.almoulk.maktooubat.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melvovel.almoulk.maktooubat.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null ) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if ( updaterReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.melvovel.almoulk.maktooubat.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melvovel.almoulk.maktooubat.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melvovel.almoulk.maktooubat.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null ) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters every receiver first, so no result reaches a map that is about to be dropped. It
     * then saves a changed map while cacheMap is still set. Finally it detaches both listeners,
     * because the map can remain in the static caches map after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if ( downloaderReceiver != null ) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if ( saverReceiver != null ) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if ( loaderReceiver != null ) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if ( updaterReceiver != null ) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();
        if ( cacheMap != null ) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a ServiceBinder wrapping this instance, through which clients call the
        // AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches started intents by action. Save and load fall back to currentFileName when
     * FILENAME is missing or empty. A save with ONLY_IF_CHANGED runs only when isDirty is true.
     * Download and delete take the URL from FROM_URI. START_NOT_STICKY keeps Android from
     * recreating the service after it is killed unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if ( action.equals(ACTION_SAVE_CACHE) ) {
            String file = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.FILENAME");
            // Example: with no FILENAME extra and currentFileName "a.cache", the save targets
            // "a.cache". If both are empty, saveFile passes the empty name on and startSaver
            // ignores it.
            if ( (file == null || file.length() == 0) && currentFileName != null && currentFileName.length() > 0 ) {
                file = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.melvovel.almoulk.maktooubat.extra.ONLY_IF_CHANGED", false);
            if ( !onlyIfChanged || isDirty() ) {
                saveFile(file);
            }
        } else if ( action.equals(ACTION_LOAD_CACHE) ) {
            String file = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.FILENAME");
            if ( (file == null || file.length() == 0) && currentFileName != null && currentFileName.length() > 0 ) {
                file = currentFileName;
            }
            loadFile(file);
        } else if ( action.equals(ACTION_SET_ITEM) ) {
            // Not handled.
        } else if ( action.equals(ACTION_DOWNLOAD) ) {
            String url = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.melvovel.almoulk.maktooubat.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melvovel.almoulk.maktooubat.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.melvovel.almoulk.maktooubat.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, pendingIntent);
        } else if ( action.equals(ACTION_DELETE) ) {
            String url = intent.getStringExtra("com.melvovel.almoulk.maktooubat.extra.FROM_URI");
            deleteCachedFile(url);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Built once and reused for both the foreground notification and the progress updates, on the
     * "audio_cache" channel created in onCreate; callers change only the content text and
     * progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if ( notificationBuilder == null ) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call counts one more active download and (re)posts the foreground notification; the
     * receivers' decrements must balance these calls for stopForeground to run.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Creates the set lazily, because an empty set is represented as null.
     */
    private void addPendingDownload(final String url) {
        if ( pendingDownloads == null ) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file still on disk, or
     * a download request was sent. It returns false when there is no map, the URL is empty, or
     * NetworkUtils reports no connection. The pending check comes first so a repeat request does
     * not increment activeDownloads a second time.
     */
    public boolean startDownload(final String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if ( isPendingDownload(url) ) {
            return true;
        }
        if ( cacheMap != null && url != null && url.length() > 0 ) {
            // The file's existence is checked as well as the map entry, so a listed item whose
            // file is gone is downloaded again instead of reported as cached.
            if ( !overwrite && cacheMap.isCached(url) ) {
                String path = cacheMap.getItemPath(url);
                if ( new File(path).exists() ) {
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            if ( NetworkUtils.isConnected() ) {
                // Goes to the foreground before the downloader starts, and counts this download in
                // activeDownloads.
                startForegroundNotification(getNotificationBuilder()
                                            .setContentText("")
                                            .build());
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                final File outDir = new File(cacheMap.getDirectory());
                outDir.mkdirs();
                // The file name is recorded on the item before getItemPath is read below, so
                // TO_PATH points at the name just made.
                final String filename = cacheMap.makeFileName(url);
                cacheMap.setFileName(url, filename);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.melvovel.almoulk.maktooubat.extra.FROM_URI", url);
                intent.putExtra("com.melvovel.almoulk.maktooubat.extra.TO_PATH", cacheMap.getItemPath(url));
                intent.putExtra("com.melvovel.almoulk.maktooubat.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.melvovel.almoulk.maktooubat.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file that is current now, so the receivers can
                // tell later whether the result belongs to the current file or must be forwarded
                // to AudioCacheUpdater.
                intent.putExtra("com.melvovel.almoulk.maktooubat.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.melvovel.almoulk.maktooubat.extra.TIMESTAMP", System.currentTimeMillis());
                if ( autoplayIntent != null ) {
                    intent.putExtra("com.melvovel.almoulk.maktooubat.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.melvovel.almoulk.maktooubat.extra.OVERWRITE", false);
                ArrayList<String> mimetypes = new ArrayList<>();
                mimetypes.add("text/html");
                intent.putStringArrayListExtra("com.melvovel.almoulk.maktooubat.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
                startService(intent);
                // Recorded as pending only after the request is sent; the DOWNLOADING event adds
                // it again without creating a duplicate.
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    public String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    boolean isPendingDownload(final String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Reads the flag markNotFound writes, from the "AudioCacheService" preferences under
     * "notfound_" plus the name. The name must be non-null; an empty name returns false without
     * reading preferences.
     */
    static boolean isNotFound(final Context ctx, final String file) {
        boolean bRead = false;
        if ( file.length() > 0 ) {
            final SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if ( prefs != null ) {
                bRead = prefs.getBoolean("notfound_" + file, false);
            }
        }
        return bRead;
    }

    /**
     * Starts an AudioCacheLoader run for the file unless that same file is already loading.
     * loadingFileName is set before the service starts so loader results can be matched, and a
     * matching queued name is cleared.
     */
    void loadFile(final String file) {
        if ( file != null && file.length() > 0 ) {
            if ( ! file.equals(loadingFileName) ) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.FILENAME", file);
                loadingFileName = file;
                startService(loadIntent);
                if ( file.equals(queuedFileName) ) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Reports a finished load or merge, with the file name in FILENAME.
     */
    void broadcastLoaded(final String key) {
        Intent qIntent = new Intent();
        qIntent.setAction(BROADCAST_LOADED);
        qIntent.addCategory(Intent.CATEGORY_DEFAULT);
        qIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.FILENAME", key);
        broadcastManager.sendBroadcast(qIntent);
    }

    /**
     * Sent both for downloads into the current file and for downloads AudioCacheUpdater recorded
     * into another file.
     */
    void broadcastDownloaded(final String url, final String path) {
        Intent qIntent = new Intent();
        qIntent.setAction(BROADCAST_DOWNLOADED);
        qIntent.addCategory(Intent.CATEGORY_DEFAULT);
        qIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.FROM_URI", url);
        qIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(qIntent);
    }

    void broadcastDeleted(final String url, final String path) {
        Intent qIntent = new Intent();
        qIntent.setAction(BROADCAST_DELETED);
        qIntent.addCategory(Intent.CATEGORY_DEFAULT);
        qIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.FROM_URI", url);
        qIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(qIntent);
    }

    /**
     * Lets listeners use the existing file at path when startDownload finds the URL already
     * cached.
     */
    void broadcastAlreadyInCache(final String url, final String path) {
        Intent qIntent = new Intent();
        qIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        qIntent.addCategory(Intent.CATEGORY_DEFAULT);
        qIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.FROM_URI", url);
        qIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(qIntent);
    }

    void broadcastCancelled(final String key) {
        Intent qIntent = new Intent();
        qIntent.setAction(BROADCAST_CANCELLED);
        qIntent.addCategory(Intent.CATEGORY_DEFAULT);
        qIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.FILENAME", key);
        broadcastManager.sendBroadcast(qIntent);
    }

    /**
     * Used for delete failures, with the key in FILE and a message built from the
     * unable_to_delete_file string.
     */
    void broadcastErrorMessage(final String file, final String message) {
        Intent qIntent = new Intent();
        qIntent.setAction(BROADCAST_ERROR);
        qIntent.addCategory(Intent.CATEGORY_DEFAULT);
        qIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.ERROR_MESSAGE", message);
        qIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.FILE", file);
        broadcastManager.sendBroadcast(qIntent);
    }

    void broadcastError() {
        Intent qIntent = new Intent();
        qIntent.setAction(BROADCAST_ERROR);
        qIntent.addCategory(Intent.CATEGORY_DEFAULT);
        qIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.FILE", "");
        broadcastManager.sendBroadcast(qIntent);
    }

    /**
     * Saves the current map under the given name, whichever file it was loaded from.
     */
    void saveFile(final String file) {
        startSaver(file, cacheMap);
    }

    /**
     * A null cache removes the entry; a null or empty key is ignored. The map is created on first
     * use and is static, so entries outlive the service instance that put them.
     */
    static public void putCache(final String key, final AudioCacheMap cache) {
        if ( key != null && key.length() > 0 ) {
            if ( caches == null ) {
                caches = new ConcurrentHashMap<>();
            }
            if ( caches != null ) {
                if (cache != null) {
                    caches.put(key, cache);
                } else {
                    caches.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map exists, or when nothing is registered
     * under the key.
     */
    static public AudioCacheMap getCache(final String key) {
        return (key != null && key.length() > 0 && caches != null) ? caches.get(key) : null;
    }

    /**
     * Writes the flag that isNotFound reads; apply stores it asynchronously, and null or empty
     * keys are ignored.
     */
    static private void markNotFound(final Context ctx, final String key) {
        if ( key != null && key.length() > 0 ) {
            final SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if ( prefs != null ) {
                final SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putBoolean("notfound_"+key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name before starting AudioCacheSaver and records the name
     * in savingFileName for the saver receiver. A request for the name already being saved is
     * dropped. A request for a different name replaces savingFileName, so results for the earlier
     * save are then ignored.
     */
    private void startSaver(final String file, final AudioCacheMap cache) {
        if ( file != null && file.length() > 0 && cache != null && ! file.equals(savingFileName) ) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCache(file, cache);
            saveIntent.putExtra("com.melvovel.almoulk.maktooubat.extra.FILENAME", file);
            savingFileName = file;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Saves only when something changed since the last confirmed save, and always under
     * currentFileName.
     */
    private void saveCurrent() {
        if ( isDirty() ) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Makes the given file current. If no map is registered for it, an empty map is created,
     * registered and a load is started. Otherwise the registered map is adopted with this
     * service's listeners, and with appendOlderItems true the previous map is merged into it
     * first. currentFileName is updated on both paths.
     */
    void setCurrentFile(final String file, boolean appendOlderItems) {
        AudioCacheMap cache = getCache(file);
        if ( cache == null ) {
            cacheMap = new AudioCacheMap(getMaxSize(), mapDeleteListener);
            cacheMap.statusListener = itemStatusListener;
            putCache(file, cacheMap);
            loadFile(file);
        } else {
            // Append the older items to the existing item.
            cache.deleteListener = mapDeleteListener;
            cache.statusListener = itemStatusListener;
            // The merge needs a previous map that is a different object; adopting the same map
            // again changes nothing.
            if ( appendOlderItems && cacheMap != null && cache != cacheMap ) {
                cache.mergeToOlder(cacheMap);
            }
            cacheMap = cache;
        }
        currentFileName = file;
    }

    /**
     * These three item setters do nothing while cacheMap is null, as it is after onDestroy.
     */
    public void setItemStatus(final String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }
    public void setItemProgress(final String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }
    public void setItemProgressAndStatus(final String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Example: a status change at time 5000 after a save confirmed at 4000 gives true; a save
     * confirmed at 6000 makes it false again.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * With no map, every URL reads as not cached.
     */
    @Override
    public boolean isCached(final String url) {
        return cacheMap != null ? cacheMap.isCached(url) : false;
    }

    /**
     * Same as startDownload without overwrite, autoplay or an autoplay intent.
     */
    @Override
    public boolean downloadFile(final String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Requires a map, a non-empty URL and NetworkUtils.isConnected() to be true. It returns true
     * as soon as a cached entry is found, before the asynchronous delete finishes; the outcome
     * arrives later as BROADCAST_DELETED or a BROADCAST_ERROR with a message.
     */
    @Override
    public boolean deleteCachedFile(final String url) {
        if ( cacheMap != null && url != null && url.length() > 0 && NetworkUtils.isConnected() ) {
            if ( cacheMap.isCached(url) ) {
                final String path = cacheMap.getItemPath(url);
                if ( path != null && path.length() > 0 ) {
                    if (new File(path).exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean deleted) {
                                // On success the item loses its keep flag and goes back to READY
                                // before the deleted broadcast is sent.
                                if (deleted) {
                                    cacheMap.setKeep(url, false);
                                    cacheMap.setStatus(url, CacheItem.Status.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        cacheMap.setKeep(url, false);
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() so callers never get null when there is no map.
     */
    @Override
    public CacheItem getItem(String file) {
        if ( cacheMap != null ) {
            return cacheMap.getItem(file);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean isDownloaded(final String url) {
        return cacheMap != null ? cacheMap.isDownloaded(url) : false;
    }

    @Override
    public void setItemKeep(final String key, boolean keep) {
        if ( cacheMap != null ) {
            cacheMap.setKeep(key, keep);
        }
    }

    /**
     * Both path lookups return an empty string instead of null when there is no map.
     */
    @Override
    public String getItemPath(final String url) {
        return cacheMap != null ? cacheMap.getItemPath(url) : "";
    }

    @Override
    public String getItemFileName(String url) {
        return cacheMap != null ? cacheMap.getItemFileName(url) : "";
    }

}
