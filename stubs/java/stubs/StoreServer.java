/*
 * Stand-in for the app's store and update server (the vstation_50.php store, its SKT port, the
 * test server) and for its remote-management (DMS), account and portal addresses: one HTTP server
 * on this machine, on the JDK's com.sun.net.httpserver, answering the requests that
 * protocol.protocolhttpNet sends in the form README.md ("Protocol") writes down. It works from
 * its data folder (stubs/data/store: catalog, notices, accounts, device lists, configuration,
 * MD5 sums) and keeps what devices send (agreements, MD5 registrations, air logs, DMS reports) in
 * memory and in its work folder. Push messages and DMS commands are queued for a device with
 * queuePush and queueDms.
 *
 * Alone: java -cp <test classes> stubs.StoreServer [port [dataDir [apkDir [workDir]]]]
 * (port 18080, or -Dstubs.port; dataDir stubs/data/store; apkDir -Dstubs.apks or target/stubs-apks).
 * In a test: StoreServer s = StoreServer.start(0, new File("stubs/data/store")); ... s.stop();
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class StoreServer {
	public static final int DEFAULT_PORT = 18080;

	/* category names of the compared list (StationThreadInfo.CATEGORY_ARR) */
	static final String LIST_UPDATE = "LOCAL_LIST_NORMAL_UPDATE";
	static final String LIST_NEW = "LOCAL_LIST_NORMAL_NEW";
	static final String LIST_FIRMWARE = "LOCAL_LIST_FIRMWARE_UPDATE";
	static final String LIST_DATA = "LOCAL_LIST_NORMAL_DAT";
	static final String FIRMWARE_PREFIX = "com.almero.firmware.bin.";
	/** What the device appends to its phone number while the server log is on. */
	static final String LOG_ON_MARK = "##123456789##";

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final File mDataDir;
	private final File mWorkDir;
	private final StoreCatalog mCatalog;

	/* what devices sent and what waits for them; guarded by this */
	private final List<String[]> mPushQueue = new ArrayList<String[]>();		// device, magic, command
	private final List<DmsCommand> mDmsQueue = new ArrayList<DmsCommand>();
	private final List<Map<String, String>> mDmsReports = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> mDmsForwards = new ArrayList<Map<String, String>>();
	private final Map<String, String[]> mDmsState = new HashMap<String, String[]>();	// device -> password, state
	private final Map<String, String> mPersonalAgreements = new LinkedHashMap<String, String>();
	private final Map<String, CertusAgreement> mCertus = new LinkedHashMap<String, CertusAgreement>();
	private final Map<String, String> mMd5Base = new HashMap<String, String>();		// model_fw -> sums
	private final List<Map<String, String>> mUpgradeReports = new ArrayList<Map<String, String>>();
	private final List<File> mAirLogs = new ArrayList<File>();
	private final Map<String, Integer> mAirLogPolls = new HashMap<String, Integer>();
	private final Map<String, String> mAirLogRegistrations = new HashMap<String, String>();
	private final Map<String, Integer> mDownloadsStarted = new TreeMap<String, Integer>();
	private final Map<String, Integer> mDownloadsCompleted = new TreeMap<String, Integer>();
	private final Map<String, List<Long>> mDownloadSkips = new TreeMap<String, List<Long>>();
	/** A network fault: the next download stops after this many bytes (-1: none) until the line drops. */
	private long mBreakAfter = -1;
	private java.util.concurrent.CountDownLatch mLineDrop;
	private final List<String> mRequests = new ArrayList<String>();
	private int mNextMagic = 1;
	private int mNextDmsIndex = 1;

	/** A DMS command queued for a device. */
	public static final class DmsCommand {
		public final int index;
		public final String device;
		public final String group;
		public final int command;
		public final String returnPhone;
		public final String password;
		public final int mask;
		public final String holdString;
		/** queued, sent (handed to the device) or reported */
		public volatile String status = "queued";
		/** the result the device reported (DMS_REPORT STATE), null before */
		public volatile Integer result;

		DmsCommand(int index, String device, String group, int command, String returnPhone, String password, int mask,
				String holdString) {
			this.index = index;
			this.device = device;
			this.group = group;
			this.command = command;
			this.returnPhone = returnPhone;
			this.password = password;
			this.mask = mask;
			this.holdString = holdString;
		}
	}

	private static final class CertusAgreement {
		String state;			// AGREE or DISAGREE
		boolean linked;			// the device confirmed the push link (SUCESS_C2DM_LINK)
		String device;			// key of the device that sent it
		String c2dmId;			// <model>.<serial|IMEI>, as StationProtocolControl.getC2DMRegID makes it
	}

	private StoreServer(int port, File dataDir, File apkDir, File workDir) throws IOException {
		mDataDir = dataDir;
		mWorkDir = workDir != null ? workDir : Files.createTempDirectory("storeserver").toFile();
		mCatalog = new StoreCatalog(new File(dataDir, "catalog"), apkDir);
		for (String s : mCatalog.skipped())
			System.err.println("StoreServer: catalog entry left out: " + s);
		loadMd5Sums(new File(dataDir, "md5"));
		loadMd5Sums(new File(mWorkDir, "md5"));
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StoreServer");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					serve(ex);
				} catch (RuntimeException e) {
					e.printStackTrace();
					send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				} finally {
					ex.close();
				}
			}
		});
		mServer.start();
	}

	/** Starts a server on the loopback port (0: any free port), the APKs taken from -Dstubs.apks or target/stubs-apks. */
	public static StoreServer start(int port, File dataDir) throws IOException {
		return start(port, dataDir, new File(System.getProperty("stubs.apks", "target/stubs-apks")), null);
	}

	/** workDir null: a new temporary folder. */
	public static StoreServer start(int port, File dataDir, File apkDir, File workDir) throws IOException {
		return new StoreServer(port, dataDir, apkDir, workDir);
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The value for the station.server property that points the app here. */
	public String getAddress() {
		return "127.0.0.1:" + getPort();
	}

	public File getWorkDir() {
		return mWorkDir;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubs.port", DEFAULT_PORT);
		File data = new File(args.length > 1 ? args[1] : "stubs/data/store");
		File apks = new File(args.length > 2 ? args[2] : System.getProperty("stubs.apks", "target/stubs-apks"));
		File work = args.length > 3 ? new File(args[3]) : null;
		StoreServer s = start(port, data, apks, work);
		System.out.println("StoreServer on " + s.getAddress() + " (run the app with -Dstation.server=" + s.getAddress()
				+ "), data " + data + ", work folder " + s.getWorkDir());
	}

	/* ---------------- what tests queue and read ---------------- */

	/**
	 * Queues a push command for a device and returns its magic: the device fetches the command
	 * (GET_C2DM_MSG) with the magic that the push agent's message carries. device is "*" for any
	 * device, or one of its identifiers: serial, IMEI, phone number, model, <model>.<serial|IMEI>.
	 */
	public synchronized String queuePush(String device, String command) {
		String magic = "M" + (mNextMagic++);
		queuePush(device, magic, command);
		return magic;
	}

	public synchronized void queuePush(String device, String magic, String command) {
		mPushQueue.add(new String[] { device, magic, command });
	}

	/** Push commands not fetched yet: device, magic, command. */
	public synchronized List<String[]> getPendingPush() {
		return new ArrayList<String[]>(mPushQueue);
	}

	/**
	 * Queues a DMS command for a phone (device as in queuePush) and returns its index. group is the
	 * group an SMS names (the device then asks with "DMS:" + Base64(group)); null for any. command:
	 * 1 lock, 2 unlock, 4 secure unlock, 8 wipe, others remote controls (128 battery, 512 ringer).
	 */
	public synchronized int queueDms(String device, String group, int command, String returnPhone, String password,
			int mask, String holdString) {
		DmsCommand c = new DmsCommand(mNextDmsIndex++, device, group, command, returnPhone, password, mask, holdString);
		mDmsQueue.add(c);
		return c.index;
	}

	public synchronized List<DmsCommand> getDmsCommands() {
		return new ArrayList<DmsCommand>(mDmsQueue);
	}

	/** The DMS reports, in arrival order: DMIX, STATE, device, and log_type/type/... of each log as <tag>.<n>. */
	public synchronized List<Map<String, String>> getDmsReports() {
		return new ArrayList<Map<String, String>>(mDmsReports);
	}

	public synchronized List<Map<String, String>> getDmsForwards() {
		return new ArrayList<Map<String, String>>(mDmsForwards);
	}

	/** Personal-information agreements by device key. */
	public synchronized Map<String, String> getPersonalAgreements() {
		return new LinkedHashMap<String, String>(mPersonalAgreements);
	}

	/** Remote-control agreements by account: AGREE or DISAGREE, "+LINK" once the push link is confirmed. */
	public synchronized Map<String, String> getCertusAgreements() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (Map.Entry<String, CertusAgreement> e : mCertus.entrySet())
			m.put(e.getKey(), e.getValue().state + (e.getValue().linked ? "+LINK" : ""));
		return m;
	}

	public synchronized List<File> getAirLogs() {
		return new ArrayList<File>(mAirLogs);
	}

	/**
	 * A broken download: the next package download sends only the given number of bytes, then
	 * stalls until dropLine() (or stop()), when the connection breaks before the end.
	 */
	public synchronized void breakNextDownload(long afterBytes) {
		mBreakAfter = afterBytes;
		mLineDrop = new java.util.concurrent.CountDownLatch(1);
	}

	/** Drops the connection of the broken download. */
	public synchronized void dropLine() {
		if (mLineDrop != null)
			mLineDrop.countDown();
	}

	public synchronized List<Map<String, String>> getUpgradeReports() {
		return new ArrayList<Map<String, String>>(mUpgradeReports);
	}

	/** Downloads begun (GET_PKG_DOWN) by package id, a resumed one counted again. */
	public synchronized Map<String, Integer> getDownloadsStarted() {
		return new TreeMap<String, Integer>(mDownloadsStarted);
	}

	/** The skip position (SKPS) of each download begun, by package id, in order. */
	public synchronized Map<String, List<Long>> getDownloadSkips() {
		Map<String, List<Long>> m = new TreeMap<String, List<Long>>();
		for (Map.Entry<String, List<Long>> e : mDownloadSkips.entrySet())
			m.put(e.getKey(), new ArrayList<Long>(e.getValue()));
		return m;
	}

	/** Downloads the device reported complete (DN_COMPLETE) by package id. */
	public synchronized Map<String, Integer> getDownloadsCompleted() {
		return new TreeMap<String, Integer>(mDownloadsCompleted);
	}

	/** Every command received, in order, as SCMD[ PKIC]. */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(mRequests);
	}

	/* ---------------- request handling ---------------- */

	private static final class Req {
		final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();

		String get(String name) {
			List<String> v = params.get(name);
			return v == null || v.isEmpty() ? null : v.get(0);
		}

		List<String> all(String name) {
			List<String> v = params.get(name);
			return v == null ? Collections.<String>emptyList() : v;
		}

		int getInt(String name, int def) {
			try {
				String v = get(name);
				return v == null ? def : Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		String phone() {
			String p = get("TMLN");
			if (p != null && p.endsWith(LOG_ON_MARK))
				p = p.substring(0, p.length() - LOG_ON_MARK.length());
			return p == null || p.isEmpty() ? null : p;
		}

		/** Every identifier the device gave: serial, IMEI, phone number, model and its push ids. */
		Set<String> ids() {
			Set<String> ids = new LinkedHashSet<String>();
			String model = nonEmpty(get("TMNM"));
			String serial = nonEmpty(get("TMSE"));
			String imei = nonEmpty(get("TMIM"));
			if (model != null && serial != null)
				ids.add(model + "." + serial);
			if (model != null && imei != null)
				ids.add(model + "." + imei);
			for (String s : new String[] { serial, imei, phone(), model })
				if (s != null)
					ids.add(s);
			return ids;
		}

		/** The key the server files this device's records under. */
		String device() {
			Set<String> ids = ids();
			return ids.isEmpty() ? "unknown" : ids.iterator().next();
		}

		boolean is(String device) {
			return "*".equals(device) || ids().contains(device);
		}

		String c2dmId() {
			String serial = nonEmpty(get("TMSE"));
			return get("TMNM") + "." + (serial != null ? serial : get("TMIM"));
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		Req req = new Req();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			parseForm(query, req);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
			parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), req);
		String cmd = req.get("SCMD");
		synchronized (this) {
			mRequests.add(cmd + (req.get("PKIC") != null ? " " + req.get("PKIC") : ""));
		}
		if (cmd == null) {
			send(ex, 400, "text/plain", "no SCMD".getBytes(StandardCharsets.UTF_8));
			return;
		}
		switch (cmd) {
		case "GPDN":
			download(ex, req);
			return;
		case "GIDN":
			icon(ex, req);
			return;
		default:
			break;
		}
		Xml x = new Xml();
		switch (cmd) {
		case "GPS":
			x.leaf("TMPS", listed("denied_devices.txt", req) ? "TMDI" : "TMEN");
			break;
		case "GHMP":
			x.leaf("TMPS", listed("hidden_menu_devices.txt", req) ? "TMEN" : "TMDI");
			break;
		case "CWLE":
		case "CWLL":
			comparedList(x, req);
			break;
		case "GFWL":
			firmwareList(x, req);
			break;
		case "GPDI":
			detail(x, req);
			break;
		case "GPSZ": {
			StoreCatalog.Entry e = mCatalog.find(req.get("SPKI"), req.get("PKNM"), req.get("PKVC"));
			if (e != null)
				x.leaf("PKSZ", Long.toString(e.size));
			break;
		}
		case "DNCM": {
			StoreCatalog.Entry e = mCatalog.find(req.get("SPKI"), req.get("PKNM"), req.get("PKVC"));
			if (e != null)
				count(mDownloadsCompleted, e.id);
			x.ok(e != null);
			break;
		}
		case "GMSG":
			notices(x);
			break;
		case "GDCI": {
			Properties p = properties("config.properties");
			x.leaf("ULSZ", p.getProperty("update_limit_size"));
			x.leaf("ULPT", p.getProperty("update_polling_time"));
			x.leaf("UDVR", p.getProperty("update_verify_set"));
			break;
		}
		case "GPIF":
			synchronized (this) {
				if (req.get("PSAG") != null)
					mPersonalAgreements.put(req.device(), req.get("PSAG"));
			}
			x.ok(req.get("PSAG") != null);
			break;
		case "GTMV":
			x.leaf("STRS", Integer.toString(md5Validation(req)));
			break;
		case "GSAL":
			x.ok(airLog(req));
			break;
		case "GC2D":
			x.leaf("PMSC", takePush(req));
			break;
		case "GDMS":
			dmsCommands(x, req);
			break;
		case "DMGS":
		case "DMSS":
			dmsState(x, req, "DMSS".equals(cmd));
			break;
		case "DMRT":
		case "DMRTD":
			x.ok(dmsReport(req));
			break;
		case "DFST":
			x.ok(dmsForward(req));
			break;
		case "VAC":
			x.leaf("VACR", account(req.get("VGID"), req.get("VGPW")) ? "IS" : "NOT");
			break;
		case "GDIL":
			x.ok(dmsLink(req.get("VGID")));
			break;
		case "GCIA":
			x.ok(certusSet(req));
			break;
		case "GCAS":
			x.leaf("CTAS", certusState(req.get("CTUI")));
			break;
		default:
			send(ex, 400, "text/plain", ("unknown command " + cmd).getBytes(StandardCharsets.UTF_8));
			return;
		}
		x.leaf("SEM", emergency() ? "1" : "0");
		send(ex, 200, "text/xml; charset=UTF-8", x.done());
	}

	/* ---------------- store ---------------- */

	private void comparedList(Xml x, Req req) {
		Map<String, String> installed = new HashMap<String, String>();
		Map<String, Integer> runCount = new HashMap<String, Integer>();
		List<String> names = req.all("PKNM"), codes = req.all("PKVC"), counts = req.all("PKRC");
		for (int i = 0; i < names.size(); i++) {
			installed.put(names.get(i), i < codes.size() ? codes.get(i) : "");
			try {
				runCount.put(names.get(i), i < counts.size() ? Integer.parseInt(counts.get(i)) : 0);
			} catch (NumberFormatException e) {
				runCount.put(names.get(i), 0);
			}
		}
		Map<String, List<StoreCatalog.Entry>> lists = new HashMap<String, List<StoreCatalog.Entry>>();
		for (String c : new String[] { LIST_UPDATE, LIST_NEW, LIST_FIRMWARE, LIST_DATA })
			lists.put(c, new ArrayList<StoreCatalog.Entry>());
		String model = req.get("TMNM");
		String firmware = req.get("TBSV");
		for (StoreCatalog.Entry e : mCatalog.latestOfEach()) {
			String have = installed.get(e.pkg);
			if (StoreCatalog.CAT_FIRMWARE.equals(e.category)) {
				// the device's firmware against this model's: newer by the app's own rule (compareSWVer)
				if (e.pkg.equals(FIRMWARE_PREFIX + model) && (firmware == null || firmware.compareTo(e.versionName) < 0))
					lists.get(LIST_FIRMWARE).add(e);
			} else if (StoreCatalog.CAT_DATA.equals(e.category)) {
				if (have == null || newer(e, have))
					lists.get(LIST_DATA).add(e);
			} else if (StoreCatalog.CAT_APP.equals(e.category)) {
				if (have == null)
					lists.get(LIST_NEW).add(e);
				else if (newer(e, have))
					lists.get(LIST_UPDATE).add(e);
			}
		}
		if (req.getInt("TMRA", 0) > 0) {
			// with usage statistics, the most used apps' updates come first
			Collections.sort(lists.get(LIST_UPDATE), new Comparator<StoreCatalog.Entry>() {
				@Override
				public int compare(StoreCatalog.Entry a, StoreCatalog.Entry b) {
					return runCount.getOrDefault(b.pkg, 0) - runCount.getOrDefault(a.pkg, 0);
				}
			});
		}
		int start = Math.max(0, req.getInt("PKST", 0));
		int count = req.getInt("CNTG", Integer.MAX_VALUE);
		for (String cat : new LinkedHashSet<String>(req.all("CATG"))) {
			List<StoreCatalog.Entry> list = lists.get(cat);
			if (list == null)
				continue;
			x.open("CATG").text(cat).leaf("CNTG", Integer.toString(list.size()));
			for (int i = start; i < list.size() && i < start + (long) count; i++)
				apk(x, list.get(i));
			x.close("CATG");
		}
	}

	private static boolean newer(StoreCatalog.Entry e, String installedCode) {
		try {
			return e.code() > Long.parseLong(installedCode.trim());
		} catch (NumberFormatException ex) {
			return true;
		}
	}

	private void firmwareList(Xml x, Req req) {
		List<StoreCatalog.Entry> list = mCatalog.versions(FIRMWARE_PREFIX + req.get("TMNM"));
		x.open("CATG").text(LIST_FIRMWARE).leaf("CNTG", Integer.toString(list.size()));
		for (StoreCatalog.Entry e : list)
			apk(x, e);
		x.close("CATG");
	}

	private void detail(Xml x, Req req) {
		String pkg = req.get("PKNM");
		String ver = req.get("PKVN");
		StoreCatalog.Entry found = null;
		if (pkg != null && ver != null) {
			for (StoreCatalog.Entry e : mCatalog.versions(pkg))
				if (e.versionName.equals(ver))
					found = e;
		}
		if (found == null && pkg != null)
			found = mCatalog.latest(pkg);
		if (found != null)
			apk(x, found);
	}

	private static void apk(Xml x, StoreCatalog.Entry e) {
		x.open("APIF").leaf("PKNM", e.pkg).leaf("APNM", e.name).leaf("PKVC", e.versionCode).leaf("PKVN", e.versionName)
				.leaf("PKSZ", Long.toString(e.size)).leaf("PKDT", e.date).leaf("PKDC", e.description)
				.leaf("SPKI", e.id).leaf("UZSZ", Long.toString(e.unzipSize)).leaf("PKCS", e.md5)
				.leaf("DTIN", Integer.toString(e.dataInit)).leaf("PKIR", e.rate ? "1" : "0").close("APIF");
	}

	private void download(HttpExchange ex, Req req) throws IOException {
		StoreCatalog.Entry e = mCatalog.find(req.get("SPKI"), req.get("PKNM"), req.get("PKVC"));
		if (e == null) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		long skip;
		try {
			skip = Long.parseLong(req.get("SKPS") == null ? "0" : req.get("SKPS").trim());
		} catch (NumberFormatException nfe) {
			skip = -1;
		}
		if (skip < 0 || skip > e.size) {
			send(ex, 416, "text/plain", new byte[0]);
			return;
		}
		long cut;
		java.util.concurrent.CountDownLatch drop;
		synchronized (this) {
			count(mDownloadsStarted, e.id);
			mDownloadSkips.computeIfAbsent(e.id, k -> new ArrayList<Long>()).add(skip);
			cut = mBreakAfter;
			drop = mLineDrop;
			mBreakAfter = -1;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		long remain = e.size - skip;
		ex.sendResponseHeaders(200, remain == 0 ? -1 : remain);
		if (remain == 0)
			return;
		try (InputStream in = new FileInputStream(e.file); OutputStream out = ex.getResponseBody()) {
			long skipped = 0;
			while (skipped < skip)
				skipped += in.skip(skip - skipped);
			byte[] buf = new byte[16384];
			long sent = 0;
			for (int n; (n = in.read(buf)) > 0; sent += n) {
				if (cut >= 0 && sent + n > cut) {
					out.write(buf, 0, (int) (cut - sent));
					out.flush();
					try {
						drop.await(60, java.util.concurrent.TimeUnit.SECONDS);
					} catch (InterruptedException ie) {
					}
					throw new IOException("line dropped after " + cut + " bytes");
				}
				out.write(buf, 0, n);
			}
		}
	}

	private void icon(HttpExchange ex, Req req) throws IOException {
		File f = null;
		String img = req.get("IMUL");
		if (img != null) {
			if (img.matches("[A-Za-z0-9._-]+") && !img.startsWith("."))
				f = new File(new File(mDataDir, "notices"), img);
		} else {
			StoreCatalog.Entry e = mCatalog.find(req.get("SPKI"), req.get("PKNM"), req.get("PKVC"));
			if (e != null)
				f = e.icon;
		}
		if (f == null || !f.isFile()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
	}

	private synchronized void count(Map<String, Integer> m, String id) {
		m.put(id, m.getOrDefault(id, 0) + 1);
	}

	/* ---------------- notices, lists of devices, accounts ---------------- */

	/** Current notices: number -> text, image, link, emergency. */
	private TreeMap<Integer, String[]> currentNotices() {
		Properties p = properties("notices.properties");
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		TreeMap<Integer, String[]> notices = new TreeMap<Integer, String[]>();
		for (String key : p.stringPropertyNames()) {
			String[] k = key.split("\\.");
			if (k.length != 3 || !"notice".equals(k[0]) || !"text".equals(k[2]))
				continue;
			int n;
			try {
				n = Integer.parseInt(k[1]);
			} catch (NumberFormatException e) {
				continue;
			}
			String pre = "notice." + n + ".";
			String expires = p.getProperty(pre + "expires");
			if (expires != null && expires.trim().compareTo(today) < 0)
				continue;
			notices.put(n, new String[] { p.getProperty(key), p.getProperty(pre + "image"), p.getProperty(pre + "link"),
					p.getProperty(pre + "emergency", "false").trim() });
		}
		return notices;
	}

	private boolean emergency() {
		for (String[] n : currentNotices().values())
			if (Boolean.parseBoolean(n[3]))
				return true;
		return false;
	}

	private void notices(Xml x) {
		for (Map.Entry<Integer, String[]> n : currentNotices().entrySet()) {
			x.open("SMTG").leaf("SMID", Integer.toString(n.getKey())).leaf("SMCT", n.getValue()[0])
					.leaf("IMUL", n.getValue()[1]).leaf("GIUL", n.getValue()[2]).close("SMTG");
		}
	}

	/** Whether one of the device's identifiers is a line of the data file. */
	private boolean listed(String file, Req req) throws IOException {
		Set<String> ids = req.ids();
		for (String line : lines(file))
			if (ids.contains(line))
				return true;
		return false;
	}

	private boolean account(String id, String password) throws IOException {
		if (id == null || password == null)
			return false;
		for (String line : lines("accounts.txt")) {
			String[] f = line.split("\\s+", 2);
			if (f.length == 2 && f[0].equalsIgnoreCase(id.trim()) && f[1].equals(password))
				return true;
		}
		return false;
	}

	private boolean knownAccount(String id) throws IOException {
		if (id == null)
			return false;
		for (String line : lines("accounts.txt"))
			if (line.split("\\s+", 2)[0].equalsIgnoreCase(id.trim()))
				return true;
		return false;
	}

	/* ---------------- MD5 validation, air log ---------------- */

	private void loadMd5Sums(File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files)
			if (f.getName().endsWith(".txt"))
				mMd5Base.put(f.getName().substring(0, f.getName().length() - 4),
						new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	/** The sums as a sorted set of "md5 path" lines, so the order and spacing of a list do not matter. */
	private static Set<String> sums(String text) {
		Set<String> set = new TreeSet<String>();
		for (String line : text.split("\r?\n")) {
			String[] f = line.trim().split("\\s+", 2);
			if (f.length == 2)
				set.add(f[0].toLowerCase() + " " + f[1]);
		}
		return set;
	}

	private synchronized int md5Validation(Req req) throws IOException {
		String key = (req.get("TMNM") + "_" + req.get("TBSV")).replaceAll("[^A-Za-z0-9._-]", "_");
		String sub = String.valueOf(req.get("PKIC"));
		String sent = req.get("PKCS");
		switch (sub) {
		case "MDEX":
			return mMd5Base.containsKey(key) ? 14 : 13;
		case "MDUP":
			if (sent == null || sums(sent).isEmpty())
				return -1;
			if (mMd5Base.containsKey(key))
				return 15;
			mMd5Base.put(key, sent);
			File dir = new File(mWorkDir, "md5");
			dir.mkdirs();
			Files.write(new File(dir, key + ".txt").toPath(), sent.getBytes(StandardCharsets.UTF_8));
			return 14;
		case "MDVF":
			if (sent == null || sums(sent).isEmpty() || !mMd5Base.containsKey(key))
				return -1;
			return sums(sent).equals(sums(mMd5Base.get(key))) ? 14 : 13;
		case "MDRE": {
			Map<String, String> r = new LinkedHashMap<String, String>();
			r.put("device", req.device());
			r.put("FRV", req.get("FRV"));
			r.put("TOV", req.get("TOV"));
			r.put("URS", req.get("URS"));
			mUpgradeReports.add(r);
			return 0;
		}
		default:
			return -1;
		}
	}

	private synchronized boolean airLog(Req req) throws IOException {
		String device = req.device();
		switch (String.valueOf(req.get("PKIC"))) {
		case "AASL": {
			String data = req.get("file");
			if (data == null)
				return false;
			byte[] bytes;
			try {
				bytes = Base64.getDecoder().decode(data.trim());
			} catch (IllegalArgumentException e) {
				return false;
			}
			String name = String.valueOf(req.get("NAME")).replaceAll("[^A-Za-z0-9._-]", "_");
			File dir = new File(new File(mWorkDir, "airlog"), device.replaceAll("[^A-Za-z0-9._-]", "_"));
			dir.mkdirs();
			File f = new File(dir, System.currentTimeMillis() + "_" + name);
			Files.write(f.toPath(), bytes);
			mAirLogs.add(f);
			return true;
		}
		case "AAPL":
			mAirLogPolls.put(device, mAirLogPolls.getOrDefault(device, 0) + 1);
			return true;
		case "AART":
			mAirLogRegistrations.put(device, req.get("TBSV"));
			return true;
		default:
			return false;
		}
	}

	/* ---------------- push, DMS, agreements ---------------- */

	private synchronized String takePush(Req req) {
		String magic = req.get("AUNM");
		for (int i = 0; i < mPushQueue.size(); i++) {
			String[] p = mPushQueue.get(i);
			if (p[1].equals(magic) && req.is(p[0])) {
				mPushQueue.remove(i);
				return p[2];
			}
		}
		return null;
	}

	private synchronized void dmsCommands(Xml x, Req req) {
		String group = null;
		String magic = req.get("AUNM");
		if (magic != null && magic.startsWith("DMS:")) {
			try {
				group = new String(Base64.getMimeDecoder().decode(magic.substring(4).trim()), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				group = magic.substring(4).trim();
			}
		}
		for (DmsCommand c : mDmsQueue) {
			if (!"queued".equals(c.status) || !req.is(c.device))
				continue;
			if (group != null && c.group != null && !group.equals(c.group))
				continue;
			c.status = "sent";
			x.open("DMGP").leaf("DMIX", Integer.toString(c.index)).leaf("COMMAND", Integer.toString(c.command))
					.leaf("RTMLN", c.returnPhone).leaf("DMPW", c.password).leaf("MASK", Integer.toString(c.mask))
					.leaf("HDST", c.holdString).leaf("STATE", "0").close("DMGP");
		}
	}

	private synchronized void dmsState(Xml x, Req req, boolean set) {
		String device = req.device();
		String[] st = mDmsState.get(device);
		if (set) {
			mDmsState.put(device, new String[] { req.get("DMPW"), String.valueOf(req.getInt("DMST", 0)) });
			x.ok(true);
		} else if (st != null && st[0] != null && !st[0].equals(req.get("DMPW"))) {
			x.leaf("DMST", "-1");
		} else {
			x.leaf("DMST", st == null ? "0" : st[1]);
		}
	}

	private synchronized boolean dmsReport(Req req) {
		int index = req.getInt("DMIX", -1);
		if (index < 0)
			return false;
		Map<String, String> r = new LinkedHashMap<String, String>();
		r.put("DMIX", Integer.toString(index));
		r.put("STATE", req.get("STATE"));
		r.put("device", req.device());
		String[] logTags = { "log_type", "type", "name", "number", "date", "base64", "content" };
		for (String t : logTags) {
			List<String> v = req.all(t);
			for (int i = 0; i < v.size(); i++)
				r.put(t + "." + i, v.get(i));
		}
		mDmsReports.add(r);
		for (DmsCommand c : mDmsQueue) {
			if (c.index == index) {
				c.status = "reported";
				c.result = req.getInt("STATE", -1);
			}
		}
		return true;
	}

	private synchronized boolean dmsForward(Req req) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		r.put("device", req.device());
		for (String t : new String[] { "DFST", "DFRNI", "DFRN", "DFCNI", "DFCN", "DFSB", "DFEN", "result_email" })
			if (req.get(t) != null)
				r.put(t, req.get(t));
		mDmsForwards.add(r);
		return req.get("DFST") != null;
	}

	/** The account has agreed to remote control: the server pushes LINK to the phone that agreed. */
	private synchronized boolean dmsLink(String id) throws IOException {
		if (!knownAccount(id))
			return false;
		CertusAgreement a = mCertus.get(id.trim().toLowerCase());
		if (a == null || !"AGREE".equals(a.state))
			return false;
		queuePush(a.device, "LINK:" + a.c2dmId);
		return true;
	}

	private synchronized boolean certusSet(Req req) {
		String id = req.get("CTUI");
		String agree = req.get("CTAG");
		if (id == null || agree == null)
			return false;
		String key = id.trim().toLowerCase();
		CertusAgreement a = mCertus.get(key);
		if ("SUCESS_C2DM_LINK".equals(agree)) {
			if (a == null)
				return false;
			a.linked = true;
			return true;
		}
		if (!"AGREE".equals(agree) && !"DISAGREE".equals(agree))
			return false;
		if (a == null) {
			a = new CertusAgreement();
			mCertus.put(key, a);
		}
		a.state = agree;
		a.device = req.device();
		a.c2dmId = req.c2dmId();
		if ("DISAGREE".equals(agree))
			a.linked = false;
		return true;
	}

	private synchronized String certusState(String id) {
		CertusAgreement a = id == null ? null : mCertus.get(id.trim().toLowerCase());
		if (a == null)
			return "CANF";
		return "AGREE".equals(a.state) ? "CTUA" : "CTUD";
	}

	/* ---------------- plumbing ---------------- */

	private Properties properties(String name) {
		Properties p = new Properties();
		File f = new File(mDataDir, name);
		if (f.isFile()) {
			try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
				p.load(r);
			} catch (IOException e) {
				throw new IllegalStateException("cannot read " + f, e);
			}
		}
		return p;
	}

	/** The data file's lines without comments and blanks; none when it is missing. */
	private List<String> lines(String name) throws IOException {
		List<String> out = new ArrayList<String>();
		File f = new File(mDataDir, name);
		if (!f.isFile())
			return out;
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#"))
				out.add(line);
		}
		return out;
	}

	private static String nonEmpty(String s) {
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}

	private static void parseForm(String form, Req req) throws IOException {
		for (String pair : form.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			List<String> list = req.params.get(k);
			if (list == null)
				req.params.put(k, list = new ArrayList<String>());
			list.add(v);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** The answer document: SRS and the short tags, no whitespace between tags. */
	private static final class Xml {
		private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SRS>");

		Xml open(String tag) {
			sb.append('<').append(tag).append('>');
			return this;
		}

		Xml close(String tag) {
			sb.append("</").append(tag).append('>');
			return this;
		}

		Xml text(String s) {
			sb.append(escape(s));
			return this;
		}

		/** An element with text; left out when the value is null. */
		Xml leaf(String tag, String value) {
			if (value != null)
				open(tag).text(value).close(tag);
			return this;
		}

		Xml ok(boolean ok) {
			return leaf("TMSG", ok ? "TMOK" : "TMFA");
		}

		byte[] done() {
			return sb.append("</SRS>").toString().getBytes(StandardCharsets.UTF_8);
		}

		private static String escape(String s) {
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
	}
}
