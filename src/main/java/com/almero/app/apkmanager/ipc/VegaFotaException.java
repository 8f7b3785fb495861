/*
 * Checked exception for this IPC package that only passes a message, a cause, or both to
 * Exception.
 */
package com.almero.app.apkmanager.ipc;

@SuppressWarnings("serial")
public class VegaFotaException extends Exception {

	public VegaFotaException(String errorMessage) {
		super(errorMessage);
	}

	public VegaFotaException(Exception e) {
		super(e);
	}

	public VegaFotaException(String errorMessage, Exception e) {
		super(errorMessage, e);
	}


}
