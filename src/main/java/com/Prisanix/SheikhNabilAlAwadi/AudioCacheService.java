/*
 * Keeps an audio cache map alive in an Android service, so clients can query it, download audio
 * into it, delete entries, and save or load it to a file. Saving, loading and downloading are
 * started as separate services through intents. Three inner receivers, registered in onCreate and
 * unregistered in onDestroy, handle their result broadcasts. Each reply is matched against the
 * pending save or load file name, and later replies for other names are ignored. Switching files
 * is two steps: the current file is saved, and when that save reports back in any way, the queued
 * name is loaded. Every status change is re-sent as a STATUS_CHANGE broadcast and passed on to an
 * optional listener.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as the AudioCacheStore for its clients by forwarding each store method to whatever map is
 * current, so a map swapped in by a load takes effect without clients needing a new reference.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    private final Handler handler = new Handler();

    /**
     * Name of the file the current map was loaded from, set only when a load reply matches; while
     * it is empty, switchCache loads directly instead of saving first.
     */
    private String cacheFileName = "";
    /**
     * Replaced wholesale when a load completes and set to null in onDestroy, which is why every
     * forwarding method checks it for null.
     */
    private AudioCacheStore cache;
    private boolean loading;
    private boolean saving;

    /**
     * File to load once the save now in flight reports back; empty means no switch is waiting.
     */
    private String pendingLoadName = "";
    /**
     * File of the load in flight; replies naming any other file are ignored, and a second request
     * for the same file is not sent. It is null until onCreate sets it to empty, and equals(null)
     * is simply false.
     */
    private String pendingLoadFile;
    /**
     * File of the save in flight, used like pendingLoadFile for save replies and duplicate save
     * requests.
     */
    private String pendingSaveFile;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Optional external listener; it is stored on the service rather than on the map, so it
     * survives a map replaced by a load.
     */
    private AudioCacheStore.CacheListener listener;

    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

    @Override
    public void onCreate() {

        // Builds a fresh map when there is none or when the field holds the static EMPTY instance,
        // so the listener below is never attached to that shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {

            cache = new AudioCacheMap();
        }

        // Each status change becomes a STATUS_CHANGE broadcast and is then forwarded to the
        // external listener. The load receiver installs the same wrapper on every newly loaded
        // map.
        cache.setListener(new AudioCacheStore.CacheListener() {
            @Override
            public final void onStatusChanged(String from, CacheItem.Status status) {

                broadcastStatusChange(from, status);

                if (listener != null) {
                    listener.onStatusChanged(from, status);
                }
            }
        });

        // Each receiver is created and registered only if none is held yet. This filter covers the
        // four downloader result actions handled in FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Prisanix.SheikhNabilAlAwadi.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Prisanix.SheikhNabilAlAwadi.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Prisanix.SheikhNabilAlAwadi.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Prisanix.SheikhNabilAlAwadi.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Prisanix.SheikhNabilAlAwadi.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Prisanix.SheikhNabilAlAwadi.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Prisanix.SheikhNabilAlAwadi.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, intentFilter);

            // Resets save state together with registering the receiver, so no save can be counted
            // as pending when nothing listens for its reply.
            saving = false;
            pendingSaveFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Prisanix.SheikhNabilAlAwadi.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Prisanix.SheikhNabilAlAwadi.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Prisanix.SheikhNabilAlAwadi.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, intentFilter);

            loading = false;
            pendingLoadFile = "";
        }
    }

    /**
     * From TIRAMISU onward, receivers are registered as not exported, so broadcasts from other
     * apps do not reach them; earlier versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Routes on the intent action. START and SET_ITEM only ensure the service is running, and
     * unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.Prisanix.SheikhNabilAlAwadi.AudioCache.action.START")) {

            // Nothing to do.

        } else if (action.equals("com.Prisanix.SheikhNabilAlAwadi.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FILENAME");

            // A missing or empty FILENAME extra falls back to the default cache file name, so a
            // bare SAVE_CACHE intent still saves somewhere.
            if (filename == null || filename.length() == 0) {
                filename = "com.Prisanix.SheikhNabilAlAwadi_cache.dat";
            }

            saveCache(filename);

        } else if (action.equals("com.Prisanix.SheikhNabilAlAwadi.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FILENAME");

            // Same default as for saving, so a bare LOAD_CACHE reads back the file that a bare
            // SAVE_CACHE wrote.
            if (filename == null || filename.length() == 0) {
                filename = "com.Prisanix.SheikhNabilAlAwadi_cache.dat";
            }

            loadCache(filename);

        } else if (action.equals("com.Prisanix.SheikhNabilAlAwadi.AudioCache.action.SET_ITEM")) {

            // Nothing to do.

        } else if (action.equals("com.Prisanix.SheikhNabilAlAwadi.AudioCache.action.DOWNLOAD")) {

            String downloadFrom = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FROM_URI");
            // Missing boolean extras read as false, so a DOWNLOAD intent without extras neither
            // overwrites nor autoplays.
            boolean overwrite = intent.getBooleanExtra("com.Prisanix.SheikhNabilAlAwadi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Prisanix.SheikhNabilAlAwadi.extra.AUTOPLAY", false);

            download(downloadFrom, overwrite, autoplay);

        } else if (action.equals("com.Prisanix.SheikhNabilAlAwadi.AudioCache.action.DELETE")) {

            String fromUri = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FROM_URI");

            deleteCache(fromUri);
        }

        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    /**
     * Sends the current map to AudioCacheSaver under the given file name. The map is cast to
     * AudioCacheMap to be put in the intent as an extra, so the store must be that type here. Null
     * or empty names and a null map do nothing.
     */
    private void saveCache(String filename) {

        if (filename != null && filename.length() > 0) {

            if (cache != null) {

                // Suppresses a second save of the same file while one is pending. For example, two
                // SAVE_CACHE intents for "a.dat" before any reply start the saver only once, and
                // the name becomes free again once a reply clears pendingSaveFile.
                if (!filename.equals(this.pendingSaveFile)) {

                    Intent saveFileIntent = new Intent(this, AudioCacheSaver.class);
                    saveFileIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                    saveFileIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FILENAME", filename);

                    saving = true;
                    pendingSaveFile = filename;

                    startService(saveFileIntent);
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to read the given file, guarded against duplicates like saveCache. The
     * map is replaced only when the matching LOADED reply arrives.
     */
    final void loadCache(String filename) {

        if (filename != null && filename.length() > 0) {

            if (cache != null) {

                if (!filename.equals(this.pendingLoadFile)) {

                    Intent loadFileIntent = new Intent(this, AudioCacheLoader.class);
                    loadFileIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FILENAME", filename);

                    loading = true;
                    pendingLoadFile = filename;

                    startService(loadFileIntent);

                    // Clears the queued switch name once its load is started, so the post-save
                    // hook does not request the same file a second time.
                    if (filename.equals(this.pendingLoadName)) {
                        this.pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Changes which file backs the cache. If nothing is loaded yet, the file is loaded at once. If
     * it is a different file, the current one is saved first and the new name is queued. If it is
     * the same file, any queued switch is dropped. Example: with "a.dat" current,
     * switchCache("b.dat") saves "a.dat"; when the saver reports SAVED, CANCELLED or ERROR for
     * "a.dat", loadCache("b.dat") runs.
     */
    public final void switchCache(String filename) {

        if (filename != null) {

            if (filename.length() > 0) {

                if (cacheFileName == null || cacheFileName.length() == 0) {

                    loadCache(filename);

                } else if (!filename.equals(cacheFileName)) {

                    pendingLoadName = filename;

                    saveCache(cacheFileName);

                } else {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Returns true when a download was started or the file is already present. It returns false
     * for a null or empty uri, a null map, or no network when a download is needed.
     */
    public final boolean download(String uri, boolean overwrite, boolean play) {
        boolean result = false;

        if (cache != null && uri != null && uri.length() > 0) {

            // A download is needed when overwrite is requested, the uri is not cached, or the
            // recorded file no longer exists on disk. Because of short-circuiting, getItemPath is
            // only called for cached uris.
            if (overwrite || !cache.isCached(uri) || !new File(cache.getItemPath(uri)).exists()) {

                if (NetworkUtils.isNetworkAvailable()) {
                    result = true;

                    // The item is marked QUEUED before the downloader starts, and
                    // FileDownloaderReceiver later moves it to DOWNLOADING, DOWNLOADED, CANCELLED
                    // or ERROR.
                    cache.setItemStatus(uri, CacheItem.Status.QUEUED);

                    // create the download folder if it doesn't already exist.

                    new File(cache.getCacheDirectory()).mkdirs();

                    // A fresh path is generated and stored on every download, including
                    // overwrites, and is read back for the TO_PATH extra.
                    String path = cache.generateItemPath(uri);

                    cache.setItemPath(uri, path);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FROM_URI", uri);
                    intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.TO_PATH", cache.getItemPath(uri));
                    intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.AUTOPLAY", play);
                    // The downloader is always told not to overwrite; the caller's overwrite flag
                    // only decides whether a download is started here at all.
                    intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.OVERWRITE", false);

                    ArrayList<String> nontypes = new ArrayList<String>();
                    nontypes.add("text/html");

                    intent.putStringArrayListExtra("com.Prisanix.SheikhNabilAlAwadi.extra.UNACCEPTABLE_MIME_TYPES", nontypes);

                    startService(intent);
                }

            } else {
                // The file is already on disk, so no download starts. The item is set READY and
                // ALREADY_IN_CACHE carries the stored path and autoplay flag, so receivers can use
                // the file straight away.
                result = true;

                String path = cache.getItemPath(uri);

                cache.setItemStatus(uri, CacheItem.Status.READY);

                Intent intent = new Intent();
                intent.setAction("com.Prisanix.SheikhNabilAlAwadi.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FROM_URI", uri);
                intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.TO_PATH", path);
                intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.AUTOPLAY", play);
                sendBroadcast(intent);
            }
        }
        return result;
    }

    /**
     * Only an item in DOWNLOADING state gets a cancel intent sent to FileDownloader. Any status
     * change then arrives through the CANCELLED broadcast that FileDownloaderReceiver handles.
     */
    public final void cancelDownload(String uri) {

        if (cache != null && uri != null && uri.length() > 0) {

            CacheItem.Status status = cache.getItemStatus(uri);

            if (status == CacheItem.Status.QUEUED) {

                // Queued items are left as they are.
            }
            else if (status == CacheItem.Status.DOWNLOADING) {

                Intent cancelIntent = new Intent(FileDownloader.ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FROM_URI", uri);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true as soon as the uri is cached and the network is available, even if the path is
     * empty or before the delete finishes. The outcome is reported later by a DELETED or ERROR
     * broadcast.
     */
    public final boolean deleteCache(final String fromUri) {
        boolean result = false;

        if (cache != null && fromUri != null && fromUri.length() > 0) {

            // Deleting is only allowed while the network is available.

            if (NetworkUtils.isNetworkAvailable()) {

                if (cache.isCached(fromUri)) {

                    result = true;

                    final String toPath = cache.getItemPath(fromUri);

                    // With an empty stored path, nothing is changed, although the method still
                    // returns true.
                    if (toPath != null && toPath.length() > 0) {

                        if (new File(toPath).exists()) {

                            // The delete runs through FileDeleteTask.execute, and the item is
                            // updated in the callback. On success the item is marked incomplete
                            // and READY, then DELETED is broadcast with the uri and path.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleteFinished(boolean success) {

                                    if (success) {

                                        cache.setItemComplete(fromUri, false);
                                        cache.setItemStatus(fromUri, CacheItem.Status.READY);

                                        broadcastDeleted(fromUri, toPath);

                                    } else {

                                        // On failure the item is left unchanged, and the error
                                        // message names the path from a string resource.
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            }).execute(toPath);

                        } else {

                            // The file is already gone, so only the item state is reset, with no
                            // DELETED broadcast.
                            cache.setItemComplete(fromUri, false);
                            cache.setItemStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final String getCacheDirectory() {
        String result = "";

        if (cache != null) {

            result = cache.getCacheDirectory();
        }
        return result;
    }

    @Override
    public final CacheItem getItem(String uri) {
        CacheItem result;

        if (cache != null) {

            result = cache.getItem(uri);
        } else {

            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public final boolean hasItem(String uri) {
        boolean result = false;

        if (cache != null) {

            result = cache.hasItem(uri);
        }
        return result;
    }

    @Override
    public final boolean isCached(String uri) {
        boolean result = false;

        if (cache != null) {

            result = cache.isCached(uri);
        }
        return result;
    }

    @Override
    public final void setItemComplete(String uri, boolean complete) {

        if (cache != null) {

            cache.setItemComplete(uri, complete);
        }
    }

    @Override
    public final void setItemProgress(String uri, int progress) {

        if (cache != null) {

            cache.setItemProgress(uri, progress);
        }
    }

    @Override
    public final CacheItem.Status getItemStatus(String uri) {
        CacheItem.Status result = CacheItem.Status.NONE;

        if (cache != null) {

            result = cache.getItemStatus(uri);
        }
        return result;
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.Status status) {

        if (cache != null) {

            cache.setItemStatus(uri, status);
        }
    }

    @Override
    public final void setItemProgressStatus(String uri, int progress, CacheItem.Status status) {

        if (cache != null) {

            cache.setItemProgressStatus(uri, progress, status);
        }
    }

    @Override
    public final void setItemPath(String uri, String path) {

        if (cache != null) {

            cache.setItemPath(uri, path);
        }
    }

    @Override
    public final String getItemPath(String uri) {
        String result = "";

        if (cache != null) {

            result = cache.getItemPath(uri);
        }
        return result;
    }

    @Override
    public final String getItemFileName(String uri) {
        String result = "";

        if (cache != null) {

            result = cache.getItemFileName(uri);
        }
        return result;
    }

    @Override
    public final String generateItemPath(String uri) {
        String result = "";

        if (cache != null) {

            result = cache.generateItemPath(uri);
        }
        return result;
    }

    @Override
    public final void setListener(AudioCacheStore.CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Receivers are unregistered first, so late replies are not handled. This also clears
     * pendingSaveFile, so the final save of cacheFileName is not blocked by the duplicate check.
     * The save has to run before the map is nulled, or its null check would skip it. It does
     * nothing if no file was ever loaded.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);

            saverReceiver = null;

            saving = false;
            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loading = false;
            pendingLoadFile = "";
        }

        saveCache(cacheFileName);

        if (cache != null) {
            cache.setListener(null);
        }

        cache = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Announces a started download with its source uri and target path.
     */
    final void broadcastDownloading(String uri, String filepath) {

        Intent intent = new Intent();

        intent.setAction("com.Prisanix.SheikhNabilAlAwadi.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FROM_URI", uri);
        intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.TO_PATH", filepath);

        sendBroadcast(intent);
    }

    /**
     * Announces a finished download, passing on the autoplay flag that came back with the
     * downloader's reply.
     */
    final void broadcastDownloaded(String uri, String filepath, boolean autoplay) {

        Intent intent = new Intent();

        intent.setAction("com.Prisanix.SheikhNabilAlAwadi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FROM_URI", uri);
        intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.TO_PATH", filepath);
        intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.AUTOPLAY", autoplay);

        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name string under STATUS, and the item uri under FILE.
     */
    final void broadcastStatusChange(String from, CacheItem.Status status) {

        Intent intent = new Intent();

        intent.setAction("com.Prisanix.SheikhNabilAlAwadi.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.STATUS", status.name());
        intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FILE", from);

        sendBroadcast(intent);
    }

    /**
     * Announces a completed save with the file name that was written.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.Prisanix.SheikhNabilAlAwadi.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FILENAME", filename);

        sendBroadcast(intent);
    }

    /**
     * Announces a completed load, sent after the new map and its listener are in place.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.Prisanix.SheikhNabilAlAwadi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FILENAME", filename);

        sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads alike, carrying the file name.
     */
    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();

        intent.setAction("com.Prisanix.SheikhNabilAlAwadi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FILENAME", filename);

        sendBroadcast(intent);
    }

    /**
     * Announces a deleted download with its uri and former path.
     */
    final void broadcastDeleted(String uri, String filepath) {

        Intent intent = new Intent();

        intent.setAction("com.Prisanix.SheikhNabilAlAwadi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FROM_URI", uri);
        intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.TO_PATH", filepath);

        sendBroadcast(intent);
    }

    /**
     * All error broadcasts share one action. This form sends an empty FILE and no ERROR_MESSAGE,
     * so receivers cannot tie it to a particular item.
     */
    final void broadcastError() {

        Intent intent = new Intent();

        intent.setAction("com.Prisanix.SheikhNabilAlAwadi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FILE", "");

        sendBroadcast(intent);
    }

    /**
     * Error tied to one item through FILE, without a message.
     */
    final void broadcastErrorFile(String uri) {

        Intent intent = new Intent();

        intent.setAction("com.Prisanix.SheikhNabilAlAwadi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FILE", uri);

        sendBroadcast(intent);
    }

    /**
     * Error tied to one item, with readable text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String uri, String message) {

        Intent intent = new Intent();

        intent.setAction("com.Prisanix.SheikhNabilAlAwadi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FILE", uri);

        sendBroadcast(intent);
    }

    /**
     * Handles load replies, each only if its FILENAME equals pendingLoadFile. Every matching
     * outcome clears the pending load, so the same file can be requested again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.Prisanix.SheikhNabilAlAwadi.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FILENAME");

                if (filename != null && filename.equals(pendingLoadFile)) {

                    cacheFileName = filename;

                    // The loaded map replaces the current one entirely. It arrives without the
                    // service's listener, so the wrapper is attached again below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.Prisanix.SheikhNabilAlAwadi.extra.AUDIO_CACHE");

                    // Drops the queued switch if this load fulfils it.
                    if (filename.equals(pendingLoadName)) {

                        pendingLoadName = "";
                    }

                    cache.setListener(new AudioCacheStore.CacheListener() {
                        @Override
                        public final void onStatusChanged(String from, CacheItem.Status status) {

                            broadcastStatusChange(from, status);

                            if (listener != null) {
                                listener.onStatusChanged(from, status);
                            }
                        }
                    });

                    broadcastLoaded(filename);

                    loading = false;
                    pendingLoadFile = "";
                }

            } else if ("com.Prisanix.SheikhNabilAlAwadi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FILENAME");

                if (filename != null && filename.equals(pendingLoadFile)) {

                    broadcastCancelled(filename);

                    loading = false;
                    pendingLoadFile = "";
                }

            } else if ("com.Prisanix.SheikhNabilAlAwadi.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FILENAME");

                if (filename != null && filename.equals(pendingLoadFile)) {

                    // A failed load keeps the previous map and cacheFileName, and sends a generic
                    // error without the file name.
                    broadcastError();

                    loading = false;
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Handles save replies matched on pendingSaveFile. Saved, cancelled and error replies all
     * release the save and then start any queued switch, so a failed save does not block the
     * switch.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.Prisanix.SheikhNabilAlAwadi.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFile)) {

                    broadcastSaved(filename);

                    saving = false;
                    pendingSaveFile = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {

                        // loadCache already clears pendingLoadName when it starts that file; the
                        // explicit clear after it also covers a load skipped by the duplicate
                        // guard.
                        loadCache(pendingLoadName);

                        pendingLoadName = "";
                    }
                }

            } else if ("com.Prisanix.SheikhNabilAlAwadi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFile)) {

                    broadcastCancelled(filename);

                    saving = false;
                    pendingSaveFile = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {

                        loadCache(pendingLoadName);

                        pendingLoadName = "";
                    }
                }

            } else if ("com.Prisanix.SheikhNabilAlAwadi.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFile)) {

                    broadcastError();

                    saving = false;
                    pendingSaveFile = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {

                        loadCache(pendingLoadName);

                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies downloader results to the map, but only for uris the map already has; replies for
     * other uris are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.Prisanix.SheikhNabilAlAwadi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String uri = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (cache.hasItem(uri)) {

                        final String filepath = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.extra.TO_PATH");

                        // Moves the item to DOWNLOADING before telling clients, so a client that
                        // queries the status on receipt sees it updated.
                        cache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);

                        // Broadcast a message that the file is currently downloading.

                        broadcastDownloading(uri, filepath);
                    }
                }
            }

            if ("com.Prisanix.SheikhNabilAlAwadi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String uri = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (cache.hasItem(uri)) {

                        final String filepath = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.extra.TO_PATH");

                        // The item is marked complete before its status becomes DOWNLOADED, so any
                        // status listener already sees a complete item.
                        cache.setItemComplete(uri, true);
                        cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.Prisanix.SheikhNabilAlAwadi.extra.AUTOPLAY", false);

                        // Broadcast a message that the file successfully downloaded.

                        broadcastDownloaded(uri, filepath, autoplay);
                    }
                }

            } else if ("com.Prisanix.SheikhNabilAlAwadi.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String uri = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (cache.hasItem(uri)) {

                        // A cancelled download only changes the status; clients learn of it
                        // through the resulting STATUS_CHANGE.
                        cache.setItemStatus(uri, CacheItem.Status.CANCELLED);
                    }
                }

            } else if ("com.Prisanix.SheikhNabilAlAwadi.FileDownloader.broadcast.ERROR".equals(action)) {

                final String uri = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (cache.hasItem(uri)) {

                        // The item is set to ERROR first. The downloader's message is passed on
                        // when present; otherwise a generic error without an item is sent.
                        cache.setItemStatus(uri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {

                            // Broadcast an error carrying the downloader's message.

                            broadcastErrorMessage(uri, errorMessage);

                        } else {

                            // Broadcast a general error that something went wrong.

                            broadcastError();
                        }
                    }
                }
            }
        }
    }

}
