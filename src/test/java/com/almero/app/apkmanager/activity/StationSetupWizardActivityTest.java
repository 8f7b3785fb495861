package com.almero.app.apkmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationConfig;

import org.junit.Test;

import stubs.PhoneHost;

/** The set-up wizard step that shows the terms while the phone is being set up. */
public class StationSetupWizardActivityTest extends PhoneTest {

	/** The phone's set-up wizard opens the step by its name. */
	private Activity openStep() {
		assertOpenToThePhone(StationSetupWizardActivity.class);
		app.startActivity(new Intent(app, StationSetupWizardActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return PhoneHost.openStartedActivities();
	}

	private static String result(Activity step) {
		assertEquals(2, shadowOf(step).getResultCode());
		return shadowOf(step).getResultIntent().getStringExtra("RESULT");
	}

	@Test
	public void termsAreShownDuringSetUpAndTheAgreementIsRecorded() {
		UserFlow.wifi(app, true);
		Activity step = openStep();
		String terms = ((TextView) step.findViewById(R.id.wizard_txt_body)).getText().toString();
		assertTrue(terms, terms.startsWith(app.getString(R.string.str_service_term_outline).split("\n")[0]));

		step.findViewById(R.id.wizard_btn_02).performClick();
		assertTrue(step.isFinishing());
		// online after a factory reset, the set-up goes on to the app store's own step
		assertEquals("com.almero.app.appsplay.action.VEGAAPP_SETUP_WIZARD", result(step));
		assertTrue(StationConfig.GetFirstBoot(app));
		assertTrue(PhoneHost.await(() -> server.getPersonalAgreements().containsValue("AGREE"), 5000));
		assertTrue(PhoneHost.await(() -> StationConfig.GetStationUseConfirm(app) == 2, 2000));

		// the app's first start asks for the terms no more
		UserFlow.launch(app);
		PhoneHost.settle(1000);
		AlertDialog d = UserFlow.shownDialog();
		assertTrue(d == null || !app.getString(R.string.str_service_term_title).equals(String.valueOf(shadowOf(d).getTitle())));
	}

	@Test
	public void laterLeavesTheTermsToTheAppsStart() {
		UserFlow.offline(app);
		int agreements = UserFlow.count(server, "GPIF");
		Activity step = openStep();
		step.findViewById(R.id.wizard_btn_01).performClick();
		assertTrue(step.isFinishing());
		assertEquals("pass", result(step));
		assertEquals("offline, the first boot is marked done on the phone", "1",
				device.getFactoryProperty("persist.station.firstboot"));
		assertEquals(0, StationConfig.GetStationUseConfirm(app));
		assertEquals("nothing is sent", agreements, UserFlow.count(server, "GPIF"));

		// the step is not shown a second time
		Activity again = openStep();
		assertTrue(again.isFinishing());
		assertNull(again.findViewById(R.id.wizard_txt_body));
		assertEquals("pass", result(again));

		// the app asks for the terms at its start instead
		UserFlow.launch(app);
		AlertDialog d = UserFlow.awaitDialog(3000);
		assertNotNull(d);
		assertEquals(app.getString(R.string.str_service_term_title), String.valueOf(shadowOf(d).getTitle()));
		assertEquals(agreements, UserFlow.count(server, "GPIF"));
	}
}
