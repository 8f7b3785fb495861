package com.almero.app.apkmanager.database;

/**
 * One row of the download/install table served by DBProvider. The fields map one to one to the
 * columns that DBControl reads and writes (see DBControl.getDbInfoFromCursor).
 */
public class DBInfo {

	public int id;					// _id
	public String appName;			// _appname
	public String packageName;		// _packagename
	public String versionCode;		// _versioncode
	public String versionName;		// _versionname
	public long pkgSize;			// _pkgsize
	public String pkgid;			// _server_pkg_id
	public String pkgCreateDate;	// _pkgcreatedate
	public int pid;					// _process_id
	public boolean isshortcut;		// _is_shortcut
	public String savepath;			// _savepath
	public int state;				// _state
	public long currentbyte;		// _currentbyte
	public int network;				// _network
	public long unzip_size;			// _unzip_size
	public String md5;				// _md5_check
	public String pkgDescription;	// _pkgdescription
	public int dataInit;			// _datainit

	public DBInfo() {
	}

	public DBInfo(int id, String appName, String packageName, String versionCode,
			String versionName, long pkgSize, String pkgid, String pkgCreateDate,
			int pid, boolean isshortcut, String savepath,
			int state, long currentbyte, int network) {
		this.id = id;
		this.appName = appName;
		this.packageName = packageName;
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.pkgSize = pkgSize;
		this.pkgid = pkgid;
		this.pkgCreateDate = pkgCreateDate;
		this.pid = pid;
		this.isshortcut = isshortcut;
		this.savepath = savepath;
		this.state = state;
		this.currentbyte = currentbyte;
		this.network = network;
	}

	public DBInfo(int id, String appName, String packageName, String versionCode,
			String versionName, long pkgSize, String pkgid, String pkgCreateDate,
			int pid, boolean isshortcut, String savepath,
			int state, long currentbyte, int network,
			String pkgDescription, int dataInit) {
		this(id, appName, packageName, versionCode, versionName, pkgSize, pkgid, pkgCreateDate,
				pid, isshortcut, savepath, state, currentbyte, network);
		this.pkgDescription = pkgDescription;
		this.dataInit = dataInit;
	}
}
