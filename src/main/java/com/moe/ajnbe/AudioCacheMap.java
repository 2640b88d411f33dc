/*
 * Tracks cache items per URI in an access-ordered LinkedHashMap capped at maxSize. Each insert
 * past the cap evicts the least recently used entry and deletes that entry's file when it is kept.
 * Methods lock on the map instance, while status listeners are notified after the lock is
 * released. read and write share one binary layout: a count, then each entry's key, path, keep
 * flag, status name and progress. The two must change together.
 */
package com.moe.ajnbe;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by URI, at most maxSize of them: beyond that the least recently used item is
 * dropped, and a kept item's file with it. Written to and read from the cache map files.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String key, String path, boolean result);
	}

	/**
	 * With maxSize 0 every put evicts the entry it just added, so EMPTY stays empty and, as fresh
	 * items have no path, no file is touched.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Read through the outer instance at each eviction, so a listener set after construction still
	 * hears of deletions.
	 */
	public DeleteListener deleteListener;
	public AudioCacheController.StatusListener statusListener;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// Passing true selects access order: every get or put moves the key to the end, so the
		// eldest entry is the least recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each put, under the caller's lock; with maxSize 2, adding a third key
				// makes size 3 and drops the eldest.
				if (size() <= maxSize) {
					return false;
				}
				CacheItem item = eldest.getValue();
				// Only a kept item with a path has its file deleted; the listener learns the path
				// and whether delete succeeded, and the entry is dropped either way.
				if (item.keep && item.filePath.length() > 0) {
					boolean result = new File(item.filePath).delete();
					if (null != AudioCacheMap.this.deleteListener) {
						AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), item.filePath, result);
					}
				}
				return true;
			}
		};
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (null == item) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void statusChanged(String key, CacheItem.CacheStatus status) {
		if (null != statusListener) {
			statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return null != item && item.keep;
	}

	public void setStatus(String key, CacheItem.CacheStatus status) {
		synchronized (this) {
			item(key).status = status;
		}
		statusChanged(key, status);
	}

	public synchronized void setKeep(String key, boolean keep) {
		item(key).keep = keep;
	}

	public synchronized void updateProgress(String key, int percent) {
		item(key).progress = percent;
	}

	public void updateProgressStatus(String key, int percent, CacheItem.CacheStatus status) {
		synchronized (this) {
			CacheItem item = item(key);
			item.progress = percent;
			item.status = status;
		}
		statusChanged(key, status);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// Looking up a known key counts as an access and makes it most recent; an unknown key gets
		// a blank item that is not stored.
		return null != item ? item : CacheItem.empty();
	}

	public synchronized String getFilePath(String key) {
		return getItem(key).filePath;
	}

	public synchronized void setFilePath(String key, String path) {
		item(key).filePath = path;
	}

	public String getFileName(String key) {
		return new File(getFilePath(key)).getName();
	}

	/**
	 * The folder on external storage that downloaded audio is kept in.
	 */
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getAbsolutePath();
	}

	/**
	 * A path in the cache folder for the key: its hash, then the URI's last segment.
	 */
	public String createDownloadPath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		// A URI with no path segments falls back to "audio"; characters other than letters,
		// digits, dot, underscore and hyphen become underscores, so "my song.mp3" becomes
		// "my_song.mp3".
		name = null == name ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
		// The hex hash keeps same-named files from different URIs apart: a hash of 255 gives
		// "ff_my_song.mp3", and a hash of -1 gives "ffffffff_my_song.mp3".
		return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
	}

	/**
	 * Copies the other map's entries in; for a key both hold, the other's item wins.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		// The other map is copied under its own lock and merged under this one, so the two locks
		// are never held together; inserts beyond maxSize evict here as usual.
		synchronized (other) {
			copy = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	/**
	 * Writes this map to the app's private file of that name.
	 */
	public synchronized void write(Context context, String filename) throws IOException {
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			write(out);
		}
	}

	private void write(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		// Iterating does not reorder an access-ordered map, so entries are written least recent
		// first, and read restores that order.
		data.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			data.writeUTF(entry.getKey());
			data.writeUTF(item.filePath);
			data.writeBoolean(item.keep);
			data.writeUTF(item.status.name());
			data.writeInt(item.progress);
		}
		data.flush();
	}

	/**
	 * Reads the entries of the app's private file of that name into this map; throws
	 * FileNotFoundException when there is none.
	 */
	public synchronized void read(Context context, String filename) throws IOException {
		try (InputStream in = new BufferedInputStream(context.openFileInput(filename))) {
			read(in);
		}
	}

	private void read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		// Entries merge into what the map already holds: a repeated key overwrites the earlier
		// fields, and entries beyond maxSize evict the oldest as they arrive.
		for (int i = data.readInt(); i > 0; --i) {
			CacheItem item = item(data.readUTF());
			item.filePath = data.readUTF();
			item.keep = data.readBoolean();
			try {
				item.status = CacheItem.CacheStatus.valueOf(data.readUTF());
			} catch (IllegalArgumentException e) {
				// An unknown status name fails the read like a truncated file does; entries
				// already read stay in the map.
				throw new IOException(e);
			}
			item.progress = data.readInt();
		}
	}
}
