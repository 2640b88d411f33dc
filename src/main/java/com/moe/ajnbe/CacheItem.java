/*
 * A mutable record with no locking of its own; AudioCacheMap guards access to it. empty() returns
 * a new item on each call, so changing that item affects nothing else.
 */
package com.moe.ajnbe;

/**
 * What the cache map tracks for one key: the file it is kept in, whether it is kept, its status
 * and its download progress in percent.
 */
public class CacheItem {

	public enum CacheStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String filePath = "";
	public boolean keep;
	public CacheStatus status = CacheStatus.READY;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
