/*
 * Stand-in for the phone's root shell behind the privileged service's EXEC command (pm, file
 * commands, reboot); part of DeviceService.
 */
package stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.apache.commons.io.FileUtils;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the phone's privileged service (DeviceService): the root shell behind
 * "EXEC:". It runs one command line with an optional "<timeout>:" prefix, sh quoting and a "> file"
 * or ">> file" redirection, which gets both the output and the error messages, as the phone's
 * service writes them. The commands are done here, on this machine's files, never by a host shell:
 * pm install/uninstall/clear on the PackageManager of the app's host (Robolectric; an install brings
 * the activities that the APK's manifest declares, an uninstall takes them away), ls, rm, mv, cp,
 * cat, mkdir, ln, chmod, df, echo; kill only answers, since the phone's processes are not here;
 * reboot is recorded by DeviceService.
 */
final class DeviceShell {
	/** The phone's mount points that df reports, when they exist here. */
	private static final String[] MOUNTS = { "/system", "/data", "/cache", "/storage/sdcard0", "/storage/sdcard1" };
	static final String APP_INSTALL_DIR = "/data/app";

	private final DeviceService mService;
	/** The system packages an update replaced, restored when the update is uninstalled. */
	private final Map<String, PackageInfo> mSystemOriginals = new HashMap<String, PackageInfo>();

	DeviceShell(DeviceService service) {
		mService = service;
	}

