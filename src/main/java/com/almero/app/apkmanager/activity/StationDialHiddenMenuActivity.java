/*
 * Watches a text box and, whenever its whole content equals one of the fixed code strings, runs
 * the matching action. Most codes open another activity. One shows a dialog with the serial, IMEI,
 * line number and optional AS1 value. Another shows the update log from app storage, with a button
 * that copies it to external storage. Text that matches no code does nothing, so partial input is
 * ignored until a full code is present.
 */
package com.almero.app.apkmanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.almero.app.apkmanager.APKMainActivity;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.file.APKFileControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StationDialHiddenMenuActivity extends Activity {
	
	private Context mContext;
	/**
	 * Matching is by exact equality with the whole box text, so extra characters block a match,
	 * and deleting back to a code fires its action again.
	 */
	private static final String HIDDEN_AIRLOG_NUM  = "##123654##";
	private static final String HIDDEN_CHECK_NUM  = "##123789##";
	private static final String HIDDEN_CHECK_NUM_B  = "##123890##";
	private static final String HIDDEN_CHECK_NUM_CERTUS  = "##123891##";
	private static final String HIDDEN_CHECK_NUM_SW_DB  = "##123548##";
	private static final String HIDDEN_MAIN_ACTIVITY  = "##13158##";
	private static final String HIDDEN_CHECK_SERIAL = "##1122##";
	private static final String HIDDEN_FIRMWARE_LIST_ACTIVITY ="##987654##";
	private static final String FIRMWARE_HISTORY ="##999888##";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		drawUI();
	}
	
	private void drawUI(){
		setContentView(R.layout.skystation_dial_hidden_menu);
		EditText code = (EditText)findViewById(R.id.hidden_txt);
		code.addTextChangedListener(codeEditBoxWatcher);
	}
	
	/**
	 * Only afterTextChanged acts, and it re-checks the complete text after every edit, including
	 * deletions.
	 */
	private TextWatcher codeEditBoxWatcher  = new TextWatcher(){
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable editable) {
        	String mCodeString = editable.toString();
			
			if( mCodeString.equals( HIDDEN_CHECK_NUM ) ) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setClass(mContext, StationVerifyActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);
				
			}else if( mCodeString.equals( HIDDEN_CHECK_NUM_SW_DB )) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setClass(mContext, StationAlarmTestActivity.class);
				// Unlike the other launches, this one uses CLEAR_TOP without NEW_TASK, so if the
				// alarm test screen is already in the task, the activities above it are removed.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
				mContext.startActivity(i);
				
			}else if( mCodeString.equals( HIDDEN_AIRLOG_NUM )) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setClass(mContext, StationAirlogActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);
				
			}else if( mCodeString.equals( HIDDEN_CHECK_NUM_B )) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setClass(mContext, StationLostSetActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);
			
			}else if( mCodeString.equals( HIDDEN_CHECK_NUM_CERTUS )) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setClass(mContext, CertusMainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);
				
			}else if( mCodeString.equals( HIDDEN_MAIN_ACTIVITY )) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setClass(mContext, APKMainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);
				
			}else if(mCodeString.equals( HIDDEN_CHECK_SERIAL )) {
				// Null identifiers are replaced with empty strings so the dialog never shows
				// "null", and the AS1 line is added only when that value is non-empty. The
				// telephony calls need the phone-state permission to return values.
				String as1 = StationProtocolControl.getAS1(mContext);
				final String SN = StationProtocolControl.getBSN(mContext);
				TelephonyManager mTelManger = null;
				mTelManger = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				String tel_imei = mTelManger.getDeviceId();
				String tel_num = mTelManger.getLine1Number();
				if(tel_num == null) tel_num = "";
				if(tel_imei == null) tel_imei = "";
				if(as1 == null) as1="";
				String model_info_string = "SN :["+SN+"] \n";
				model_info_string += "IMEI :["+tel_imei+"] \n";
				model_info_string += "Tel NUM :["+tel_num+"] \n";		
				if(as1.length()>0)  model_info_string += "AS1 :["+as1+"] \n";
				        
				// show() returns the dialog, so the chained call applies to the shown dialog and
				// leaves only its button or Back to close it.
				new AlertDialog.Builder(mContext)
				.setMessage(model_info_string)
				.setPositiveButton("확인", null)
	            .show()
	            .setCanceledOnTouchOutside(false);
			
			}
			else if(mCodeString.equals( HIDDEN_FIRMWARE_LIST_ACTIVITY )) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setClass(mContext, StationFirmwareListActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);
				
			}else if(mCodeString.equals( FIRMWARE_HISTORY)) {
				// The log is read from the app's private files directory; a null result is shown
				// as "no File" and an IOException as "error".
				String path = mContext.getFilesDir().getAbsolutePath()+"/UpdateLog.log";
				
				String str1= null;
				try {
					str1 = APKFileControl.readFileAsString2(path);
					if(str1 == null) str1 = "no File";
				} catch (IOException e1) {
					str1 ="error";
				}
				new AlertDialog.Builder(mContext)
				.setMessage(str1)
				.setPositiveButton("확인", null)
				.setNegativeButton("복사", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						copy(mContext.getFilesDir().getAbsolutePath()+"/UpdateLog.log","/sdcard/UpdateLog.log");
						Toast.makeText(mContext, "copy to : /sdcard/UpdateLog.log",Toast.LENGTH_LONG).show();
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(mContext, "copy failed : /sdcard/UpdateLog.log",Toast.LENGTH_LONG).show();
					}
					}
				})
				.show()
	            .setCanceledOnTouchOutside(false);
			}
        }
	};

	/**
	 * Streams src into dst in 1 KB chunks until read reports end of stream, overwriting any
	 * existing dst, then closes the input and the output.
	 */
	public void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);

	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}
	/**
	 * Same chunked copy by path, but the nested finally blocks close the output and then the input
	 * even when reading or writing throws.
	 */
	public void copy(String src, String dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    try {
	        OutputStream out = new FileOutputStream(dst);
	        try {
	            // Transfer bytes from in to out
	            byte[] buf = new byte[1024];
	            int len;
	            while ((len = in.read(buf)) > 0) {
	                out.write(buf, 0, len);
	            }
	        } finally {
	            out.close();
	        }
	    } finally {
	        in.close();
	    }
	}
}
