/*
 * Saves a registered cache map on a worker thread while running as a foreground service. FILENAME
 * picks both the map, through AudioCacheService.getCache, and the private file it is written to. A
 * local broadcast carries the outcome and the filename.
 */
package com.moe.ajnbe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name; answers
 * SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must run in the foreground.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String filename = request.getStringExtra("com.moe.ajnbe.extra.FILENAME");
		// ERROR is the default, so an unregistered filename and a failed write both report it, and
		// the exception itself is dropped.
		String result = "ERROR";
		AudioCacheMap map = AudioCacheService.getCache(filename);
		if(null != map) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException ignored) {
			}
		}
		Intent intent = new Intent("com.moe.ajnbe.AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.moe.ajnbe.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
