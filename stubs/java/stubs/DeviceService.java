/*
 * Stand-in for the phone's privileged local service (the root daemon that protocolSocket talks to
 * over station.device) and for the phone's components that answer the app's lost-phone broadcasts.
 */
package stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipFile;

/**
 * Stand-in for the phone's privileged local service (the root daemon that protocolSocket talks to)
 * and for the phone's own components that answer the app's broadcasts. It listens on TCP at the
 * system property station.device (default 127.0.0.1:18090), takes one command per connection,
 * ended by NUL, answers once and closes. It keeps what the app sets and reads back (hold bits and
 * text, lock password, account, delete mask, factory and system properties, auto-test and EFS
 * flags, serial number), runs EXEC command lines through DeviceShell (pm install/uninstall/clear
 * on the host's PackageManager, file commands, output to the redirected file), and records the
 * update requests, reboots, wipes and the broadcasts to the phone's components, for tests to read.
 * Replies: the value asked for; "SKY" when a command was done; "NOK" for an unknown command, a
 * failed one, or a lost-phone value that was never set; an empty reply (the client sees null) for
 * a plain value the phone does not have. start(Context) makes the phone folders the app names, and its /sdcard link.
 * The state lives in memory and starts over with each start.
 */
public final class DeviceService {
	public static final String ADDRESS_PROPERTY = "station.device";
	public static final String DEFAULT_ADDRESS = "127.0.0.1:18090";
	/** Overrides the serial number the stand-in phone reports. */
	public static final String SERIAL_PROPERTY = "station.device.serial";
	public static final String DEFAULT_SERIAL = "VS0000000001";
	/** The privileged service's version: 2.x, the generation whose app manager opens its own app info screen. */
	public static final String PAM_VERSION = "2.0.0";

	static final String APP_FILES = "/data/data/com.almero.app.apkmanager/files";
	static final String VER_RESULT_FILE = APP_FILES + "/ver.txt";
	/** protocolhttpNet.SYSTEM_MD5_FILE: the sums that VERIFY_CHECK_SYSTEM writes. */
	static final String SYSTEM_MD5_FILE = APP_FILES + "/system_md5.txt";
	static final String AIRLOG_PATH = "/storage/sdcard0/skylog";
	static final String DUMPSTATE_PATH = "/data/dumpstate";
	static final String DML_PATH = "/data/dmlog";
	static final String UA_LOG = "/cache/recovery/last_log";
	/** Where the update agent looks for the update package at a reboot. */
	static final String[] UPDATE_PACKAGES = { "/data/media/0/image/update.zip", "/storage/sdcard1/image/update.zip",
			APP_FILES + "/update.zip" };
	/** The phone folders the app names, made at start (not /storage/sdcard1: no SD card is in). */
	static final String[] PHONE_FOLDERS = { APP_FILES, "/data/data/com.almero.app.apkmanager/downapp",
			"/storage/sdcard0/VEGA Station", "/storage/sdcard0/image", "/storage/sdcard0/skylog", "/storage/sdcard0/airlog",
			"/data/media/0/image", "/data/system/dropbox", "/data/tombstones", "/data/anr", "/data/bugreports",
			"/data/watchdogreboot", "/data/silentreboot", "/data/dumpstate", "/data/app", "/cache/recovery",
			"/system/sky_station_preload", "/system/sky_preload_signing", "/system/app" };
	/** Broadcasts to the phone's own components that the stand-in takes and records. */
	static final String ACTION_ENABLE_HOLD = "com.almero.app.pps.dms.enable_hold";
	static final String ACTION_ENABLE_HOLD_ACK = "com.almero.app.pps.dms.enable_hold_ack";
	static final String[] PHONE_ACTIONS = { ACTION_ENABLE_HOLD, "com.almero.app.pps.dms.remote_control",
			"com.almero.app.pps.dms.enable_eco", "com.almero.app.pps.dms.unlock_sec_hold",
			"almero.c2dm.intent.action.C2DM_APP_REGI", "almero.c2dm.intent.action.C2DM_APP_UNREGI" };
	/** The factory property that tells the phone an update waits for its shutdown or next boot. */
	static final String SHUTDOWN_FLAG = "vega.station.shutdown";
	private static final String NOK = "NOK";
	private static final String DONE = "SKY";

