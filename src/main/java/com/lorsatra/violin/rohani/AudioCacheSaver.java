/*
 * Serializes the items map of the AudioCacheMap parcelled into the start intent into a private app
 * file, on the worker thread. Afterwards it broadcasts an action ending in SAVED, CANCELLED or
 * ERROR, together with the file name. The file holds exactly the object AudioCacheLoader reads
 * back. As in the loader, onDestroy sets a volatile flag that is checked only after the write is
 * done.
 */
package com.lorsatra.violin.rohani;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

import static com.lorsatra.violin.rohani.AudioCacheService.EXTRA_AUDIO_CACHE;
import static com.lorsatra.violin.rohani.AudioCacheService.EXTRA_FILENAME;

/**
 * Writes the AudioCacheMap in EXTRA_AUDIO_CACHE to the file EXTRA_FILENAME in the app's files and
 * broadcasts SAVED, ERROR or, when stopped before it ends, CANCELLED.
 */
public class AudioCacheSaver extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		String outcome = "SAVED";
		try {
			final ObjectOutputStream output = new ObjectOutputStream(
				openFileOutput(fileName, MODE_PRIVATE));
			try {
				output.writeObject(cache.items);
			} finally {
				output.close();
			}
			// The whole file is written before the check, so a save stopped by onDestroy deletes
			// it rather than leave a file from a save that reported CANCELLED.
			if (cancelled) {
				deleteFile(fileName);
				outcome = "CANCELLED";
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			outcome = "ERROR";
		}
		final Intent broadcast = new Intent(
			"com.lorsatra.violin.rohani.AudioCacheSaver.broadcast." + outcome);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(broadcast);
	}
}
