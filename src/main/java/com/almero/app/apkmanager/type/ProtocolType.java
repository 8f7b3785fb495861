/*
 * Plain data holder marked as a StationType, grouping a package info object, a list of server
 * messages, a save file name, two flags and two integer fields.
 */
package com.almero.app.apkmanager.type;

import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.protocol.protocolServermsg;

import java.util.ArrayList;

public class ProtocolType implements StationType {
	
	
	public protocolPkgInfo pkg = null;
	public ArrayList<protocolServermsg> msg = null;
	public String save_file_name = null;
	public boolean is_emergency = false;
	public boolean is_shortcut = false;
	public int net_use = 0;
	public int result = 0;
}
