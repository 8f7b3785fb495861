/*
 * Shows a first-boot service-terms screen and reports the outcome back to its caller. On creation
 * it reads several hidden window flag constants by reflection, ORs them into a single mask and
 * sets them in the window's OEM flags. If first boot is already recorded or use confirmation is
 * nonzero, it finishes at once with a "pass" result. Otherwise it shows the terms and two buttons
 * that share one listener. Either button marks first boot, lets callVegaAppInstallApp pick the
 * result through setResult2 (always result code 2 with a RESULT extra), and finishes.
 */
package com.almero.app.apkmanager.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.service.StationAgreementTask;
import com.almero.app.apkmanager.util.stationDeviceUtil;

import java.lang.reflect.Field;

public class StationSetupWizardActivity extends Activity {
	private Context mContext;

	private String TAG =  "StationSetupWizardActivity";
	/**
	 * Stays false, so log() writes nothing unless this is changed.
	 */
	boolean bLog = false;
	public void log(String log){
		if(bLog){
			Log.d(TAG,  log);
		}
	}

	/**
	 * Names of hidden WindowManager.LayoutParams constants; any name missing on the running
	 * platform adds 0 to the mask via getWindowFlag.
	 */
	private final String WM_FLAG[] = {
			"OEM_FLAG_INTERCEPT_HOME_KEY",
			"OEM_FLAG_BLOCK_HOME_LONG_KEY",
			"OEM_FLAG_INTERCEPT_RECENT_KEY",
			"OEM_FLAG_BLOCK_RECENT_LONG_KEY",
			"OEM_FLAG_BLOCK_MENU_LONG_KEY",
			"OEM_FLAG_BLOCK_BACK_LONG_KEY",
			"OEM_FLAG_BLOCK_SEARCH_PANEL"
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("OnCreate");

		mContext = this;

		// Each found constant is ORed in; for example, constants 0x1 and 0x4 would give 0x5.
		int flagWatchdog = 0;
		for(int i=0; i < WM_FLAG.length; i++){
			flagWatchdog |= getWindowFlag(WM_FLAG[i]);
		}

		// Passing the same value as flags and mask sets exactly those bits and leaves every other
		// OEM bit as it was.
		setOemsFlags(getWindow(), flagWatchdog, flagWatchdog);

		// setResult2 runs before finish so the caller still receives code 2 with RESULT "pass".
		if( StationConfig.GetFirstBoot(mContext) == true || StationConfig.GetStationUseConfirm(mContext) != 0) {
			log("SECOND BOOT");
			setResult2(null);
			finish();
		} else {
			setContentView(R.layout.station_setup_wizard);
			drawUI();
			log("FIRST BOOT");
		}
	}

    @Override
    protected void onStart() {
        super.onStart();
        log("Onstart");
    }

    /**
     * Returns 0 when the field is missing or unreadable, so ORing the result leaves the mask
     * unchanged.
     */
    private int getWindowFlag(String whichFlag) {
        // Use reflection to access hidden flags
        int val = 0;
        try {
            Field f = WindowManager.LayoutParams.class.getDeclaredField(whichFlag);
            f.setAccessible(true);
            val = f.getInt(null);
        } catch (Exception e) {
        }
        return val;
    }

    private void setWindowFlag(WindowManager.LayoutParams layout, String whichFlag, int val) {
        try {
            Field f = WindowManager.LayoutParams.class.getDeclaredField(whichFlag);
            f.setAccessible(true);
            f.setInt(layout, val);
        } catch (Exception e) {
        }
    }

    /**
     * Read-modify-write of the hidden oemFlags field: it clears the mask bits, then copies in the
     * flag bits that fall inside the mask. For current 0b1010, mask 0b0110 and flags 0b0110, the
     * result is 0b1000 | 0b0110 = 0b1110. setAttributes pushes the change to the window. If the
     * field is absent, nothing happens.
     */
    private void setOemsFlags(Window window, int flags, int mask){
    	if(window != null) {
    		try{
	    		WindowManager.LayoutParams winParams = window.getAttributes();
	    		Field oemField = WindowManager.LayoutParams.class.getDeclaredField("oemFlags");
	    		oemField.setAccessible(true);
	    		int OEM_FLAGS = oemField.getInt(winParams);
	    		OEM_FLAGS = (OEM_FLAGS & ~mask) | (flags & mask);

	    		setWindowFlag(winParams, "oemFlags", OEM_FLAGS);
	            window.setAttributes(winParams);
    		} catch(NoSuchFieldError e){
    		} catch (Exception e){
    		}
    	}
    }

