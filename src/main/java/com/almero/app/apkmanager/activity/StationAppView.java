/*
 * Shows the app currently selected in the ApkManager application object: its name, size, version
 * and icon in native views, plus a server page about it in a WebView. onCreate checks the network,
 * reads the package info, inflates the layout and then calls setWebViewProp, initUI and getURL in
 * that order. initUI fills the package and device fields that getURL joins, RSA-encrypts and
 * hex-encodes into the key query parameter of the page request. The WebViewClient keeps links
 * inside the view, drives the progress bar and swaps in a local error page, which also sets
 * isError. Touches on the WebView go through a GestureDetector whose callbacks update doubletab,
 * and onTouch returns that flag.
 */
package com.almero.app.apkmanager.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.apkmanager.ApkManager;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationFeature;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.file.FileSecure;
import com.almero.app.apkmanager.net.EasyUp;
import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.ui.uiUtil;

public class StationAppView extends StationCommonActivity implements GestureDetector.OnGestureListener, View.OnTouchListener, GestureDetector.OnDoubleTapListener {

	GestureDetector gd;
	Context mContext =null;
	WebView mWebView =null;
	String mPkgName =null , mPkgVer=null;
	protocolPkgInfo mPInfo = null;
	ProgressBar mProgress =null;
	String mKey=null;
	String mStationVer = null;
	String mModelName =null,mModelVer =null;
	/**
	 * Set by onReceivedError after the error page is loaded; onKeyDown reads it so Back closes the
	 * screen instead of stepping through history.
	 */
	boolean isError =false;

	private final String RSA_PWD = "RSA_PWD_PLACEHOLDER";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext =this;
		// The detector uses this activity as its gesture listener, and because the class also
		// implements OnDoubleTapListener, the detector registers it for double-tap callbacks too.
		gd = new GestureDetector(this);

		if(!EasyUp.is_net_available(mContext)) {
			StationUIControl.SendToastMsg(mContext, null, getString(R.string.str_sw_net_check_desc), 3000, Toast.LENGTH_SHORT);
			finish();
		}
		
		if(!StationFeature.Feature_SupportLandScape) 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ApkManager mg = (ApkManager)getApplication();
		mStationVer = mg.getVersion();
		mPInfo = mg.getCurAppInfo();
		// Without package info there is nothing to display, so the activity is closed.
		if(mPInfo == null)
			finish();
		else {
			setContentView(R.layout.skystation_appview);
			mWebView = (WebView)findViewById(R.id.appView);
			mProgress = (ProgressBar)findViewById(R.id.progressBar1);
			// The client must be installed before getURL starts the first load, and initUI must
			// run first because it sets mPkgName, mPkgVer, mModelName and mModelVer, which getURL
			// requires.
			setWebViewProp();
			initUI();
			getURL();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setWebViewProp() {
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String  url) {
				// Loading the link in this same view and returning true keeps every navigation
				// inside the WebView rather than handing it to another app.
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorcode, String description, String fallingUrl) {
				// The meta tag declares UTF-8 so the localized message renders correctly when
				// loaded as raw HTML in place of the failed page.
				String errMsg = "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" + getString(R.string.str_err_netexception_appview);
				view.loadDataWithBaseURL(null, errMsg, "text/html",  "UTF-8", null);
				isError =true; 
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mProgress.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPageFinished (WebView    view,String    Url ){
				mProgress.setVisibility(View.GONE);		
			}
			
		});

		WebSettings ws = mWebView.getSettings();
		if(ws!=null) {
			// JavaScript and DOM storage are enabled for the served page, while zoom is turned off
			// both as a gesture and as on-screen controls.
			ws.setJavaScriptEnabled(true);
			ws.setDomStorageEnabled(true);
			ws.setBuiltInZoomControls(false);
			ws.setSupportZoom(false);
		}
		// Routes WebView touches through onTouch, which decides from doubletab whether the WebView
		// also gets them.
		mWebView.setOnTouchListener(this);
	}
	
	private void initUI() {
		TextView appname = (TextView)findViewById(R.id.textViewAppTitle);
		appname.setText(mPInfo.app_name);
		appname.setSelected(true);
		
		TextView appsize = (TextView)findViewById(R.id.textViewAppSize);
		String szSize = uiUtil.convertSizeStr(mPInfo.pkgSize);
		appsize.setText(szSize);

		TextView appversion = (TextView)findViewById(R.id.textViewAppVersion);
		String srtVersion = getString(R.string.str30_version)+" : "+mPInfo.versionName;
		appversion.setText(srtVersion);

		ImageView imgIcon = (ImageView)findViewById(R.id.imageView1);
		imgIcon.setBackground(mPInfo.iCon);
		
		mPkgName = mPInfo.packageName;
		mPkgVer = mPInfo.versionName;
		
		mModelName = Build.MODEL;
		mModelVer = StationConfig.GetFirmwareVerName(mContext);
	}
	
	/**
	 * Encrypts the joined string with FileSecure's RSA public key and hex-encodes the result;
	 * getBytes() uses the platform default charset. On any exception it logs, asks the activity to
	 * finish and returns null.
	 */
	private String getKey(String keyString)  {

		String rKey=null;

		try {
			rKey = FileSecure.toHex(FileSecure.rsa_encrypt(FileSecure.get_rsa_pub_key(), keyString.getBytes()));	
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
		return rKey;
	}
	
	private void getURL() {
		// All five values must be non-null; if any is missing, the activity closes without loading
		// a page.
		if(mPkgName != null && mPkgVer != null && mModelName != null && mModelVer != null && mStationVer != null) {
			final String THE_URL = "https://app-service.example/apkmanager/Process/ac.php";
			// Fields are joined with "|" in fixed order, e.g. package com.example.app, version
			// 1.0, model X1, firmware F2 and station version 3.1 give
			// RSA_PWD|com.example.app|1.0|X1|F2|3.1.
			String keyString = RSA_PWD + "|" + mPkgName + "|" + mPkgVer + "|" + mModelName + "|" + mModelVer + "|" + mStationVer;
			mKey = getKey(keyString);
			String url=THE_URL+"?key="+mKey;
			mWebView.loadUrl(url);
		} else 
			finish();
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
    }
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here only while the WebView has history: after an error the screen
        // closes and isError is cleared; otherwise the WebView goes back one page. Any other key,
        // or Back with no history, falls through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null && mWebView.canGoBack()) {
            	if(isError) {
            		finish();	
            		isError =false;
            	}else {
            		mWebView.goBack();	
            	}
        	}
            else {
        	return super.onKeyDown(keyCode, event);
            }
        return true;
    }
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	/**
	 * Shared by all gesture callbacks: the two double-tap callbacks set it, and the other
	 * callbacks, except onLongPress, clear it, so it reflects the last gesture callback the
	 * detector made.
	 */
	boolean doubletab=false;
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		doubletab =true;
		return false;
	}
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		doubletab =true;
		return false;
	}
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Feeds touches that reach the activity itself into the detector.
		return gd.onTouchEvent(me);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		onTouchEvent(event);
		// Returning true consumes the event so the WebView does not receive it; the value is
		// whatever the gesture callbacks just left in doubletab.
		return doubletab; 
	}
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		doubletab=false;
		return false;
	}



	@Override
	public boolean onDown(MotionEvent e) {
		doubletab=false;
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		doubletab=false;
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		doubletab=false;
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		doubletab=false;
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		doubletab=false;
		return false;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

}
