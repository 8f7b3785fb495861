package com.almero.app.apkmanager.activity;

import static com.almero.app.apkmanager.activity.LostPhoneUser.dialog;
import static com.almero.app.apkmanager.activity.LostPhoneUser.hiddenCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.util.StationPwEncoding;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.PhoneHost;

/**
 * The lost-phone settings (StationLostSetActivity, the hidden code ##123890## of the app
 * manager's search and of the dial): the initial and the changed password, the hold and lost
 * switches, the hold message and the withdrawal.
 */
public class StationLostSetActivityTest extends PhoneTest {
	private static final String LOST_CODE = "##123890##";
	private static final String ACCOUNT = "user@example.com";

	private Activity lost;

	@Before
	public void phone() {
		LostPhoneUser.phone(app);
	}

	private String encoded(String password) throws Exception {
		return StationPwEncoding.SHA1(password, StationProtocolControl.getDMSRegID(app));
	}

	/** Main menu, app manager, its search box: the code opens the lost settings. */
	private Activity fromMainScreen() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		app.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Activity main = PhoneHost.openStartedActivities();
		dialog(5000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PhoneHost.settle(200);
		ListView menu = main.findViewById(R.id.mainListView);
		for (int k = 0; k < menu.getAdapter().getCount(); k++) {
			if (main.getString(R.string.str_entry_manage).equals(menu.getAdapter().getItem(k))) {
				menu.performItemClick(null, k, k);
				break;
			}
		}
		Activity manager = PhoneHost.openStartedActivities();
		assertTrue(manager instanceof StationManagerActivity2);
		// the installed apps are listed, then the search box is opened
		assertTrue(PhoneHost.await(() -> ((StationManagerActivity2) manager).getListAdapter() != null
				&& ((StationManagerActivity2) manager).getListAdapter().getCount() > 0, 10000));
		shadowOf(manager).clickMenuItem(4);
		View box = manager.getActionBar().getCustomView();
		EditText search = box == null ? null : box.findViewById(R.id.editText1);
		assertNotNull("the search box", search);
		search.setText(LOST_CODE);
		return PhoneHost.openStartedActivities();
	}

	/** The switches show the hold state once it is read. */
	private Activity lostSettings(Activity screen) {
		assertTrue(screen instanceof StationLostSetActivity);
		PhoneHost.settle(300);
		return screen;
	}

	private Switch switchOf(int id) {
		return (Switch) lost.findViewById(id);
	}

	/** Taps the row, fills the dialog's fields in order, confirms, and waits for the toast. */
	private String row(int id, String... fields) {
		int toasts = ShadowToast.shownToastCount();
		lost.findViewById(id).performClick();
		AlertDialog d = dialog(3000);
		int[] ids = fields.length == 1 ? new int[] { id == R.id.lostset_child_layout5 ? R.id.editText1 : R.id.editText_pw }
				: new int[] { R.id.editText_pw, R.id.editText_pw_new, R.id.editText_pw_new_confirm };
		for (int i = 0; i < fields.length; i++)
			((EditText) d.findViewById(ids[i])).setText(fields[i]);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(PhoneHost.await(() -> ShadowToast.shownToastCount() > toasts, 5000));
		return ShadowToast.getTextOfLatestToast();
	}

	private void tapSwitchRow(int id, String expectedHold) {
		lost.findViewById(id).performClick();
		assertTrue("hold " + expectedHold + " but " + device.getHold(),
				PhoneHost.await(() -> expectedHold.equals(device.getHold()), 5000));
	}

	@Test
	public void lostSettingsFromMainScreen() throws Exception {
		device.setAccount(ACCOUNT + ";;;;" + LostPhoneUser.NUMBER + ";;" + LostPhoneUser.SIM_SERIAL);
		lost = lostSettings(fromMainScreen());
		assertEquals("0", device.getHold());

		assertEquals("암호 저장 완료되었습니다.", row(R.id.lostset_child_layout1, "1234"));
		assertEquals(encoded("1234"), device.getPassword());
		assertEquals("새로운 암호로 저장 완료되었습니다.", row(R.id.lostset_child_layout2, "1234", "5678", "5678"));
		assertEquals(encoded("5678"), device.getPassword());

		tapSwitchRow(R.id.lostset_child_layout3, "1");
		tapSwitchRow(R.id.lostset_child_layout4, "3");
		tapSwitchRow(R.id.lostset_child_layout3, "2");
		assertTrue(switchOf(R.id.btn_lostproc_enable_set).isChecked());

		assertEquals("Hold 문구 저장이 완료되었습니다.", row(R.id.lostset_child_layout5, "Please call 010"));
		assertEquals("Please call 010", device.getHoldInfo());

		lost.findViewById(R.id.lostset_child_layout6).performClick();
		assertTrue(PhoneHost.await(() -> "DISAGREE".equals(server.getCertusAgreements().get(ACCOUNT)), 5000));
		assertTrue(PhoneHost.await(() -> "0".equals(device.getHold()), 5000));
		assertNull(device.getPassword());
	}

	@Test
	public void passwordMistakesAreRefused() throws Exception {
		lost = lostSettings(hiddenCode(app, LOST_CODE));
		assertEquals("초기 암호 설정이 안되어있습니다.", row(R.id.lostset_child_layout2, "1234", "5678", "5678"));
		assertEquals("암호를 입력하지 않으셨습니다 다시 시도 해 주세요.", row(R.id.lostset_child_layout1, ""));
		assertNull(device.getPassword());

		row(R.id.lostset_child_layout1, "1234");
		assertEquals("이미 암호가 설정되어있습니다.", row(R.id.lostset_child_layout1, "9999"));
		assertEquals("암호가 올바르지 않습니다.", row(R.id.lostset_child_layout2, "1111", "5678", "5678"));
		assertEquals("새암호와 새암호 확인값이 틀립니다.", row(R.id.lostset_child_layout2, "1234", "5678", "5679"));
		assertEquals("해당기입란을 모두 입력하지 않으셨습니다. 다시 시도해 주세요.", row(R.id.lostset_child_layout2, "1234", "", ""));
		assertEquals(encoded("1234"), device.getPassword());
	}

	@Test
	public void switchesShowTheHoldStateAndAnEmptyHoldMessageIsRefused() {
		device.setHold("2");
		device.setHoldInfo("Please call 010");
		lost = lostSettings(hiddenCode(app, LOST_CODE));
		assertTrue(switchOf(R.id.btn_lostproc_enable_set).isChecked());
		assertEquals(false, switchOf(R.id.btn_lostproc_hold_enable_set).isChecked());

		lost.findViewById(R.id.lostset_child_layout5).performClick();
		AlertDialog d = dialog(3000);
		EditText message = d.findViewById(R.id.editText1);
		assertEquals("Please call 010", message.getText().toString());
		d.dismiss();
		assertEquals("입력란을 채워 주세요.", row(R.id.lostset_child_layout5, ""));
		assertEquals("Please call 010", device.getHoldInfo());

		tapSwitchRow(R.id.lostset_child_layout4, "0");
	}

	@Test
	public void withdrawWithoutConnectionKeepsTheSettings() throws Exception {
		device.setHold("2");
		device.setPassword(encoded("1234"));
		lost = lostSettings(hiddenCode(app, LOST_CODE));
		LostPhoneUser.noNetwork(app);
		int from = server.getRequests().size();
		lost.findViewById(R.id.lostset_child_layout6).performClick();
		PhoneHost.settle(1000);
		assertEquals(from, server.getRequests().size());
		assertEquals("2", device.getHold());
		assertEquals(encoded("1234"), device.getPassword());
	}
}
