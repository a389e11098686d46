/*
 * Told the id of a cache item and the state it just took.
 */
package com.lorsatra.violin.rohani;

public interface StateListener {

	void onStateChanged(String id, CacheItem.State newState);
}
