/*
 * Stand-in for the store server's package catalog (part of the StoreServer stand-in of the app's
 * store and update server). It reads stubs/data/store/catalog: one folder a package, its
 * AndroidManifest.xml (package, versions, label) or package.properties (the firmware, which is no
 * APK), its listing in package.properties (category, description, date, ...), its icon and its
 * package file, whose size, MD5 and unpacked size it computes.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

final class StoreCatalog {

	/** Listing categories of package.properties. */
	static final String CAT_APP = "app";
	static final String CAT_DATA = "data";
	static final String CAT_FIRMWARE = "firmware";
	/** The store app itself: detail, icon and download only, never in a list. */
	static final String CAT_STATION = "station";

	static final class Entry {
		String id;				// the server package id (SPKI): the folder name
		String pkg;
		String name;
		String versionCode;
		String versionName;
		String description;
		String category;
		String date;
		int dataInit;
		boolean rate;
		File file;
		File icon;
		long size;
		long unzipSize;
		String md5;

		/** The version code's number: an emergency build's "330e" is 330. */
		long code() {
			try {
				return Long.parseLong(versionCode.trim().replaceFirst("^(\\d+)\\D.*$", "$1"));
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	private final List<Entry> mEntries = new ArrayList<Entry>();
	private final List<String> mSkipped = new ArrayList<String>();

	/**
	 * @param catalogDir the catalog folder
	 * @param apkDir where the build put the APKs that aapt made from the manifests
	 *               (<folder>.apk); a folder may also hold its package file itself
	 */
	StoreCatalog(File catalogDir, File apkDir) throws IOException {
		File[] dirs = catalogDir.listFiles();
		if (dirs == null)
			throw new IOException("no catalog folder " + catalogDir);
		Arrays.sort(dirs);
		for (File dir : dirs) {
			if (!dir.isDirectory())
				continue;
			Entry e = load(dir, apkDir);
			if (e != null)
				mEntries.add(e);
		}
	}

	private Entry load(File dir, File apkDir) throws IOException {
		Properties p = new Properties();
		File listing = new File(dir, "package.properties");
		if (listing.isFile()) {
			try (Reader r = new InputStreamReader(new FileInputStream(listing), StandardCharsets.UTF_8)) {
				p.load(r);
			}
		}
		Entry e = new Entry();
		e.id = dir.getName();
		File manifest = new File(dir, "AndroidManifest.xml");
		if (manifest.isFile()) {
			try {
				Element m = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).getDocumentElement();
				e.pkg = m.getAttribute("package");
				e.versionCode = m.getAttribute("android:versionCode");
				e.versionName = m.getAttribute("android:versionName");
				Element app = (Element) m.getElementsByTagName("application").item(0);
				if (app != null)
					e.name = app.getAttribute("android:label");
			} catch (Exception ex) {
				throw new IOException("bad manifest " + manifest, ex);
			}
		}
		e.pkg = p.getProperty("package", e.pkg);
		e.name = p.getProperty("name", e.name);
		e.versionCode = p.getProperty("versionCode", e.versionCode);
		e.versionName = p.getProperty("versionName", e.versionName);
		e.description = p.getProperty("description", "");
		e.category = p.getProperty("category", CAT_APP);
		e.dataInit = Integer.parseInt(p.getProperty("dataInit", "0").trim());
		e.rate = Boolean.parseBoolean(p.getProperty("rate", "false").trim());
		if (e.pkg == null || e.versionCode == null || e.versionName == null)
			throw new IOException("catalog entry " + dir + " lacks package or version");

		String fileName = p.getProperty("file");
		e.file = fileName != null ? new File(dir, fileName) : new File(dir, e.id + ".apk");
		if (!e.file.isFile() && fileName == null && apkDir != null)
			e.file = new File(apkDir, e.id + ".apk");
		if (!e.file.isFile()) {
			mSkipped.add(e.id + " (no package file " + e.file + ")");
			return null;
		}
		String iconName = p.getProperty("icon");
		e.icon = iconName != null ? new File(dir, iconName) : new File(dir, "res/drawable/icon.png");
		if (!e.icon.isFile())
			e.icon = null;
		e.size = e.file.length();
		e.md5 = md5(e.file);
		e.unzipSize = unzipSize(e.file);
		e.date = p.getProperty("date", new SimpleDateFormat("yyyyMMdd").format(new Date(e.file.lastModified())));
		return e;
	}

	static String md5(File f) throws IOException {
		try (InputStream in = new FileInputStream(f)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				md.update(buf, 0, n);
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException ex) {
			throw new IOException(ex);
		}
	}

	/** The sum of the archive's unpacked entries; the file size when it is no archive. */
	static long unzipSize(File f) {
		try (ZipFile z = new ZipFile(f)) {
			long total = 0;
			for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements();) {
				long s = en.nextElement().getSize();
				if (s > 0)
					total += s;
			}
			return total;
		} catch (IOException ex) {
			return f.length();
		}
	}

	List<Entry> entries() {
		return Collections.unmodifiableList(mEntries);
	}

	/** Folders left out because their package file is missing (the APKs not built). */
	List<String> skipped() {
		return Collections.unmodifiableList(mSkipped);
	}

	/** All versions of the package, highest version code first. */
	List<Entry> versions(String pkg) {
		List<Entry> list = new ArrayList<Entry>();
		for (Entry e : mEntries)
			if (e.pkg.equals(pkg))
				list.add(e);
		Collections.sort(list, new Comparator<Entry>() {
			@Override
			public int compare(Entry a, Entry b) {
				return Long.compare(b.code(), a.code());
			}
		});
		return list;
	}

	Entry latest(String pkg) {
		List<Entry> list = versions(pkg);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The package version a request names: by server id, else by package and version code, else the latest. */
	Entry find(String id, String pkg, String versionCode) {
		if (id != null) {
			for (Entry e : mEntries)
				if (e.id.equals(id) && (pkg == null || e.pkg.equals(pkg)))
					return e;
		}
		if (pkg == null)
			return null;
		if (versionCode != null) {
			for (Entry e : versions(pkg))
				if (e.versionCode.equals(versionCode.trim()))
					return e;
		}
		return latest(pkg);
	}

	/** Latest version of every package, in catalog order. */
	List<Entry> latestOfEach() {
		List<Entry> list = new ArrayList<Entry>();
		for (Entry e : mEntries)
			if (latest(e.pkg) == e)
				list.add(e);
		return list;
	}
}