	/**
	 * Only key-down events for home, back and menu are consumed; all other keys and actions go to
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch(event.getAction()){
		case KeyEvent.ACTION_DOWN:
			switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_MENU:
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void drawUI() {
		TextView tvbody = (TextView)findViewById(R.id.wizard_txt_body);
		String strbody = getResources().getText(R.string.str_service_term_outline)
							+"\n\n"+ getResources().getText(R.string.str_service_term_total);
		// Html.fromHtml treats newlines as spaces, so they become <br> to keep the paragraph
		// breaks.
		strbody = strbody.replace("\n","<br>");
		tvbody.setText(Html.fromHtml(strbody));

		Button laterBtn = (Button)findViewById(R.id.wizard_btn_01);
		Button agreeBtn = (Button)findViewById(R.id.wizard_btn_02);

		laterBtn.setOnClickListener(mAgreeBtnListener);
		agreeBtn.setOnClickListener(mAgreeBtnListener);
	}

	/**
	 * Serves both buttons. Only the agree button (wizard_btn_02) records consent, clears the agree
	 * notification and starts the agreement task; the other button falls through to the shared
	 * steps below.
	 */
	private View.OnClickListener mAgreeBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {

			case R.id.wizard_btn_02:
				StationConfig.SetStationUseConfirm(mContext, 1);
				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_AGREE);
				new StationAgreementTask(mContext).execute();
				break;
			}
			// After this, the check in onCreate finishes the activity at once on later launches.
			StationConfig.SetFirstBoot(mContext, true);
			log(Build.MODEL);
			log("call vega App");
			callVegaAppInstallApp();
			finish();
		}
	};

	/**
	 * If the persisted firstboot property is not "1", a factory reset is detected and the network
	 * is online, the result is the setup-wizard action string and the property is left unset. With
	 * a factory reset but no network, the property is set to 1. In every other case the result is
	 * "pass".
	 */
	private void callVegaAppInstallApp() {
		final Context mCnt = mContext;
		final String VEGAAPP_COMPONENT_VEGAAPP = "com.almero.app.appsplay";
		final String VEGAAPP_COMPONENT_ACTION_SETUP_WIZARD = VEGAAPP_COMPONENT_VEGAAPP + ".action.VEGAAPP_SETUP_WIZARD";
		final String PERSIST_FIRSTBOOT_PERSIST_PROPERTY = "FACTORY_PROPERTY:GET persist.station.firstboot";
		final String FACTORY_PROPERTY = "FACTORY_PROPERTY:SET persist.station.firstboot 1";

		String resBootCmd = stationDeviceUtil.getPersistCmd(mCnt,PERSIST_FIRSTBOOT_PERSIST_PROPERTY);
		if(!resBootCmd.equals("1")) {
			if (stationDeviceUtil.isFactoryReset()) {
				if(stationDeviceUtil.isNetworkOnline(mCnt) == true) {
					try {
						setResult2(VEGAAPP_COMPONENT_ACTION_SETUP_WIZARD);
						return;
					} catch (Exception e) {
					}
				}
				stationDeviceUtil.setPersistCmd(mCnt,FACTORY_PROPERTY);
			} else
				log("VERY FIRST BOOT");
		}
		setResult2(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
    protected void onPause() {
		log("OnPause");
		super.onPause();
	}

    @Override
    protected void onStop() {
    	log("Onstop");
    	super.onStop();
    }

	@Override
	protected void onDestroy() {
		log("onDestroy");
		super.onDestroy();
	}

	/**
	 * A null argument gives "pass"; the result code is fixed at 2.
	 */
	private void setResult2(String retStr) {
		String strRet = "pass";

		if(retStr != null) {
			strRet = retStr;
		}
		log("SetResult : "+ strRet);
		Intent wizardResultIntent = new Intent();
		wizardResultIntent.putExtra("RESULT", strRet);
		this.setResult(2, wizardResultIntent);
	}
}
