package com.almero.app.apkmanager.protocol;

/**
 * Checked error of the store protocol. The code is the one the callers read with getErrorCode()
 * and turn into their messages: -201 the server could not be reached or answered badly, -202 no
 * usable network (Wi-Fi off and mobile data not allowed), -203 the server refused this terminal.
 */
public class protocolException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int mErrorCode ;

	public protocolException(int errorCode){
		super("protocol error " + errorCode);
		mErrorCode = errorCode ;
	}

	public protocolException(int errorCode, Throwable cause){
		super("protocol error " + errorCode, cause);
		mErrorCode = errorCode ;
	}

	public int getErrorCode(){
		return mErrorCode ;
	}
}
