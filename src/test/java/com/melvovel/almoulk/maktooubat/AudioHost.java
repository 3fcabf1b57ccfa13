/*
 * Drives the playlist manager and the audio cache service inside one Robolectric process by
 * turning request words into intents or binder calls, then running every pending thread and
 * message until nothing is left. The constructor clears statics left by an earlier host and
 * registers one receiver that records each matching intent in broadcasts. request splits a word
 * into a verb and an argument and builds the intent. start hands intents to services that
 * service() creates on first use. settle repeats over service loopers, the background executor,
 * the main looper and newly started services until one pass finds nothing to do.
 */
package com.melvovel.almoulk.maktooubat;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays Android's part for the two services under Robolectric, and no more. Each
 * request word of -Drequests becomes one intent or binder call; every service that is started is
 * created once and then handed each of its intents, as Android does while a service runs; every
 * local broadcast is printed with its extras, and the playlist status after each playlist request.
 * Run with: mvn -q test -Dtest=AudioHost -Drequests="load:/some/dir/my.playlist expand"
 */
@RunWith(RobolectricTestRunner.class)
public class AudioHost {

    /**
     * Prefix of the audio cache service's extra keys; the verb cases append FROM_URI, OVERWRITE,
     * AUTOPLAY, FILENAME and so on to it.
     */
    static final String EXTRA = "com.melvovel.almoulk.maktooubat.extra.";
    /**
     * Prefix of the playlist manager's extra keys, also used by PlaylistManagerTest to read
     * STATUS, PLAYLIST_ID and FILENAME from broadcasts.
     */
    static final String PLAYLIST_EXTRA = "com.melvovel.almoulk.maktooubat.PlaylistManager.extra.";
    /**
     * Action of the broadcast that a download's PendingIntent sends; it goes through the app
     * rather than the local manager, so it is registered separately.
     */
    static final String AUTOPLAY = "com.melvovel.almoulk.maktooubat.AudioHost.AUTOPLAY";

