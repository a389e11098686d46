/*
 * Reads a cache map back from a private app file on the IntentService worker thread, wraps it in
 * an AudioCacheMap and broadcasts it. The broadcast's action ends in LOADED, CANCELLED or ERROR.
 * Every broadcast carries the file name, so a receiver can ignore replies for other files. The
 * cancelled flag, set by onDestroy on the main thread, is checked only after reading has finished,
 * so a cancelled read still runs to the end.
 */
package com.lorsatra.violin.rohani;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.LinkedHashMap;

import static com.lorsatra.violin.rohani.AudioCacheService.EXTRA_AUDIO_CACHE;
import static com.lorsatra.violin.rohani.AudioCacheService.EXTRA_FILENAME;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the file EXTRA_FILENAME and broadcasts it
 * in LOADED, or broadcasts ERROR or, when stopped before it ends, CANCELLED.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		final Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		String outcome = "LOADED";
		try {
			final ObjectInputStream input = new ObjectInputStream(openFileInput(fileName));
			try {
				broadcast.putExtra(EXTRA_AUDIO_CACHE,
					new AudioCacheMap((LinkedHashMap<String, CacheItem>)input.readObject()));
			} finally {
				input.close();
			}
			// A cancelled load keeps the map in the broadcast; only the action changes.
			if (cancelled) {
				outcome = "CANCELLED";
			}
		} catch (IOException | ClassNotFoundException | ClassCastException ex) {
			ex.printStackTrace();
			outcome = "ERROR";
		}
		broadcast.setAction("com.lorsatra.violin.rohani.AudioCacheLoader.broadcast." + outcome);
		sendBroadcast(broadcast);
	}
}