	/** Runs one command line; returns its exit status. */
	int run(String line) {
		line = line.trim();
		int colon = line.indexOf(':');
		if (colon > 0 && line.substring(0, colon).matches("\\d+")) {
			line = line.substring(colon + 1).trim();
		}
		List<String> words = new ArrayList<String>();
		String redirect = null;
		boolean append = false;
		try {
			List<Object> tokens = tokenize(line);
			for (int i = 0; i < tokens.size(); i++) {
				Object t = tokens.get(i);
				if (t == Op.OUT || t == Op.APPEND) {
					if (i + 1 >= tokens.size() || !(tokens.get(i + 1) instanceof String)) {
						throw new IllegalArgumentException("syntax error: no file after >");
					}
					redirect = (String) tokens.get(++i);
					append = (t == Op.APPEND);
				} else if (t instanceof String) {
					words.add((String) t);
				}
			}
		} catch (IllegalArgumentException e) {
			mService.log("sh: " + e.getMessage());
			return 2;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int status = words.isEmpty() ? 0 : dispatch(words, out);

		if (redirect != null) {
			File target = resolve(redirect);
			try (OutputStream os = new FileOutputStream(target, append)) {
				out.writeTo(os);
			} catch (IOException e) {
				mService.log("sh: can't create " + redirect + ": " + e.getMessage());
				return 1;
			}
		} else if (out.size() > 0) {
			mService.log(new String(out.toByteArray(), StandardCharsets.UTF_8).trim());
		}
		return status;
	}

	private enum Op { OUT, APPEND }

	/** Words with sh quoting removed, and Op for an unquoted > or >>; "2>&1" is dropped. */
	private static List<Object> tokenize(String s) {
		List<Object> out = new ArrayList<Object>();
		StringBuilder cur = new StringBuilder();
		boolean inWord = false;
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '\'') {
				int end = s.indexOf('\'', i + 1);
				if (end < 0) {
					throw new IllegalArgumentException("unterminated quoted string");
				}
				cur.append(s, i + 1, end);
				inWord = true;
				i = end + 1;
			} else if (c == '"') {
				i++;
				while (i < s.length() && s.charAt(i) != '"') {
					if (s.charAt(i) == '\\' && i + 1 < s.length() && "\"\\$`".indexOf(s.charAt(i + 1)) >= 0) {
						i++;
					}
					cur.append(s.charAt(i++));
				}
				if (i >= s.length()) {
					throw new IllegalArgumentException("unterminated quoted string");
				}
				inWord = true;
				i++;
			} else if (c == '\\' && i + 1 < s.length()) {
				cur.append(s.charAt(i + 1));
				inWord = true;
				i += 2;
			} else if (Character.isWhitespace(c)) {
				if (inWord) {
					out.add(cur.toString());
					cur.setLength(0);
					inWord = false;
				}
				i++;
			} else if (c == '>') {
				if (inWord && cur.toString().equals("2") && s.startsWith(">&1", i)) {
					cur.setLength(0);
					inWord = false;
					i += 3;
					continue;
				}
				if (inWord) {
					out.add(cur.toString());
					cur.setLength(0);
					inWord = false;
				}
				if (s.startsWith(">>", i)) {
					out.add(Op.APPEND);
					i += 2;
				} else {
					out.add(Op.OUT);
					i++;
				}
			} else {
				cur.append(c);
				inWord = true;
				i++;
			}
		}
		if (inWord) {
			out.add(cur.toString());
		}
		return out;
	}

	static File resolve(String path) {
		return new File(path.startsWith("/") ? path : "/" + path);
	}

	private static void print(ByteArrayOutputStream out, String line) {
		byte[] b = (line + "\n").getBytes(StandardCharsets.UTF_8);
		out.write(b, 0, b.length);
	}

	private int dispatch(List<String> w, ByteArrayOutputStream out) {
		String cmd = w.get(0);
		List<String> args = w.subList(1, w.size());
		List<String> opts = new ArrayList<String>();
		List<String> ops = new ArrayList<String>();
		for (String a : args) {
			if (a.startsWith("-") && a.length() > 1 && ops.isEmpty()) {
				opts.add(a);
			} else {
				ops.add(a);
			}
		}
		try {
			switch (cmd) {
			case "pm":
				return pm(args, out);
			case "reboot":
				mService.recordReboot(args.isEmpty() ? "" : args.get(0));
				return 0;
			case "ls":
				return ls(ops, out);
			case "rm":
				return rm(ops, has(opts, 'r') || has(opts, 'R'), has(opts, 'f'), out);
			case "mv":
			case "cp":
				return moveOrCopy(cmd, ops, cmd.equals("mv") || has(opts, 'r') || has(opts, 'R'), out);
			case "cat":
				return cat(ops, out);
			case "mkdir":
				return mkdir(ops, has(opts, 'p'), out);
			case "ln":
				return ln(ops, has(opts, 's'), out);
			case "chmod":
				return chmod(ops, out);
			case "df":
				return df(out);
			case "echo":
				print(out, String.join(" ", args));
				return 0;
			case "kill":
				for (String pid : ops) {
					print(out, "kill: " + pid + ": No such process");
				}
				return 1;
			default:
				print(out, "sh: " + cmd + ": not found");
				return 127;
			}
		} catch (IOException e) {
			print(out, cmd + ": " + e.getMessage());
			return 1;
		}
	}

	private static boolean has(List<String> opts, char flag) {
		for (String o : opts) {
			if (!o.startsWith("--") && o.indexOf(flag) > 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean exists(File f) {
		return Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS);
	}

	private int ls(List<String> paths, ByteArrayOutputStream out) {
		if (paths.isEmpty()) {
			paths = Arrays.asList("/");
		}
		int status = 0;
		for (String p : paths) {
			File f = resolve(p);
			if (!f.exists()) {
				print(out, "ls: " + p + ": No such file or directory");
				status = 1;
			} else if (f.isDirectory()) {
				String[] names = f.list();
				if (names == null) {
					print(out, "ls: " + p + ": Permission denied");
					status = 1;
					continue;
				}
				Arrays.sort(names);
				if (paths.size() > 1) {
					print(out, p + ":");
				}
				for (String n : names) {
					print(out, n);
				}
			} else {
				print(out, p);
			}
		}
		return status;
	}

	private int rm(List<String> paths, boolean recursive, boolean force, ByteArrayOutputStream out) throws IOException {
		int status = 0;
		for (String p : paths) {
			File f = resolve(p);
			Path path = f.toPath();
			if (!exists(f)) {
				if (!force) {
					print(out, "rm: " + p + ": No such file or directory");
					status = 1;
				}
			} else if (Files.isSymbolicLink(path) || !f.isDirectory()) {
				Files.delete(path);
			} else if (!recursive) {
				print(out, "rm: " + p + ": is a directory");
				status = 1;
			} else {
				FileUtils.deleteDirectory(f);
			}
		}
		return status;
	}

	private int moveOrCopy(String cmd, List<String> ops, boolean dirs, ByteArrayOutputStream out) throws IOException {
		if (ops.size() < 2) {
			print(out, "usage: " + cmd + " SOURCE... DEST");
			return 1;
		}
		File dest = resolve(ops.get(ops.size() - 1));
		int status = 0;
		for (String s : ops.subList(0, ops.size() - 1)) {
			File src = resolve(s);
			if (!exists(src)) {
				print(out, cmd + ": " + s + ": No such file or directory");
				status = 1;
				continue;
			}
			File target = dest.isDirectory() ? new File(dest, src.getName()) : dest;
			if (cmd.equals("mv")) {
				Files.move(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else if (src.isDirectory()) {
				if (!dirs) {
					print(out, "cp: " + s + ": is a directory");
					status = 1;
					continue;
				}
				FileUtils.copyDirectory(src, target);
			} else {
				Files.copy(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return status;
	}

	private int cat(List<String> paths, ByteArrayOutputStream out) throws IOException {
		int status = 0;
		for (String p : paths) {
			File f = resolve(p);
			if (!f.isFile()) {
				print(out, "cat: " + p + ": " + (f.exists() ? "Is a directory" : "No such file or directory"));
				status = 1;
			} else {
				Files.copy(f.toPath(), out);
			}
		}
		return status;
	}

	private int mkdir(List<String> paths, boolean parents, ByteArrayOutputStream out) {
		int status = 0;
		for (String p : paths) {
			File f = resolve(p);
			boolean ok = parents ? (f.isDirectory() || f.mkdirs()) : f.mkdir();
			if (!ok) {
				print(out, "mkdir: '" + p + "': " + (f.exists() ? "File exists" : "No such file or directory"));
				status = 1;
			}
		}
		return status;
	}

	private int ln(List<String> ops, boolean symbolic, ByteArrayOutputStream out) throws IOException {
		if (ops.size() != 2) {
			print(out, "usage: ln [-s] TARGET LINK");
			return 1;
		}
		File link = resolve(ops.get(1));
		if (exists(link)) {
			print(out, "ln: " + ops.get(1) + ": File exists");
			return 1;
		}
		if (symbolic) {
			Files.createSymbolicLink(link.toPath(), Paths.get(ops.get(0)));
		} else {
			Files.createLink(link.toPath(), resolve(ops.get(0)).toPath());
		}
		return 0;
	}

	private int chmod(List<String> ops, ByteArrayOutputStream out) {
		int status = 0;
		for (String p : ops.subList(Math.min(1, ops.size()), ops.size())) {
			if (!resolve(p).exists()) {
				print(out, "chmod: " + p + ": No such file or directory");
				status = 1;
			}
		}
		return status;
	}

	private int df(ByteArrayOutputStream out) {
		print(out, "Filesystem               Size     Used     Free   Blksize");
		for (String m : MOUNTS) {
			File f = new File(m);
			if (!f.isDirectory()) {
				continue;
			}
			long size = f.getTotalSpace() >> 20;
			long free = f.getUsableSpace() >> 20;
			print(out, String.format("%-20s %7dM %7dM %7dM   4096", m, size, size - free, free));
		}
		return 0;
	}

	// ---- pm, on the package manager of the app's host ----

	private int pm(List<String> args, ByteArrayOutputStream out) throws IOException {
		if (args.isEmpty()) {
			print(out, "usage: pm install [-r] [-d] [-s|-f] PATH | pm uninstall [-k] PACKAGE | pm clear PACKAGE");
			return 1;
		}
		List<String> opts = new ArrayList<String>();
		String operand = null;
		for (String a : args.subList(1, args.size())) {
			if (a.startsWith("-") && operand == null) {
				opts.add(a);
			} else if (operand == null) {
				operand = a;
			}
		}
		if (operand == null) {
			print(out, "Error: no " + ("install".equals(args.get(0)) ? "package file" : "package") + " specified");
			return 1;
		}
		synchronized (mService) {
			switch (args.get(0)) {
			case "install":
				return install(operand, opts.contains("-r"), opts.contains("-d"), opts.contains("-s"), out);
			case "uninstall":
				return uninstall(operand, opts.contains("-k"), out);
			case "clear":
				return clear(operand, out);
			default:
				print(out, "Error: unknown command '" + args.get(0) + "'");
				return 1;
			}
		}
	}

	private PackageManager packageManager() {
		return mService.getContext().getPackageManager();
	}

	private PackageInfo installed(String pkg) {
		try {
			return packageManager().getPackageInfo(pkg, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private int install(String path, boolean replace, boolean downgrade, boolean external, ByteArrayOutputStream out)
			throws IOException {
		File apk = resolve(path);
		print(out, "\tpkg: " + path);
		if (!apk.isFile()) {
			print(out, "Failure [INSTALL_FAILED_INVALID_URI]");
			return 1;
		}
		DeviceApk info = DeviceApk.read(apk);
		PackageInfo parsed = null;
		try {
			parsed = packageManager().getPackageArchiveInfo(apk.getPath(), 0);
		} catch (Throwable t) {
			parsed = null;
		}
		String pkg;
		long versionCode;
		String versionName;
		String label = null;
		if (parsed != null && parsed.packageName != null) {
			pkg = parsed.packageName;
			versionCode = parsed.getLongVersionCode();
			versionName = parsed.versionName;
		} else {
			if (info == null) {
				print(out, "Failure [INSTALL_FAILED_INVALID_APK]");
				return 1;
			}
			pkg = info.packageName;
			versionCode = info.versionCode;
			versionName = info.versionName;
			label = info.label;
			parsed = null;
		}

		PackageInfo old = installed(pkg);
		if (old != null && !replace) {
			print(out, "Failure [INSTALL_FAILED_ALREADY_EXISTS]");
			return 1;
		}
		if (old != null && versionCode < old.getLongVersionCode() && !downgrade) {
			print(out, "Failure [INSTALL_FAILED_VERSION_DOWNGRADE]");
			return 1;
		}

		// The package manager keeps its own copy, as the phone does under /data/app.
		File dir = new File(APP_INSTALL_DIR);
		dir.mkdirs();
		String oldSource = (old != null && old.applicationInfo != null) ? old.applicationInfo.sourceDir : null;
		File target = new File(dir, pkg + "-1.apk");
		if (target.getPath().equals(oldSource)) {
			target = new File(dir, pkg + "-2.apk");
		}
		Files.copy(apk.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		if (oldSource != null && oldSource.startsWith(APP_INSTALL_DIR + "/")) {
			new File(oldSource).delete();
		}

		long now = System.currentTimeMillis();
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.setLongVersionCode(versionCode);
		pi.versionName = versionName;
		pi.firstInstallTime = (old != null) ? old.firstInstallTime : now;
		pi.lastUpdateTime = now;
		ApplicationInfo ai = (parsed != null && parsed.applicationInfo != null) ? parsed.applicationInfo : new ApplicationInfo();
		ai.packageName = pkg;
		ai.sourceDir = target.getPath();
		ai.publicSourceDir = target.getPath();
		ai.enabled = true;
		ai.flags |= ApplicationInfo.FLAG_INSTALLED | ApplicationInfo.FLAG_HAS_CODE;
		if (label != null) {
			ai.nonLocalizedLabel = label;
		}
		if (external) {
			ai.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		}
		if (old != null && old.applicationInfo != null) {
			ai.dataDir = old.applicationInfo.dataDir;
			if ((old.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				ai.flags |= ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
				if ((old.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
					mSystemOriginals.put(pkg, old);
				}
			}
		}
		// The package manager gives each new package its data folder, as the phone does.
		if (ai.dataDir == null) {
			ai.dataDir = "/data/data/" + pkg;
		}
		new File(ai.dataDir).mkdirs();
		pi.applicationInfo = ai;
		ShadowPackageManager spm = Shadows.shadowOf(packageManager());
		spm.installPackage(pi);
		// its activities, and the launcher's entry of those that the manifest gives a MAIN/LAUNCHER filter
		for (String name : (info != null) ? info.activities : new ArrayList<String>()) {
			ComponentName c = new ComponentName(pkg, name);
			spm.addActivityIfNotPresent(c);
			if (info.launcherActivities.contains(name)) {
				IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
				f.addCategory(Intent.CATEGORY_LAUNCHER);
				spm.addIntentFilterForActivity(c, f);
			}
		}

		if (old != null) {
			broadcast(Intent.ACTION_PACKAGE_REMOVED, pkg, true, false);
			broadcast(Intent.ACTION_PACKAGE_ADDED, pkg, true, false);
			broadcast(Intent.ACTION_PACKAGE_REPLACED, pkg, true, false);
		} else {
			broadcast(Intent.ACTION_PACKAGE_ADDED, pkg, false, false);
		}
		mService.log("installed " + pkg + " " + versionName + " (" + versionCode + ")");
		print(out, "Success");
		return 0;
	}

	private int uninstall(String pkg, boolean keepData, ByteArrayOutputStream out) throws IOException {
		PackageInfo old = installed(pkg);
		if (old == null || old.applicationInfo == null) {
			print(out, "Failure [DELETE_FAILED_INTERNAL_ERROR]");
			return 1;
		}
		ApplicationInfo ai = old.applicationInfo;
		boolean system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		boolean updated = (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
		if (system && !updated) {
			print(out, "Failure [DELETE_FAILED_INTERNAL_ERROR]");
			return 1;
		}
		ShadowPackageManager spm = Shadows.shadowOf(packageManager());
		if (ai.sourceDir != null && ai.sourceDir.startsWith(APP_INSTALL_DIR + "/")) {
			new File(ai.sourceDir).delete();
		}
		PackageInfo original = mSystemOriginals.remove(pkg);
		if (system && original != null) {
			// Removing an update of a system app brings back the system version.
			spm.installPackage(original);
			broadcast(Intent.ACTION_PACKAGE_REMOVED, pkg, true, false);
			broadcast(Intent.ACTION_PACKAGE_ADDED, pkg, true, false);
			broadcast(Intent.ACTION_PACKAGE_REPLACED, pkg, true, false);
		} else {
			ActivityInfo[] activities = spm.getInternalMutablePackageInfo(pkg).activities;
			for (ActivityInfo a : (activities != null) ? activities : new ActivityInfo[0]) {
				spm.removeActivity(new ComponentName(pkg, a.name));
			}
			spm.removePackage(pkg);
			if (!keepData && ai.dataDir != null) {
				FileUtils.deleteQuietly(new File(ai.dataDir));
			}
			broadcast(Intent.ACTION_PACKAGE_REMOVED, pkg, false, !keepData);
		}
		mService.log("uninstalled " + pkg);
		print(out, "Success");
		return 0;
	}

	private int clear(String pkg, ByteArrayOutputStream out) throws IOException {
		PackageInfo pi = installed(pkg);
		if (pi == null || pi.applicationInfo == null) {
			print(out, "Failed");
			return 1;
		}
		String dataDir = pi.applicationInfo.dataDir;
		if (dataDir != null && new File(dataDir).isDirectory()) {
			FileUtils.cleanDirectory(new File(dataDir));
		}
		mService.log("cleared data of " + pkg);
		print(out, "Success");
		return 0;
	}

	/** The broadcasts the phone's package manager sends on a package change. */
	private void broadcast(String action, String pkg, boolean replacing, boolean dataRemoved) {
		Intent intent = new Intent(action, Uri.fromParts("package", pkg, null));
		intent.putExtra(Intent.EXTRA_REPLACING, replacing);
		if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			intent.putExtra(Intent.EXTRA_DATA_REMOVED, dataRemoved);
		}
		Context context = mService.getContext();
		context.sendBroadcast(intent);
		// Robolectric registers the app's manifest receivers with their actions only, without
		// their data schemes, so a package: broadcast misses them there; the phone's system
		// delivers it to each receiver whose declared filter takes it.
		for (ResolveInfo declared : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			for (ShadowApplication.Wrapper w : Shadows.shadowOf((Application) context).getRegisteredReceivers()) {
				if (w.broadcastReceiver.getClass().getName().equals(declared.activityInfo.name)
						&& w.intentFilter.countDataSchemes() == 0) {
					new Handler(Looper.getMainLooper()).post(() -> w.broadcastReceiver.onReceive(w.context, intent));
				}
			}
		}
	}
}
