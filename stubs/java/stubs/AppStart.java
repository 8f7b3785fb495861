/*
 * The start: runs the app as a phone starts it, with Robolectric as the host. The store server of
 * stubs/ runs on this machine (in this process, unless station.server already names one) and the
 * setting points the app at it; the phone's privileged service starts with the app. Robolectric
 * creates the application from the manifest; the launcher intent opens the first screen; the
 * app's own background work runs (PhoneHost). It prints what the screen shows, saves a picture of
 * it, accepts the terms if they are asked for, answers "not now" to what it asks next, prints
 * the main menu and ends.
 * Run: mvn -B -ntp -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws IOException {
		StoreServer server = null;
		if (System.getProperty("station.server") == null) {
			server = StoreServer.start(0, new File("stubs/data/store"));
			System.setProperty("station.server", server.getAddress());
		}
		if (System.getProperty("station.device") == null) {
			try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
				System.setProperty("station.device", "127.0.0.1:" + free.getLocalPort());
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		PhoneHost.connectWifi(app);
		DeviceService.start(app);
		PhoneHost.boot(app);
		try {
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			app.startActivity(launch);
			Activity main = PhoneHost.openStartedActivities();
			PhoneHost.settle(3000);
			show(main, "start");
			Dialog terms = ShadowDialog.getLatestDialog();
			if (terms instanceof AlertDialog && terms.isShowing()) {
				System.out.println("== accepting the terms");
				((AlertDialog) terms).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				PhoneHost.settle(5000);
				// Any further question (the self-update, a notice) is answered "not now", once each.
				for (int i = 0; i < 3; i++) {
					Dialog d = ShadowDialog.getLatestDialog();
					if (!(d instanceof AlertDialog) || !d.isShowing()) break;
					show(main, "question-" + (i + 1));
					System.out.println("== answering \"not now\"");
					((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
					PhoneHost.settle(4000);
				}
				show(main, "menu");
			}
		} finally {
			DeviceService.stop();
			if (server != null) server.stop();
		}
	}

	/** Prints the texts of the screen and of the dialog over it, and saves a picture of each. */
	static void show(Activity activity, String name) throws IOException {
		System.out.println("== screen: " + activity.getClass().getSimpleName()
				+ (activity.getTitle() != null ? " \"" + activity.getTitle() + "\"" : ""));
		View root = activity.getWindow().getDecorView();
		print(root, "  ");
		save(root, name);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			System.out.println("== dialog:");
			print(d.getWindow().getDecorView(), "  ");
			save(d.getWindow().getDecorView(), name + "-dialog");
		}
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) System.out.println(indent + t.toString().trim());
		}
		if (v instanceof AdapterView && !(v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0)) {
			Adapter a = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) System.out.println(indent + "- " + a.getItem(i));
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
		}
	}

	private static void save(View root, String name) throws IOException {
		if (root.getWidth() == 0 || root.getHeight() == 0) return;
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File dir = new File(System.getProperty("stubs.screens", "target/screens"));
		dir.mkdirs();
		File f = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: " + f.getPath());
	}
}
