package com.almero.app.apkmanager.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * IntentService that keeps the CPU awake from the start request until its work is done. Every
 * starter calls acquireStaticLock before startService; the lock is released after doWakefulWork
 * returns. The worker thread keeps IntentService's name, "IntentService[" + name + "]", which
 * StationEnv.isRunThread looks for.
 */
public abstract class WakefulIntentService extends IntentService {
	static final String LOCK_NAME = "com.almero.app.apkmanager:WakefulIntentService";

	private static PowerManager.WakeLock lockStatic = null;

	/** Runs on the worker thread, one intent at a time, while the wake lock is held. */
	abstract void doWakefulWork(Intent intent);

	public WakefulIntentService(String name) {
		super(name);
	}

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			// One acquire per start request, one release per handled intent.
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	public static void acquireStaticLock(Context context) {
		getLock(context).acquire();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A request redelivered after the process was killed, or started without the lock, takes
		// it here, so that the release after the work stays paired.
		PowerManager.WakeLock lock = getLock(this);
		if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
			lock.acquire();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock lock = getLock(this);
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}
}
