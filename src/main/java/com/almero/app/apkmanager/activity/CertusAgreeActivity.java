/*
 * Shows a terms-of-service agreement step, or skips it. When StationConfig reports a confirm
 * setting of 1, the activity hands straight off to the password-setup screen and closes. Otherwise
 * it shows two one-row lists; tapping a row opens a dialog with the full HTML text, and accepting
 * that dialog ticks the matching checkbox. onCheckedChanged keeps the agree button enabled only
 * while both boxes are ticked. Agree opens the account-adding screen, while cancel just closes
 * this one.
 */
package com.almero.app.apkmanager.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.dms.StationDMSUtil;

import java.util.ArrayList;

public class CertusAgreeActivity extends VProtectionActivity implements View.OnClickListener, android.widget.CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Bundle key under which mControlOnOffState is passed to the password screen.
	 */
	public static final String CONTROL_ONOFF_STATE = "control_on_off_state";
	
	private Button mAgree;
	private Button mCancel;
	private CheckBox mCheckBox1;
	private CheckBox mCheckBox2;
	private ListView mListView;
	private ListView mListView2;
	private AlertDialog mAlertDialog;
	/**
	 * Nothing in this class changes it, so the password screen always receives false from here.
	 */
	private boolean mControlOnOffState = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In this branch setContentView is never called, so every view field stays null and no
        // click or check listener is registered.
        if(StationConfig.GetCertusUseConfirm(getApplicationContext()) == 1) {
        	
        	startPwActivity();
        	
        } else {
	        setContentView(R.layout.certus_agree_layout);
	    	
	    	Resources r = Resources.getSystem();
	    	final Configuration config = r.getConfiguration();
	    	
	    	// Lets the inherited configuration handling run once for the current orientation at
	    	// start-up, before any rotation event arrives. Any view lookup it makes needs the
	    	// layout set just above.
	    	onConfigurationChanged(config);
			
	        mListView = (ListView)findViewById(R.id.agree_text);
	        mListView2 = (ListView)findViewById(R.id.agree_text_provision);
	        
	        // The black theme gets its own highlighted first-step image; any other theme value
	        // uses the default one.
	        if(StationDMSUtil.getCertusTheme(this) == R.style.Theme_BlackPT) {
				ImageView iv1 = (ImageView)findViewById(R.id.step1);
				iv1.setImageResource(R.drawable.black_theme_process_step1_on);
			} else {
				ImageView iv1 = (ImageView)findViewById(R.id.step1);
				iv1.setImageResource(R.drawable.process_step1_on);
			}
	        
	        mCheckBox1 = (CheckBox)findViewById(R.id.agree_test_checkbox);
	        mCheckBox2 = (CheckBox)findViewById(R.id.agree_test_provision_checkbox);
	        // Both boxes share one listener, which checks both states on every change.
	        mCheckBox1.setOnCheckedChangeListener(this);
	        mCheckBox2.setOnCheckedChangeListener(this);
	        
	        final ArrayList<String> al = new ArrayList<String>();
	        al.add(getString(R.string.str_certus_service_term_outline));
	        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // getItem is overridden to return the string parsed as HTML, so the row shows styled
	        // text rather than raw tags; the list holds exactly one item.
	        ArrayAdapter adapter= new ArrayAdapter(this, R.layout.certus_agree_layout_item, al) {
	        	@Override
	        	public Object getItem(int position) {
	        		return Html.fromHtml(al.get(position));
	        	}
	        };
	        
	        mListView.setAdapter(adapter);
	        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
																	
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {

					AlertDialog.Builder builder;
        			
	        		final View myView = inflater.inflate(R.layout.alert_dialog_customscrollview, null);
        			// HTML parsing collapses plain newlines, so each "\n" becomes "<br>" first;
        			// "a\nb" then shows as two lines instead of "a b".
        			final Spanned ss = Html.fromHtml(getString(R.string.str_certus_service_term_outline).replace("\n", "<br>"));
					TextView alertMsg = (TextView)myView.findViewById(R.id.dlgmessage2);
					alertMsg.setText(ss);
	        						
					builder = new AlertDialog.Builder(CertusAgreeActivity.this);
					builder.setTitle(getString(R.string.str_certus_service_term_total_title));
					builder.setView(myView);
					
					builder.setPositiveButton(R.string.str_certus_agree_continue, new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Ticking the box fires onCheckedChanged, which may
													// enable the agree button; the negative button
													// leaves the box as it was.
													mCheckBox1.setChecked(true);
								
												}
											});
			
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
								
												}
											});
					
					// Only the latest dialog is kept, so opening one list's dialog replaces the
					// reference to the other's.
					mAlertDialog = builder.create();
					mAlertDialog.show();
					
				}
			});
	        
	        final ArrayList<String> al2 = new ArrayList<String>();
	        al2.add(getString(R.string.str_certus_service_term_total));
	        ArrayAdapter adapter2= new ArrayAdapter(this, R.layout.certus_agree_layout_item, al) {
	        	@Override
	        	public Object getItem(int position) {
	        		return Html.fromHtml(al2.get(position));
	        	}
	        };
	        
	        mListView2.setAdapter(adapter2);
	        // Same dialog flow as the first list, but it shows the full terms text and ticks the
	        // second checkbox.
	        mListView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {

					AlertDialog.Builder builder;
        			
	        		final View myView = inflater.inflate(R.layout.alert_dialog_customscrollview, null);
        			final Spanned ss  = Html.fromHtml(getString(R.string.str_certus_service_term_total).replace("\n", "<br>"));
					TextView alertMsg = (TextView)myView.findViewById(R.id.dlgmessage2);
					alertMsg.setText(ss);
	        						
					builder = new AlertDialog.Builder(CertusAgreeActivity.this);
					builder.setTitle(getString(R.string.str_certus_service_term_title));
					builder.setView(myView);
					
					builder.setPositiveButton(R.string.str_certus_agree_continue, new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													mCheckBox2.setChecked(true);
												}
											});
			
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
								
												}
											});
					
					mAlertDialog = builder.create();
					mAlertDialog.show();
				}
			});
	        
	        mAgree = (Button)findViewById(R.id.agree);
	        mCancel = (Button)findViewById(R.id.cancel);
	        // The button starts disabled; onCheckedChanged is the only place that enables it.
	        mAgree.setEnabled(false);
	        mAgree.setOnClickListener(this);
	        
	        mCancel.setOnClickListener(this);		
        }
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.cancel:
			finish();
			break;
			
		// Calling finish after starting the next screen removes the agreement step from the back
		// stack, so Back from there does not return here.
		case R.id.agree:
			Intent intent = new Intent(this, CertusAddVegaAccountActivity.class);
			startActivity(intent);
			
			finish();
			break;
			
		}
		
	}
	
	private void startPwActivity() {
		
		// The "KEY_CALL_ACTIVITY" value tells the password screen who called it. The bundle is
		// attached with putExtras, so the receiver reads both values as intent extras.
		Intent intent = new Intent(this, CertusPWsetActivity.class);
		Bundle b = new Bundle();
		b.putBoolean(CONTROL_ONOFF_STATE, mControlOnOffState);
		
		b.putString("KEY_CALL_ACTIVITY", "REMOTE_ACTIVITY");
		intent.putExtras(b);
		
		startActivity(intent);
		// Finishing here means this activity never shows its own layout in the confirm case.
		finish();
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// buttonView and isChecked are ignored; the button state is recomputed from both boxes, so
		// unticking either one disables it again.
		if(mCheckBox1.isChecked() && mCheckBox2.isChecked()) {
			mAgree.setEnabled(true);
		} else {
			mAgree.setEnabled(false);
		}
	}
}
