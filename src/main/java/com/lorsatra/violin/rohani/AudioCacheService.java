/*
 * Runs as an Android service that keeps an audio cache map in memory and hands the heavy work to
 * other components: downloads go to FileDownloader, persistence goes to AudioCacheSaver and
 * AudioCacheLoader, and file removal goes to a background FileDeleteTask. Requests arrive either
 * as start intents handled in onStartCommand or as direct calls through the binder. Results come
 * back as broadcasts caught by three inner receivers registered in onCreate. Those receivers
 * update item states, and the cache's listener turns each reported change into a status broadcast
 * and forwards it to the client listener. Saving and loading share the isSaving, pending and
 * queued name fields, so a load requested during a save waits until the save reports back.
 */
package com.lorsatra.violin.rohani;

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
 * Implements CacheStore by passing each store call to the cache field. When that field is null,
 * which it is after onDestroy, the call returns an empty item, an empty string, false or NONE
 * instead.
 */
public class AudioCacheService extends Service implements CacheStore {

	public static final String START_ACTION = "com.lorsatra.violin.rohani.AudioCache.action.START";
	public static final String SAVE_CACHE_ACTION = "com.lorsatra.violin.rohani.AudioCache.action.SAVE_CACHE";
	public static final String LOAD_CACHE_ACTION = "com.lorsatra.violin.rohani.AudioCache.action.LOAD_CACHE";
	public static final String SET_ITEM_ACTION = "com.lorsatra.violin.rohani.AudioCache.action.SET_ITEM";
	public static final String DOWNLOAD_ACTION = "com.lorsatra.violin.rohani.AudioCache.action.DOWNLOAD";
	public static final String DELETE_ACTION = "com.lorsatra.violin.rohani.AudioCache.action.DELETE";

	public static final String DOWNLOADING_BROADCAST = "com.lorsatra.violin.rohani.AudioCache.broadcast.DOWNLOADING";
	public static final String ALREADY_IN_CACHE_BROADCAST = "com.lorsatra.violin.rohani.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String CANCELLED_BROADCAST = "com.lorsatra.violin.rohani.AudioCache.broadcast.CANCELLED";
	public static final String DELETED_BROADCAST = "com.lorsatra.violin.rohani.AudioCache.broadcast.DELETED";
	public static final String DOWNLOADED_BROADCAST = "com.lorsatra.violin.rohani.AudioCache.broadcast.DOWNLOADED";
	public static final String ERROR_BROADCAST = "com.lorsatra.violin.rohani.AudioCache.broadcast.ERROR";
	public static final String LOADED_BROADCAST = "com.lorsatra.violin.rohani.AudioCache.broadcast.LOADED";
	public static final String SAVED_BROADCAST = "com.lorsatra.violin.rohani.AudioCache.broadcast.SAVED";
	public static final String STATUS_CHANGE_BROADCAST = "com.lorsatra.violin.rohani.AudioCache.broadcast.STATUS_CHANGE";

	public static final String EXTRA_FILENAME = "com.lorsatra.violin.rohani.extra.FILENAME";
	public static final String EXTRA_FILE = "com.lorsatra.violin.rohani.extra.FILE";
	public static final String EXTRA_TO_PATH = "com.lorsatra.violin.rohani.extra.TO_PATH";
	public static final String EXTRA_FROM_URI = "com.lorsatra.violin.rohani.extra.FROM_URI";
	public static final String EXTRA_STATUS = "com.lorsatra.violin.rohani.extra.STATUS";
	public static final String EXTRA_OVERWRITE = "com.lorsatra.violin.rohani.extra.OVERWRITE";
	public static final String EXTRA_ERROR_MESSAGE = "com.lorsatra.violin.rohani.extra.ERROR_MESSAGE";
	public static final String EXTRA_AUTOPLAY = "com.lorsatra.violin.rohani.extra.AUTOPLAY";
	public static final String EXTRA_AUDIO_CACHE = "com.lorsatra.violin.rohani.extra.AUDIO_CACHE";

