/*
 * Shows a result screen after a control on/off change. onCreate reads the requested state from the
 * launching intent's extras, sends a broadcast, and then draw_ui builds the layout to match that
 * state. The confirm button is the only exit it sets up, and it returns RESULT_OK to the caller.
 * Because draw_ui calls setTheme before setContentView, the theme from StationDMSUtil decides both
 * the look and which step image is used.
 */
package com.almero.app.apkmanager.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.dms.StationDMSUtil;

public class CertusResultNotiActivity extends VProtectionActivity{
	
	/**
	 * Stays false unless the extra equals exactly "CONTROL_ON"; a missing intent, missing extras
	 * or any other string all give the off screen.
	 */
	private boolean mControlState = false;
	private TextView mMobilAppLink;
	private Button mConfirmBtn;
	private View.OnClickListener mmConfirmBtnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Reports success to the activity that started this one for a result, then closes.
			setResult(RESULT_OK);
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		if(intent != null)
		{
			Bundle bun = intent.getExtras();
			if(bun != null)
			{
				String retVal = bun.getString("RESULT_CONTROL_ONOFF_STATE");
				if("CONTROL_ON".equals(retVal))
					mControlState = true;
				else
					mControlState = false;
			}
		}
		
		// Sent on every creation whatever the state, even when the extras were absent.
		Intent temp = new Intent("com.almero.app.apkamanger.certus_state_change");
		sendBroadcast(temp);
		
		draw_ui();
		
	}

	private void draw_ui()
	{
		// setTheme has to run before setContentView, or the inflated views would keep the previous
		// theme.
		setTheme(StationDMSUtil.getCertusTheme(this));
		setContentView(R.layout.certus_result_noti_lay);
		String title_str = null;
		ActionBar actionbar =getActionBar();
		
		
		TextView tv_desc = (TextView)findViewById(R.id.result_noti_desc_txt);
			
		if(mControlState)
		{
			title_str = getApplicationContext().getString(R.string.str_certus_resultnoti_enable_title);
			tv_desc.setText(getString(R.string.str_certus_resultnoti_enable_desc));
			if(StationDMSUtil.getCertusTheme(this) == R.style.Theme_BlackPT)
				((ImageView)findViewById(R.id.step4)).setImageResource(R.drawable.black_theme_process_step4_on);
			else
				((ImageView)findViewById(R.id.step4)).setImageResource(R.drawable.process_step4_on);
		}
		else
		{
			title_str = getApplicationContext().getString(R.string.str_certus_resultnoti_disable_title);	
			tv_desc.setText(getString(R.string.str_certus_control_disabled_toast_msg));
			// The off screen hides the header view instead of lighting the fourth step image.
			findViewById(R.id.header_view).setVisibility(View.GONE);
		}
		
		actionbar.setTitle(title_str);
		
		// The anchor is built as HTML so that Html.fromHtml turns it into a link span; the
		// LinkMovementMethod set below makes that span respond to taps.
		String strHtml = getString(R.string.str_mobile_app_link) +
				" <a href='market://details?id=com.almero.app.vprotection'>" + 
					getString(R.string.str_mobile_app_go_download) + "</a>";
		mMobilAppLink = (TextView)findViewById(R.id.remote_control_desc_app_link);
		mMobilAppLink.setText(Html.fromHtml(strHtml));	
		Linkify.addLinks(mMobilAppLink, Linkify.WEB_URLS);
		mMobilAppLink.setMovementMethod(LinkMovementMethod.getInstance());
		mConfirmBtn = (Button)findViewById(R.id.result_noti_btn_ok);
		mConfirmBtn.setOnClickListener(mmConfirmBtnClick);
	}
}
