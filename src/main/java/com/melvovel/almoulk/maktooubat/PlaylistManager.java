/*
 * Runs playlist jobs one at a time on an IntentService worker. LOAD reads a playlist file and
 * rejects it if it is too old; EXPAND rebuilds the current playlist from four string-array
 * resources and can save it; SAVE writes the current playlist. Each job's result is a
 * PlaylistStatus, kept in a field and in SharedPreferences so other components can query it
 * through the static is* helpers, and also sent as a local broadcast. A loaded or expanded
 * playlist becomes the static currentPlaylist, which every instance shares. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the loader or expander the worker is using.
 */
package com.melvovel.almoulk.maktooubat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class PlaylistManager extends IntentService {

    /**
     * Prefix of every action and broadcast name; getActionPrefix hands it to receivers. Extra
     * names are built from EXTRA_PREFIX instead.
     */
    private static final String ACTION_PREFIX = "com.melvovel.almoulk.maktooubat.Audio602431.PlaylistManager.";

    /**
     * SharedPreferences file that holds only the status, under STATUS_KEY.
     */
    private static final String PREFS_NAME = "com.melvovel.almoulk.maktooubat.Audio602431.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.melvovel.almoulk.maktooubat.PlaylistManager.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX
            + "extra.FILENAME";

    /**
     * A long. 0 turns the age check off, and a missing extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";

    /**
     * Name of a PlaylistStatus constant, sent with PLAYLIST_NOT_LOADED and ERROR.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Each of the four ids names a string-array resource; the arrays are read by the same index.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "extra.PLAYLIST_ID";
    /**
     * A boolean; together with EXTRA_FILENAME it makes EXPAND save the new playlist to that file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX
            + "broadcast.";
    /**
     * Carries FILENAME and PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";
    /**
     * Carries STATUS, which is STALE, NOT_FOUND or ERROR_LOADING, and FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    /**
     * Carries PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
    /**
     * Carries STATUS and, when known, FILENAME or PLAYLIST_ID.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Carries FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";

    /**
     * Static, so it outlives this service instance while the process lives. EXPAND and SAVE work
     * on it, and LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read in onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save; onStartCommand and onDestroy, on the main thread, may
     * flag the one in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by each expansion and kept afterwards; the cancel paths and the LOAD cancel check read
     * it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent, in onStartCommand on the main thread, and read on the worker
     * thread.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled. Broadcasts stay inside this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an intent that makes this service load the given playlist file
     * regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Start the service with this intent; LOAD then skips the age check, because the max age
        // is FORCE_LOAD_MILLISECS.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                PlaylistManager.FORCE_LOAD_MILLISECS);
        return intent;
    }

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Reads only SharedPreferences, so it works from any context even while no PlaylistManager
     * runs. When nothing is stored, it gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text is not the name of a
        // PlaylistStatus constant. Renaming a constant therefore breaks statuses already saved.
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Receivers can build the broadcast names from this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets another component install the playlist that EXPAND and SAVE will use.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast of this service goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Returns the playlist only when it was read in full, not cancelled, and fresh enough. It sets
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING. After a cancel it sets nothing and returns null,
     * and onHandleIntent reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMilliSecs) {
        // Kept in the field so a CANCEL arriving on the main thread can flag this very loader.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long current = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()
                        && loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    // Age is measured from the time taken before load started, so time spent
                    // reading does not count. With the one-day limit, a timestamp 90,000,000 ms
                    // before that time is stale. The playlist then stays null and
                    // PLAYLIST_NOT_LOADED carries STALE.
                    long age = current - loader.timestamp;
                    // a playlist older than the limit, or dated in the future, is stale
                    if (maxAgeMilliSecs > 0
                            && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // The player gets the playlist here, before onHandleIntent makes it
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file is not reported as
                // a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename is reported as ERROR_SAVING before any
        // file is touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The wrapper shares the playlist's sections and gives save its fields. Keeping it in
            // the field lets onDestroy see it, and the SAVING status then leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // PLAYLIST_SAVED goes out only after the status is SAVED.
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which failure this is, since one action covers load,
        // expand, save and cancel errors.
        intent.putExtra(EXTRA_STATUS, status.name());
        // A null filename or id is left out, so receivers must allow either extra to be missing.
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone so a save in progress is not flagged as
        // cancelled. Only pending or running states are changed, so finished or failed states stay
        // readable.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.state == Playlist.PlaylistLoader.LoadState.PENDING || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))
            expander.cancel();
        // The worker may still be inside a job; it sees the flags at its next check.
        super.onDestroy();
    }

    /**
     * The status is also persisted so readStatus can report it to other components, even after
     * this service is gone.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, so a broadcastError called right after sends this status.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, which is how createLoadIntent forces
     * a load. MAX_LOAD_MILLISECS is 1000 * 60 * 60 * 24 = 86,400,000, one day. It is used when a
     * load intent carries no max age.
     */
    private static final long FORCE_LOAD_MILLISECS = 0;
    private static final long MAX_LOAD_MILLISECS = (1000 * 60 * 60 * 24);

    static Playlist getCurrentPlaylist() {
        // Null until a load, an expansion or setCurrentPlaylist provides one.
        return currentPlaylist;
    }

    /**
     * Reads the stored status, so a job stopped part-way leaves this reporting true until the next
     * status is written.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING counts as loading here and as saving in isSaving, since an expansion can end
        // with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isLoading, this reads only the stored status.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing, and no status is written.
        if (intent == null)
            return;
        Playlist newPlaylist = null;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first, so isLoading is true for the whole job.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMilliSecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, MAX_LOAD_MILLISECS);
            // An empty or missing filename ends the job with ERROR_LOADING before any file is
            // opened.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                newPlaylist = loadPlaylist(filename,
                        maxAgeMilliSecs);
                // cancelled is set only in onStartCommand and never cleared. Once a cancel
                // arrives, every later load handled by this instance reports CANCELLED_LOADING.
                if (cancelled || loader != null && loader.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    // The expander field keeps the last expansion, so one cancelled earlier also
                    // makes this load report CANCELLED_LOADING. The status replaces whatever
                    // loadPlaylist set, even FRESH, in which case AudioService has already
                    // received the playlist.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent playlistLoadedintent = new Intent();
                        playlistLoadedintent
                                .setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedintent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is static and shared with every caller of
                        // getCurrentPlaylist. It is set before the broadcast so receivers that
                        // read it see the new playlist.
                        PlaylistManager.currentPlaylist = newPlaylist;
                        playlistLoadedintent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedintent.putExtra(EXTRA_PLAYLIST_ID,
                                newPlaylist.playlistId);
                        broadcastManager.sendBroadcast(playlistLoadedintent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without a cancel: the file was
                    // stale, missing or unreadable.
                    Intent playlistNotLoadedeintent = new Intent();
                    playlistNotLoadedeintent
                            .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedeintent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedeintent.putExtra(EXTRA_STATUS,
                            status.name());
                    playlistNotLoadedeintent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedeintent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Set before anything is checked, so even an expansion refused below first shows as
            // EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            newPlaylist = null;
            boolean saveAfterExpanding = false;
            // Remembered so the errors below can name the playlist that stays current.
            String oldPlaylistID = null;
            // Expansion needs a current playlist for its id, root dir and position. Without one it
            // fails with ERROR_EXPANDING and no ids.
            if (currentPlaylist != null) {
                oldPlaylistID = currentPlaylist.playlistId;
                // The resource IDs default to 0, which names no resource. getStringArray below
                // throws Resources.NotFoundException unless all four are supplied.
                int files_res_id = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename with the flag set still
                // tries to save, and savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Only a cancel that arrived before this point is seen here. One arriving during
                // expand() is caught by the expander check after it.
                if (cancelled) {
                    // Returns before any expander is made, so currentPlaylist is unchanged.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.playlistId);
                    return;
                }

                else {

                    if (currentPlaylist == null)
                        newPlaylist = null;
                    else {
                        Resources res = getResources();
                        if (res == null)
                            newPlaylist = null;
                        else {
                            // The new playlist keeps the current id and rootDir, but its sections
                            // come only from the arrays.
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.playlistId,
                                    currentPlaylist.rootDir);
                            if (expander != null) {
                                String[] files = res
                                        .getStringArray(files_res_id);
                                String[] titles = res
                                        .getStringArray(titles_res_id);
                                String[] descriptions = res
                                        .getStringArray(descriptions_res_id);
                                String[] track_types = res
                                        .getStringArray(track_types_res_id);
                                // carry the session state of the current playlist over
                                expander.currentSection = currentPlaylist.currentSection;
                                expander.currentSubSection = currentPlaylist.currentSubSection;
                                expander.currentTrack = currentPlaylist.currentTrack;
                                expander.currentPosition = currentPlaylist.currentPosition;
                                // expand fills the expander's loader, and computePlaylist then
                                // copies the position set above onto it before building the
                                // Playlist. The indexes are carried over as they are.
                                newPlaylist = expander.expand(
                                        files, titles, descriptions,
                                        track_types).computePlaylist();
                            }

                        }

                    }

                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // On cancellation currentPlaylist keeps the old playlist, and the error carries its
            // ID.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistID);
                return;
            }

            // On success the order is: status EXPANDED, player told, currentPlaylist replaced,
            // broadcast sent, then the optional save.
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent playlistExpandedintent = new Intent();
                    playlistExpandedintent
                            .setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedintent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    PlaylistManager.currentPlaylist = newPlaylist;
                    playlistExpandedintent.putExtra(EXTRA_PLAYLIST_ID,
                            newPlaylist.playlistId);
                    broadcastManager.sendBroadcast(playlistExpandedintent);
                }
                // The save replaces EXPANDED with SAVING, then SAVED or ERROR_SAVING, and sends
                // its own broadcast after PLAYLIST_EXPANDED.
                if (saveAfterExpanding)
                    savePlaylist(newPlaylist,
                            intent.getStringExtra(EXTRA_FILENAME));
            } else {
                // Reached when no Resources object was available, so no new playlist was built.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again on success or replaces it with ERROR_SAVING. The
            // status here covers a null playlist as well.
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is current, whether loaded, expanded or set by setCurrentPlaylist; a
            // null one gives ERROR_SAVING.
            savePlaylist(PlaylistManager.currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action))
            ; // cancelling is handled in onStartCommand


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles intents one at a time on its worker thread, so a cancel handled
        // there would only run after the current load or expansion finished. This method runs on
        // the main thread when the intent arrives, so flagging the running loader and expander
        // here reaches the job in progress. The intent is still queued and is then ignored by
        // onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag also reaches a job whose loader or expander has not been made yet, since
            // LOAD checks it after loading and EXPAND checks it before expanding.
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf ends this instance and its onDestroy runs. A later start gets a new
            // instance, whose cancelled flag begins false.
            stopSelf();
        }
        // The parent queues the intent, CANCEL included, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores the constant's name, which readStatus turns back into the constant with valueOf.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously. setStatus is called from onHandleIntent on the
                // worker thread, so the write does not hold up the main thread.
                editor.commit();
            }
        }
    }

}
