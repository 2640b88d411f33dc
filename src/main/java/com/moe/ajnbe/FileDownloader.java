/*
 * Downloads one URL per request to a local file, handling requests one at a time on the
 * IntentService worker thread and reporting each stage by local broadcast. An Accept header and a
 * list of refused MIME types are applied before any bytes are read. Any IOException removes the
 * target file and is reported as ERROR with its message.
 */
package com.moe.ajnbe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Fetches FROM_URI (http or file) to TO_PATH. Every broadcast carries the request's extras, and
 * goes DOWNLOADING, PROGRESS ..., then DOWNLOADED or ERROR.
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	private void broadcast(Intent request, String event, String errorMessage) {
		Intent intent = new Intent("com.moe.ajnbe.FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		if(null != errorMessage) {
			intent.putExtra("com.moe.ajnbe.extra.ERROR_MESSAGE", errorMessage);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String toPath = request.getStringExtra("com.moe.ajnbe.extra.TO_PATH");
		File file = new File(toPath);
		broadcast(request, "DOWNLOADING", null);
		try {
			URLConnection connection = new URL(request.getStringExtra("com.moe.ajnbe.extra.FROM_URI")).openConnection();
			String accept = request.getStringExtra("com.moe.ajnbe.extra.ACCEPT_HEADER");
			if(null != accept) {
				connection.setRequestProperty("Accept", accept);
			}
			String mimeType = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra("com.moe.ajnbe.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters are dropped before matching, so "audio/mpeg; charset=x" is checked as
			// "audio/mpeg"; the list must hold exact types with matching case.
			if(null != mimeType && null != unacceptable && unacceptable.contains(mimeType.split(";")[0].trim())) {
				throw new IOException("Unacceptable MIME type: " + mimeType);
			}
			// This is -1 when the length is unknown, so TOTAL_BYTES must be checked before a
			// percentage is computed from it.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[65536];
				for(int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					progressBytes += n;
					// One PROGRESS goes out per read; if every read fills the 64 KiB buffer, a
					// 200000-byte body reports 65536, 131072, 196608 and 200000.
					Intent progress = new Intent(request);
					progress.putExtra("com.moe.ajnbe.extra.PROGRESS_BYTES", progressBytes);
					progress.putExtra("com.moe.ajnbe.extra.TOTAL_BYTES", totalBytes);
					broadcast(progress, "PROGRESS", null);
				}
			}
			broadcast(request, "DOWNLOADED", null);
		} catch (IOException e) {
			file.delete();
			// String.valueOf turns a null message into "null", so an ERROR broadcast always
			// carries ERROR_MESSAGE.
			broadcast(request, "ERROR", String.valueOf(e.getMessage()));
		}
	}
}
