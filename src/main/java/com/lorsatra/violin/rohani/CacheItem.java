package com.lorsatra.violin.rohani;

import java.io.Serializable;

/**
 * One file of the audio cache: its state, where it lies, whether it can be played and its
 * priority.
 */
public class CacheItem implements Serializable {

	/**
	 * Fixed so files written by AudioCacheSaver still read after compatible changes to this class.
	 */
	private static final long serialVersionUID = 1L;

	public enum State {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public State state = State.NONE;
	public String filePath = "";
	public boolean playable;
	public int priority;

	/**
	 * A new instance on each call, so a caller may change it without affecting others.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
