package com.almero.app.apkmanager.activity;

import static com.almero.app.apkmanager.activity.LostPhoneUser.dialog;
import static com.almero.app.apkmanager.activity.LostPhoneUser.hiddenCode;
import static com.almero.app.apkmanager.activity.LostPhoneUser.next;
import static com.almero.app.apkmanager.activity.LostPhoneUser.returnResult;
import static com.almero.app.apkmanager.activity.LostPhoneUser.tap;
import static com.almero.app.apkmanager.activity.LostPhoneUser.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.service.StationReceiver;
import com.almero.app.apkmanager.util.StationPwEncoding;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

import stubs.PhoneHost;

/**
 * The lost-phone service set up from the hidden code ##123891## (CertusMainActivity): the
 * USIM, number and IMEI checks, the terms, the account, the lock password twice, the result; and
 * turned off again with the password, or with the account password when it is forgotten.
 */
public class CertusSetupTest extends PhoneTest {
	private static final String CERTUS_CODE = "##123891##";
	private static final String ACCOUNT = "user@example.com";
	private static final String ACCOUNT_PASSWORD = "secret1";

	@Before
	public void phone() {
		LostPhoneUser.phone(app);
	}

	private String encoded(String password) throws Exception {
		return StationPwEncoding.SHA1(password, StationProtocolControl.getDMSRegID(app));
	}

	private int count(String request, int from) {
		List<String> r = server.getRequests();
		return Collections.frequency(r.subList(from, r.size()), request);
	}

	/** The Certus screen, once it has read the state and shows its button with that label. */
	private Activity certusMain(int label) {
		Activity main = hiddenCode(app, CERTUS_CODE);
		assertTrue(PhoneHost.await(() -> {
			Button b = (Button) main.findViewById(R.id.certus_use_start_layout);
			return b != null && main.getString(label).contentEquals(b.getText());
		}, 10000));
		return main;
	}

	/** From the Certus screen through the terms and the account step to the password screen. */
	private Activity toPasswordStep(Activity main) {
		tap(main, R.id.certus_use_start_layout);
		Activity agree = next(app);
		tap(agree, R.id.agree_test_checkbox);
		tap(agree, R.id.agree_test_provision_checkbox);
		tap(agree, R.id.agree);
		Activity account = next(app);
		type(account, R.id.account_selection, ACCOUNT);
		type(account, R.id.password, ACCOUNT_PASSWORD);
		tap(account, R.id.login);
		return next(app);
	}

	private void enterPassword(Activity pw, String password) {
		type(pw, R.id.setpw_edit1, password);
		tap(pw, R.id.setpw_ok_btn);
	}

	/** The whole set-up with the lock password 1234; returns the Certus screen it started from. */
	private Activity setUpService() {
		Activity main = certusMain(R.string.str_remote_control_enable_btn);
		Activity pw = toPasswordStep(main);
		enterPassword(pw, "1234");
		enterPassword(pw, "1234");
		Activity result = next(app);
		tap(result, R.id.result_noti_btn_ok);
		return main;
	}

	@Test
	public void setUpFromHiddenCode() throws Exception {
		int from = server.getRequests().size();
		Activity main = setUpService();

		assertEquals("AGREE", server.getCertusAgreements().get(ACCOUNT));
		assertEquals(1, count("GCIA", from));
		assertEquals("2", device.getHold());
		assertEquals(encoded("1234"), device.getPassword());
		assertEquals(ACCOUNT + ";;;;" + LostPhoneUser.NUMBER + ";;" + LostPhoneUser.SIM_SERIAL, device.getAccount());
		// the result screen tells the Certus screen to close
		assertTrue(PhoneHost.await(main::isFinishing, 5000));
	}