	private static DeviceService sInstance;

	private final Context mContext;
	private final DeviceShell mShell;
	private ServerSocket mServer;
	private ExecutorService mWorkers;
	private BroadcastReceiver mReceiver;

	// what the app sets and reads back; null means never set
	private String mHold, mHoldInfo, mPassword, mAccount, mDelData;
	private final Map<String, String> mFactoryProps = new HashMap<String, String>();
	private final Map<String, String> mSystemProps = new HashMap<String, String>();
	private String mAutoTest = "0", mEfsInit = "0";
	private String mSerial, mAs1 = "";
	private boolean mUpdatePending;
	private String mUaResult;
	private boolean mDmlRunning;

	// records
	private final List<String> mCommands = new ArrayList<String>();
	private final List<String> mLog = new ArrayList<String>();
	private final List<String> mUpdateRequests = new ArrayList<String>();
	private final List<String> mReboots = new ArrayList<String>();
	private final List<String> mWipes = new ArrayList<String>();
	private final List<Intent> mBroadcasts = new ArrayList<Intent>();

	private DeviceService(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mShell = new DeviceShell(this);
		String serial = System.getProperty(SERIAL_PROPERTY);
		if (serial == null || serial.isEmpty()) {
			serial = systemProperty("ro.serialno");
		}
		mSerial = (serial == null || serial.isEmpty() || serial.equals("unknown")) ? DEFAULT_SERIAL : serial;
	}

	/** Starts a fresh stand-in (stopping a running one) listening at station.device. */
	public static synchronized DeviceService start(Context context) {
		stop();
		DeviceService s = new DeviceService(context);
		try {
			s.open();
		} catch (IOException e) {
			s.close();
			throw new IllegalStateException("DeviceService cannot listen at " + address(), e);
		}
		sInstance = s;
		return s;
	}

	public static synchronized void stop() {
		if (sInstance != null) {
			sInstance.close();
			sInstance = null;
		}
	}

	/** The running stand-in, or null. */
	public static synchronized DeviceService get() {
		return sInstance;
	}

