/*
 * Stand-in for the phone package manager's APK parser (package name, version and activities of an
 * APK), for DeviceService's pm install.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Part of the stand-in for the phone's privileged service (DeviceService): reads package name,
 * version code, version name, a plain label and the activities (with those that have a
 * MAIN/LAUNCHER filter) from the binary AndroidManifest.xml of an APK, for "pm install" when
 * PackageManager.getPackageArchiveInfo cannot parse it under Robolectric.
 */
final class DeviceApk {
	private static final int ATTR_LABEL = 0x01010001;
	private static final int ATTR_NAME = 0x01010003;
	private static final int ATTR_VERSION_CODE = 0x0101021b;
	private static final int ATTR_VERSION_NAME = 0x0101021c;

	String packageName;
	long versionCode;
	String versionName;
	String label;
	/** The declared activities' class names, and those of them that a launcher lists. */
	final List<String> activities = new ArrayList<String>();
	final Set<String> launcherActivities = new HashSet<String>();
	private boolean mMain, mLauncher;

	private DeviceApk() {
	}

	/** Returns null when the file is no APK or its manifest has no package name. */
	static DeviceApk read(File apk) {
		try (ZipFile zip = new ZipFile(apk)) {
			ZipEntry e = zip.getEntry("AndroidManifest.xml");
			if (e == null) {
				return null;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (InputStream in = zip.getInputStream(e)) {
				in.transferTo(bos);
			}
			DeviceApk info = new DeviceApk();
			info.parse(ByteBuffer.wrap(bos.toByteArray()).order(ByteOrder.LITTLE_ENDIAN));
			return (info.packageName == null || info.packageName.isEmpty()) ? null : info;
		} catch (IOException | RuntimeException ex) {
			return null;
		}
	}

	private void parse(ByteBuffer b) {
		if (b.getShort(0) != 0x0003) {
			return;
		}
		String[] strings = new String[0];
		int[] resIds = new int[0];
		int pos = b.getShort(2) & 0xffff;
		while (pos + 8 <= b.limit()) {
			int type = b.getShort(pos) & 0xffff;
			int size = b.getInt(pos + 4);
			if (size <= 0) {
				break;
			}
			if (type == 0x0001) {
				strings = readStrings(b, pos);
			} else if (type == 0x0180) {
				int n = (size - 8) / 4;
				resIds = new int[n];
				for (int i = 0; i < n; i++) {
					resIds[i] = b.getInt(pos + 8 + i * 4);
				}
			} else if (type == 0x0102) {
				int ext = pos + 16;
				String name = str(strings, b.getInt(ext + 4));
				int attrStart = b.getShort(ext + 8) & 0xffff;
				int attrSize = b.getShort(ext + 10) & 0xffff;
				int attrCount = b.getShort(ext + 12) & 0xffff;
				boolean manifest = "manifest".equals(name);
				boolean application = "application".equals(name);
				boolean named = "activity".equals(name) || "action".equals(name) || "category".equals(name);
				if ("intent-filter".equals(name)) {
					mMain = mLauncher = false;
				}
				for (int i = 0; i < attrCount && (manifest || application || named); i++) {
					int a = ext + attrStart + i * attrSize;
					int nameIdx = b.getInt(a + 4);
					String attr = str(strings, nameIdx);
					int resId = (nameIdx >= 0 && nameIdx < resIds.length) ? resIds[nameIdx] : 0;
					int raw = b.getInt(a + 8);
					int dataType = b.get(a + 15) & 0xff;
					int data = b.getInt(a + 16);
					String sval = (raw != -1) ? str(strings, raw) : (dataType == 0x03 ? str(strings, data) : null);
					if (manifest && "package".equals(attr)) {
						packageName = sval;
					} else if (manifest && (resId == ATTR_VERSION_CODE || "versionCode".equals(attr))) {
						versionCode = (dataType >= 0x10 && dataType <= 0x1f) ? (data & 0xffffffffL)
								: Long.parseLong(String.valueOf(sval).trim());
					} else if (manifest && (resId == ATTR_VERSION_NAME || "versionName".equals(attr))) {
						versionName = sval;
					} else if (application && (resId == ATTR_LABEL || "label".equals(attr))) {
						label = sval;
					} else if (named && (resId == ATTR_NAME || "name".equals(attr))) {
						declare(name, sval);
					}
				}
			} else if (type == 0x0103 && "intent-filter".equals(str(strings, b.getInt(pos + 20))) && mMain && mLauncher) {
				launcherActivities.add(activities.get(activities.size() - 1));
			}
			pos += size;
		}
	}

	/** An activity (its name made whole, as the package manager does), or an action or category of its filter. */
	private void declare(String tag, String value) {
		if ("activity".equals(tag)) {
			activities.add(value.startsWith(".") ? packageName + value : value.contains(".") ? value : packageName + "." + value);
		} else if ("action".equals(tag)) {
			mMain |= "android.intent.action.MAIN".equals(value);
		} else {
			mLauncher |= "android.intent.category.LAUNCHER".equals(value);
		}
	}

	private static String str(String[] strings, int idx) {
		return (idx >= 0 && idx < strings.length) ? strings[idx] : null;
	}

	private static String[] readStrings(ByteBuffer b, int chunk) {
		int count = b.getInt(chunk + 8);
		int flags = b.getInt(chunk + 16);
		int stringsStart = b.getInt(chunk + 20);
		boolean utf8 = (flags & 0x100) != 0;
		String[] out = new String[count];
		int headerSize = b.getShort(chunk + 2) & 0xffff;
		for (int i = 0; i < count; i++) {
			int p = chunk + stringsStart + b.getInt(chunk + headerSize + i * 4);
			if (utf8) {
				p += ((b.get(p) & 0x80) != 0) ? 2 : 1;
				int len = b.get(p) & 0xff;
				if ((len & 0x80) != 0) {
					len = ((len & 0x7f) << 8) | (b.get(p + 1) & 0xff);
					p += 2;
				} else {
					p += 1;
				}
				byte[] bytes = new byte[len];
				for (int k = 0; k < len; k++) {
					bytes[k] = b.get(p + k);
				}
				out[i] = new String(bytes, StandardCharsets.UTF_8);
			} else {
				int len = b.getShort(p) & 0xffff;
				if ((len & 0x8000) != 0) {
					len = ((len & 0x7fff) << 16) | (b.getShort(p + 2) & 0xffff);
					p += 4;
				} else {
					p += 2;
				}
				char[] chars = new char[len];
				for (int k = 0; k < len; k++) {
					chars[k] = b.getChar(p + k * 2);
				}
				out[i] = new String(chars);
			}
		}
		return out;
	}
}
