/*
 * Fetches one URL with HttpURLConnection into a target path on the worker thread. It refuses an
 * existing target unless overwrite is set, a non-2xx reply, or a listed MIME type. Checks passed,
 * it streams the body into the path plus .tmp and renames that onto the path. Every broadcast
 * copies the source URI, target path and autoplay flag from the start intent. DOWNLOADING goes out
 * once the checks pass, then one of DOWNLOADED, CANCELLED or ERROR, the last with the exception
 * text.
 */
package com.lorsatra.violin.rohani;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import static com.lorsatra.violin.rohani.AudioCacheService.*;

/**
 * Downloads EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, by way of a temporary file, and
 * broadcasts DOWNLOADING, then DOWNLOADED, ERROR or, when stopped before it ends, CANCELLED.
 */
public class FileDownloader extends IntentService {

	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final File file = new File(toPath);
		final File temp = new File(toPath + ".tmp");
		final ArrayList<String> unacceptableTypes =
			intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		final Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, intent.getStringExtra(EXTRA_FROM_URI));
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		String outcome = "DOWNLOADED";
		HttpURLConnection connection = null;
		try {
			if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
				throw new IOException(toPath + " already exists");
			}
			connection = (HttpURLConnection)new URL(intent.getStringExtra(EXTRA_FROM_URI))
				.openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
			// Integer division maps every 2xx code to 2; a 404 gives 4 and fails with a message
			// containing the code.
			if (connection.getResponseCode() / 100 != 2) {
				throw new IOException("HTTP " + connection.getResponseCode() + " "
					+ connection.getResponseMessage());
			}
			// The split drops parameters, so text/html; charset=utf-8 compares as text/html; a
			// missing type becomes the text null.
			final String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			if (unacceptableTypes != null && unacceptableTypes.contains(type)) {
				throw new IOException("Unacceptable type " + type);
			}
			send(broadcast, "DOWNLOADING");
			final InputStream input = connection.getInputStream();
			final OutputStream output = new FileOutputStream(temp);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				// The flag is checked before each 8192-byte read, so onDestroy stops the copy
				// within one buffer.
				while (!cancelled && (count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
			} finally {
				output.close();
				input.close();
			}
			if (cancelled) {
				temp.delete();
				outcome = "CANCELLED";
			} else if (!temp.renameTo(file)) {
				throw new IOException("Unable to move " + temp + " to " + toPath);
			}
		} catch (IOException ex) {
			// Any failure, including the existing-file check, removes the temp file; the target is
			// only ever replaced by the rename.
			temp.delete();
			broadcast.putExtra(EXTRA_ERROR_MESSAGE, ex.toString());
			outcome = "ERROR";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		send(broadcast, outcome);
	}

	private void send(final Intent broadcast, final String outcome) {
		// Sending a copy keeps this intent's action unset, so the DOWNLOADING and final broadcasts
		// share extras without sharing an action.
		sendBroadcast(new Intent(broadcast).setAction(
			"com.lorsatra.violin.rohani.FileDownloader.broadcast." + outcome));
	}
}
