/*
 * Keeps an in-memory map of cached audio files for one named cache file at a time and runs the
 * work on it through helper services: FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Requests arrive as started-service actions in onStartCommand or as calls
 * through the binder. Results come back as local broadcasts to four receivers, which update item
 * status in currentCache, the pendingDownloads set and the activeDownloads counter, then
 * rebroadcast AudioCache events. A static registry maps cache filenames to maps, so switching
 * files can reuse in-memory state. Saves and loads go out once per filename through savingFilename
 * and loadingFilename. A cache counts as unsaved while lastChangeTime is later than lastSaveTime.
 */
package com.evretec.ringtones;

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
import android.os.IBinder;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link Service} subclass with properties and methods to maintain
 * and manage a cache (file, size, status, etc.) of audio files.
 */
public class AudioCacheService extends Service implements PlaylistLoader {

    /**
     * Shared by every instance and keyed by cache filename. It stays null until the first
     * registerCache call, which creates a ConcurrentHashMap; getCache treats null as no entry.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    /**
     * True Default Ctor.
     */
    public AudioCacheService() {
    }

    //region Configuration
    @IntRange(from = 0)
    static int getDefaultCapacity() { return 1024; }
    //endregion //Configuration

    //region Service Overrides
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service, so bound clients call the same
        // public methods that onStartCommand uses.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set statically on AudioCacheMap before any map is created or replaced below, so
        // getDirectory and getFilePath resolve under the app cache's "audio" folder.
        AudioCacheMap.setDirectory(new File(getCacheDir(), "audio").getPath());
        //
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Used by the PROGRESS branch of the downloader receiver to update the foreground
        // notification in place.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        //
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Must match the channel id passed to NotificationCompat.Builder in
            // getNotificationBuilder. On API 26 and later, notifications on a channel that was
            // never created are not shown.
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // frequent progress updates stay quiet.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        //
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            // The field initializer has already created a map. This replaces it only when
            // onDestroy nulled it or it is the shared EMPTY instance.
            currentCache = new AudioCacheMap(getDefaultCapacity(), cacheListener);
        }
        // Status changes in the map reach statusListener, which stamps lastChangeTime and
        // rebroadcasts. Without this hookup hasChangedSinceSave would not see item changes.
        currentCache.statusListener = statusListener;
        //
        if (downloaderReceiver == null) {
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this process
            // reach the receiver. The null guard keeps a second onCreate on the same instance from
            // registering twice.
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.evretec.ringtones.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.evretec.ringtones.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.evretec.ringtones.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.evretec.ringtones.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        //
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.evretec.ringtones.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.evretec.ringtones.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so saveCacheAs does not treat any name as already
                // being saved.
                savingFilename = "";
            }
        }
        //
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.evretec.ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.evretec.ringtones.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.evretec.ringtones.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load in flight, so loadCache accepts the first request for any
                // name.
                loadingFilename = "";
            }
        }
        //
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.evretec.ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.evretec.ringtones.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. Each branch forwards to the same method a bound client
        // would call, so both entry points share one code path.
        String action = intent.getAction();
        if (action.equals("com.evretec.ringtones.AudioCache.action.START")) {
            //NOP;
        }
        else if (action.equals("com.evretec.ringtones.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evretec.ringtones.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFilename. If both are empty,
            // saveCurrentAs ignores the request.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED false (the default) the cache is always saved. With it true,
            // the save runs only when lastChangeTime is later than lastSaveTime.
            if (intent.getBooleanExtra("com.evretec.ringtones.extra.ONLY_IF_CHANGED", false) == false || hasChangedSinceSave()) {
                saveCurrentAs(filename);
            }
        }
        else if (action.equals("com.evretec.ringtones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evretec.ringtones.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // loadCache drops empty names and a name whose load is already in flight.
            loadCache(filename);
        }
        else if (action.equals("com.evretec.ringtones.AudioCache.action.SET_ITEM")) {
            //NOP;
        }
        else if (action.equals("com.evretec.ringtones.AudioCache.action.DOWNLOAD")) {
            // The AUTOPLAY_INTENT parcelable is passed through to FileDownloader and comes back in
            // its DOWNLOADED broadcast, where it is sent.
            download(intent.getStringExtra("com.evretec.ringtones.extra.FROM_URI"),
                    intent.getBooleanExtra("com.evretec.ringtones.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.evretec.ringtones.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.evretec.ringtones.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.evretec.ringtones.extra.FROM_URI"));
        }
        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no late broadcast reaches currentCache after it is
        // nulled below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Reset so a new onCreate on this instance begins with no save in flight.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while currentCache is still set, because saveCacheAs skips a null cache.
        saveIfChanged();
        if (currentCache != null) {
            // The map stays in the static registry after this service ends, so its listeners are
            // detached to stop callbacks into a destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }
    //endregion Service Overrides

    //region LocalBroadcast Receivers

    /**
     * The file downloader broadcast receiver
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * A broadcast is handled when it was issued for the current cache file or when the current
         * map already holds the URI. Other broadcasts are ignored, except DOWNLOADED, which is
         * forwarded for another cache file, and CANCELLED and ERROR, which still release a pending
         * download.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast carries one action, so at most one of the branches below runs even
            // though the first two are separate ifs.
            String action = intent.getAction();
            //
            String intentFileName = intent.getStringExtra("com.evretec.ringtones.extra.AUDIO_CACHE_FILENAME");
            // download() puts currentFilename into AUDIO_CACHE_FILENAME. If the cache file is
            // switched while a download runs, this becomes false for that download's broadcasts.
            boolean isCurrent = (intentFileName != null && intentFileName.equals(currentFilename));
            //
            if ("com.evretec.ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The hasItem fallback lets the current map track a URI whose download was
                    // started under another cache file name.
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.evretec.ringtones.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URI pending so repeat download() calls return early and the
                        // later finish broadcasts release it.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.evretec.ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.evretec.ringtones.extra.TO_PATH");
                        // The cached flag is set before the status change, so listeners reacting
                        // to DOWNLOADED already see isCached true.
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.evretec.ringtones.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                // A CanceledException means the sender cancelled the
                                // PendingIntent. It is swallowed so the download is still recorded
                                // and broadcast.
                                try { pendingIntent.send(); }
                                catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Read before removePendingDownload, which would make isPending false.
                        // Only the current file's downloads or tracked pending ones release a
                        // foreground slot.
                        boolean activeDownload = isCurrent || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (activeDownload) {
                            finishActiveDownload();
                        }
                    }
                    // A download recorded under another cache file is handed to AudioCacheUpdater
                    // to store in that file. Its SAVED broadcast then reaches
                    // AudioCacheUpdaterReceiver. This runs even when the current map also held the
                    // URI.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.evretec.ringtones.extra.TO_PATH");
                        startSetDownloaded(intentFileName, fromUri, toPath, intent);
                    }
                }
            }
            if ("com.evretec.ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.evretec.ringtones.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.evretec.ringtones.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.evretec.ringtones.extra.TO_PATH");
                        // Strips directories for display, e.g. ".../audio/tone.mp3" shows as
                        // "tone.mp3".
                        String filename = (toPath != null) ? getFileName(toPath) : "";
                        // The shared builder is reused so every update replaces one notification.
                        // The byte counts are cast to int for the bar, e.g. total 3000000 and
                        // progress 1500000 show it half full.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Same id as startForeground, so this replaces the content of the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.evretec.ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        // The status is set only for items in the current map. The pending release
                        // below is checked separately because a URI can be pending without being
                        // in this map.
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    if (isCurrent || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishActiveDownload();
                    }
                }
            }
            else if ("com.evretec.ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // This overload puts the message text in the FILE extra, not in
                            // ERROR_MESSAGE.
                            broadcastErrorMessage(message);
                        }   else {
                            broadcastError();
                        }
                    }
                    if (isCurrent || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishActiveDownload();
                    }
                }
            }
        }
    }

    /**
     * The audio cache saver broadcast receiver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts naming the save this service started are acted on. Saves of other
            // names are ignored.
            String action = intent.getAction();
            //
            if ("com.evretec.ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped only on success, so after a cancel or error hasChangedSinceSave
                    // stays true and a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Cleared before loading the pending file so saveCacheAs can accept a new save
                    // of the same name.
                    savingFilename = "";
                    // A load queued in pendingFilename runs once the save ends, whether it
                    // succeeded, was cancelled or failed.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.evretec.ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.ringtones.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.evretec.ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.ringtones.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * The audio cache loader broadcast receiver
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Plain loads are matched by filename against currentFilename or loadingFilename.
            // Loads started by mergeAndDelete carry MERGE_AND_DELETE and are handled apart.
            String action = intent.getAction();
            //
            if ("com.evretec.ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.ringtones.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.evretec.ringtones.extra.MERGE_AND_DELETE", false)) {
                        // mergeLoadedCache folds the current map into the loaded one. The change
                        // stamp then makes the merged result count as unsaved.
                        if (mergeLoadedCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }   else if (filename.equals(currentFilename)) {
                        selectCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // Makes hasChangedSinceSave true, so the next saveIfChanged writes the
                        // merged map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.evretec.ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.ringtones.extra.FILENAME");
                // Only the tracked load is reported. Clearing loadingFilename lets loadCache
                // accept that name again.
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.evretec.ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.ringtones.extra.FILENAME");
                if (intent.getBooleanExtra("com.evretec.ringtones.extra.MERGE_AND_DELETE", false)) {
                    // The missing file is recorded in SharedPreferences, so a later mergeAndDelete
                    // skips that name.
                    markNotFound(AudioCacheService.this, filename);
                }   else if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.evretec.ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.ringtones.extra.FILENAME");
                // Errors from merge loads are dropped. Only an error on the tracked plain load is
                // broadcast.
                if (!intent.getBooleanExtra("com.evretec.ringtones.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                //NOP -- broadcast can be ignored
            }
        }
    }

    /**
     * The audio cache updater broadcast receiver
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives results from AudioCacheUpdater, which startSetDownloaded starts for
            // downloads recorded under another cache file. The KEY extra is the source URI.
            String action = intent.getAction();
            if ("com.evretec.ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evretec.ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.evretec.ringtones.extra.PATH");
                    if (intent.getBooleanExtra("com.evretec.ringtones.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED, but only a key still pending is removed
                    // and gives back its foreground slot.
                    boolean activedownload = isPending(key);
                    if (activedownload) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, toPath);
                        finishActiveDownload();
                    }   else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            }
            else if ("com.evretec.ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evretec.ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancel or error only releases the pending entry and its foreground slot.
                    // No status or message is broadcast from here.
                    boolean activedownload = isPending(key);
                    if (activedownload) {
                        removePendingDownload(key);
                        finishActiveDownload();
                    }
                }
            }
            else if ("com.evretec.ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evretec.ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean activedownload = isPending(key);
                    if (activedownload) {
                        removePendingDownload(key);
                        finishActiveDownload();
                    }
                }
            }
        }
    }
    //endregion //LocalBroadcast Receivers

    //region Public Service Properties etc.
    public final @NonNull String getCacheDirectory() {
        // Each accessor falls back to a neutral value when currentCache is null, which it is after
        // onDestroy.
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    public final @NonNull CacheItem getCacheItem(String fromUrl) {
        return (currentCache != null) ? currentCache.getItem(fromUrl) : CacheItem.empty();
    }

    public final boolean hasItem(String fromUrl) {
        return (currentCache != null) ? currentCache.hasItem(fromUrl) : false;
    }

    public final boolean isCached(String fromUrl) {
        return (currentCache != null) ? currentCache.isCached(fromUrl) : false;
    }

    public final String getFilePath(String fromUrl) {
        return (currentCache != null) ? currentCache.getFilePath(fromUrl) : "";
    }

    @Nullable
    public final String getCachedName(String fromUrl) {
        return (currentCache != null) ? currentCache.getCachedName(fromUrl) : "";
    }
    //endregion //Public Service Properties etc.

    //region Public Download Methods
    public final boolean downloadFile(String fromUrl) {
        // Plain download with no overwrite, no autoplay and no PendingIntent.
        return download(fromUrl, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is cached with its file present, or was queued
     * now. Returns false for a null map, an empty URI or a disabled cache. Every call past the
     * pending check adds one to activeDownloads through showForegroundNotification, and a call
     * that queues nothing takes it off again.
     */
    public final boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A repeat request returns before the notification and counter are touched, so each URI
        // holds at most one slot at a time.
        if (isPending(fromUrl)) {
            return true;
        }
        //Start the service before doing anything.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // showForegroundNotification adds one to activeDownloads. Every return below that queues
        // nothing calls finishActiveDownload to undo it.
        showForegroundNotification(notification);
        //
        if (currentCache == null || (fromUrl == null) || (fromUrl.length() < 1)) {
            finishActiveDownload();
            return false;
        }
        // The short cut needs both the cached flag and the file on disk. If the flag is set but
        // the file is gone, the call falls through and downloads again.
        if (!overwrite && currentCache.isCached(fromUrl)) {
            String path = currentCache.getFilePath(fromUrl);
            if ((new File(path)).exists() == true) {
                currentCache.setStatus(fromUrl, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUrl, path);
                finishActiveDownload();
                return true;
            }
        }
        // Checked after the cached short cut, so files already present are still reported while
        // the cache is disabled.
        if (!CacheSettings.isCacheEnabled()) {
            finishActiveDownload();
            return false;
        }
        //
        currentCache.setStatus(fromUrl, CacheItem.CacheState.QUEUED);
        (new File(currentCache.getDirectory())).mkdirs();
        // The file name is stored before the intent is built, so getFilePath below returns the
        // target path for TO_PATH.
        String toFilename = currentCache.createFileName(fromUrl);
        currentCache.setFileName(fromUrl, toFilename);
        //
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.evretec.ringtones.extra.FROM_URI", fromUrl);
        intent.putExtra("com.evretec.ringtones.extra.TO_PATH", currentCache.getFilePath(fromUrl));
        intent.putExtra("com.evretec.ringtones.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", autoplay);
        // Lets the receivers compare the originating cache file with currentFilename to compute
        // isCurrent.
        intent.putExtra("com.evretec.ringtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.evretec.ringtones.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        intent.putExtra("com.evretec.ringtones.extra.OVERWRITE", false);
        ArrayList<String> contentTypes = new ArrayList<String>();
        contentTypes.add("text/html");
        intent.putStringArrayListExtra("com.evretec.ringtones.extra.UNACCEPTABLE_MIME_TYPES", contentTypes);
        startService(intent);
        //
        addPendingDownload(fromUrl);
        return true;
    }

    public final void cancelDownload(String fromUrl) {
        // Nothing happens for a null map or an empty URI.
        if (currentCache == null || (fromUrl == null) || (fromUrl.length() < 1)) {
            return;
        }
        CacheItem.CacheState currentState = currentCache.getStatus(fromUrl);
        // Only queued or downloading items get a CANCEL intent. The CANCELLED status is set later,
        // when FileDownloader's broadcast arrives.
        if ((currentState == CacheItem.CacheState.QUEUED) || (currentState == CacheItem.CacheState.DOWNLOADING)) {
            Intent intent = new Intent("com.evretec.ringtones.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", fromUrl);
            intent.putExtra("com.evretec.ringtones.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.evretec.ringtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Status, size and pinned setters delegate to the current map and do nothing while it is null.
     * Status changes reach statusListener through the map.
     */
    public final void setItemStatus(String fromUrl, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setStatus(fromUrl, state);
        }
    }

    public final void setItemSize(String fromUrl, @IntRange(from = 0) int size) {
        if (currentCache != null) {
            currentCache.setSize(fromUrl, size);
        }
    }

    public final void setItemSizeAndStatus(String fromUrl, @IntRange(from = 0) int size, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(fromUrl, size, state);
        }
    }

    public final void setItemPinned(String fromUrl, boolean pinned) {
        if (currentCache != null) {
            // Pinning is stored through the map's cached flag.
            currentCache.setCached(fromUrl, pinned);
        }
    }

    @SuppressWarnings({"UnnecessaryLocalVariable", "UnusedAssignment"})
    public final boolean deleteCachedFile(String fromUrl) {
        // Returns false for a null map, an empty URI or a disabled cache. Otherwise the result
        // says only whether the item was cached, not whether its file was deleted.
        if (currentCache == null || (fromUrl == null) || (fromUrl.length() < 1) || !CacheSettings.isCacheEnabled()) {
            return false;
        }
        if (currentCache.isCached(fromUrl)) {
            final String path = currentCache.getFilePath(fromUrl);
            if ((path != null) && (path.length() > 0)) {
                if ((new File(path)).exists()) {
                    // Deletion runs asynchronously. The callback reads currentCache when it fires
                    // and reports through DELETED or ERROR broadcasts.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                currentCache.setCached(fromUrl, false);
                                currentCache.setStatus(fromUrl, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUrl, path);
                            }
                            else {
                                broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // The file is already gone, so the flags are cleared at once and no DELETED
                    // broadcast is sent.
                    currentCache.setCached(fromUrl, false);
                    currentCache.setStatus(fromUrl, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }
    //endregion //Public Download Methods

    //region Public Cache File Methods
    public final void selectFile(String filename) {
        // The same name is a no-op. With no current name, the file is adopted and the in-memory
        // map is merged into it. Otherwise the current map is saved and registered, then the new
        // file is selected without merging. A null map skips the save.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                saveCurrent();
            }
            selectCache(filename, false);
        }
    }

    public final void mergeAndDelete(String filename) {
        // Loads another cache file with MERGE_AND_DELETE so its LOADED broadcast goes to
        // mergeLoadedCache. Names marked not found and the current name are skipped.
        if (filename.length() > 0) {
            if (!AudioCacheService.isMarkedNotFound(this, filename)) {
                if (!filename.equals(currentFilename)) {
                    Intent service = new Intent(this, AudioCacheLoader.class);
                    service.putExtra("com.evretec.ringtones.extra.FILENAME", filename);
                    service.putExtra("com.evretec.ringtones.extra.MERGE_AND_DELETE", true);
                    startService(service);
                }
            }
        }
    }
    //endregion //Public Cache File Methods

    //region Internal State, Cache and Listener(s)
    private static boolean isMarkedNotFound(@NonNull Context context, @Nullable String filename) {
        boolean isNotFound = false;
        if ((filename != null) && (filename.length() > 0)) {
            // Flags live in the private "AudioCacheService" preferences under "notfound_" plus the
            // name, e.g. "notfound_old.cache"; a missing key reads as false.
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                isNotFound = sharedPrefs.getBoolean("notfound_" + filename, false);
            }
        }
        return isNotFound;
    }

    private static void markNotFound(@NonNull Context context, @Nullable String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes the flag to disk asynchronously, but reads in this process see
                    // it at once.
                    editor.apply();
                }
            }
        }
    }

    @Nullable
    public static AudioCacheMap getCache(String filename) {
        // Empty names and an unset registry both give null, which selectCache treats as a map that
        // is not yet loaded.
        if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null)) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                // A null cache removes the entry, since ConcurrentHashMap rejects null values.
                // Empty names are ignored.
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                }   else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * URIs handed to a download that has not finished yet. The set is null whenever it is empty,
     * so each reader checks for null first.
     */
    private Set<String> pendingDownloads = null;
    final boolean isPending(String fromUrl) {
        return ((pendingDownloads != null) && (fromUrl != null) && pendingDownloads.contains(fromUrl));
    }

    private void addPendingDownload(String fromUrl) {
        if (pendingDownloads == null) {
            // Created lazily on the first add and dropped again by removePendingDownload once
            // emptied.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUrl);
    }

    private void removePendingDownload(String fromUrl) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUrl);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * An empty name means no cache file is chosen. Saves and loads ignore empty names.
     */
    private String currentFilename = "";
    /**
     * A file to load once the save in flight ends. loadCache clears it when it starts that same
     * file.
     */
    private String pendingFilename = "";
    /**
     * Times in epoch milliseconds. A change at 1000 after a save at 900 leaves the cache unsaved.
     */
    private long lastChangeTime = 0;
    //
    private long lastSaveTime = 0;
    /**
     * The name of the save in flight, or empty. saveCacheAs refuses a second save of the same name
     * until a saver broadcast clears it.
     */
    private String savingFilename;
    //
    private String loadingFilename;
    //
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so download and progress notifications
     * share one builder.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * Counts download() calls holding the foreground notification. finishActiveDownload decrements
     * it and clamps it at zero.
     */
    private int activeDownloads = 0;
    //
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    //
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(final String key, final String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };   //Broadcasts delete results
    /**
     * Created with the instance. onCreate keeps it unless it was nulled or is EMPTY.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), cacheListener);
    /**
     * Optional extra listener, called after each status broadcast.
     */
    private StatusListener listener;    //For user/use defined use.
    /**
     * Attached to the current map. Every status change marks the cache unsaved, broadcasts
     * STATUS_CHANGE, then calls listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    //endregion //Internal State, Cache and Listener(s)

    //region Private Methods
    private static @NonNull String getFileName(@Nullable String fromUri) {
        // Returns the text after the last '/', or after the last '\\' if there is no '/'. For
        // example, "a/b/c.mp3" gives "c.mp3", "c.mp3" stays the same, and null gives "".
        if (fromUri == null) {
            return "";
        }
        int sepIndex = fromUri.lastIndexOf('/');
        if (sepIndex < 0) {
            sepIndex = fromUri.lastIndexOf('\\');
        }
        if (sepIndex >= 0) {
            fromUri = fromUri.substring(sepIndex + 1);
        }
        return fromUri;
    }

    //region Local Broadcast Senders
    private void broadcastStatusChanged(String key, CacheItem.CacheState status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.evretec.ringtones.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name string, and FILE holds the URI key.
        statusIntent.putExtra("com.evretec.ringtones.extra.STATUS", status.name());
        statusIntent.putExtra("com.evretec.ringtones.extra.FILE", key);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.evretec.ringtones.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty FILE extra and no message.
        errorIntent.putExtra("com.evretec.ringtones.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastErrorMessage(String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.evretec.ringtones.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.evretec.ringtones.extra.FILE", message);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String fromURI, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.evretec.ringtones.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the one-argument overload, this one puts the text in ERROR_MESSAGE and the URI in
        // FILE.
        errorIntent.putExtra("com.evretec.ringtones.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.evretec.ringtones.extra.FILE", fromURI);
        localBroadcastManager.sendBroadcast(errorIntent);
    }


    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.ringtones.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.evretec.ringtones.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.ringtones.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.evretec.ringtones.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when a download request finds its file already cached, in place of DOWNLOADING and
     * DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.evretec.ringtones.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.ringtones.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.evretec.ringtones.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.ringtones.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.ringtones.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.ringtones.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    //endregion //Local Broadcast Senders

    //region Service Management
    @NonNull
    private NotificationCompat.Builder getNotificationBuilder() {
        // Uses channel "audio_cache" from onCreate. Ongoing and alert-once, so repeated progress
        // updates do not alert again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call increments the counter and calls startForeground with the same id, which keeps the
     * service foreground and refreshes the notification.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void finishActiveDownload() {
        --activeDownloads;
        // When the last slot is released, the cache is saved if it has changed and the
        // notification is removed. The clamp absorbs extra finishes, e.g. 0 goes to -1 and is
        // reset to 0.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);  //true -- removes the notification
        }
    }

    private void startSetDownloaded(String audioCacheFileName, String fromUri, String toPath, Intent fromIntent) {
        // All three strings must be non-empty, or nothing is started.
        if ((audioCacheFileName != null) &&
                !audioCacheFileName.isEmpty() &&
                (fromUri != null) &&
                !fromUri.isEmpty() &&
                (toPath != null) &&
                !toPath.isEmpty()) {
            //
            Intent updateIntent = new Intent("com.evretec.ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (fromIntent != null) {
                // Copies every downloader extra, including AUTOPLAY and AUTOPLAY_INTENT. KEY, PATH
                // and AUDIO_CACHE_FILENAME are then overwritten explicitly.
                updateIntent.putExtras(fromIntent.getExtras());
            }
            updateIntent.putExtra("com.evretec.ringtones.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
            updateIntent.putExtra("com.evretec.ringtones.extra.KEY", fromUri);
            updateIntent.putExtra("com.evretec.ringtones.extra.PATH", toPath);
            //
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }
    //endregion //Service Management

    //region Cache Management
    private void selectCache(String filename, boolean updateCurrent) {
        // A registry hit reuses that map with this service's listeners attached. A miss creates an
        // empty map, registers it and starts an async load; its LOADED broadcast later calls
        // selectCache again with updateCurrent true.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), cacheListener);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            loadCache(filename);
        }   else {
            cache.deleteListener = cacheListener;
            cache.statusListener = statusListener;
            // Merges the outgoing map into the chosen one only when asked and when they are
            // different objects.
            if (updateCurrent && (currentCache != null) && (cache != currentCache)) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set last, after currentCache has switched, so receivers compare against the file now in
        // use.
        currentFilename = filename;
    }

    /**
     * Returns true only for a name other than the current one whose loaded map is in the registry.
     * The current map is merged into it, and the result becomes current under currentFilename. The
     * source file is deleted, marked not found and dropped from the registry.
     */
    private boolean mergeLoadedCache(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(currentFilename)) {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache != null) {
                    if (cache != null) {
                        cache.deleteListener = cacheListener;
                        cache.statusListener = statusListener;
                        if ((cache != currentCache) && (currentCache != null)) {
                            cache.merge(currentCache);
                        }
                        currentCache = cache;

                        AudioCacheService.registerCache(currentFilename, currentCache);
                    }

                    // getFileStreamPath resolves in the app's files directory, not the audio cache
                    // directory.
                    File cacheFile = getFileStreamPath(filename);
                    final String path = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                //NOP
                            }
                        });
                        deleteTask.execute(path);
                    }

                    AudioCacheService.markNotFound(this, filename);
                    AudioCacheService.registerCache(filename, null);
                    return true;
                }
            }
        }
        return false;
    }

    final void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFilename)) {
                Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra("com.evretec.ringtones.extra.FILENAME", filename);
                // Set before startService, so a second request for the same name while loading is
                // dropped. The loader receiver clears it on LOADED, CANCELLED or errors.
                loadingFilename = filename;
                startService(service);

                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }
    //endregion //Cache Management

    //region Save Current Cache
    private boolean hasChangedSinceSave() {
        // True when an item changed or a load or merge happened after the last successful save.
        return (lastChangeTime > lastSaveTime);
    }

    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            saveCurrentAs(currentFilename);
        }
    }

    private void saveCurrent() {
        // Registered before saving, so a later selectCache for this name finds the map in memory.
        AudioCacheService.registerCache(currentFilename, currentCache);
        saveCurrentAs(currentFilename);
    }

    private void saveCurrentAs(String filename) {
        saveCacheAs(filename, currentCache);
    }

    private void saveCacheAs(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            // A repeat save of the name in flight is dropped. A save of a different name replaces
            // savingFilename, so the saver receiver then only matches the newer save's broadcasts.
            if ((cache != null) && !filename.equals(savingFilename)) {
                Intent service = new Intent(this, AudioCacheSaver.class);
                // Registered under the target name before the saver starts, so the map is in the
                // registry when AudioCacheSaver runs.
                AudioCacheService.registerCache(filename, cache);
                service.putExtra("com.evretec.ringtones.extra.FILENAME", filename);
                savingFilename = filename;
                // Started as a foreground service because it can be called from onDestroy and
                // finishActiveDownload, after the service may have left the foreground.
                ContextCompat.startForegroundService(this, service);
            }
        }
    }
    //endregion //Save Current Cache
    //endregion //Private Methods
}