	public static final String EXTRA_ACCEPT_HEADER = "com.lorsatra.violin.rohani.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lorsatra.violin.rohani.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Each broadcast sent here carries this category, so any filter that listens for these
	 * broadcasts must list it too in order to match.
	 */
	private static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;

	private final Handler handler = new Handler();
	/**
	 * Optional client listener, set through setListener, that receives each state change right
	 * after it has been rebroadcast.
	 */
	private StateListener listener;

	/**
	 * Name of the cache file most recently loaded. onDestroy saves under this name, and while it
	 * is still empty saveCache returns without saving.
	 */
	String loadedFileName = "";
	/**
	 * Name of a load deferred because a save was in flight. Empty means no load is waiting.
	 */
	String queuedLoadFile = "";

	/**
	 * Replaced by the map returned from a completed load and set to null in onDestroy, which is
	 * why every delegating method checks it first.
	 */
	CacheStore cache = new AudioCacheMap();

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Name of the save currently in flight. A repeat request for the same name is ignored, and
	 * saver broadcasts for any other name are ignored.
	 */
	private String pendingSaveFile;
	/**
	 * Name of the load currently in flight. Loader broadcasts whose file name differs from it are
	 * ignored.
	 */
	private String pendingLoadFile;

	/**
	 * True from the start of a save until the saver reports saved, cancelled or error. While it is
	 * true, loadCache queues the request instead of starting it.
	 */
	private boolean isSaving;
	private boolean isLoading;

	public AudioCacheService() {
	}

