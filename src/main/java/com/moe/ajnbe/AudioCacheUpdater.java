/*
 * Records one finished download in a cache map and saves that map, running as a foreground
 * service. It uses the map AudioCacheService has registered under the filename when there is one,
 * so the in-memory map and the file agree; otherwise it uses a map read from the file. Path, keep
 * flag and status are set in that order, and then the map is written.
 */
package com.moe.ajnbe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded and kept at PATH in the cache map of the file
 * AUDIO_CACHE_FILENAME (the registered map, else the one in the file) and saves that file.
 * Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must run in the foreground.
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// Any other action is dropped without a broadcast.
		if(!"com.moe.ajnbe.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
			return;
		}
		String filename = request.getStringExtra("com.moe.ajnbe.extra.AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra("com.moe.ajnbe.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if(null == map) {
				map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				try {
					map.read(this, filename);
				} catch (FileNotFoundException e) {
					// No file yet: it starts with this item.
				}
			}
			map.setFilePath(key, request.getStringExtra("com.moe.ajnbe.extra.PATH"));
			map.setKeep(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			map.write(this, filename);
		} catch (IOException e) {
			// A read error other than a missing file, or a failed write, gives ERROR; a registered
			// map keeps its in-memory changes even then.
			result = "ERROR";
		}
		Intent intent = new Intent("com.moe.ajnbe.AudioCacheUpdater.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
