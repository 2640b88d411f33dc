/*
 * Loads a saved cache map on a worker thread: FILENAME is read into a fresh map sized by
 * AudioCacheService.defaultCacheSize(), and the map is registered with AudioCacheService only once
 * the read succeeds. A local broadcast reports the outcome and echoes the flag, so the receiver
 * can decide what to do with the loaded map.
 */
package com.moe.ajnbe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache map registered under that name; answers
 * LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String filename = request.getStringExtra("com.moe.ajnbe.extra.FILENAME");
		String result;
		try {
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			map.read(this, filename);
			AudioCacheService.registerCache(filename, map);
			result = "LOADED";
		} catch (FileNotFoundException e) {
			// A missing file is reported apart from other failures; this catch must come before
			// the IOException one, since FileNotFoundException is its subclass.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent intent = new Intent("com.moe.ajnbe.AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.moe.ajnbe.extra.FILENAME", filename);
		intent.putExtra("com.moe.ajnbe.extra.MERGE_AND_DELETE",
				request.getBooleanExtra("com.moe.ajnbe.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
