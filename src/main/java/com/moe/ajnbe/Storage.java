/*
 * A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it counts as not writable.
 */
package com.moe.ajnbe;

import android.os.Environment;

final class Storage {

	/**
	 * True when external storage is mounted writable.
	 */
	static boolean isWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
