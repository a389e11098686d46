package com.lorsatra.violin.rohani;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {

		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// Only the first path is used; delete returns false also when the file was not there.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		// Runs on the main thread, so the callback may touch the UI.
		callback.onResult(success);
	}
}
