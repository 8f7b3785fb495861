package com.almero.app.apkmanager.dms;

import android.content.Context;
import android.os.Looper;

import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.protocol.protocolServiceManger;
import com.almero.app.apkmanager.service.DMSCommandService;

import java.util.ArrayList;

/**
 * The queue of remote-management commands. getDmsMsg fills it from the server's message,
 * startDMSService runs the first one through DMSCommandService, and each command ends with
 * endDMSService, which reports its result to the DMS server and starts the next. Only one command
 * runs at a time.
 */
public class DMSTask {
	private static DMSTask sInstance = null;

	private final ArrayList<DMSCommand> mQueue = new ArrayList<DMSCommand>();
	/** The index of the command handed to DMSCommandService, -1 when none runs. */
	private int mRunningIndex = -1;

	private DMSTask() {
	}

	public static synchronized DMSTask getInstance() {
		if (sInstance == null) {
			sInstance = new DMSTask();
		}
		return sInstance;
	}

	/** A command whose index is already queued is not added again. */
	public synchronized void add(DMSCommand command) {
		if (command == null) {
			return;
		}
		for (DMSCommand c : mQueue) {
			if (c.getIndex() == command.getIndex()) {
				return;
			}
		}
		mQueue.add(command);
		StationDMSUtil.trackerLog("DMS queued : " + command);
	}

	/** Queued commands, the running one included. */
	public synchronized int size() {
		return mQueue.size();
	}

	public void startDMSService(Context context) {
		DMSCommand next;
		synchronized (this) {
			if (mRunningIndex != -1 || mQueue.isEmpty()) {
				return;
			}
			next = mQueue.get(0);
			mRunningIndex = next.getIndex();
		}
		StationDMSUtil.trackerLog("DMS start : " + next);
		DMSCommandService.start(context.getApplicationContext(), next);
	}

	/**
	 * Reports result for the command with this index and starts the next queued command. A second
	 * end for the same index is ignored.
	 */
	public void endDMSService(Context context, final int index, final int result) {
		final Context appContext = context.getApplicationContext();
		synchronized (this) {
			DMSCommand done = null;
			for (DMSCommand c : mQueue) {
				if (c.getIndex() == index) {
					done = c;
					break;
				}
			}
			if (done == null) {
				StationDMSUtil.trackerLog("DMS end of unknown index " + index + " ignored");
				return;
			}
			mQueue.remove(done);
			if (mRunningIndex == index) {
				mRunningIndex = -1;
			}
		}
		StationDMSUtil.trackerLog("DMS end : index " + index + " result " + result);

		Runnable report = new Runnable() {
			@Override
			public void run() {
				report(appContext, index, result);
				startDMSService(appContext);
			}
		};
		// The report is a network request, which must not run on the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread(report, "DMSReport").start();
		} else {
			report.run();
		}
	}

	private void report(Context context, int index, int result) {
		try {
			protocolServiceManger sm = new protocolServiceManger(context, StationConfig.GetNetUse(context),
					protocolServiceManger.DMS_PROC_SERVER, false);
			int ret = sm.reportDMS(index, result);
			StationDMSUtil.trackerLog("DMS report : index " + index + " result " + result + " -> " + ret);
		} catch (Exception e) {
			StationDMSUtil.trackerLog("DMS report failed : index " + index + " " + e);
		}
	}
}
