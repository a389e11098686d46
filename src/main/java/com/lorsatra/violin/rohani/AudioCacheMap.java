package com.lorsatra.violin.rohani;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The audio cache's items keyed by file URI, in the order in which they were added. A setter adds
 * an item that the map does not hold yet.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	/**
	 * One shared instance, so a setter called on it changes it for every user.
	 */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	public static final Parcelable.Creator<AudioCacheMap> CREATOR =
		new Parcelable.Creator<AudioCacheMap>() {

			@Override
			@SuppressWarnings({"unchecked", "deprecation"})
			public AudioCacheMap createFromParcel(final Parcel source) {
				// Reads back the single Serializable that writeToParcel wrote, so CacheItem must
				// stay Serializable.
				return new AudioCacheMap(
					(LinkedHashMap<String, CacheItem>)source.readSerializable());
			}

			@Override
			public AudioCacheMap[] newArray(final int size) {
				return new AudioCacheMap[size];
			}
		};

	// Also what AudioCacheSaver writes and AudioCacheLoader reads.
	final LinkedHashMap<String, CacheItem> items;

	/**
	 * Not written to the parcel, so a copy rebuilt by CREATOR has no listener.
	 */
	private StateListener listener;

	public AudioCacheMap() {
		this(new LinkedHashMap<String, CacheItem>());
	}

	AudioCacheMap(final LinkedHashMap<String, CacheItem> items) {
		this.items = items;
	}

	/**
	 * An unknown URI gets a new empty item added, so every setter also adds its URI to the map.
	 */
	private CacheItem itemToSet(final String fileURI) {
		CacheItem item = items.get(fileURI);
		if (item == null) {
			item = new CacheItem();
			items.put(fileURI, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(final String fileURI) {
		// An unknown URI gets a fresh item that is not added, so changes made to it are lost.
		return hasItem(fileURI) ? items.get(fileURI) : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		// The public music folder on external storage, outside the app's own files.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
			"com.lorsatra.violin.rohani").getPath();
	}

	@Override
	public void setListener(final StateListener listener) {
		this.listener = listener;
	}

	@Override
	public void setPriority(final String fileURI, final int priority) {
		itemToSet(fileURI).priority = priority;
	}

	// Sets the state of the item at the given index, counted in the order in which items were
	// added; an index outside the map changes nothing.
	@Override
	public void setItemStateAt(final String fileURI, final int index,
			final CacheItem.State state) {
		if (index >= 0 && index < items.size()) {
			// Keys are copied to reach the index in insertion order, which costs a pass over the
			// whole map per call.
			setState(new ArrayList<String>(items.keySet()).get(index), state);
		}
	}

	@Override
	public void setState(final String fileURI, final CacheItem.State state) {
		final CacheItem item = itemToSet(fileURI);
		// The listener hears only real changes; setting NONE on a new URI adds the item without
		// any notice, since NONE is its starting state.
		if (item.state != state) {
			item.state = state;
			if (listener != null) {
				listener.onStateChanged(fileURI, state);
			}
		}
	}

	@Override
	public void setFilePath(final String fileURI, final String filePath) {
		itemToSet(fileURI).filePath = filePath;
	}

	@Override
	public void setPlayable(final String fileURI, final boolean playable) {
		itemToSet(fileURI).playable = playable;
	}

	@Override
	public boolean hasItem(final String fileURI) {
		return items.containsKey(fileURI);
	}

	@Override
	public boolean isCached(final String fileURI) {
		return getItem(fileURI).playable;
	}

	@Override
	public CacheItem.State getState(final String fileURI) {
		return getItem(fileURI).state;
	}

	@Override
	public String getFilePath(final String fileURI) {
		return getItem(fileURI).filePath;
	}

	// Where FileDownloader writes the file until it is whole.
	@Override
	public String getTempPath(final String fileURI) {
		// An unknown URI gives "", and an item with no path yet gives ".tmp", since filePath
		// starts as "".
		return hasItem(fileURI) ? getFilePath(fileURI) + ".tmp" : "";
	}

	// A path in the cache folder, named after the URI's last segment, that neither a file nor
	// another item holds yet.
	@Override
	public String createFilePath(final String fileURI) {
		String name = Uri.parse(fileURI).getLastPathSegment();
		// Characters other than letters, digits, "_", "." and "-" become "_": "my song.mp3"
		// becomes "my_song.mp3". A URI with no path segment gets "audio".
		name = (name == null) ? "audio" : name.replaceAll("[^\\w.-]", "_");
		File file = new File(getCacheDirectory(), name);
		// Tries "a.mp3", then "1_a.mp3", "2_a.mp3" and so on until neither a file nor another item
		// has the path.
		for (int i = 1; file.exists() || isTaken(fileURI, file.getPath()); i++) {
			file = new File(getCacheDirectory(), i + "_" + name);
		}
		return file.getPath();
	}

	private boolean isTaken(final String fileURI, final String filePath) {
		for (final String other : items.keySet()) {
			// The item's own URI is skipped, so the path it already holds does not count as taken
			// by another item.
			if (!other.equals(fileURI) && filePath.equals(items.get(other).filePath)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The whole map, items included, travels as one Serializable.
		dest.writeSerializable(items);
	}
}
