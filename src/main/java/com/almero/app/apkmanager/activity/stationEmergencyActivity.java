/*
 * Fetches server notices on a background StationThread with command id 211 and shows them one at a
 * time in the dialog_server_noti layout. The thread reports back through mUIHandler, which stores
 * the list and draws the first notice. Previous and next controls cycle through the list with
 * wraparound. An image opens its URL in the browser. A notice with a URL but no image loads in a
 * WebView. Threads are tracked in mStationThreads and removed in onStop, and onRestart fetches
 * again if no list arrived.
 */
package com.almero.app.apkmanager.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.StationThread;
import com.almero.app.apkmanager.StationThreadInfo;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.protocol.protocolServermsg;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class stationEmergencyActivity extends StationCommonActivity {
	private Context mContext;

	/**
	 * Background command threads, looked up by command id through the StationEnv helpers.
	 */
	private ArrayList<StationThread> mStationThreads;
	/**
	 * Each new thread info gets the next value as its id.
	 */
	private int mIncrementId = 0;

	private boolean mIsEmergency = false;
	private static final FrameLayout.LayoutParams ZOOM_PARAMS =
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

	private WebView mWeb_view;
	private List<protocolServermsg> mServerNotiList;

	private int mServerNotiCurPos = 0;
	private boolean mServerNotiEnable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mStationThreads =  new ArrayList<StationThread>();

		getServerMsgList();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Removing the threads here means a fetch still pending at stop never delivers; onRestart
		// covers that by fetching again when the list is null.
		StationEnv.removeAllCmdThread(mStationThreads, true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(mServerNotiList == null)
			getServerMsgList();
	}

    protected void onDestroy() {
        super.onDestroy();
        destroy_web_view();
        mUIHandler = null;
    }

	/**
	 * Built-in zoom is enabled and then turned off again below, so the final state is zoom
	 * supported with no built-in controls. JavaScript stays enabled.
	 */
	private void draw_ui_web_view(String url_str) {
		mWeb_view = (WebView)findViewById(R.id.webview);
		mWeb_view.setVisibility(View.VISIBLE);

		WebSettings webSettings = mWeb_view.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);

		mWeb_view.getSettings().setBuiltInZoomControls(false);
		mWeb_view.loadUrl(url_str);
	}

	/**
	 * Called before each redraw so the previous notice's WebView is released; setting the field to
	 * null makes later calls skip it.
	 */
	private void destroy_web_view() {

		if(mWeb_view != null) {
			mWeb_view.stopLoading();
			mWeb_view.clearCache(true);
			mWeb_view.clearView();
			mWeb_view.freeMemory();
			mWeb_view.destroyDrawingCache();
			mWeb_view.destroy();
			mWeb_view = null;
		}

	}

	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int result = msg.arg1;
			StationThreadInfo info;
			// Messages whose command has no tracked thread, such as threads removed in onStop, are
			// ignored.
			info = StationEnv.getInfoCmdThread(mStationThreads, msg.what);
			if(info!= null) {
				// Once any result reports an emergency, the flag stays true.
				if(mIsEmergency == false)
					mIsEmergency = info.mIsEmergency;

				switch(msg.what) {
					case 211 :
						// A null notice list shows a toast and closes the activity.
						if(info.mOutNotiList != null) {
							mServerNotiList = info.mOutNotiList;
							mServerNotiCurPos = 0;
							drawServerMsg();
						} else {
							StationUIControl.SendToastMsg(mContext, null, "서버 작업 중 입니다. ",3000,0);
							finish();
						}
						break;
				}
				// The handled thread is dropped from the list after every tracked message.
				StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, msg.what), true);
			}
		}
	};

    /*
     * Toggles hiding the server notices for the current day.
     */
    private View.OnClickListener mEnableImgOnClick = new View.OnClickListener() {
        // Checking stores today's day of year (1 February gives 32), and unchecking stores 0. The
        // day number does not include the year.
        public void onClick(View v) {
	        ImageView enable_check_image = (ImageView) findViewById(R.id.server_noti_enable_check_img);
            if(enable_check_image != null){
                if(mServerNotiEnable == false) {
                    enable_check_image.setImageResource(R.drawable.btn_check_on);
		            mServerNotiEnable = true;
		            long now = System.currentTimeMillis();
		            Calendar c = Calendar.getInstance();
		            c.setTimeInMillis(now);
		            int day = c.get(Calendar.DAY_OF_YEAR);
		            StationConfig.setServerMsgDisableDay(mContext, day);
		        }else {
                    enable_check_image.setImageResource(R.drawable.btn_check_off);
                    StationConfig.setServerMsgDisableDay(mContext, 0);
		            mServerNotiEnable = false;
	            }
            }
        }
    };

	/**
	 * An existing 211 thread is removed first, so only one fetch is outstanding; the new thread
	 * goes in at index 0.
	 */
	private void getServerMsgList() {
		int res = -1;

		res = StationEnv.getPosCmdThread(mStationThreads,211);

		if(res >= 0) {
			StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, 211), true);
		}

		StationThreadInfo info  = new StationThreadInfo(mContext, 211, mUIHandler);
		info.id = ++mIncrementId;
		StationThread background = new StationThread(info);
		StationEnv.addCmdThread(mStationThreads, 0, background);
		background.start();
	}

	private View.OnClickListener serverNotiNextClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			drawNextServerMsg();
		}
	};

	private View.OnClickListener serverNotiPrevClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			drawPrevServerMsg();
		}
	};

	private View.OnClickListener serverNotiGoUrlClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the current notice's URL in the stock browser component. If that activity is
			// missing, the tap does nothing.
			protocolServermsg server_msg = mServerNotiList.get(mServerNotiCurPos);

			Intent i=new Intent();
			ComponentName comp=new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
			i.setComponent(comp);
			i.setAction("android.intent.action.VIEW");
			i.addCategory(Intent.CATEGORY_BROWSABLE);
			Uri u = Uri.parse(server_msg.infoUrl);
			i.setData(u);

			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
			}
		}
	};

    private View.OnClickListener mServerNotiCloseBtnOnClick = new Button.OnClickListener() {
		public void onClick(View view) {
			mServerNotiList = null;
			mServerNotiCurPos = 0;
			finish();
		}
	};

	/**
	 * Wraps forward: with 3 notices at position 2, the position goes to 3, which becomes 0.
	 */
	private void drawNextServerMsg() {
		mServerNotiCurPos++;

		if(mServerNotiCurPos >= mServerNotiList.size())
			mServerNotiCurPos = 0;

		drawServerMsg();
	}

	/**
	 * Wraps backward: from position 0 it becomes size - 1, so 2 for three notices.
	 */
	private void drawPrevServerMsg() {
		mServerNotiCurPos--;

		if(mServerNotiCurPos < 0)
			mServerNotiCurPos = mServerNotiList.size() - 1;

		drawServerMsg();
	}


	/**
	 * Re-inflates the layout on every call, which resets all views. The title therefore starts
	 * from the layout's own text before the counter is appended; position 1 of 3 shows "(2/3)".
	 */
	private void drawServerMsg() {
		setContentView(R.layout.dialog_server_noti);
		destroy_web_view();

		protocolServermsg server_msg = mServerNotiList.get(mServerNotiCurPos);
		if(server_msg != null) {
			TextView title_txt_view = (TextView) findViewById(R.id.server_noti_title_text);

			String title_str = title_txt_view.getText() + " (" + (mServerNotiCurPos+1) + "/" + mServerNotiList.size() + ")";

			title_txt_view.setText(title_str);

			TextView body_txt_view = (TextView) findViewById(R.id.server_noti_body_txt);

			if(server_msg.msg != null) {
				body_txt_view.setText(server_msg.msg);
				body_txt_view.setVisibility(View.VISIBLE);
			}else{
				body_txt_view.setVisibility(View.GONE);
			}

			ImageView body_img_view = (ImageView) findViewById(R.id.server_noti_body_img);

			// An image takes precedence and makes the URL a tap target. Only a URL with no image
			// goes to the WebView, and that hides the text even when msg is set.
			if(server_msg.imgInfo != null) {
				body_img_view.setImageBitmap(server_msg.imgInfo);
				body_img_view.setVisibility(View.VISIBLE);
				if(server_msg.infoUrl != null) {
					body_img_view.setOnClickListener(serverNotiGoUrlClick);
				}
			} else if(server_msg.infoUrl != null) {
				body_txt_view.setVisibility(View.GONE);
				body_img_view.setVisibility(View.GONE);
				draw_ui_web_view(server_msg.infoUrl);
			}

            LinearLayout enable_img_view = (LinearLayout) findViewById(R.id.server_noti_enable_bg);

            if(enable_img_view != null) {
                enable_img_view.setOnClickListener(mEnableImgOnClick);
            }

            Button close_bt = (Button) findViewById(R.id.server_noti_close_btn);

            if(close_bt != null) {
                close_bt.setOnClickListener(mServerNotiCloseBtnOnClick);
            }

			// With several notices the arrows are shown, the hide-for-today check image is hidden
			// and the guide text becomes a red label.
			if( mServerNotiList.size() > 1 ) {
				ImageView prev_img_view = (ImageView) findViewById(R.id.ImageView02);

				LinearLayout prev_layout = (LinearLayout) findViewById(R.id.LinearLayout_Left);

				prev_img_view.setOnClickListener(serverNotiPrevClick);
				prev_layout.setOnClickListener(serverNotiPrevClick);
				prev_img_view.setVisibility(View.VISIBLE);

				ImageView next_img_view = (ImageView) findViewById(R.id.ImageView03);

				LinearLayout next_layout = (LinearLayout) findViewById(R.id.LinearLayout_Right);

				next_layout.setOnClickListener(serverNotiNextClick);
				next_img_view.setOnClickListener(serverNotiNextClick);
				next_img_view.setVisibility(View.VISIBLE);

				ImageView enable_check_img = (ImageView) findViewById(R.id.server_noti_enable_check_img);

				enable_check_img.setVisibility(View.GONE);

				TextView text_guide = (TextView) findViewById(R.id.server_noti_enable_txt);
				text_guide.setTextColor(Color.RED );
				text_guide.setText("서버 긴급 공지");
			}

			// A single notice hides both arrow areas, so there is nothing to page through.
			if( mServerNotiList.size() == 1 ) {
				LinearLayout prev_layout = (LinearLayout) findViewById(R.id.LinearLayout_Left);
				prev_layout.setVisibility(View.GONE);
				LinearLayout next_layout = (LinearLayout) findViewById(R.id.LinearLayout_Right);
				next_layout.setVisibility(View.GONE);
			}
		}
	}
}
