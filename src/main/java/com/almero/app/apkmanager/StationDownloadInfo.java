package com.almero.app.apkmanager;

import com.almero.app.apkmanager.protocol.protocolPkgInfo;

/**
 * One queued download of StationService, handed to its StationDownloadThread. status follows the
 * HTTP-like codes of the download: 192 running, 200 success, 490 cancelled (the thread stops at
 * its next read), 491 unknown/network error, 492 file error, 495 protocol or data error.
 */
public class StationDownloadInfo {

	/** The package being downloaded; sapkid is its row id in DBProvider's table. */
	public protocolPkgInfo mProtocolInfo;
	public volatile int status;
	public volatile boolean hasActiveThread;

	/** True for the error codes, 400 to 599 (the thread's 490, 491, 492 and 495). */
	public static boolean isStatusError(int status) {
		return (status >= 400 && status < 600);
	}

	/** True for the success codes, 200 to 299. */
	public static boolean isStatusSuccess(int status) {
		return (status >= 200 && status < 300);
	}
}
