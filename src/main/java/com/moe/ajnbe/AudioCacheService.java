/*
 * Keeps one current AudioCacheMap of downloaded audio files and moves it between named cache
 * files, starting FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services
 * by intent and reacting to their local broadcasts through four inner receivers, which in turn
 * send the service's own AudioCache broadcasts. download() raises activeDownloads and holds a
 * foreground notification; each downloaded, cancelled or error event for a counted key lowers it,
 * and at zero the map is saved if it changed and the notification is removed. Saving and loading
 * are serialised by savingFilename and loadingFilename, and a static registry lets a map be found
 * by its file name. lastChangeTime, stamped on every status change, is compared with lastSaveTime
 * to decide whether a save is needed.
 */
package com.moe.ajnbe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Process-wide registry from cache file name to map, shared by every instance and read through
	 * getCache(); created on first registration as a ConcurrentHashMap, so it stays null until
	 * then.
	 */
	private static Map<String, AudioCacheMap> caches = null;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Keys counted in activeDownloads that have not yet ended; set back to null whenever it
	 * empties, so isPending() treats null as empty.
	 */
	private Set<String> pendingSet;
	private AudioCacheController.StatusListener statusListener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Name of the cache file whose save is in flight, or "" when none; startSaver() refuses a
	 * second save of the same name until a saver broadcast clears it.
	 */
	private String savingFilename;
	/**
	 * Name of the cache file whose load is in flight, or "" when none; startLoader() refuses a
	 * second load of the same name while it is set.
	 */
	private String loadingFilename;
	/**
	 * Set only when a save succeeds, so after a cancelled or failed save hasPendingChanges() stays
	 * true and the next saveIfChanged() tries again.
	 */
	private long lastSaveTime;
	private long lastChangeTime;

	/**
	 * Capacity handed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * An empty or null name is ignored; a null cache removes the entry and a non-null one replaces
	 * any map already held under that name.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if(filename == null || filename.length() == 0) {
			return;
		}
		if(null == caches) {
			caches = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (null != cache) {
			caches.put(filename, cache);
		} else {
			caches.remove(filename);
		}
	}

	/**
	 * Writes a true flag under "notfound_" plus the file name into the private "AudioCacheService"
	 * preferences; apply() writes in the background, so the call returns before the value is on
	 * disk.
	 */
	private static void markNotFound(Context context, String filename) {
		if(filename == null || filename.length() == 0) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * Handles the five FileDownloader broadcasts. An event is acted on only when it names the
	 * current cache file or its URI is tracked by the current map, except that a finished download
	 * for another cache file is also handed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.moe.ajnbe.extra.AUDIO_CACHE_FILENAME");
			// Computed once per event; a download started while another cache file was current
			// carries that file's name, so it is not current here.
			boolean isCurrent = filename != null && filename.equals(currentFilename);

			if ("com.moe.ajnbe.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.moe.ajnbe.extra.FROM_URI");
				// Adding the key to pendingSet here makes the later terminal event count it down
				// even if the download was not started through download().
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
					String toPath = intent.getStringExtra("com.moe.ajnbe.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					addPending(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}

			if ("com.moe.ajnbe.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.moe.ajnbe.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.isTracked(fromUri)) {
						String toPath = intent.getStringExtra("com.moe.ajnbe.extra.TO_PATH");
						// Keep is set before the status so the status listener's broadcast already
						// sees the item as kept.
						cacheMap.setKeep(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.moe.ajnbe.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.moe.ajnbe.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}

						// Read before the key leaves pendingSet, since removing it would make
						// isPending() false.
						boolean wasPending = isCurrent || isPending(fromUri);
						if(null != pendingSet) {
							pendingSet.remove(fromUri);
							if (pendingSet.isEmpty()) {
								pendingSet = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);

						// The count is clamped at zero so surplus terminal events cannot push it
						// negative. Example: two downloads take it to 2; the first DOWNLOADED
						// leaves 1 and the notification stays; the second reaches 0, saves the
						// current file if anything changed and removes the notification.
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;

								// Save result.
								saveIfChanged();

								stopForeground(true);
							}
						}
					}

					// Download belongs to another cache map file, so update that file.
					if (!isCurrent && filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty()) {
						// Without a target path AudioCacheUpdater has nothing to record, so the
						// event ends here; the return skips nothing else because an intent carries
						// a single action.
						String toPath = intent.getStringExtra("com.moe.ajnbe.extra.TO_PATH");
						if (toPath == null || toPath.isEmpty()) {
							return;
						}
						// All original extras are copied, so autoplay flags reach
						// AudioCacheUpdater, which reports back through AudioCacheUpdaterReceiver.
						Intent setDownloaded = new Intent("com.moe.ajnbe.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						setDownloaded.putExtras(intent.getExtras());
						setDownloaded.putExtra("com.moe.ajnbe.extra.AUDIO_CACHE_FILENAME", filename);
						setDownloaded.putExtra("com.moe.ajnbe.extra.KEY", fromUri);
						setDownloaded.putExtra("com.moe.ajnbe.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, setDownloaded);
					}
				}
			}

			// Only the notification changes on progress; the map and the broadcasts are untouched.
			if ("com.moe.ajnbe.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.moe.ajnbe.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
					long progressBytes = intent.getLongExtra("com.moe.ajnbe.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.moe.ajnbe.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.moe.ajnbe.extra.TO_PATH");
					if(null == path) {
						path = "";
					} else {
						// Keeps only the last path segment, trying '/' and then '\\'. Example:
						// "/sdcard/cache/track.mp3" shows as "track.mp3"; a name without either
						// separator is shown whole.
						int pos = path.lastIndexOf('/');
						if (pos < 0) {
							pos = path.lastIndexOf('\\');
						}
						if (pos >= 0) {
							path = path.substring(pos + 1);
						}
					}

					// Update progress notification.
					Notification n = getNotificationBuilder()
							.setContentText(path)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
					// Same id as startForeground(), so this replaces the foreground notification
					// rather than adding a second one.
					notificationManager.notify(R.id.audio_download_notification, n);
				}
			}

			if ("com.moe.ajnbe.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.moe.ajnbe.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
					// The status is set whether or not the download was counted; only counted
					// downloads lower activeDownloads below.
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
					if(isCurrent || isPending(fromUri)) {
						if (null != pendingSet) {
							pendingSet.remove(fromUri);
							if (pendingSet.isEmpty()) {
								pendingSet = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Save result.
							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}

			if ("com.moe.ajnbe.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.moe.ajnbe.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
					// When the downloader gives a message it goes out in the FILE extra of the
					// ERROR broadcast; otherwise broadcastError() sends an empty FILE.
					String extra = intent.getStringExtra("com.moe.ajnbe.extra.ERROR_MESSAGE");
					if(null != extra && extra.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.moe.ajnbe.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.moe.ajnbe.extra.FILE", extra);
						broadcaster.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					if(isCurrent || isPending(fromUri)) {
						if (null != pendingSet) {
							pendingSet.remove(fromUri);
							if (pendingSet.isEmpty()) {
								pendingSet = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Save result.
							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}

	}

	/**
	 * Acts only on broadcasts for savingFilename, so results of older or foreign saves are
	 * ignored. Each of the three outcomes clears savingFilename before starting a deferred load,
	 * so a save of the same file can be started again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.moe.ajnbe.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.moe.ajnbe.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";

					// Start pending load.
					if(null != pendingFilename && pendingFilename.length() > 0) {
						// pendingFilename is cleared after startLoader(), which clears it too when
						// the load actually starts.
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
			if ("com.moe.ajnbe.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.moe.ajnbe.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					// Start pending load.
					if(null != pendingFilename && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
			if ("com.moe.ajnbe.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.moe.ajnbe.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					// Start pending load.
					if(null != pendingFilename && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. A load flagged MERGE_AND_DELETE folds another cache file
	 * into the current map and removes that file; any other load only counts when it names the
	 * current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.moe.ajnbe.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.moe.ajnbe.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if(intent.getBooleanExtra("com.moe.ajnbe.extra.MERGE_AND_DELETE", false)) {
						// Excess cache map file merged into current cache map so can be deleted.
						boolean currentChanged = false;
						// Merging applies only to a different file that already has a map
						// registered; otherwise nothing changes and no LOADED broadcast is sent.
						if (!filename.equals(currentFilename)) {
							AudioCacheMap recentMap = AudioCacheService.getCache(filename);
							if (recentMap != null) {
								// Listeners are attached before the map becomes current so its
								// deletions and status changes reach this service.
								recentMap.deleteListener = deleteListener;
								recentMap.statusListener = mapStatusListener;
								if (recentMap != cacheMap && null != cacheMap) {
									// mergeFrom() is called on the loaded map with the current map
									// as argument, and the loaded map then becomes current.
									recentMap.mergeFrom(cacheMap);
								}
								cacheMap = recentMap;
								// Registering under the current name means the next save writes
								// the combined map to the current file, while the merged file's
								// own registry entry is dropped below.
								AudioCacheService.registerCache(currentFilename, cacheMap);
								File f = getFileStreamPath(filename);
								String path = f.getAbsolutePath();
								if (f.exists()) {
									// The deletion result is ignored because the file is also
									// flagged not found and dropped from the registry.
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onComplete(boolean result) {
											// Don't care.
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (null != caches) {
									caches.remove(filename);
								}
								currentChanged = true;
							}
						}

						if(currentChanged) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename)) {
						load(filename, true);
						if(filename.equals(pendingFilename)) {
							pendingFilename = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
				return;
			}
			if ("com.moe.ajnbe.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.moe.ajnbe.extra.FILENAME");
				// Only the load in flight is cancelled; a cancellation for another name is
				// ignored.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}
			if ("com.moe.ajnbe.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.moe.ajnbe.extra.FILENAME");
				// Errors from merge loads are not reported to listeners; only the load in flight
				// can raise an error broadcast.
				if(!intent.getBooleanExtra("com.moe.ajnbe.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
				return;
			}
			if("com.moe.ajnbe.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.moe.ajnbe.extra.FILENAME");
				// A missing merge file is flagged in preferences and nothing else happens; for the
				// load in flight it is reported as an error.
				if(intent.getBooleanExtra("com.moe.ajnbe.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if(filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
				return;
			}
		}
	}

	/**
	 * Receive updates from AudioCacheUpdater service.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.moe.ajnbe.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.moe.ajnbe.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.moe.ajnbe.extra.PATH");
					if(intent.getBooleanExtra("com.moe.ajnbe.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.moe.ajnbe.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}

					// isPending() returns true only when pendingSet is non-null, so the removal
					// below needs no null check.
					boolean wasPending = isPending(key);
					if (wasPending) {
						pendingSet.remove(key);
						if(pendingSet.isEmpty()) {
							pendingSet = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Save result.
							saveIfChanged();

							stopForeground(true);
						}
					} else {
						// Listeners get DOWNLOADED even for keys this service did not count.
						broadcastDownloaded(key, path);
					}
				}
				return;
			}
			if ("com.moe.ajnbe.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.moe.ajnbe.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean wasPending = isPending(key);
					if (wasPending) {
						if(null != pendingSet) {
							pendingSet.remove(key);
							if (pendingSet.isEmpty()) {
								pendingSet = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Save result.
							saveIfChanged();

							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.moe.ajnbe.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.moe.ajnbe.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean wasPending = isPending(key);
					if (wasPending) {
						if(null != pendingSet) {
							pendingSet.remove(key);
							if (pendingSet.isEmpty()) {
								pendingSet = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Save result.
							saveIfChanged();

							stopForeground(true);
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Attached to every map this service makes or switches to; a successful deletion becomes a
	 * DELETED broadcast, a failed one an ERROR broadcast with a message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String key, final String path, boolean result) {
			if(result) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Set in onCreate(); every broadcast method uses it, so nothing may broadcast before
	 * onCreate() runs.
	 */
	LocalBroadcastManager broadcaster;

	/**
	 * Current map; set to null in onDestroy(), which is why every delegating method checks for
	 * null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

	// Keep track of how many downloads are currently in progress.
	private int activeDownloads;

	/**
	 * "" means no cache file is current; download() tags each download with this name so its
	 * events can be matched back to the file.
	 */
	String currentFilename = "";
	/**
	 * A load to start once the save in flight ends; startLoader() clears it when it starts that
	 * same file.
	 */
	private String pendingFilename = "";

	/**
	 * Duplicate keys are absorbed by the set, so a key is removed once no matter how often it is
	 * added.
	 */
	private void addPending(String key) {
		if(null == pendingSet) {
			pendingSet = new android.support.v4.util.ArraySet<String>();
		}
		pendingSet.add(key);
	}

	/**
	 * Every status change in the current map stamps lastChangeTime, which makes saveIfChanged()
	 * save later, then broadcasts the change and forwards it to statusListener when one is set.
	 */
	private AudioCacheController.StatusListener mapStatusListener = new AudioCacheController.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();

			// Broadcast status change.
			broadcastStatusChange(key, status);

			if(null != statusListener) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};


	/**
	 * Built once and reused. The channel id matches the channel made in onCreate(); on versions
	 * before 8.0 the channel id has no effect. Content text stays until a caller sets it again,
	 * which is why download() resets it to "".
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(null == notificationBuilder) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Every call must be matched by one terminal event (downloaded, cancelled or error) or by
	 * stopForegroundNotification(), which decrements the count, or the foreground notification is
	 * never removed.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Takes back a count from startForegroundNotification() for a download that ends before a
	 * downloader is started.
	 */
	private void stopForegroundNotification() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			stopForeground(true);
		}
	}

	// Switch to the cache map registered for the filename, loading it if not yet known.
	final void load(String filename, boolean forceReload) {
		AudioCacheMap recentMap= getCache(filename);
		if(null == recentMap) {
			// Not seen it before so load data.
			// Clear the existing data while loading.
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cacheMap.statusListener = mapStatusListener;
			AudioCacheService.registerCache(filename, cacheMap);

			startLoader(filename);
		} else {
			// Found.
			recentMap.deleteListener = deleteListener;
			recentMap.statusListener = mapStatusListener;
			if(forceReload && null != cacheMap && recentMap != cacheMap) {
				recentMap.mergeFrom(cacheMap);
			}
			cacheMap = recentMap;
		}
		// Set last, so a loader started above runs while currentFilename still names the previous
		// file.
		this.currentFilename = filename;
	}

	/**
	 * Does nothing when that file is already being saved or the name is empty.
	 */
	final void save(String filename) {
		startSaver(filename, cacheMap);
	}

	@Override
	public final boolean enqueue(String key) {
		return download(key, false, false, null);
	}

	/**
	 * Returns null for an empty name or before any map has been registered.
	 */
	public static AudioCacheMap getCache(String filename) {
		if(null != filename && filename.length() > 0 && null != caches) {
			return caches.get(filename);
		}
		return null;
	}

	/**
	 * Registering first makes the map reachable by name before the saver runs; the saver is
	 * started as a foreground service and reports through AudioCacheSaverReceiver.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if(null == filename || filename.length() == 0) {
			return;
		}
		if(null == cache) {
			return;
		}
		if(filename.equals(savingFilename)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// Register cache with file name so it can be saved.
		AudioCacheService.registerCache(filename, cache);
		// Pass filename to Saver.
		intent.putExtra("com.moe.ajnbe.extra.FILENAME", filename);
		savingFilename = filename;
		// Start the saver task.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Started as a plain service; results come back through AudioCacheLoaderReceiver, which clears
	 * loadingFilename.
	 */
	final void startLoader(String filename) {
		if(null == filename || filename.length() == 0) {
			return;
		}
		if(filename.equals(loadingFilename)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		// Pass filename to Loader.
		intent.putExtra("com.moe.ajnbe.extra.FILENAME", filename);
		loadingFilename = filename;
		// Start the loader task.
		startService(intent);

		if(filename.equals(pendingFilename)) {
			pendingFilename = "";
		}
	}

	/**
	 * Always saves to the current file, including when called just before switching files.
	 */
	private void saveIfChanged() {
		if(hasPendingChanges()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Both times start at zero, so this is false until a status change. Example: a change at 1000
	 * with the last save at 900 gives true; a successful save at 1200 makes it false.
	 */
	private boolean hasPendingChanges() {
		return lastChangeTime > lastSaveTime;
	}

	@Override
	public final void setKeep(String key, boolean keep) {
		if(null != cacheMap) {
			cacheMap.setKeep(key, keep);
		}
	}

	@Override
	public final void setStatus(String key, CacheItem.CacheStatus status) {
		if(null != cacheMap) {
			cacheMap.setStatus(key, status);
		}
	}

	@Override
	public final void updateProgress(String key, int percent) {
		if(null != cacheMap) {
			cacheMap.updateProgress(key, percent);
		}
	}

	@Override
	public final void updateProgressStatus(String key, int percent, CacheItem.CacheStatus status) {
		if(null != cacheMap) {
			cacheMap.updateProgressStatus(key, percent, status);
		}
	}

	@Override
	public final boolean isCached(String key) {
		if(null != cacheMap) {
			return cacheMap.isCached(key);
		}
		return false;
	}

	@Override
	public final boolean isTracked(String key) {
		if(null != cacheMap) {
			return cacheMap.isTracked(key);
		}
		return false;
	}

	@Override
	public final CacheItem getItem(String key) {
		if(null != cacheMap) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	@Override
	public final String getFilePath(String key) {
		if(null != cacheMap) {
			return cacheMap.getFilePath(key);
		}
		return "";
	}

	@Override
	public final String getCacheDirectory() {
		if(null != cacheMap) {
			return cacheMap.getCacheDirectory();
		}
		return "";
	}

	@Override
	public final String getFileName(String key) {
		if(null != cacheMap) {
			return cacheMap.getFileName(key);
		}
		return "";
	}

	@Override
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if(isPending(key)) {
			// Already queued for download, don't re-queue.
			return true;
		}
		// Always use foreground notification.
		startForegroundNotification(getNotificationBuilder()
				.setContentText("")
				.build());

		if(null == cacheMap) {
			stopForegroundNotification();
			return false;
		}

		if(null == key || key.length() == 0) {
			stopForegroundNotification();
			return false;
		}

		if(!overwrite && cacheMap.isCached(key)) {
			// File already in cache.
			String toPath = cacheMap.getFilePath(key);
			// A cached entry whose file is gone from disk falls through and is downloaded again.
			if(new File(toPath).exists()) {
				cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
				broadcastAlreadyInCache(key, toPath);
				stopForegroundNotification();
				return true;
			}
		}

		if(!Storage.isWritable()) {
			stopForegroundNotification();
			return false;
		}

		// Indicate download is about to start.
		cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);

		// Ensure directory exists.
		new File(cacheMap.getCacheDirectory()).mkdirs();

		// Create download path.
		String toPath = cacheMap.createDownloadPath(key);
		cacheMap.setFilePath(key, toPath);

		// Download the audio file.
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.moe.ajnbe.extra.FROM_URI", key);
		intent.putExtra("com.moe.ajnbe.extra.TO_PATH", cacheMap.getFilePath(key));
		intent.putExtra("com.moe.ajnbe.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.moe.ajnbe.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.moe.ajnbe.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("com.moe.ajnbe.extra.TIMESTAMP", System.currentTimeMillis());
		if(null != autoplayIntent) {
			intent.putExtra("com.moe.ajnbe.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		// The downloader is always told not to overwrite; the overwrite argument only decides
		// whether the cache check above is skipped.
		intent.putExtra("com.moe.ajnbe.extra.OVERWRITE", false);
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		intent.putStringArrayListExtra("com.moe.ajnbe.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		startService(intent);
		// Added after the downloader is started; a DOWNLOADING broadcast adds the same key, which
		// the set absorbs.
		addPending(key);
		return true;
	}

	@Override
	public final boolean delete(String key)
	{
		if(null == cacheMap) {
			return false;
		}
		if(null == key || key.length() == 0) {
			return false;
		} else if(!Storage.isWritable()) {
			return false;
		}
		if(cacheMap.isCached(key)) {
			final String toPath = cacheMap.getFilePath(key);
			if(null == toPath || toPath.length() == 0) {
				return true;
			}
			File f = new File(toPath);
			// A cached entry with no file on disk is just reset to not kept and READY, without a
			// DELETED broadcast.
			if(!f.exists()) {
				cacheMap.setKeep(key, false);
				cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
				return true;
			}
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onComplete(boolean result) {
					if(result) {
						cacheMap.setKeep(key, false);
						cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
						broadcastDeleted(key, toPath);
					} else {
						broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, toPath));
					}
				}
			}).execute(toPath);
			return true;
		}
		return false;
	}

	/**
	 * Each broadcast method sends a local broadcast with CATEGORY_DEFAULT, matching the category
	 * the receivers in this process filter on.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.moe.ajnbe.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.moe.ajnbe.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.moe.ajnbe.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.moe.ajnbe.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastStatusChange(String key, CacheItem.CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.moe.ajnbe.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.moe.ajnbe.extra.STATUS", status.name());
		intent.putExtra("com.moe.ajnbe.extra.FILE", key);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.moe.ajnbe.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries an empty FILE, so listeners cannot tie this error to a key.
		intent.putExtra("com.moe.ajnbe.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.moe.ajnbe.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.moe.ajnbe.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.moe.ajnbe.extra.FILE", key);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.moe.ajnbe.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.moe.ajnbe.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.moe.ajnbe.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.moe.ajnbe.extra.FROM_URI", key);
		intent.putExtra("com.moe.ajnbe.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.moe.ajnbe.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.moe.ajnbe.extra.FROM_URI", key);
		intent.putExtra("com.moe.ajnbe.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.moe.ajnbe.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.moe.ajnbe.extra.FROM_URI", key);
		intent.putExtra("com.moe.ajnbe.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.moe.ajnbe.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.moe.ajnbe.extra.FROM_URI", fromUri);
		intent.putExtra("com.moe.ajnbe.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	public AudioCacheService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is returned for each bind.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);

		// Setup notification channel (only >= 8.0.0).
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android 8.0; the channel is low importance with no
		// badge, lights or vibration and is hidden on the lock screen.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String id = "audio_cache";
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(id, name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A map left null or set to the shared EMPTY map is replaced so listeners are never
		// attached to EMPTY.
		if(null == cacheMap || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cacheMap.statusListener = mapStatusListener;

		// Register the download progress receiver.
		if(null == downloaderReceiver) {
			IntentFilter f = new IntentFilter();
			f.addAction("com.moe.ajnbe.FileDownloader.broadcast.DOWNLOADED");
			f.addAction("com.moe.ajnbe.FileDownloader.broadcast.DOWNLOADING");
			f.addAction("com.moe.ajnbe.FileDownloader.broadcast.PROGRESS");
			f.addAction("com.moe.ajnbe.FileDownloader.broadcast.CANCELLED");
			f.addAction("com.moe.ajnbe.FileDownloader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcaster.registerReceiver(downloaderReceiver, f);
		}

		// Register the AudioCacheSaver status monitor.
		if(null == saverReceiver) {
			IntentFilter f = new IntentFilter();
			f.addAction("com.moe.ajnbe.AudioCacheSaver.broadcast.SAVED");
			f.addAction("com.moe.ajnbe.AudioCacheSaver.broadcast.CANCELLED");
			f.addAction("com.moe.ajnbe.AudioCacheSaver.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcaster.registerReceiver(saverReceiver, f);
			savingFilename = "";
		}

		// Register the AudioCacheLoader status monitor.
		if(null == loaderReceiver) {
			IntentFilter f = new IntentFilter();
			f.addAction("com.moe.ajnbe.AudioCacheLoader.broadcast.LOADED");
			f.addAction("com.moe.ajnbe.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			f.addAction("com.moe.ajnbe.AudioCacheLoader.broadcast.CANCELLED");
			f.addAction("com.moe.ajnbe.AudioCacheLoader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcaster.registerReceiver(loaderReceiver, f);
			loadingFilename = "";
		}

		// Register the AudioCacheUpdater completion monitor.
		if(null == updaterReceiver) {
			IntentFilter f = new IntentFilter();
			f.addAction("com.moe.ajnbe.AudioCacheUpdater.broadcast.SAVED");
			f.addAction("com.moe.ajnbe.AudioCacheUpdater.broadcast.CANCELLED");
			f.addAction("com.moe.ajnbe.AudioCacheUpdater.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcaster.registerReceiver(updaterReceiver, f);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first so no more events arrive while the service shuts down.
		if(null != downloaderReceiver) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(null != saverReceiver) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if(null != loaderReceiver) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(null != updaterReceiver) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save data if necessary.
		saveIfChanged();

		if(null != cacheMap) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// Listeners are detached so the map, which may still be held in the static registry, stops
		// calling into this destroyed service.
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START only starts the service, and SET_ITEM is accepted without any action. SAVE_CACHE
		// and LOAD_CACHE fall back to the current file when no name is given.
		String action = intent.getAction();
		if(action.equals("com.moe.ajnbe.AudioCache.action.START")) {

		} else if(action.equals("com.moe.ajnbe.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.moe.ajnbe.extra.FILENAME");
			if((filename == null || filename.length() == 0) && null != currentFilename && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.moe.ajnbe.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save runs only when a status change came after the
			// last successful save.
			if(!onlyIfChanged || hasPendingChanges()) {
				save(filename);
			}
		} else if(action.equals("com.moe.ajnbe.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.moe.ajnbe.extra.FILENAME");
			if((filename == null || filename.length() == 0) && null != currentFilename && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			if(null != filename && !filename.equals(currentFilename)) {
				// The file becomes the current one; unsaved changes are first saved to their own file.
				saveIfChanged();
				load(filename, false);
			}
			// Also runs for the current file, which reloads it from disk; for a new unknown file
			// load() has already started its loader, so this call returns early.
			startLoader(filename);
		} else if(action.equals("com.moe.ajnbe.AudioCache.action.SET_ITEM")) {
		} else if(action.equals("com.moe.ajnbe.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.moe.ajnbe.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.moe.ajnbe.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.moe.ajnbe.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.moe.ajnbe.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if(action.equals("com.moe.ajnbe.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.moe.ajnbe.extra.FROM_URI");
			delete(fromUri);
		}
		// Not sticky, so the system does not restart the service on its own after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind() when a client binds again.
		return true;
	}

	/**
	 * False for a null key or while no download is pending.
	 */
	final boolean isPending(String key) {
		return null != pendingSet && null != key && pendingSet.contains(key);
	}
}