    final Application app = RuntimeEnvironment.getApplication();
    /** Every local broadcast, and every autoplay intent sent, in the order they came. */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Filled by service() on first use, so each service's onCreate runs once per host; a test can
     * remove an entry and call onDestroy on it to end that service.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Off until run sets it, so tests that call request directly record broadcasts without
     * printing them.
     */
    boolean print;
    /**
     * Pre-incremented for every onStartCommand, so ids start at 1 and stay distinct across all
     * services of this host.
     */
    private int startId;
    /**
     * Set once by api() and reused, so every binder call goes to the same service instance.
     */
    private AudioCacheService cache;
    /** AsyncTask's threads: one, so that waiting for it waits for every task before. */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    public AudioHost() throws Exception {
        // Each host is a new process: no statics are left from an earlier one in the same JVM.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Also drops the cache service's static registry, so one host's downloads do not show up
        // in the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        PlaylistManager.setCurrentPlaylist(null);
        // Sends AsyncTask work to the single background thread, so settle can wait for it by
        // queueing an empty task.
        ShadowPausedAsyncTask.overrideExecutor(background);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print) {
                    // Only the package prefix is cut from the action, so the class name and action
                    // name stay visible.
                    StringBuilder line = new StringBuilder(intent.getAction().replace("com.melvovel.almoulk.maktooubat.", ""));
                    // A broadcast without extras walks an empty list instead of calling keySet on
                    // null; each key is printed after its last dot, so EXTRA + "FROM_URI" prints
                    // as FROM_URI=value.
                    for (String key : intent.getExtras() == null ? new ArrayList<String>() : intent.getExtras().keySet())
                        line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
                    System.out.println(line);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        // Intents that carry the default category still match, since a filter accepts an intent
        // only if it lists every one of the intent's categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads every public field named BROADCAST_* from these classes, so a new broadcast action
        // is heard without changing this list; each such field must be a static String, or
        // get(null) or the cast fails.
        for (Class<?> c : new Class<?>[]{PlaylistManager.class, AudioCacheService.class, AudioCacheLoader.class,
                AudioCacheSaver.class, AudioCacheUpdater.class, FileDownloader.class})
            for (Field f : c.getFields())
                if (f.getName().startsWith("BROADCAST_"))
                    filter.addAction((String) f.get(null));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // AUTOPLAY is not a local broadcast, so the same receiver is also registered with the app,
        // unexported, to catch what the PendingIntent sends.
        app.registerReceiver(receiver, new IntentFilter(AUTOPLAY), Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void run() throws Exception {
        print = true;
        String requests = System.getProperty("requests", "").trim();
        if (requests.isEmpty())
            System.out.println("No requests: give them as -Drequests=\"load:PATH expand save:NAME ...\" (see README.md)");
        // Words are split on any run of whitespace; with no property set the loop runs zero times.
        for (String request : requests.isEmpty() ? new String[0] : requests.split("\\s+")) {
            System.out.println("> " + request);
            request(request);
        }
    }

    /**
     * Delivers one request word, then lets everything it set going finish; with a trailing &
     * that waits until after the next request (as for two calls made at once).
     */
    void request(String request) throws Exception {
        // A trailing & skips settle for this word, so its work is still pending when the next word
        // is delivered.
        boolean wait = !request.endsWith("&");
        request = request.replaceFirst("&$", "");
        // The verb ends at the first colon only: "load:/a/b.playlist" gives verb load and argument
        // /a/b.playlist, while "expand" gives verb expand and an empty argument.
        String verb = request.contains(":") ? request.substring(0, request.indexOf(':')) : request;
        String arg = request.substring(verb.length()).replaceFirst("^:", "");
        String prefix = PlaylistManager.getActionPrefix() + "action.";
        Intent intent = null;
        switch (verb) {
            case "load":
                intent = PlaylistManager.createLoadIntent(app, name(arg));
                break;
            // Builds LOAD by hand with only a file name, unlike createLoadIntent;
            // PlaylistManagerTest shows this form refusing a file a day old or from the future as
            // STALE.
            case "loadrecent":
                intent = new Intent(prefix + "LOAD").putExtra(PLAYLIST_EXTRA + "FILENAME", name(arg));
                break;
            case "expand":
                // The four playlist resource arrays are passed by id; a non-empty argument turns
                // on saving, so "expand:x.playlist" saves to x.playlist and plain "expand" saves
                // nothing.
                intent = new Intent(prefix + "EXPAND")
                        .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(PLAYLIST_EXTRA + "FILENAME", arg)
                        .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", !arg.isEmpty());
                break;
            case "save":
                intent = new Intent(prefix + "SAVE").putExtra(PLAYLIST_EXTRA + "FILENAME", arg);
                break;
            case "cancel":
                intent = new Intent(prefix + "CANCEL");
                break;
            case "start":
                start(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
                break;
            case "open":
                // Binds first through api(), then calls the service directly, the way a bound
                // client does.
                api().setCurrentFile(name(arg), true);
                break;
            case "download":
                // Suffixes must come in this order: "u:overwrite:autoplay" gives overwrite and
                // autoplay with URL u, but "u:autoplay:overwrite" sets only overwrite and leaves
                // ":autoplay" inside the URL.
                boolean overwrite = arg.endsWith(":overwrite") || arg.endsWith(":overwrite:autoplay");
                boolean autoplay = arg.endsWith(":autoplay");
                String url = arg.replaceFirst("(:overwrite)?(:autoplay)?$", "");
                // The autoplay PendingIntent carries the same URL, so the recorded AUTOPLAY
                // broadcast shows which download it was for.
                start(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                        .putExtra(EXTRA + "FROM_URI", url)
                        .putExtra(EXTRA + "OVERWRITE", overwrite)
                        .putExtra(EXTRA + "AUTOPLAY", autoplay)
                        .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0,
                                new Intent(AUTOPLAY).putExtra(EXTRA + "FROM_URI", url), PendingIntent.FLAG_IMMUTABLE)));
                break;
            case "delete":
                start(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", arg));
                break;
            case "savecache":
                start(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", arg));
                break;
            case "loadcache":
                start(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", name(arg)));
                break;
            case "merge":
                // Binds the cache service before the loader starts, so the service exists when the
                // loader's work reaches it.
                api();
                start(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", name(arg)).putExtra(EXTRA + "MERGE_AND_DELETE", true));
                break;
            case "item":
                AudioCacheApi api = api();
                // Lets earlier requests finish before the item is read, so its status and progress
                // are final.
                settle();
                CacheItem item = api.getItem(arg);
                System.out.println("isCached=" + api.isCached(arg) + " isDownloaded=" + api.isDownloaded(arg)
                        + " status=" + item.status + " progress=" + item.progress + " keep=" + item.keep
                        + " path=" + api.getItemPath(arg) + " fileName=" + api.getItemFileName(arg));
                break;
            default:
                System.out.println("Unknown request " + request + " (see README.md)");
        }
        // Only playlist verbs set intent; setClass points all of them at PlaylistManager.
        if (intent != null) {
            start(intent.setClass(app, PlaylistManager.class));
        }
        if (wait)
            settle();
        // The status line is printed only after playlist requests; cache requests leave intent
        // null.
        if (print && intent != null) {
            Playlist p = PlaylistManager.getCurrentPlaylist();
            System.out.println("status " + PlaylistManager.readStatus(app) + (p == null ? ", no playlist"
                    : ", playlist " + p.playlistId + " of " + p.sections.size() + " sections at " + p.currentSection
                    + "/" + p.currentSubSection + "/" + p.currentTrack + "/" + p.currentPosition));
        }
        if (print && verb.equals("merge"))
            System.out.println("isNotFound(" + name(arg) + ")=" + AudioCacheService.isNotFound(app, name(arg)));
    }

    /** A path of a file is copied into the app's files folder, where the services read; a name is kept. */
    String name(String arg) throws Exception {
        // A path to an existing file is copied into the files folder under its own name, so
        // "/tmp/x/my.playlist" becomes "my.playlist". Anything that is not a file, including a
        // name relative to the working directory that is missing, is returned unchanged.
        File file = new File(arg);
        if (!file.isFile())
            return arg;
        Files.copy(file.toPath(), new File(app.getFilesDir(), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file.getName();
    }

    /** The audio cache as a bound client has it: through onBind's ServiceBinder. */
    @SuppressWarnings("unchecked")
    AudioCacheService api() {
        if (cache == null) {
            Intent bind = new Intent(app, AudioCacheService.class);
            // Calls onBind directly and unwraps the ServiceBinder, so no connection callback is
            // involved.
            cache = ((ServiceBinder<AudioCacheService>) service(AudioCacheService.class).onBind(bind)).getService();
        }
        return cache;
    }

    /** Hands an intent to its service, creating the service first if it does not run yet. */
    void start(Intent intent) throws Exception {
        // The service class comes from the intent's component, so every intent here must have been
        // built with an explicit class.
        service(Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, ++startId);
    }

    private Service service(Class<?> cls) {
        if (!services.containsKey(cls))
            services.put(cls, Robolectric.buildService(cls.asSubclass(Service.class)).create().get());
        return services.get(cls);
    }

    /**
     * Runs until nothing is left to do: the services' worker threads, the background tasks, the
     * main thread's messages (broadcasts among them) and the services that those started.
     */
    void settle() throws Exception {
        // Repeats whole passes, because work finished in one place can queue more in another.
        for (boolean busy = true; busy; ) {
            // Iterates over a copy, because starting a service later in the pass can add to the
            // map.
            for (Service s : new ArrayList<>(services.values()))
                if (s instanceof IntentService)
                    shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).idle();
            // On the single thread, this empty task finishes only after every task queued before
            // it.
            background.submit(() -> { }).get();
            // Busy is read before idling; if messages were waiting, another pass checks what they
            // set going.
            busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // Services started through the context are only recorded by Robolectric; each one is
            // delivered here and forces another pass.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; busy = true)
                start(i);
        }
    }
}
