/*
 * Stand-in for the phone's own system (its activity manager and alarm service), on Robolectric.
 * Robolectric records what the app asks of the system but does not carry it out: this runs the
 * services the app starts, opens the screens it starts and fires its alarms, as the phone would.
 * It creates none of the app's classes by name: each comes from the intent the app sent.
 * boot() gives the phone what every phone has and Robolectric lacks: a home app and the media store.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Telephony;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

public final class PhoneHost {

	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static final Map<String, Integer> lastStartIds = new HashMap<>();
	private static final List<Activity> activities = new ArrayList<>();
	private static int startId = 0;
	private static Application owner;

	private PhoneHost() {}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs each service that the app has started since the last call; returns how many. A service
	 * that has stopped itself (stopSelf(), or stopSelf(id) with its last start id) is destroyed
	 * first, as the phone destroys it.
	 */
	@SuppressWarnings("unchecked")
	public static int runStartedServices() {
		forgetEarlierApp();
		destroyStoppedServices();
		int n = 0;
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> c = services.get(name);
			if (c != null && shadowOf(c.get()).isStoppedBySelf()) {
				services.remove(name);
				c = null;
			}
			try {
				if (c == null) {
					c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
					services.put(name, c);
				}
				c.withIntent(intent).startCommand(0, ++startId);
				lastStartIds.put(name, startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("no service " + name, e);
			}
			n++;
		}
		return n;
	}

	private static void destroyStoppedServices() {
		for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
			ShadowService s = shadowOf(e.getValue().get());
			Integer last = lastStartIds.get(e.getKey());
			if (s.isStoppedBySelf() && (s.getStopSelfId() == 0 || last == null || s.getStopSelfId() == last)) {
				services.remove(e.getKey());
				e.getValue().destroy();
			}
		}
	}

	/** Each test has its own app: the services and screens of an earlier one are not this one's. */
	private static void forgetEarlierApp() {
		if (owner != app()) {
			services.clear();
			lastStartIds.clear();
			activities.clear();
			owner = app();
		}
	}

	/** Opens each screen that the app has started since the last call; returns the last one. */
	@SuppressWarnings("unchecked")
	public static Activity openStartedActivities() {
		forgetEarlierApp();
		Activity last = null;
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
			if (intent.getComponent() == null) {
				intent.setComponent(intent.resolveActivity(app().getPackageManager()));
				if (intent.getComponent() == null) continue;
			}
			try {
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
				last = c.get();
				activities.add(last);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("no activity " + intent.getComponent(), e);
			}
		}
		return last;
	}

	/** Fires the app's alarms that are due by the given time (wall clock, ms); returns how many. */
	public static int fireAlarmsDueBy(long time) {
		ShadowAlarmManager am = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		int n = 0;
		for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(am.getScheduledAlarms())) {
			if (a.triggerAtTime <= time) {
				am.fireAlarm(a);
				n++;
			}
		}
		return n;
	}

	/** The phone's home app, a system app, until another takes its place (setHome). */
	public static final String LAUNCHER = "com.android.launcher";

	/** The phone's own part of its start: its home app (LAUNCHER) and its media store, with its scanner. */
	public static void boot(Context context) {
		setHome(context, LAUNCHER);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scan.addDataScheme("file");
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				ContentValues file = new ContentValues();
				file.put(MediaStore.MediaColumns.DATA, intent.getData().getPath());
				c.getContentResolver().insert(MediaStore.Files.getContentUri("external"), file);
			}
		}, scan, Context.RECEIVER_EXPORTED);
	}

	/**
	 * Makes pkg's activity pkg.Home the phone's home screen (ACTION_MAIN, CATEGORY_HOME) in place
	 * of the one before, installing pkg as a system app when the phone does not have it.
	 */
	public static void setHome(Context context, String pkg) {
		PackageManager pm = context.getPackageManager();
		ShadowPackageManager spm = shadowOf(pm);
		for (ResolveInfo ri : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0))
			spm.clearIntentFilterForActivity(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
		try {
			pm.getPackageInfo(pkg, 0);
		} catch (PackageManager.NameNotFoundException e) {
			PackageInfo pi = new PackageInfo();
			pi.packageName = pkg;
			pi.applicationInfo = new ApplicationInfo();
			pi.applicationInfo.packageName = pkg;
			pi.applicationInfo.sourceDir = "/system/app/" + pkg + ".apk";
			pi.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_INSTALLED;
			spm.installPackage(pi);
		}
		ComponentName home = new ComponentName(pkg, pkg + ".Home");
		spm.addActivityIfNotPresent(home);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_HOME);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		spm.addIntentFilterForActivity(home, f);
	}

	/** The phone's media store: the _data paths of the files its scanner was asked to scan. */
	public static final class MediaStoreProvider extends ContentProvider {
		private final Set<String> mPaths = ConcurrentHashMap.newKeySet();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			mPaths.add(values.getAsString(MediaStore.MediaColumns.DATA));
			return uri;
		}

		/** Removes the entry that "_data=?" names: 1 row, or 0 when the store does not hold it. */
		@Override
		public int delete(Uri uri, String where, String[] args) {
			return (MediaStore.MediaColumns.DATA + "=?").equals(where) && mPaths.remove(args[0]) ? 1 : 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	/** The phone's Wi-Fi is on and connected, as on a phone at home. */
	public static void connectWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
	}

	/** The phone's radio receives an SMS: its SMS_RECEIVED broadcast of one SMS-DELIVER PDU (UCS-2 text). */
	public static void receiveSms(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0);							// no SMSC
		pdu.write(0x04);						// SMS-DELIVER
		pdu.write(from.length());
		pdu.write(0x81);
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
		pdu.write(0);							// PID
		pdu.write(0x08);						// UCS-2
		for (int b : new int[] { 0x42, 0x60, 0x81, 0x21, 0x43, 0x00, 0x23 })
			pdu.write(b);						// time stamp
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(text.length);
		pdu.write(text, 0, text.length);
		app().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp"));
	}

	/** Lets the app's main thread and its started services run until the condition holds. */
	public static boolean await(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Lets the app run for the given time, with no condition. */
	public static void settle(long ms) {
		await(() -> false, ms);
	}
}