	@Override
	public final CacheItem getItem(final String fileURI) {
		if (cache != null) {
			return cache.getItem(fileURI);
		}
		return CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		}
		return "";
	}

	@Override
	public final void setListener(final StateListener listener) {
		this.listener = listener;
	}

	// Sets the priority of the given item.
	@Override
	public final void setPriority(final String fileURI, final int priority) {
		if (cache != null) {
			cache.setPriority(fileURI, priority);
		}
	}

	// Sets the state of the item at the given index.
	@Override
	public final void setItemStateAt(final String fileURI, final int index,
			final CacheItem.State state) {
		if (cache != null) {
			cache.setItemStateAt(fileURI, index, state);
		}
	}

	@Override
	public final void setState(final String fileURI, final CacheItem.State state) {
		if (cache != null) {
			cache.setState(fileURI, state);
		}
	}

	@Override
	public final void setFilePath(final String fileURI, final String filePath) {
		if (cache != null) {
			cache.setFilePath(fileURI, filePath);
		}
	}

	@Override
	public final void setPlayable(final String fileURI, final boolean playable) {
		if (cache != null) {
			cache.setPlayable(fileURI, playable);
		}
	}

	/**
	 * Returns true if the file was already on disk or a download was handed to FileDownloader.
	 * Returns false for a null cache, an empty URI or no connection. With overwrite false and a
	 * cached item whose file still exists, it marks the item READY and broadcasts already-in-cache
	 * instead of downloading. If the recorded file is gone, it falls through and downloads again.
	 */
	public final boolean downloadItem(final String fileURI,
			final boolean overwrite, final boolean autoplay) {
		if (cache == null || fileURI == null || fileURI.length() == 0) {
			return false;
		}
		if (!overwrite && cache.isCached(fileURI)) {
			final String filePath = cache.getFilePath(fileURI);
			final File file = new File(filePath);
			if (file.exists()) {
				cache.setState(fileURI, CacheItem.State.READY);

				// Broadcast a message that the file is already in cache.
				final Intent intent = new Intent();
				intent.setAction(ALREADY_IN_CACHE_BROADCAST);
				intent.addCategory(BROADCAST_CATEGORY);
				intent.putExtra(EXTRA_FROM_URI, fileURI);
				intent.putExtra(EXTRA_TO_PATH, filePath);
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(intent);
				return true;
			}
		}
		// Reached only when overwrite is set, the item is not cached, or its file is missing. The
		// item is queued and given a freshly created path before the downloader starts.
		if (ConnectivityChecker.isConnected()) {
			cache.setState(fileURI, CacheItem.State.QUEUED);
			final File directory = new File(cache.getCacheDirectory());
			// The cache directory is created first because the downloader writes into it. mkdirs
			// returns false without error if the directory already exists.
			directory.mkdirs();

			// Create the file path.
			final String filePath = cache.createFilePath(fileURI);
			cache.setFilePath(fileURI, filePath);

			final Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, fileURI);
			intent.putExtra(EXTRA_TO_PATH,
					cache.getFilePath(fileURI));
			// The downloader is asked to accept audio types and is given text/html as a type to
			// reject.
			intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
			intent.putExtra(EXTRA_AUTOPLAY, autoplay);
			// The downloader is always told not to overwrite, whatever was passed in. Here the
			// overwrite argument only decided whether the cached copy could be skipped.
			intent.putExtra(EXTRA_OVERWRITE, false);

			final ArrayList<String> unacceptableItems = new ArrayList<String>();
			unacceptableItems.add("text/html");
			intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
					unacceptableItems);
			startService(intent);
			return true;
		}
		return false;
	}

	// Broadcasts an error without a specific message.
	final void broadcastError() {
		final Intent broadcast = new Intent();
		broadcast.setAction(ERROR_BROADCAST);
		broadcast.addCategory(BROADCAST_CATEGORY);
		// The error carries an empty EXTRA_FILE. The other broadcastError overload sends its
		// message in EXTRA_ERROR_MESSAGE.
		broadcast.putExtra(EXTRA_FILE, "");
		sendBroadcast(broadcast);
	}

	/**
	 * Sends the state as its enum name, so a receiver can turn EXTRA_STATUS back into a state with
	 * CacheItem.State.valueOf.
	 */
	final void broadcastStatus(final String fileName,
			final CacheItem.State newState) {
		final Intent intent = new Intent();
		intent.setAction(STATUS_CHANGE_BROADCAST);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_STATUS, newState.name());
		intent.putExtra(EXTRA_FILE, fileName);
		sendBroadcast(intent);
	}

	@Override
	public final boolean hasItem(final String fileURI) {
		if (cache != null) {
			return cache.hasItem(fileURI);
		}
		return false;
	}

	@Override
	public final boolean isCached(final String fileURI) {
		if (cache != null) {
			return cache.isCached(fileURI);
		}
		return false;
	}

	@Override
	public final CacheItem.State getState(final String fileURI) {
		if (cache != null) {
			return cache.getState(fileURI);
		}
		return CacheItem.State.NONE;
	}

	@Override
	public final String getFilePath(final String fileURI) {
		if (cache != null) {
			return cache.getFilePath(fileURI);
		}
		return "";
	}

	@Override
	public final String getTempPath(final String fileURI) {
		if (cache != null) {
			return cache.getTempPath(fileURI);
		}
		return "";
	}

	@Override
	public final String createFilePath(final String fileURI) {
		if (cache != null) {
			return cache.createFilePath(fileURI);
		}
		return "";
	}

	/**
	 * Starts AudioCacheSaver with the map attached as an extra. The cast to AudioCacheMap matches
	 * every non-null value this class assigns to cache. Does nothing for an empty name, a null
	 * cache, or a name already being saved.
	 */
	final void saveCache(final String cacheFileName) {
		if (cacheFileName == null || cacheFileName.length() == 0 || cache == null) {
			return;
		}
		if (cacheFileName.equals(pendingSaveFile)) {
			// Already saving this cache.
			return;
		}
		final Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
		intent.putExtra(EXTRA_FILENAME, cacheFileName);
		// isSaving and pendingSaveFile stay set until AudioCacheSaverReceiver sees a matching
		// saved, cancelled or error broadcast.
		isSaving = true;
		pendingSaveFile = cacheFileName;
		startService(intent);
	}

	/**
	 * Never starts while a save is running: in that case the name is parked in queuedLoadFile, and
	 * the saver receiver calls back in here when the save ends. A load for a different name while
	 * another is pending still starts and replaces pendingLoadFile, so the earlier load's result
	 * is then ignored.
	 */
	final void loadCache(final String cacheFileName) {
		if (cacheFileName == null || cacheFileName.length() == 0 || cache == null) {
			return;
		}
		if (cacheFileName.equals(pendingLoadFile)) {
			// Already loading this cache.
			return;
		}
		if (isSaving) {
			// Started by the saver receiver once the save reports back.
			queuedLoadFile = cacheFileName;
			return;
		}

		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, cacheFileName);
		isLoading = true;
		pendingLoadFile = cacheFileName;
		startService(intent);
		// Clears the queue when this call is the deferred load being replayed, so that load is not
		// started a second time.
		if (cacheFileName.equals(queuedLoadFile)) {
			queuedLoadFile = "";
		}
	}

	/**
	 * Returns false without changing anything when the cache is null, the URI is empty, the device
	 * is offline or the item is not cached. Otherwise it returns true at once, before any
	 * background delete finishes, and the outcome arrives later as a deleted or error broadcast.
	 * An item with no recorded path also returns true with no change.
	 */
	public final boolean deleteItem(final String fileURI) {
		if (cache == null || fileURI == null || fileURI.length() == 0) {
			return false;
		}
		if (!ConnectivityChecker.isConnected()) {
			return false;
		}
		if (!cache.isCached(fileURI)) {
			return false;
		}
		final String filePath = cache.getFilePath(fileURI);
		if ((filePath != null) && (filePath.length() > 0)) {
			final File file = new File(filePath);

			// If the file exists, delete it in the background. If it already
			// doesn't exist, just set the state to READY.
			if (file.exists()) {
				// The callback runs when the task finishes. On success the item is marked
				// unplayable and READY, and the deleted broadcast carries both the URI and the
				// path. On failure an error naming the path is broadcast.
				final FileDeleteTask task = new FileDeleteTask(
					new FileDeleteTask.DeleteCallback() {

						@Override
						public final void onResult(final boolean success) {
							if (success) {
								cache.setPlayable(fileURI, false);
								cache.setState(fileURI, CacheItem.State.READY);
								broadcastDeleted(fileURI, filePath);
							} else {
								final String message = getString(R.string.unable_to_delete_file,
									filePath);
								broadcastDeleteError(fileURI, message);
							}
						}
					});
				task.execute(filePath);
			} else {
				// A file that is already gone only resets the item; no deleted broadcast is sent
				// in this branch.
				cache.setPlayable(fileURI, false);
				cache.setState(fileURI, CacheItem.State.READY);
			}
		}
		return true;
	}

	final void broadcastDeleted(final String fileURI, final String filePath) {
		final Intent intent = new Intent();
		intent.setAction(DELETED_BROADCAST);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_FROM_URI, fileURI);
		intent.putExtra(EXTRA_TO_PATH, filePath);
		sendBroadcast(intent);
	}

	/**
	 * Called only by the saver and loader receivers, so the value under EXTRA_FILENAME is a cache
	 * file name despite the parameter's name.
	 */
	final void broadcastCancelled(final String fileURI) {
		final Intent intent = new Intent();
		intent.setAction(CANCELLED_BROADCAST);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_FILENAME, fileURI);
		sendBroadcast(intent);
	}

	/**
	 * Uses the same action as broadcastError but also names the file in EXTRA_FILE, which lets
	 * listeners tell a delete failure apart from other errors.
	 */
	final void broadcastDeleteError(final String fileURI, final String message) {
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, fileURI);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(final String fileURI, final String filePath) {
		final Intent intent = new Intent();
		intent.setAction(DOWNLOADING_BROADCAST);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_FROM_URI, fileURI);
		intent.putExtra(EXTRA_TO_PATH, filePath);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String fileURI, final String filePath,
			final boolean autoplay) {
		final Intent intent = new Intent();
		intent.setAction(DOWNLOADED_BROADCAST);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_FROM_URI, fileURI);
		intent.putExtra(EXTRA_TO_PATH, filePath);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	final void broadcastError(final String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service as a CacheStore, so clients
		// call the delegating methods directly.
		return new ServiceBinder<CacheStore>(this);
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// Replaces a missing cache, or the shared empty cache, with a fresh map. It then attaches
		// the listener that turns each state change into a status broadcast and forwards it.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new StateListener() {

			@Override
			public final void onStateChanged(final String id,
					final CacheItem.State newState) {
				broadcastStatus(id, newState);
				if (listener != null) {
					listener.onStateChanged(id, newState);
				}
			}
		});

		// Each receiver listens for the result actions of the service it pairs with, under the
		// default category. The guard ensures a receiver is only created and registered while none
		// is held.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.lorsatra.violin.rohani.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lorsatra.violin.rohani.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.lorsatra.violin.rohani.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lorsatra.violin.rohani.FileDownloader.broadcast.ERROR");
			filter.addCategory(BROADCAST_CATEGORY);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.lorsatra.violin.rohani.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.lorsatra.violin.rohani.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.lorsatra.violin.rohani.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(BROADCAST_CATEGORY);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Registering the saver receiver resets the save flags, so no stale in-flight save
				// blocks new requests or causes replayed loads to queue.
				isSaving = false;
				pendingSaveFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.lorsatra.violin.rohani.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.lorsatra.violin.rohani.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.lorsatra.violin.rohani.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(BROADCAST_CATEGORY);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				isLoading = false;
				pendingLoadFile = "";
			}
		}
	}

	private void registerAppReceiver(final BroadcastReceiver receiver,
			final IntentFilter filter) {
		// From Android 13 on, the receivers are registered as not exported, so broadcasts from
		// other apps do not reach them. Older versions lack this flag and use the plain call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Tearing down the saver receiver clears pendingSaveFile first, so the final saveCache below
	 * is not skipped as a duplicate of an earlier save.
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
			isSaving = false;
			pendingSaveFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			isLoading = false;
			pendingLoadFile = "";
		}

		// Save this cache on destroy.
		saveCache(loadedFileName);

		// The cache is detached and nulled only after saveCache has attached it to the intent,
		// because saveCache returns early when the cache is null.
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM are accepted but do nothing. Save and
	 * load fall back to a fixed default file name when none is given. START_NOT_STICKY means the
	 * system does not recreate the service just to redeliver work after killing it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		final String action = intent.getAction();
		if (action.equals(START_ACTION)) {
			// Do nothing right now.
		} else if (action.equals(SAVE_CACHE_ACTION)) {
			String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
			if (cacheFileName == null || cacheFileName.length() == 0) {
				cacheFileName = "com.lorsatra.violin.rohani_cache.dat";
			}
			saveCache(cacheFileName);
		} else if (action.equals(LOAD_CACHE_ACTION)) {
			String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
			if (cacheFileName == null || cacheFileName.length() == 0) {
				cacheFileName = "com.lorsatra.violin.rohani_cache.dat";
			}
			loadCache(cacheFileName);
		} else if (action.equals(SET_ITEM_ACTION)) {
			// Do nothing.
		} else if (action.equals(DOWNLOAD_ACTION)) {
			final String fileURI = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,
				false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,
				false);
			downloadItem(fileURI, overwrite, autoplay);
		} else if (action.equals(DELETE_ACTION)) {
			final String fileURI = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(fileURI);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Maps downloader results onto item states: downloading, downloaded (which is also marked
	 * playable), cancelled and error. Each applies only to a non-empty URI the cache already
	 * holds. Downloading, downloaded and error are then re-sent under this service's own actions,
	 * while a cancellation surfaces only through the status broadcast.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.lorsatra.violin.rohani.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fileURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fileURI != null && fileURI.length() > 0) {
					if (cache.hasItem(fileURI)) {
						final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setState(fileURI, CacheItem.State.DOWNLOADING);
						broadcastDownloading(fileURI, filePath);
					}
				}
			}
			if ("com.lorsatra.violin.rohani.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fileURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fileURI != null && fileURI.length() > 0) {
					if (cache.hasItem(fileURI)) {
						final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setPlayable(fileURI, true);
						cache.setState(fileURI, CacheItem.State.DOWNLOADED);
						// The autoplay flag is read from the downloader's broadcast and passed on
						// to listeners with the downloaded path.
						final boolean autoplay =  intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						broadcastDownloaded(fileURI, filePath, autoplay);
					}
				}
			} else if ("com.lorsatra.violin.rohani.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fileURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fileURI != null && fileURI.length() > 0) {
					if (cache.hasItem(fileURI)) {
						cache.setState(fileURI, CacheItem.State.CANCELLED);
					}
				}
			} else if ("com.lorsatra.violin.rohani.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fileURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fileURI != null && fileURI.length() > 0) {
					if (cache.hasItem(fileURI)) {
						cache.setState(fileURI, CacheItem.State.ERROR);
						// Falls back to the error broadcast without a message when the downloader
						// supplies no message.
						final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastError(errorMessage);
						} else {
							broadcastError();
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on results whose file name matches pendingSaveFile. On saved, cancelled or error
	 * alike, it clears the save flags and then starts any load that was queued during the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.lorsatra.violin.rohani.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(pendingSaveFile)) {
					broadcastSaved(fileName);
					isSaving = false;
					pendingSaveFile = "";

					if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
						// loadCache must run after isSaving is cleared, otherwise it would queue
						// the same name again.
						loadCache(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			} else if ("com.lorsatra.violin.rohani.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(pendingSaveFile)) {
					broadcastCancelled(fileName);
					isSaving = false;
					pendingSaveFile = "";

					if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
						loadCache(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			} else if ("com.lorsatra.violin.rohani.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(pendingSaveFile)) {
					broadcastError();
					isSaving = false;
					pendingSaveFile = "";

					if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
						loadCache(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
		}

		final void broadcastSaved(final String fileName) {
			final Intent intent = new Intent();
			intent.setAction(SAVED_BROADCAST);
			intent.addCategory(BROADCAST_CATEGORY);
			intent.putExtra(EXTRA_FILENAME, fileName);
			sendBroadcast(intent);
		}

	}

	/**
	 * On a matching LOADED result it swaps in the received map as the new cache, records the file
	 * name for the save in onDestroy, and attaches the same rebroadcasting listener to the new
	 * map. Cancelled and error results only report and clear the load flags.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.lorsatra.violin.rohani.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(pendingLoadFile)) {
					loadedFileName = fileName;
					// Items in the previous map are not merged; the loaded map replaces it
					// outright.
					cache = (AudioCacheMap)intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					if (fileName.equals(queuedLoadFile)) {
						queuedLoadFile = "";
					}

					cache.setListener(new StateListener() {

						@Override
						public final void onStateChanged(final String id,
								final CacheItem.State newState) {
							broadcastStatus(id, newState);
							if (listener != null) {
								listener.onStateChanged(id, newState);
							}
						}
					});

					broadcastLoaded(fileName);
					isLoading = false;
					pendingLoadFile = "";
				}
			} else if ("com.lorsatra.violin.rohani.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(pendingLoadFile)) {
					broadcastCancelled(fileName);
					isLoading = false;
					pendingLoadFile = "";
				}
			} else if ("com.lorsatra.violin.rohani.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(pendingLoadFile)) {
					broadcastError();
					isLoading = false;
					pendingLoadFile = "";
				}
			}
		}

		final void broadcastLoaded(final String fileName) {
			final Intent intent = new Intent();
			intent.setAction(LOADED_BROADCAST);
			intent.addCategory(BROADCAST_CATEGORY);
			intent.putExtra(EXTRA_FILENAME, fileName);
			sendBroadcast(intent);
		}

	}
}
