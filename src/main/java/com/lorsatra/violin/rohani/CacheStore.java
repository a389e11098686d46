package com.lorsatra.violin.rohani;

/**
 * The audio cache's items, each known by the URI of the file that it downloads.
 */
public interface CacheStore {

	/**
	 * Items are keyed by the file URI throughout this interface.
	 */
	CacheItem getItem(String fileURI);

	String getCacheDirectory();

	void setListener(StateListener listener);

	void setPriority(String fileURI, int priority);

	// Sets the state of the item at the given index.
	void setItemStateAt(String fileURI, int index, CacheItem.State state);

	void setState(String fileURI, CacheItem.State state);

	void setFilePath(String fileURI, String filePath);

	void setPlayable(String fileURI, boolean playable);

	boolean hasItem(String fileURI);

	boolean isCached(String fileURI);

	CacheItem.State getState(String fileURI);

	String getFilePath(String fileURI);

	/**
	 * The file that a download writes to until it is complete.
	 */
	String getTempPath(String fileURI);

	/**
	 * Returns a path without reserving it; it counts as taken only once setFilePath records it.
	 */
	String createFilePath(String fileURI);
}