	/**
	 * The second flow: the account check (CertusCheckAccount, which no code opens) stores the
	 * account without the agreement, then the remote-control screen asks for the terms, sends the
	 * agreement and waits for the server's push link before the password.
	 */
	@Test
	public void accountCheckAndRemoteControlScreenLinkThePushBeforeThePassword() throws Exception {
		// the start's boot pass has read the (absent) account
		assertTrue(PhoneHost.await(() -> device.commands().contains("DMS_GET_ACCOUNT:SKY"), 10000));
		int from = server.getRequests().size();
		shadowOf(AccountManager.get(app)).addAccount(new Account("owner@gmail.com", "com.google"));
		assertOpenToThePhone(CertusCheckAccount.class);
		ActivityController<CertusCheckAccount> check = Robolectric.buildActivity(CertusCheckAccount.class).setup();
		View add = check.get().findViewById(R.id.certus_ivega_account);
		assertTrue(PhoneHost.await(add::isShown, 5000));
		add.performClick();
		Activity account = next(app);
		type(account, R.id.account_selection, ACCOUNT);
		type(account, R.id.password, ACCOUNT_PASSWORD);
		tap(account, R.id.login);
		assertTrue(PhoneHost.await(account::isFinishing, 10000));
		assertTrue(device.getAccount().startsWith(ACCOUNT + ";;"));
		assertEquals(0, count("GCIA", from));
		assertNull(shadowOf(app).getNextStartedActivity());

		check.pause().resume();
		Activity remote = next(app);
		assertTrue(PhoneHost.await(() -> {
			View b = remote.findViewById(R.id.btn_remote_control_enable);
			return b != null && b.isShown();
		}, 10000));
		tap(remote, R.id.btn_remote_control_enable);
		dialog(10000).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// the server pushes LINK to the phone that agreed; the push agent hands it on
		assertTrue(PhoneHost.await(() -> pendingPush("LINK:") != null, 10000));
		Intent push = new Intent(StationBroadCast.INTENT_ACTION_C2DM_RESULT);
		push.putExtra(StationReceiver.EXTRA_C2DM_MESSAGE, pendingPush("LINK:")[1]);
		app.sendBroadcast(push);
		assertTrue(PhoneHost.await(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
		assertEquals("AGREE+LINK", server.getCertusAgreements().get(ACCOUNT));

		Activity pw = next(app);
		enterPassword(pw, "1234");
		enterPassword(pw, "1234");
		next(app);
		assertEquals("2", device.getHold());
		assertEquals(encoded("1234"), device.getPassword());
	}

	private String[] pendingPush(String prefix) {
		for (String[] p : server.getPendingPush())
			if (p[2].startsWith(prefix))
				return p;
		return null;
	}

	@Test
	public void disableWithThePassword() throws Exception {
		setUpService();
		Activity main = certusMain(R.string.str_remote_control_disable_btn);
		tap(main, R.id.certus_use_start_layout);
		Activity pw = next(app);
		enterPassword(pw, "4321");
		TextView noti = (TextView) pw.findViewById(R.id.setpw_desc_txt1);
		assertTrue(PhoneHost.await(() -> pw.getString(R.string.str_set_pw_desc_not_same).contentEquals(noti.getText()), 5000));
		assertEquals("2", device.getHold());

		enterPassword(pw, "1234");
		returnResult(main, pw);
		assertTrue(PhoneHost.await(main::isFinishing, 10000));
		assertEquals("DISAGREE", server.getCertusAgreements().get(ACCOUNT));
		assertEquals("0", device.getHold());
		assertNull(device.getPassword());
		assertNull(device.getAccount());
	}

	@Test
	public void forgottenPasswordIsReplacedByTheAccountPassword() throws Exception {
		setUpService();
		Activity main = certusMain(R.string.str_remote_control_disable_btn);
		tap(main, R.id.certus_use_start_layout);
		Activity pw = next(app);
		for (int i = 0; i < 5; i++) {
			enterPassword(pw, "000" + i);
			PhoneHost.await(() -> pw.findViewById(R.id.setpw_edit1).isEnabled(), 5000);
		}
		AlertDialog ask = dialog(5000);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity gcf = next(app);
		TextView account = (TextView) gcf.findViewById(R.id.account_selection);
		assertTrue(PhoneHost.await(() -> ACCOUNT.contentEquals(account.getText()), 5000));

		type(gcf, R.id.password, "wrong");
		tap(gcf, R.id.login);
		AlertDialog refused = dialog(10000);
		assertEquals(gcf.getString(R.string.confirm_id), shadowOf(refused).getMessage().toString());
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(gcf.isFinishing());

		type(gcf, R.id.password, ACCOUNT_PASSWORD);
		tap(gcf, R.id.login);
		returnResult(pw, gcf);
		returnResult(main, pw);
		assertTrue(PhoneHost.await(main::isFinishing, 10000));
		assertEquals("DISAGREE", server.getCertusAgreements().get(ACCOUNT));
		assertEquals("0", device.getHold());
		assertNull(device.getPassword());
	}

	@Test
	public void enableChecksUsimNumberAndImei() {
		Activity main = certusMain(R.string.str_remote_control_enable_btn);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		tap(main, R.id.certus_use_start_layout);
		assertEquals(main.getString(R.string.str_usim_absent_desc), shadowOf(dialog(1000)).getMessage().toString());

		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setLine1Number(null);
		tap(main, R.id.certus_use_start_layout);
		assertEquals(main.getString(R.string.str_phonenumber_absent_desc), shadowOf(dialog(1000)).getMessage().toString());

		shadowOf(tm).setLine1Number(LostPhoneUser.NUMBER);
		shadowOf(tm).setDeviceId(null);
		tap(main, R.id.certus_use_start_layout);
		assertEquals(main.getString(R.string.str_imei_absent_desc), shadowOf(dialog(1000)).getMessage().toString());

		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void wrongAccountPasswordStopsTheSetUp() {
		int from = server.getRequests().size();
		Activity main = certusMain(R.string.str_remote_control_enable_btn);
		tap(main, R.id.certus_use_start_layout);
		Activity agree = next(app);
		tap(agree, R.id.agree_test_checkbox);
		assertFalse(agree.findViewById(R.id.agree).isEnabled());
		tap(agree, R.id.agree_test_provision_checkbox);
		tap(agree, R.id.agree);
		Activity account = next(app);
		type(account, R.id.account_selection, ACCOUNT);
		type(account, R.id.password, "wrong");
		tap(account, R.id.login);

		AlertDialog refused = dialog(10000);
		assertEquals(account.getString(R.string.confirm_id), shadowOf(refused).getMessage().toString());
		assertFalse(account.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(device.getAccount());
		assertEquals(0, count("GCIA", from));
	}

	@Test
	public void lockPasswordMustBeFourCharactersAndMatch() {
		Activity pw = toPasswordStep(certusMain(R.string.str_remote_control_enable_btn));
		TextView noti = (TextView) pw.findViewById(R.id.setpw_desc_txt1);

		type(pw, R.id.setpw_edit1, "123");
		assertFalse(pw.findViewById(R.id.setpw_ok_btn).isEnabled());
		assertEquals(pw.getString(R.string.str_set_pw_desc_4char), noti.getText().toString());

		enterPassword(pw, "1234");
		enterPassword(pw, "1235");
		assertEquals(pw.getString(R.string.str_set_pw_desc_not_same), noti.getText().toString());
		PhoneHost.settle(300);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(device.getPassword());

		enterPassword(pw, "1234");
		next(app);
		assertEquals("2", device.getHold());
	}
}
