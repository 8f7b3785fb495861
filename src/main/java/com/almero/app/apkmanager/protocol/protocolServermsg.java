package com.almero.app.apkmanager.protocol;

import android.graphics.Bitmap;

/**
 * One server notice: its text, its image (null when it has none) and its link (null when it has
 * none).
 */
public class protocolServermsg {
	public String msg = null ;
	public Bitmap imgInfo = null ;
	public String infoUrl = null ;
}
