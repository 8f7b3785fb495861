package com.almero.app.apkmanager.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.almero.app.apkmanager.FirstStart;
import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.protocol.protocolServiceManger;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PhoneHost;

/** The service tools (##123789##), open only to phones the server grants the hidden menu. */
public class ServiceToolsTest extends PhoneTest {
	/** A phone listed in the server's hidden_menu_devices.txt. */
	private static final String SERVICE_PHONE = "SERVICE0001";

	/** The phone (its serial the server knows it by), started and its terms accepted. */
	private void phone(String serial) {
		device.setSerial(serial);
		FirstStart.agree(app);
	}

	private Activity open() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setClassName(app.getPackageName(), StationDialHiddenMenuActivity.class.getName());
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(i);
		EditText box = PhoneHost.openStartedActivities().findViewById(R.id.hidden_txt);
		for (char c : "##123789##".toCharArray())
			box.append(String.valueOf(c));
		Activity a = PhoneHost.openStartedActivities();
		assertTrue(a instanceof StationVerifyActivity);
		return a;
	}

	private static ExpandableListView menu(Activity a) {
		assertTrue("menu not shown", PhoneHost.await(() -> a.findViewById(R.id.menu_expand_list_view) != null, 10000));
		return a.findViewById(R.id.menu_expand_list_view);
	}

	/** Taps item child of group and returns the message of the answer dialog. */
	private static String tap(ExpandableListView menu, int group, int child) {
		Dialog before = ShadowDialog.getLatestDialog();
		menu.expandGroup(group);
		int pos = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		menu.performItemClick(null, pos, 0);
		assertTrue("no answer", PhoneHost.await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != before && d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
					&& shadowOf((AlertDialog) d).getMessage() != null;
		}, 30000));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		String msg = shadowOf(d).getMessage().toString();
		d.dismiss();
		return msg;
	}

	@Test
	public void md5RegisterAndVerifyOnAServicePhone() {
		phone(SERVICE_PHONE);
		ExpandableListView menu = menu(open());

		assertEquals("기준 버전 등록에 성공 했습니다.", tap(menu, 1, 0));
		assertTrue(server.getRequests().contains("GTMV MDUP"));
		assertEquals("서버에 등록된 버전과 동일 합니다.", tap(menu, 1, 1));
		assertTrue(tap(menu, 1, 0).startsWith("이미 기준 버전이"));
	}

	@Test
	public void phoneWithoutTheGrantIsTurnedAway() {
		phone("VS0000000002");
		Activity a = open();
		assertTrue(PhoneHost.await(a::isFinishing, 10000));
		assertEquals("메뉴 사용권한이 없습니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(server.getRequests().contains("GHMP"));
	}

	@Test
	public void switchItemsToggleAndSay() {
		phone(SERVICE_PHONE);
		ExpandableListView menu = menu(open());
		boolean log = protocolServiceManger.bServerLogOn;
		assertTrue(tap(menu, 2, 0).contains(log ? "해제" : "설정"));
		assertEquals(!log, protocolServiceManger.bServerLogOn);
		tap(menu, 2, 0);
		assertEquals(log, protocolServiceManger.bServerLogOn);

		StationConfig.SetUpdateLimitSize(app, 2147483648L);
		assertEquals("LTE 사용 size를 100 MB로 변경 함.", tap(menu, 4, 1));
		assertEquals(104857600L, StationConfig.getUpdateLimitSize(app));
		assertEquals("LTE 사용 size를 2048 MB로 변경 함.", tap(menu, 4, 1));
		assertEquals(2147483648L, StationConfig.getFirmwareUpdateLimitSize(app));
	}

	@Test
	public void speedTestDownloadsTheFirmwareAndGivesTheRates() {
		phone(SERVICE_PHONE);
		ExpandableListView menu = menu(open());
		String msg = tap(menu, 2, 5);
		// a rate is bytes per whole second: a part done within a second shows 0
		assertTrue(msg, msg.matches("(?s)DN 속도 : .*\\(\\d+\\)\n FS속도: .*\\(\\d+\\)"));
		assertTrue(server.getDownloadsStarted().containsKey("firmware"));
	}
}