	static String address() {
		return System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS).trim();
	}

	private void open() throws IOException {
		for (String dir : PHONE_FOLDERS) {
			File f = new File(dir);
			if (!f.isDirectory() && !f.mkdirs()) {
				log("cannot make " + dir);
			}
		}
		// /sdcard is the phone's link to its storage.
		if (!Files.exists(Paths.get("/sdcard"), LinkOption.NOFOLLOW_LINKS)) {
			try {
				Files.createSymbolicLink(Paths.get("/sdcard"), Paths.get("/storage/sdcard0"));
			} catch (IOException e) {
				log("cannot make /sdcard");
			}
		}
		// The phone's system partition holds at least its build.prop (what the system MD5 check reads).
		File prop = new File("/system/build.prop");
		try {
			if (!prop.exists())
				FileUtils.writeStringToFile(prop, "ro.product.model=" + android.os.Build.MODEL + "\n", StandardCharsets.UTF_8);
		} catch (IOException e) {
			log("cannot make " + prop);
		}
		String addr = address();
		int sep = addr.lastIndexOf(':');
		// The port of a stand-in stopped just before is freed only when its accept() returns.
		for (int tries = 1; ; tries++) {
			mServer = new ServerSocket();
			mServer.setReuseAddress(true);
			try {
				mServer.bind(new InetSocketAddress(InetAddress.getByName(addr.substring(0, sep)),
						Integer.parseInt(addr.substring(sep + 1))));
				break;
			} catch (java.net.BindException e) {
				mServer.close();
				if (tries >= 40) {
					throw e;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
		mWorkers = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "DeviceService");
			t.setDaemon(true);
			return t;
		});
		final ServerSocket server = mServer;
		mWorkers.execute(() -> {
			while (!server.isClosed()) {
				try {
					final Socket client = server.accept();
					mWorkers.execute(() -> serve(client));
				} catch (IOException e) {
					if (!server.isClosed()) {
						log("accept: " + e);
					}
				}
			}
		});

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				phoneComponent(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		for (String action : PHONE_ACTIONS) {
			filter.addAction(action);
		}
		mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
	}

	private void close() {
		if (mReceiver != null) {
			try {
				mContext.unregisterReceiver(mReceiver);
			} catch (RuntimeException e) {
			}
			mReceiver = null;
		}
		if (mServer != null) {
			try {
				mServer.close();
			} catch (IOException e) {
			}
		}
		if (mWorkers != null) {
			mWorkers.shutdownNow();
		}
	}

	/** One connection: the command up to NUL, one reply, close. */
	private void serve(Socket client) {
		try (Socket s = client) {
			s.setSoTimeout(5000);
			InputStream in = s.getInputStream();
			ByteArrayOutputStream cmd = new ByteArrayOutputStream();
			try {
				int b;
				while ((b = in.read()) != -1 && b != 0) {
					cmd.write(b);
				}
			} catch (SocketTimeoutException e) {
				// no terminator: take what came
			}
			// The app encodes with the platform charset (String.getBytes()), in this same JVM.
			String reply = handle(new String(cmd.toByteArray(), Charset.defaultCharset()));
			OutputStream out = s.getOutputStream();
			out.write(reply.getBytes(Charset.defaultCharset()));
			out.flush();
		} catch (IOException e) {
			log("connection: " + e);
		}
	}

	/** Does one command, as it came over the socket (a trailing NUL is allowed), and returns the reply. */
	public String handle(String command) {
		int nul = command.indexOf('\0');
		if (nul >= 0) {
			command = command.substring(0, nul);
		}
		synchronized (this) {
			mCommands.add(command);
		}
		int colon = command.indexOf(':');
		String name = (colon < 0) ? command.trim() : command.substring(0, colon).trim();
		String arg = (colon < 0) ? "" : command.substring(colon + 1);

		// EXEC runs outside the lock: a long command must not hold up the others.
		if (name.equals("EXEC")) {
			int status = mShell.run(arg);
			return (status == 0) ? DONE : NOK;
		}
		synchronized (this) {
			switch (name) {
			case "VER":
				return PAM_VERSION;
			case "GET_BSN_PROPERTY":
				return mSerial;
			case "GET_AS1_PROPERTY":
				return mAs1;
			case "SYSTEM_PROPERTY":
				return systemPropertyToFile(arg.trim());
			case "FACTORY_PROPERTY":
				return factoryProperty(arg.trim());
			case "GET_SIZE_PROPERTY":
				return Long.toString(sizeOf(arg.trim()));
			case "VERIFY_CHECK_SYSTEM":
				return verify(arg.trim());

			case "DMS_GET_HOLD":
				return orNok(mHold);
			case "DMS_SET_HOLD":
				try {
					mHold = Integer.toString(Integer.parseInt(arg.trim()));
					return DONE;
				} catch (NumberFormatException e) {
					return NOK;
				}
			case "DMS_GET_HOLD_INFO":
				return orNok(mHoldInfo);
			case "DMS_SET_HOLD_INFO":
				mHoldInfo = emptyToNull(arg);
				return DONE;
			case "DMS_GET_PW":
				return orNok(mPassword);
			case "DMS_SET_PW":
				mPassword = emptyToNull(arg.trim());
				return DONE;
			case "DMS_GET_ACCOUNT":
				return orNok(mAccount);
			case "DMS_SET_ACCOUNT":
				mAccount = emptyToNull(arg.trim());
				return DONE;
			case "DMS_GET_DEL_DATA":
				return orNok(mDelData);
			case "DMS_SET_DEL_DATA":
				try {
					mDelData = Integer.toString(Integer.parseInt(arg.trim()));
					return DONE;
				} catch (NumberFormatException e) {
					return NOK;
				}
			case "DMS_EXE_DEL_DATA":
				// The wipe itself ends here, on the phone; it is recorded.
				mWipes.add(arg.trim());
				log("wipe requested, mask " + arg.trim());
				return DONE;

			case "GET_SW_AUTO_TEST":
				return mAutoTest;
			case "SET_SW_AUTO_TEST":
				mAutoTest = arg.trim();
				return DONE;
			case "SET_EFS_INIT":
				mEfsInit = arg.trim();
				return DONE;

			case "UPDATE_REQUEST":
				mUpdateRequests.add(arg.trim());
				mUpdatePending = true;
				log("update requested: " + arg.trim());
				return DONE;
			case "INIT_UPDATE":
				mUpdatePending = false;
				log("update request cleared");
				return DONE;
			case "UA_GET_RESULT":
				return orNok(mUaResult);
			case "UA_GET_LOG_PATH":
				return UA_LOG;
			case "UA_CLEAR_LOG":
				new File(UA_LOG).delete();
				return DONE;

			case "GET_AIRLOG_PATH":
				return AIRLOG_PATH;
			case "GET_AIRLOG":
				return dumpState() ? DONE : NOK;
			case "CLEAR_AIRLOG":
				mLog.clear();
				// and what the air-log folder holds
				File[] logs = new File(AIRLOG_PATH).listFiles();
				for (File f : (logs != null) ? logs : new File[0]) {
					FileUtils.deleteQuietly(f);
				}
				return DONE;
			case "DML_START":
				return dmlStart() ? DONE : NOK;
			case "DML_STOP":
				mDmlRunning = false;
				return DONE;
			case "DML_IS_RUN":
				return mDmlRunning ? "1" : "0";
			case "DML_GET_PATH":
				return DML_PATH;
			case "DML_CLEAR":
				FileUtils.deleteQuietly(new File(DML_PATH));
				return DONE;
			default:
				log("unknown command: " + command);
				return NOK;
			}
		}
	}

	private static String orNok(String v) {
		return (v == null) ? NOK : v;
	}

	private static String emptyToNull(String v) {
		return (v == null || v.isEmpty()) ? null : v;
	}

	/** "GET name" gives the value, "0" when never set; "SET name value" keeps it. */
	private String factoryProperty(String arg) {
		String[] p = arg.split("\\s+", 3);
		if (p.length >= 2 && p[0].equals("GET")) {
			String v = mFactoryProps.get(p[1]);
			return (v == null) ? "0" : v;
		}
		if (p.length >= 2 && p[0].equals("SET")) {
			mFactoryProps.put(p[1], (p.length == 3) ? p[2] : "");
			return DONE;
		}
		return NOK;
	}

	/** The value goes to the app's ver.txt, where APKFileControl.getFirmwareVerResult reads it. */
	private String systemPropertyToFile(String name) {
		String v = mSystemProps.containsKey(name) ? mSystemProps.get(name) : systemProperty(name);
		try {
			FileUtils.writeStringToFile(new File(VER_RESULT_FILE), (v == null ? "" : v) + "\n", StandardCharsets.UTF_8);
			return DONE;
		} catch (IOException e) {
			log("ver.txt: " + e);
			return NOK;
		}
	}

	/** The host's (Robolectric's) android.os.SystemProperties value, "" when it has none. */
	static String systemProperty(String name) {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			return (String) c.getMethod("get", String.class, String.class).invoke(null, name, "");
		} catch (ReflectiveOperationException | RuntimeException e) {
			return "";
		}
	}

	/** Bytes under path; "/data/data/<package>" of an installed package is its data folder here. */
	private long sizeOf(String path) {
		File f = DeviceShell.resolve(path);
		if (!f.exists() && path.startsWith("/data/data/")) {
			String pkg = path.substring("/data/data/".length()).split("/")[0];
			try {
				PackageInfo pi = mContext.getPackageManager().getPackageInfo(pkg, 0);
				if (pi.applicationInfo != null && pi.applicationInfo.dataDir != null) {
					f = new File(pi.applicationInfo.dataDir);
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		if (!f.exists()) {
			return 0;
		}
		return f.isDirectory() ? FileUtils.sizeOfDirectory(f) : f.length();
	}

	/**
	 * MD5 over the names and contents of every file under dir: "SKY <md5>", or NOK. The sum of
	 * each file goes to the app's SYSTEM_MD5_FILE, one "md5  path" line a file, where
	 * protocolhttpNet reads it for the server's MD5 registration and check.
	 */
	private String verify(String dir) {
		File root = DeviceShell.resolve(dir);
		if (!root.isDirectory()) {
			return NOK;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			TreeMap<String, File> files = new TreeMap<String, File>();
			for (File f : FileUtils.listFiles(root, null, true)) {
				files.put(root.toPath().relativize(f.toPath()).toString(), f);
			}
			StringBuilder sums = new StringBuilder();
			for (Map.Entry<String, File> e : files.entrySet()) {
				byte[] data = Files.readAllBytes(e.getValue().toPath());
				md.update(e.getKey().getBytes(StandardCharsets.UTF_8));
				md.update(data);
				sums.append(hex(MessageDigest.getInstance("MD5").digest(data))).append("  ")
						.append(dir.endsWith("/") ? dir : dir + "/").append(e.getKey()).append('\n');
			}
			FileUtils.writeStringToFile(new File(SYSTEM_MD5_FILE), sums.toString(), StandardCharsets.UTF_8);
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				sb.append(String.format("%02x", b));
			}
			return DONE + " " + sb;
		} catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
			log("verify " + dir + ": " + e);
			return NOK;
		}
	}

	private static String hex(byte[] digest) {
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** GET_AIRLOG: the service's log and state go to a dumpstate file, as the phone dumps its logs. */
	private boolean dumpState() {
		String now = new SimpleDateFormat("yyMMdd_HHmmss", Locale.US).format(new Date());
		StringBuilder sb = new StringBuilder();
		sb.append("serial=").append(mSerial).append('\n');
		sb.append("hold=").append(mHold).append(" del_data=").append(mDelData).append('\n');
		sb.append("factory=").append(mFactoryProps).append('\n');
		for (String l : mLog) {
			sb.append(l).append('\n');
		}
		try {
			FileUtils.writeStringToFile(new File(DUMPSTATE_PATH, "dumpstate_" + now + ".txt"), sb.toString(),
					StandardCharsets.UTF_8);
			return true;
		} catch (IOException e) {
			log("dumpstate: " + e);
			return false;
		}
	}

	private boolean dmlStart() {
		String now = new SimpleDateFormat("yyMMdd_HHmmss", Locale.US).format(new Date());
		try {
			FileUtils.writeStringToFile(new File(DML_PATH, "dm_" + now + ".log"), "DM log started " + now + "\n",
					StandardCharsets.UTF_8);
			mDmlRunning = true;
			return true;
		} catch (IOException e) {
			log("dml: " + e);
			return false;
		}
	}

	/**
	 * EXEC reboot. A pending UPDATE_REQUEST is taken by the update agent at this reboot: its result
	 * is "0" when an update package is found and opens as a zip, "1" otherwise, with a log at UA_LOG,
	 * the package's system/build.prop becomes the phone's system properties, and the shutdown flag
	 * (factory property vega.station.shutdown) is cleared.
	 */
	synchronized void recordReboot(String reason) {
		mReboots.add(reason);
		log("reboot " + reason);
		if (!mUpdatePending) {
			return;
		}
		mUpdatePending = false;
		String found = null;
		for (String p : UPDATE_PACKAGES) {
			File f = new File(p);
			if (f.isFile()) {
				try (ZipFile z = new ZipFile(f)) {
					found = p + " (" + z.size() + " entries)";
					applyBuildProperties(z);
					break;
				} catch (IOException e) {
					log("update package " + p + ": " + e);
				}
			}
		}
		mUaResult = (found != null) ? "0" : "1";
		// the agent has taken the update that the shutdown flag (1: at shutdown, 2: at next boot) held back
		mFactoryProps.remove(SHUTDOWN_FLAG);
		String ualog = (found != null) ? "update applied from " + found : "no valid update package";
		try {
			FileUtils.writeStringToFile(new File(UA_LOG), ualog + "\n", StandardCharsets.UTF_8);
		} catch (IOException e) {
			log("ua log: " + e);
		}
		log(ualog);
	}

	/** The new system's build.prop becomes the phone's system properties (its firmware version). */
	private void applyBuildProperties(ZipFile z) throws IOException {
		java.util.zip.ZipEntry e = z.getEntry("system/build.prop");
		if (e == null) {
			return;
		}
		java.util.Properties props = new java.util.Properties();
		try (InputStream in = z.getInputStream(e)) {
			props.load(in);
		}
		for (String name : props.stringPropertyNames()) {
			org.robolectric.shadows.ShadowSystemProperties.override(name, props.getProperty(name));
		}
	}

	/** A broadcast to the phone's components; the hold screen acknowledges enable_hold. */
	private void phoneComponent(Intent intent) {
		synchronized (this) {
			mBroadcasts.add(new Intent(intent));
			Bundle extras = intent.getExtras();
			log("broadcast " + intent.getAction() + (extras == null ? "" : " " + extras));
		}
		if (ACTION_ENABLE_HOLD.equals(intent.getAction())) {
			mContext.sendBroadcast(new Intent(ACTION_ENABLE_HOLD_ACK));
		}
	}

	synchronized void log(String msg) {
		mLog.add(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + msg);
	}

	Context getContext() {
		return mContext;
	}

	// ---- for tests ----

	public synchronized List<String> commands() {
		return Collections.unmodifiableList(new ArrayList<String>(mCommands));
	}

	public synchronized List<String> log() {
		return Collections.unmodifiableList(new ArrayList<String>(mLog));
	}

	/** The UPDATE_REQUEST arguments, in order. */
	public synchronized List<String> updateRequests() {
		return Collections.unmodifiableList(new ArrayList<String>(mUpdateRequests));
	}

	/** The reboot reasons ("" for a plain reboot), in order. */
	public synchronized List<String> reboots() {
		return Collections.unmodifiableList(new ArrayList<String>(mReboots));
	}

	/** The DMS_EXE_DEL_DATA masks, in order. */
	public synchronized List<String> wipes() {
		return Collections.unmodifiableList(new ArrayList<String>(mWipes));
	}

	/** The broadcasts the phone's components got. */
	public synchronized List<Intent> broadcasts() {
		return Collections.unmodifiableList(new ArrayList<Intent>(mBroadcasts));
	}

	public synchronized String getHold() {
		return mHold;
	}

	public synchronized void setHold(String hold) {
		mHold = hold;
	}

	public synchronized String getHoldInfo() {
		return mHoldInfo;
	}

	public synchronized void setHoldInfo(String holdInfo) {
		mHoldInfo = holdInfo;
	}

	public synchronized String getPassword() {
		return mPassword;
	}

	public synchronized void setPassword(String password) {
		mPassword = password;
	}

	public synchronized String getAccount() {
		return mAccount;
	}

	public synchronized void setAccount(String account) {
		mAccount = account;
	}

	public synchronized String getDelData() {
		return mDelData;
	}

	public synchronized String getFactoryProperty(String name) {
		return mFactoryProps.get(name);
	}

	public synchronized void setFactoryProperty(String name, String value) {
		mFactoryProps.put(name, value);
	}

	public synchronized void setSystemProperty(String name, String value) {
		mSystemProps.put(name, value);
	}

	public synchronized String getAutoTest() {
		return mAutoTest;
	}

	public synchronized void setAutoTest(String value) {
		mAutoTest = value;
	}

	public synchronized String getEfsInit() {
		return mEfsInit;
	}

	public synchronized String getSerial() {
		return mSerial;
	}

	public synchronized void setSerial(String serial) {
		mSerial = serial;
	}

	public synchronized void setAs1(String as1) {
		mAs1 = (as1 == null) ? "" : as1;
	}

	public synchronized boolean isUpdatePending() {
		return mUpdatePending;
	}

	public synchronized String getUaResult() {
		return mUaResult;
	}

	public synchronized boolean isDmLogRunning() {
		return mDmlRunning;
	}
}
