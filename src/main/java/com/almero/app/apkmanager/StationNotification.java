/*
 * Collects download progress per package name and posts one ongoing notification per package.
 * AddItem merges each report into a NotificationItem keyed by package name and adds its sizes to
 * the running totals. updateNotification then rebuilds and posts a notification for every item
 * currently in the map. Tapping a notification broadcasts a DOWNLOAD_LIST intent carrying the
 * package name to StationReceiver.
 */
package com.almero.app.apkmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.almero.app.apkmanager.service.StationReceiver;

import java.util.HashMap;
import java.util.Iterator;

public class StationNotification {

	static final String TAG = "StationNotification";

	public static final String BACKUP_TITLE = "VEGA Station Backup ...";
	
	public NotificationManager mNotificationMgr;
	HashMap<String, NotificationItem> mNotifications;
	Context mContext;

	public StationNotification(Context ctx) {
		mContext = ctx;
		mNotificationMgr = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifications = new HashMap<String, NotificationItem>();
	}
	
	/**
	 * Reuses the item for pkg_name if one exists, so repeated calls add to its current and total
	 * sizes rather than replacing them. The id and description are overwritten by the latest call.
	 */
	public void AddItem(int id, String title, String pkg_name, String desc, int current, int total) {
		NotificationItem nitem = mNotifications.get(pkg_name);
		if(nitem == null)
			nitem = new NotificationItem();
		nitem.mId = id;
		nitem.mPackageName = pkg_name;
		nitem.mDescription = desc;
		nitem.addItem(title, current, total);
		mNotifications.put(nitem.mPackageName, nitem);
	}

	public void AddItem(int id, String title, String pkg_name, String desc, int current, int total,int app_id, String time) {
		NotificationItem nitem = mNotifications.get(pkg_name);
		if(nitem == null)
			nitem = new NotificationItem();
		nitem.mId = id;
		nitem.mPkgId = app_id;
		nitem.mPackageName = pkg_name;
		nitem.mDescription = desc;
		// Long.parseLong throws NumberFormatException for a null or non-numeric time, and that
		// happens before the item is stored in the map.
		nitem.mPkgCreateDate = Long.parseLong(time);
		nitem.addItem(title, current, total);
		mNotifications.put(nitem.mPackageName, nitem);
	}
	
	public void RemoveItem(String pkg_name) {
		// Only drops the entry from the map; nothing here cancels a notification already posted
		// for it.
		NotificationItem nitem = mNotifications.remove(pkg_name);
	}
	
	public void ClearItem() {
		mNotifications.clear();
	}

	public void updateNotification() {		
		updateActiveNotification();
	}
	
	/**
	 * Sums mTotalTotal over all items; an item whose size became unknown adds -1.
	 */
	public int getTotalSize() {
		NotificationItem nitem;
		Iterator<NotificationItem> iter;
		int total = 0;
		iter = mNotifications.values().iterator();
		while(iter.hasNext()) {
			nitem = iter.next();
			total += nitem.mTotalTotal;
		}
		return total;
	}
	
	private void updateActiveNotification() {
		 
		NotificationItem nitem;
		Iterator<NotificationItem> iter;
		iter = mNotifications.values().iterator();
		while(iter.hasNext()) {
			nitem = iter.next();
			Notification.Builder builder = new Notification.Builder(mContext);
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
			builder.setOngoing(true);
			builder.setWhen(nitem.mPkgCreateDate);
			StringBuilder title = new StringBuilder(nitem.mTitles[0]);
			builder.setContentTitle(title);
			if (nitem.mTitleCount > 1) {
				// The count badge appears only once more than one title has been added to the
				// item.
				builder.setNumber(nitem.mTitleCount);
			}
			builder.setContentText(nitem.mDescription);
			builder.setContentInfo(buildPercentageLabel(mContext, nitem.mTotalTotal, nitem.mTotalCurrent));
			

			// A total of -1 marks the size as unknown and switches the bar to indeterminate;
			// buildPercentageLabel likewise returns null for it.
			builder.setProgress(nitem.mTotalTotal, nitem.mTotalCurrent, nitem.mTotalTotal == -1);
			
			Intent intent = new Intent("com.almero.app.apkmanager.action.DOWNLOAD_LIST",
	                Uri.fromParts("package", nitem.mPackageName, null));
			intent.setClassName(StationEnv.APK_MANAGER_PKG, StationReceiver.class.getName());
			// Every item uses request code 0 and flags 0, but the intents still differ by their
			// package data URI, so each package gets its own PendingIntent.
			builder.setContentIntent(PendingIntent.getBroadcast(mContext, 0, intent, 0));
			// update notifications are posted per package id
			if(nitem.mId == 210)
				mNotificationMgr.notify(nitem.mPkgId, builder.build());
			else
				mNotificationMgr.notify(nitem.mId, builder.build());
		}
	}

	/**
	 * -Calculate a percentage from the supplied progress and total values and
	 * wrap it in the download_percent string -Returns null if the total isn't
	 * positive.
	 */
	private static String buildPercentageLabel(Context context, long total,
			long progress) {
		// Example: progress 50 of total 200 gives 50*100/200 = 25. The product is computed in
		// long, so large byte counts do not overflow before the division.
		String percentString;
		if (total <= 0) {
			percentString = null;
		} else {
			int percent = (int) (progress * 100 / total);
			percentString = context.getString(R.string.download_percent,
					percent);
		}
		return percentString;
	}
	/**
	 * -Progress data of an ongoing notification: title (1st title), description,
	 * install id, app package name, current download size, and total size.
	 */
	public static class NotificationItem {
		/**
		 * Fields are package-private and read by StationNotification directly. mTitles keeps at
		 * most the first two titles, while mTitleCount counts every addItem call.
		 */
		String mDescription;
		int mId;
		int mPkgId = 0;
		String mPackageName;
		int mTotalCurrent = 0;
		int mTotalTotal = 0;
		int mTitleCount = 0;
		Long mPkgCreateDate = Long.valueOf(0);
		String[] mTitles = new String[2];

		public void addItem(String title, int current, int total) {
			// The current size always accumulates. The total accumulates only while every reported
			// total is positive; one total of 0 or less sets it to -1 and it stays there. For
			// example, totals 100, then 0, then 50 give 100, -1, -1.
			mTotalCurrent += current;

			if (total > 0 && mTotalTotal != -1) {
				mTotalTotal += total;
			} else {
				mTotalTotal = -1;
			}
			// Titles past the second are not stored, so the two-slot array is never overrun, but
			// mTitleCount still grows.
			if (mTitleCount < 2) {
				mTitles[mTitleCount] = title;
			}

			mTitleCount++;
		}
	}

}
