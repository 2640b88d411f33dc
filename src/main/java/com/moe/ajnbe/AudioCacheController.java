/*
 * Describes the audio cache that clients call: lookups of an item, its file path and file name by
 * URI key, plus downloads, deletions and queueing. Setters change an item's kept flag, status and
 * progress, and StatusListener receives status changes per key.
 */
package com.moe.ajnbe;

import android.app.PendingIntent;

/**
 * The audio cache as its clients see it: the current cache map's items, keyed by URI.
 */
public interface AudioCacheController {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}

	boolean isCached(String key);

	boolean isTracked(String key);

	CacheItem getItem(String key);

	String getFilePath(String key);

	String getCacheDirectory();

	String getFileName(String key);

	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean delete(String key);

	boolean enqueue(String key);

	void setKeep(String key, boolean keep);

	void setStatus(String key, CacheItem.CacheStatus status);

	void updateProgress(String key, int percent);

	void updateProgressStatus(String key, int percent, CacheItem.CacheStatus status);
}
