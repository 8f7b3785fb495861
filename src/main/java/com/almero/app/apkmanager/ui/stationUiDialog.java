/*
 * Builds and owns one Android dialog at a time for the app: plain alerts, HTML-rendered messages,
 * check-box confirmations, server notices with image, web page or paging arrows, single-choice and
 * plain lists, and a download progress view. Every make method dismisses any current dialog,
 * builds a new one through AlertDialog.Builder, keeps any inflated custom layout in mCustomView,
 * stores the result in mDialog and applies the shared window setup. Nothing is visible until
 * show() is called. Progress is drawn by a Handler that reads the stored byte counts whenever a
 * setter or drawProgress posts a message. Loading dialogs can start a thread that later posts a
 * dismiss request, which mLayoutHandler honours only while that same dialog is still current and
 * the SIM is neither PIN- nor network-locked.
 */
package com.almero.app.apkmanager.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.almero.app.apkmanager.R;

import java.util.ArrayList;

/**
 * One instance holds a single current dialog, so a new make call replaces the previous dialog, and
 * any getter or setter that reads mCustomView acts on whichever custom layout was inflated last.
 */
public class stationUiDialog {
	protected static final String TAG = "stationUiDialog";
	
	public static final int STYLE_SPINNER = 0;
	public static final int STYLE_HORIZONTAL = 1;
	
	/**
	 * Set only on the server-notice path that loads a URL, and keeps pointing at that web view
	 * after later dialogs replace it.
	 */
	private WebView mWeb_view;
	/**
	 * The one dialog this object owns; every make method dismisses and nulls it before building
	 * the next, and dissmiss clears it.
	 */
	private Dialog mDialog;
	/**
	 * Plain counter kept for callers through its getter and setter; dissmiss resets it to 0.
	 */
	private int mContCount = 0;
    /**
     * Byte counts for the progress view: mSumofSize is what the progress handler shows as the
     * current amount and nTotalSize is the total; dissmiss zeroes mSizeofCurrent and nTotalSize
     * but leaves mSumofSize as it was.
     */
    private long mSizeofCurrent = 0, mSumofSize = 0, nTotalSize = 0;
    /**
     * mMax is pushed to the progress bar on each redraw when above 0; mProgressVal is overwritten
     * by the size-derived percent on every redraw.
     */
    private int mMax = 0, mProgressVal = 0, mLayOutType, mIconVisible;
    
    private String msgString, msg2String;
    /**
     * msgTxtView is bound by makeDownProgressLayout to the progress layout's first text line;
     * until then both setters that target these views only store their strings.
     */
    private TextView msgTxtView, msg2TxtView;
    private ProgressBar mProgress;
    private TextView mProgressNumber;
    private String mProgressNumberFormat;
    private TextView mProgressPercent;
    private TextView mTotalSize;
    
    private String msg3String;
    /**
     * mIndeterminate remembers a request made before a progress bar exists, and
     * makeDownProgressLayout applies it once the bar is created.
     */
    private boolean mHasStarted, mIndeterminate;
    /**
     * Latest inflated custom layout; the check-box getters and setters look their views up here,
     * so they follow whichever dialog was built last.
     */
    private View mCustomView;
    /**
     * Created only by makeDownProgressLayout; while it is null, onProgressChanged posts nothing
     * and no redraw happens.
     */
    private Handler mViewUpdateHandler;
    private Context mContext;
    /**
     * Message code the dismiss thread posts to mLayoutHandler to request closing the dialog it
     * captured.
     */
    final int POP_UP_DISMISS                         = 3; 
    
    /**
     * Body is empty, so every log call has no effect beyond building its argument string.
     */
    protected static void log(String msg){
    }

    /**
     * The context is used for every builder, inflater and the TelephonyManager lookup below; the
     * Handler fields are initialised during construction and so bind to the constructing thread's
     * Looper.
     */
    public stationUiDialog(Context context) {
        mContext=context; 
    }
    
    /**
     * Applies the common window setup to the dialog just created: dims what is behind it to 0.85,
     * uses the platform dialog animation and stops touches outside from cancelling it. Each make
     * method calls this right after create(); with no dialog it does nothing.
     */
    private void dialogfeatureset() {
    	if(mDialog != null) {
    		WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();		
			params.dimAmount = 0.85f;
			params.windowAnimations = android.R.style.Animation_Dialog;
			mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			mDialog.setCanceledOnTouchOutside(false);
    	}
    }
    
    /**
     * Returns -1 when the SIM needs a PIN or is network-locked, and 0 for every other SIM state;
     * only the auto-dismiss handler reads it.
     */
    private int getSimCardState() {
    	TelephonyManager tmanager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
    	int simstate = tmanager.getSimState();
    	if(simstate == TelephonyManager.SIM_STATE_NETWORK_LOCKED || simstate == TelephonyManager.SIM_STATE_PIN_REQUIRED) {
    		return -1;
    	} else {
    		return 0;
    	}
    }
    
    /**
     * Builds an alert whose extra text sits in a scrollable custom layout. Each argument is
     * applied only when non-null, so null title, message or button text simply leaves that part
     * out.
     */
    public void makeAlertScrollDialog( Drawable icon, String strTitle, String strMsg, String strCustomMsg, String strPositivebtn, DialogInterface.OnClickListener positivelistener, String strNegativeebtn, DialogInterface.OnClickListener negativelistener) {
    	
    	if(mDialog != null) {
    		mDialog.dismiss();
    		mDialog = null;
    	}
    	
    	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
		if( icon != null ) {
			alertBuilder.setIcon(icon);
		}
		if( strTitle != null ) {
			alertBuilder.setTitle(strTitle);
		}
		if( strMsg != null ) {
			alertBuilder.setMessage(strMsg);
		}
		if( strCustomMsg != null ) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if( mCustomView != null ) {
				mCustomView = null;
			}
			mCustomView = inflater.inflate(R.layout.station_alert_dialog_customscrollview, null);
			
			TextView tv = (TextView)mCustomView.findViewById(R.id.dlgmessage2);
			
			// Newline-to-<br> conversion runs before HTML parsing, because Html.fromHtml treats
			// raw newlines as spaces; for example "Line1\nLine2" becomes "Line1<br>Line2" and
			// displays on two lines, while tags in the text are rendered too.
			String replaceStr = strCustomMsg.replace("\n", "<br>"); 
			Spanned ss = Html.fromHtml(replaceStr);
			CharSequence relpacedMsg = ss;

			tv.setText(relpacedMsg);
			alertBuilder.setView(mCustomView);
		}
		
		if( strPositivebtn != null ) {
			alertBuilder.setPositiveButton(strPositivebtn, positivelistener);
		}
		if( strNegativeebtn != null ) {
			alertBuilder.setNegativeButton(strNegativeebtn, negativelistener);
		}
	    mDialog = alertBuilder.create();	    
	    dialogfeatureset();
	    
    }
    
    /**
     * Ticks or clears the server-notice check box without a click; it acts only when the current
     * custom view contains the server-notice enable row, so after any other dialog type it does
     * nothing. setChecked does not fire the row's OnClickListener.
     */
    public void setDialogImageCheckEnable(boolean set)
    {
    	if( mCustomView != null )
    	{
    		LinearLayout enable_img_view = (LinearLayout)mCustomView.findViewById(R.id.server_noti_enable_bg);
    		if(enable_img_view!=null )
    		{	    	  	 
				CheckBox server_noti_enable_check_box = (CheckBox)mCustomView.findViewById(R.id.server_noti_enable_check_box);
				if(set)
				{
					server_noti_enable_check_box.setChecked(true);
				}
				else
				{
					server_noti_enable_check_box.setChecked(false);
				}
    		}
    		
    	}
    }

    /**
     * Same as above for the new-app confirmation check box, acting only when the current custom
     * view has the confirm row that makeAlertCheckDialog inflates.
     */
    public void setNewAppDialogImageCheckEnable(boolean set)
    {
    	if( mCustomView != null )
    	{
    		LinearLayout enable_img_view = (LinearLayout)mCustomView.findViewById(R.id.confirm_layout);
    		if(enable_img_view!=null )
    		{	    	  	 
				CheckBox enable_check_image = (CheckBox)mCustomView.findViewById(R.id.app_noti_enable_check_img);
				if(set)
				{
					enable_check_image.setChecked(true);
				}
				else
				{
					enable_check_image.setChecked(false);
				}
    		}
    		
    	}
    }
    
    /**
     * Reads mCustomView and the found check box with no null checks, so it may only be called
     * while the current custom view is the check layout from makeAlertCheckDialog with a message
     * or image.
     */
    public boolean getNewAppDialogImageCheckEnable()
    {
		CheckBox enable_check_image = (CheckBox)mCustomView.findViewById(R.id.app_noti_enable_check_img);
		
		return enable_check_image.isChecked();
    }
    
    /**
     * Builds a server notice dialog with two layouts. With a URL but no image it shows either the
     * given text or the URL in a web view, with only the negative button. Otherwise it shows
     * optional text and image, an enable check row and, when more than one message exists, prev
     * and next arrows, with both buttons.
     */
    public void makeAlertScrollDialogServerNoti( Drawable icon, String strTitle, String strMsg, String strCustomMsg, Bitmap customImg, View.OnClickListener imgClickListner, String strUrl, View.OnClickListener enableimgClickListner, int nmsgcount, View.OnClickListener serverNotiPrevClick, View.OnClickListener serverNotiNextClick, boolean notienable, String strPositivebtn, DialogInterface.OnClickListener positivelistener, String strNegativeebtn, DialogInterface.OnClickListener negativelistener) 
    {
    	
    	if(mDialog != null) {
    		mDialog.dismiss();
    		mDialog = null;
    	}
    	
    	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
		if( icon != null ) {
			alertBuilder.setIcon(icon);
		}
		if( strTitle != null ) {
			alertBuilder.setTitle(strTitle);
		}
		if( strMsg != null ) {
			alertBuilder.setMessage(strMsg);
		}
		// URL without image: show the message text, or load the page in a web view
		if( customImg == null && strUrl != null ) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if( mCustomView != null ) {
				mCustomView = null;
			}
			mCustomView = inflater.inflate(R.layout.station_alert_dialog_server_noti, null);
			
			// Given text wins over the URL here: the body text is shown and tapping it calls
			// imgClickListner, and the web view is not loaded at all.
			if( strCustomMsg != null )
			{
				TextView body_txt_view = (TextView)mCustomView.findViewById(R.id.server_noti_body_txt);
				body_txt_view.setText(strCustomMsg);
				body_txt_view.setVisibility(View.VISIBLE);
				body_txt_view.setOnClickListener(imgClickListner);
			}
			else
			{
				// The web view gets zoom and JavaScript enabled before loadUrl, so the settings
				// are in effect for the first page load.
				mWeb_view = (WebView)mCustomView.findViewById(R.id.webview);
				mWeb_view.setVisibility(View.VISIBLE);
				WebSettings webSettings = mWeb_view.getSettings();
				webSettings.setSupportZoom(true); // zoom control on web
				webSettings.setBuiltInZoomControls(true);
				webSettings.setJavaScriptEnabled(true);

			    // Built-in zoom controls are turned off again only if the inflated layout contains
			    // a view with the platform content id.
			    FrameLayout mContentView = (FrameLayout) mCustomView.findViewById(android.R.id.content);

	            if (mContentView != null) {
	            	mWeb_view.getSettings().setBuiltInZoomControls(false);
	            }
				mWeb_view.loadUrl(strUrl);
			}
			
			alertBuilder.setView(mCustomView);
			if( strNegativeebtn != null ) {
				alertBuilder.setNegativeButton(strNegativeebtn, negativelistener);
			}
		    // This branch creates a dialog here, but control still reaches the create() at the end
		    // of the method, and that later result is what mDialog keeps.
		    mDialog = alertBuilder.create();
		}
		else
		{
			// With neither text nor image, no custom view is set and the dialog has only title,
			// message and buttons.
			if( strCustomMsg != null || customImg != null ) {
				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if( mCustomView != null ) {
					mCustomView = null;
				}
				mCustomView = inflater.inflate(R.layout.station_alert_dialog_server_noti, null);
				
				TextView body_txt_view = (TextView)mCustomView.findViewById(R.id.server_noti_body_txt);
				
				if( strCustomMsg != null )
				{
					body_txt_view.setText(strCustomMsg);
					body_txt_view.setVisibility(View.VISIBLE);
				}
				else
				{
					body_txt_view.setVisibility(View.GONE);
				}
				
				ImageView body_img_view = (ImageView)mCustomView.findViewById(R.id.server_noti_body_img);
				if( customImg != null )
				{
					body_img_view.setScaleType(ImageView.ScaleType.FIT_CENTER);
					body_img_view.setImageBitmap(customImg);
					body_img_view.setVisibility(View.VISIBLE);
					// The image is clickable only when a URL is also given; otherwise
					// imgClickListner is not attached to it.
					if( strUrl != null )
					{
						body_img_view.setOnClickListener(imgClickListner);
					}
				}
				else
				{
					body_img_view.setImageBitmap(customImg);
					body_img_view.setVisibility(View.GONE);
				}
				
				// Both the enable row and its check box get the same listener, so a tap on either
				// reaches enableimgClickListner.
				LinearLayout enable_img_view = (LinearLayout)mCustomView.findViewById(R.id.server_noti_enable_bg);
				if(enable_img_view!=null )
	    		{	    	  	 
					enable_img_view.setOnClickListener(enableimgClickListner);
	    		}
				CheckBox server_noti_enable_check_box = (CheckBox)mCustomView.findViewById(R.id.server_noti_enable_check_box);
				if(server_noti_enable_check_box!=null )
	    		{	    	  	 
					server_noti_enable_check_box.setOnClickListener(enableimgClickListner);
	    		}
				
				// Arrows appear only for two or more messages; with 0 or 1 both side panels are
				// hidden. Each arrow's panel and image share one listener so either area works as
				// a target.
				if( nmsgcount > 1 )
				{
					ScrollView view = (ScrollView)mCustomView.findViewById(R.id.servernoti_scrollview);
					
					ImageView prev_img_view = (ImageView)mCustomView.findViewById(R.id.ImageView02);
					LinearLayout prev_layout = (LinearLayout)mCustomView.findViewById(R.id.LinearLayout_Left);
					prev_layout.setVisibility(View.VISIBLE);
					prev_img_view.setOnClickListener(serverNotiPrevClick);
					prev_layout.setOnClickListener(serverNotiPrevClick);
					prev_img_view.setVisibility(View.VISIBLE);
					
					ImageView next_img_view = (ImageView)mCustomView.findViewById(R.id.ImageView03);
					LinearLayout next_layout = (LinearLayout)mCustomView.findViewById(R.id.LinearLayout_Right);
					next_layout.setVisibility(View.VISIBLE);
					next_layout.setOnClickListener(serverNotiNextClick);
					next_img_view.setOnClickListener(serverNotiNextClick);
					next_img_view.setVisibility(View.VISIBLE);
				}
				else
				{
					LinearLayout prev_layout = (LinearLayout)mCustomView.findViewById(R.id.LinearLayout_Left);
					prev_layout.setVisibility(View.GONE);
					LinearLayout next_layout = (LinearLayout)mCustomView.findViewById(R.id.LinearLayout_Right);
					next_layout.setVisibility(View.GONE);
				}
				alertBuilder.setView(mCustomView);
			}
			
			if( strPositivebtn != null ) {
				alertBuilder.setPositiveButton(strPositivebtn, positivelistener);
			}
			if( strNegativeebtn != null ) {
				alertBuilder.setNegativeButton(strNegativeebtn, negativelistener);
			}
		}
	    // Both branches end here; the dialog stored now is the one that show() displays and that
	    // the window setup is applied to.
	    mDialog = alertBuilder.create();	    
	    dialogfeatureset();
	    
    }
    
    /**
     * Builds an alert with optional plain text and an image in the custom layout; the text is set
     * as-is with no HTML parsing, and the image is set as the view's background.
     */
    public void makeAlertDialog( Drawable icon, String strTitle, String strMsg, String strCustomMsg, Drawable customimg, String strPositivebtn, DialogInterface.OnClickListener positivelistener, String strNegativeebtn, DialogInterface.OnClickListener negativelistener) {
    	
    	if(mDialog != null) {
    		mDialog.dismiss();
    		mDialog = null;
    	}
    	
    	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
		if( icon != null ) {
			alertBuilder.setIcon(icon);
		}
		if( strTitle != null ) {
			alertBuilder.setTitle(strTitle);
		}
		if( strMsg != null ) {
			alertBuilder.setMessage(strMsg);
		}
		// The custom layout is inflated only when there is text or an image; each of the two views
		// is hidden when its own argument is null.
		if( strCustomMsg != null || customimg != null ) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if( mCustomView != null ) {
				mCustomView = null;
			}
			mCustomView = inflater.inflate(R.layout.station_alert_dialog_customview, null);
			
			TextView tv = (TextView)mCustomView.findViewById(R.id.dlgmessage2);
			if( strCustomMsg != null ) {
				tv.setText(strCustomMsg);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
			
			ImageView iv = (ImageView)mCustomView.findViewById(R.id.customimg);
			if( customimg != null ) {
				iv.setBackground(customimg);
				iv.setVisibility(View.VISIBLE);				
			} else {
				iv.setVisibility(View.GONE);
			}
			alertBuilder.setView(mCustomView);
		}
		
		if( strPositivebtn != null ) {
			alertBuilder.setPositiveButton(strPositivebtn, positivelistener);
		}
		if( strNegativeebtn != null ) {
			alertBuilder.setNegativeButton(strNegativeebtn, negativelistener);
		}
	    mDialog = alertBuilder.create();	    
	    dialogfeatureset();
    }
    
    /**
     * Like makeAlertDialog but uses the layout with a confirm row, whose clicks go to
     * enableClickListner; pair it with setNewAppDialogImageCheckEnable and
     * getNewAppDialogImageCheckEnable to drive that row's check box.
     */
    public void makeAlertCheckDialog( Drawable icon, String strTitle, String strMsg, String strCustomMsg, Drawable customimg, String strPositivebtn, DialogInterface.OnClickListener positivelistener, String strNegativeebtn, DialogInterface.OnClickListener negativelistener, View.OnClickListener enableClickListner) {
    	
    	if(mDialog != null) {
    		mDialog.dismiss();
    		mDialog = null;
    	}
    	
    	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
		if( icon != null ) {
			alertBuilder.setIcon(icon);
		}
		if( strTitle != null ) {
			alertBuilder.setTitle(strTitle);
		}
		if( strMsg != null ) {
			alertBuilder.setMessage(strMsg);
		}
		if( strCustomMsg != null || customimg != null ) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if( mCustomView != null ) {
				mCustomView = null;
			}
			mCustomView = inflater.inflate(R.layout.station_alert_dialog_customview_check, null);
			
			TextView tv = (TextView)mCustomView.findViewById(R.id.dlgmessage2);
			if( strCustomMsg != null ) {
				tv.setText(strCustomMsg);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
			
			ImageView iv = (ImageView)mCustomView.findViewById(R.id.customimg);
			if( customimg != null ) {
				iv.setBackground(customimg);
				iv.setVisibility(View.VISIBLE);				
			} else {
				iv.setVisibility(View.GONE);
			}
			alertBuilder.setView(mCustomView);
		}
		
		// The listener is attached only when mCustomView was inflated above for this dialog.
		LinearLayout enable_img_view = (strCustomMsg != null || customimg != null) ? (LinearLayout)mCustomView.findViewById(R.id.confirm_layout) : null;
		if(enable_img_view!=null )
		{	    	  	 
			enable_img_view.setOnClickListener(enableClickListner);
		}
		
		if( strPositivebtn != null ) {
			alertBuilder.setPositiveButton(strPositivebtn, positivelistener);
		}
		if( strNegativeebtn != null ) {
			alertBuilder.setNegativeButton(strNegativeebtn, negativelistener);
		}
	    
		mDialog = alertBuilder.create();
	    dialogfeatureset();
    }
    
    /**
     * Builds a loading alert whose message and custom text are both HTML-rendered after newline
     * conversion. An optional dismiss listener is attached, and a positive ndismisstime starts a
     * thread that asks for a dismiss after that many milliseconds.
     */
    public void makeLoadingAlertDialog( Drawable icon, String strTitle, String strMsg, String strCustomMsg, Drawable customimg, String strPositivebtn, DialogInterface.OnClickListener positivelistener, String strNegativeebtn, DialogInterface.OnClickListener negativelistener, DialogInterface.OnDismissListener ondissmisslistener, int ndismisstime) {
    	
    	if(mDialog != null) {
    		mDialog.dismiss();
    		mDialog = null;
    	}
    	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
		if( icon != null ) {
			alertBuilder.setIcon(icon);
		}
		if( strTitle != null ) {
			alertBuilder.setTitle(strTitle);
		}
		if( strMsg != null ) {
			
			String replaceStr = strMsg.replace("\n", "<br>"); 
			Spanned ss = Html.fromHtml(replaceStr);
			CharSequence relpacedMsg = ss;
			
			alertBuilder.setMessage(relpacedMsg);
		}
		if( strCustomMsg != null || customimg != null ) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if( mCustomView != null ) {
				mCustomView = null;
			}
			mCustomView = inflater.inflate(R.layout.station_alert_dialog_custom_loading_view, null);
			
			TextView tv = (TextView)mCustomView.findViewById(R.id.dlgmessage2);
			if( strCustomMsg != null ) {
				String replaceStr = strCustomMsg.replace("\n", "<br>"); 
				Spanned ss = Html.fromHtml(replaceStr);
				CharSequence relpacedMsg = ss;
				
				tv.setText(relpacedMsg);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
			
			ImageView iv = (ImageView)mCustomView.findViewById(R.id.customimg);
			if( customimg != null ) {
				iv.setBackground(customimg);
				iv.setVisibility(View.VISIBLE);				
			} else {
				iv.setVisibility(View.GONE);
			}
			alertBuilder.setView(mCustomView);
		}
		
		if( strPositivebtn != null ) {
			alertBuilder.setPositiveButton(strPositivebtn, positivelistener);
		}
		if( strNegativeebtn != null ) {
			alertBuilder.setNegativeButton(strNegativeebtn, negativelistener);
		}
	    // The dialog must exist before the dismiss listener is set and before the thread starts,
	    // since the thread captures mDialog when it is constructed.
	    mDialog = alertBuilder.create();	    
	    
	    dialogfeatureset();
	    
	    if( ondissmisslistener != null ){
	    	mDialog.setOnDismissListener(ondissmisslistener);
	    }
	    
	    // The delay runs from building, not from show(); for example 3000 posts the dismiss
	    // request about 3 seconds after this call, and 0 or less never auto-dismisses.
	    if(ndismisstime > 0)
        {
        	dialog_dismissthread dismiss_thread = new dialog_dismissthread(ndismisstime);
        	dismiss_thread.start();
        }
	}

	/**
	 * Same as the loading alert above, plus an optional key listener set on the builder so it
	 * applies to the created dialog.
	 */
	public void makeLoadingAlertDialog( Drawable icon, String strTitle, String strMsg, String strCustomMsg, Drawable customimg, String strPositivebtn, DialogInterface.OnClickListener positivelistener, String strNegativeebtn, DialogInterface.OnClickListener negativelistener, DialogInterface.OnDismissListener ondissmisslistener, DialogInterface.OnKeyListener onkeyListener, int ndismisstime) {
		
		if(mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
		if( icon != null ) {
			alertBuilder.setIcon(icon);
		}
		if( strTitle != null ) {
			alertBuilder.setTitle(strTitle);
		}
		if( strMsg != null ) {
			
			String replaceStr = strMsg.replace("\n", "<br>"); 
			Spanned ss = Html.fromHtml(replaceStr);
			CharSequence relpacedMsg = ss;
			
			alertBuilder.setMessage(relpacedMsg);
		}
		if( strCustomMsg != null || customimg != null ) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if( mCustomView != null ) {
				mCustomView = null;
			}
			mCustomView = inflater.inflate(R.layout.station_alert_dialog_custom_loading_view, null);
			
			TextView tv = (TextView)mCustomView.findViewById(R.id.dlgmessage2);
			if( strCustomMsg != null ) {
				String replaceStr = strCustomMsg.replace("\n", "<br>"); 
				Spanned ss = Html.fromHtml(replaceStr);
				CharSequence relpacedMsg = ss;
				
				tv.setText(relpacedMsg);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
			
			ImageView iv = (ImageView)mCustomView.findViewById(R.id.customimg);
			if( customimg != null ) {
				iv.setBackground(customimg);
				iv.setVisibility(View.VISIBLE);				
			} else {
				iv.setVisibility(View.GONE);
			}
			alertBuilder.setView(mCustomView);
		}
		
		if( strPositivebtn != null ) {
			alertBuilder.setPositiveButton(strPositivebtn, positivelistener);
		}
		if( strNegativeebtn != null ) {
			alertBuilder.setNegativeButton(strNegativeebtn, negativelistener);
		}
		
		// The key listener goes on the builder before create(); setting it afterwards on the
		// builder would not reach the dialog already made.
		if(onkeyListener != null) {
			alertBuilder.setOnKeyListener(onkeyListener);
		}
	    
		mDialog = alertBuilder.create();	    
	    
	    dialogfeatureset();
	    
	    if( ondissmisslistener != null ){
	    	mDialog.setOnDismissListener(ondissmisslistener);
	    }
	    
	    // Same timing rule as the other overload: a positive value in milliseconds, counted from
	    // this call.
	    if(ndismisstime > 0)
	    {
	    	dialog_dismissthread dismiss_thread = new dialog_dismissthread(ndismisstime);
	    	dismiss_thread.start();
	    }
	}
	
    /**
     * Builds the download progress dialog. The custom text and image arguments are not read; the
     * body is always the progress layout from makeDownProgressLayout, whose handler redraws sizes
     * and percent when the setters post messages.
     */
    public void makeprogressAlertDialog( Drawable icon, String strTitle, String strMsg, String strCustomMsg, Drawable customimg, String strPositivebtn, DialogInterface.OnClickListener positivelistener, String strNegativeebtn, DialogInterface.OnClickListener negativelistener, DialogInterface.OnDismissListener ondissmisslistener, int max) {
    	
    	if(mDialog != null) {
    		mDialog.dismiss();
    		mDialog = null;
    	}
    	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
		if( icon != null ) {
			alertBuilder.setIcon(icon);
		}
		if( strTitle != null ) {
			alertBuilder.setTitle(strTitle);
		}
		if( strMsg != null ) {
			alertBuilder.setMessage(strMsg);
		}
		
		// Has to run before setView so mCustomView already holds the progress layout when the
		// builder is given it.
		makeDownProgressLayout();
		if( mCustomView != null ) {
			alertBuilder.setView(mCustomView);
		}
		
		if( strPositivebtn != null ) {
			alertBuilder.setPositiveButton(strPositivebtn, positivelistener);
		}
		if( strNegativeebtn != null ) {
			alertBuilder.setNegativeButton(strNegativeebtn, negativelistener);
		}
	    mDialog = alertBuilder.create();	    
	    
	    dialogfeatureset();
	    
	    if( ondissmisslistener != null ){
	    	mDialog.setOnDismissListener(ondissmisslistener);
	    }
    }
    
    /**
     * Builds an alert like makeAlertDialog, except the message and custom text are HTML-rendered
     * after newline conversion, so markup in them is displayed with its formatting.
     */
    public void makeColorMsgAlertDialog( Drawable icon, String strTitle, String strMsg, String strCustomMsg, Drawable customimg, String strPositivebtn, DialogInterface.OnClickListener positivelistener, String strNegativeebtn, DialogInterface.OnClickListener negativelistener) {
    	
    	if(mDialog != null) {
    		mDialog.dismiss();
    		mDialog = null;
    	}
    	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
		if( icon != null ) {
			alertBuilder.setIcon(icon);
		}
		if( strTitle != null ) {
			alertBuilder.setTitle(strTitle);
		}
		if( strMsg != null ) {
			
			String replaceStr = strMsg.replace("\n", "<br>"); 
			Spanned ss = Html.fromHtml(replaceStr);
			CharSequence relpacedMsg = ss;
			
			alertBuilder.setMessage(relpacedMsg);
		}
		if( strCustomMsg != null || customimg != null ) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if( mCustomView != null ) {
				mCustomView = null;
			}
			mCustomView = inflater.inflate(R.layout.station_alert_dialog_customview, null);
			
			TextView tv = (TextView)mCustomView.findViewById(R.id.dlgmessage2);
			if( strCustomMsg != null ) {
				String replaceStr = strCustomMsg.replace("\n", "<br>"); 
				Spanned ss = Html.fromHtml(replaceStr);
				CharSequence relpacedMsg = ss;
				
				tv.setText(relpacedMsg);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
			
			ImageView iv = (ImageView)mCustomView.findViewById(R.id.customimg);
			if( customimg != null ) {
				iv.setBackground(customimg);
				iv.setVisibility(View.VISIBLE);				
			} else {
				iv.setVisibility(View.GONE);
			}
			alertBuilder.setView(mCustomView);
		}
		
		if( strPositivebtn != null ) {
			alertBuilder.setPositiveButton(strPositivebtn, positivelistener);
		}
		if( strNegativeebtn != null ) {
			alertBuilder.setNegativeButton(strNegativeebtn, negativelistener);
		}
	    mDialog = alertBuilder.create();	    
	    
	    dialogfeatureset();
    }
    
    /**
     * Single-choice list; mchoice is the index shown as selected at open, and -1 selects none.
     * Each tap reports the tapped index to listlistener.
     */
    public void makeListAlertDialog( String strTitle, String[] strItems, String strPositivebtn, DialogInterface.OnClickListener positivelistener, String strNegativebtn, DialogInterface.OnClickListener negativelistener, DialogInterface.OnClickListener listlistener, int mchoice ){
    	
    	if(mDialog != null) {
    		mDialog.dismiss();
    		mDialog = null;
    	}
    	AlertDialog.Builder alertdialog = new AlertDialog.Builder(mContext);
    	alertdialog.setTitle(strTitle);
    	alertdialog.setSingleChoiceItems(strItems, mchoice, listlistener);
    	if( strPositivebtn != null ) {
			alertdialog.setPositiveButton(strPositivebtn, positivelistener);
		}
		if( strNegativebtn != null ) {
			alertdialog.setNegativeButton(strNegativebtn, negativelistener);
		}
    	mDialog = alertdialog.create();
	    dialogfeatureset();
    }
    
    /**
     * Shows one block of text as a single list row so it scrolls like a list. strItems must not be
     * null, since replace is called on it before anything else.
     */
    public void makedummyListAlertDialog(String strTitle, String strItems, String strPositivebtn, DialogInterface.OnClickListener positivelistener, String strNegativebtn, DialogInterface.OnClickListener negativelistener){
    	if(mDialog != null) {
    		mDialog.dismiss();
    		mDialog = null;
    	}
    	
    	String s = strItems.replace("\n", "<br>");
    	
    	AlertDialog.Builder alertdialog = new AlertDialog.Builder(mContext);
    	alertdialog.setTitle(strTitle);
    	 ArrayList<String> al = new ArrayList<String>();
        
    	al.add(s);

    	// The adapter keeps the raw string but getItem returns the parsed HTML; ArrayAdapter sets
    	// a CharSequence item directly on the row, so formatting survives. The row layout's root
    	// must be a TextView because no text view id is given.
    	ArrayAdapter adapter = new ArrayAdapter(mContext, R.layout.skystation_dummy_list_item, al) {
        	@Override
        	public Object getItem(int position) {
                return Html.fromHtml(al.get(position));
        	}
    	};
    	
    	// A null listener means tapping the row reports nothing to the caller.
    	alertdialog.setAdapter(adapter, null);
    	if( strPositivebtn != null ) {
			alertdialog.setPositiveButton(strPositivebtn, positivelistener);
		}
		if( strNegativebtn != null ) {
			alertdialog.setNegativeButton(strNegativebtn, negativelistener);
		}
    	mDialog = alertdialog.create();
	    dialogfeatureset();
    }
    
    /**
     * Plain item list with no buttons; the tapped index is passed to listlistener.
     */
    public void makeListAlertDialog( String strTitle, String[] strItems, DialogInterface.OnClickListener listlistener ){
    	
    	if(mDialog != null) {
    		mDialog.dismiss();
    		mDialog = null;
    	}
    	AlertDialog.Builder alertdialog = new AlertDialog.Builder(mContext);
    	alertdialog.setTitle(strTitle);
    	alertdialog.setItems(strItems, listlistener);
    	mDialog = alertdialog.create();
	    dialogfeatureset();
    }

    /**
     * The argument is ignored; it writes msg2String to its text view only when a number format,
     * the string and the view all exist.
     */
    private void updateCopyStateText(int nCurrent) {
    	
        if(mProgressNumberFormat != null && msg2String != null) {
            if(msg2TxtView != null)
            {
            	 msg2TxtView.setText(msg2String);
            }
        }
    }
 
    /**
     * Stored only; the progress handler copies it onto the bar on the next redraw when above 0.
     */
    public void setMMax( int mMax ) {
    	this.mMax = mMax;
    }
    
    public int getMMax() {
    	return mMax;
    }
    
    /**
     * Only raises the stored value, e.g. at 40 a call with 30 leaves 40, yet it still posts a
     * redraw; that redraw replaces mProgressVal with the percent computed from the byte counts.
     */
    public void setMProgressVal( int mProgressVal ) {
    	if (this.mProgressVal < mProgressVal) {
    	    this.mProgressVal = mProgressVal;
    	    log("setMProgressVal val:" + mProgressVal + " start:" + mHasStarted);
    	} 
    	updateCopyStateText(mProgressVal);
    	onProgressChanged();
    }
    
    /**
     * Applied straight to an existing bar; before the bar exists the flag is remembered and set by
     * makeDownProgressLayout.
     */
    public void setIndeterminate( boolean indeterminate ) {
        if (mProgress != null) {
            mProgress.setIndeterminate(indeterminate);
        } else {
            mIndeterminate = indeterminate;
        }
    }
    
    /**
     * Writes the bar directly; the next redraw replaces it with the size-based percent.
     */
    public void setProgress(int n)
    {
    	if (mProgress != null)
    	{
    		mProgress.setProgress(n);
    	}
    }
    
    /**
     * Does nothing until a make method has built a dialog.
     */
    public void show()
    {
    	if(mDialog != null) {
    		mDialog.show();
    	}
    }
    
    public void setCanceledOnTouchOutside(boolean flag)
    {
    	if(mDialog != null) {
    		mDialog.setCanceledOnTouchOutside(flag);
    	}
    }
    
    /**
     * Dismisses and forgets the current dialog and resets the counters, so a dismiss request the
     * thread posts later no longer matches and is ignored. mSumofSize, the progress handler and
     * the bound views are kept.
     */
    public void dissmiss()
    {
    	if(mDialog != null) {
    		mDialog.dismiss();
    	}
    	mDialog = null;
    	mContCount = 0; 
        mSizeofCurrent = 0;
        nTotalSize = 0;
        mMax = 0;
        mProgressVal = 0;
    }
    
    public Dialog getDialog()
    {
    	return mDialog;
    }
    
    /**
     * Sets the bar directly, but a redraw resets it to mMax whenever mMax is above 0.
     */
    public void setProgressMax(int max)
    {
    	log("setProgressMax max:" + max);
    	if(mProgress  != null){
    		log("setProgressMax max1:" + max);
    		mProgress.setMax(max); 
    	}
    }
    
    public void setMLayOutType(int LayOutType)
    {
    	mLayOutType = LayOutType;
    }
    
    public int getMLayOutType()
    {
    	return mLayOutType;
    }
    
    public void setTitleSelected(boolean bselect){
    }
    
    /**
     * Updates the progress layout's text line at once when it exists; a value set earlier is only
     * stored and is not pushed when the layout is inflated later.
     */
    public void setMsgAlertString(String msgString) {
        this.msgString = msgString;
        if(msgTxtView  != null && this.msgString != null){
        	msgTxtView.setText(msgString);
        }
    }
    
    public String getMsg2String() {
        return msg2String;
    }
    
    /**
     * Same pattern for the second text line: stored always, shown only when its view already
     * exists.
     */
    public void setMsg2String(String msgString) {
        this.msg2String = msgString;
        if(msg2TxtView  != null && this.msg2String != null){
        	msg2TxtView.setText(this.msg2String);
        }
    }
    
    public void setMIconVisible(int mIconVisible)
    {
    	this.mIconVisible = mIconVisible;
    }
    
    public int getMIconVisible()
    {
    	return mIconVisible;
    }
    
    public String getMsg3String() {
        return msg3String;
    }
    
    public void setMsg3String(String msgString) {
        this.msg3String = msgString;
    }

    
    /**
     * Posts message 0 so the drawing happens on the Looper the progress handler was created on;
     * without a handler nothing happens.
     */
    private void onProgressChanged() {
    	if (mViewUpdateHandler != null) {
    	    log("onProgressChanged");
    	    mViewUpdateHandler.sendEmptyMessage(0);
    	}
    }
    
    private void setCustomView(View view) {
        mCustomView = view;
    }
    
    /**
     * Creates the redraw handler, inflates the progress layout and binds its bar and text views,
     * then re-applies stored state. The handler reads mProgressNumber, mTotalSize and
     * mProgressPercent without checks, which holds because it is created here and its messages are
     * only handled after this method returns.
     */
    private void makeDownProgressLayout(){
    	LayoutInflater inflater = LayoutInflater.from(mContext);
    	log("makeDownProgressLayout");
    	mViewUpdateHandler = new Handler() {
    	    @Override
    	    public void handleMessage(Message msg) {
    	    	super.handleMessage(msg);
    	    	
    	    	log("makeDownProgressLayout handleMessage");
    	    	
    	    	if( mMax > 0 && mProgress != null ) {
    	    		mProgress.setMax(mMax);
    	    	}
    	    	
    	    	int percent = uiUtil.getPercent(mSumofSize, nTotalSize);
    	    	String current = uiUtil.convertSizeToMbwithdot(mSumofSize);
    	    	String total = uiUtil.convertSizeToMbwithdot(nTotalSize);
    	    	// Labels read as the current size, then "/" plus the total, then the percent with
    	    	// " %"; e.g. a percent of 42 shows "42 %", and that same number is written to the
    	    	// bar and to mProgressVal.
    	    	mProgressNumber.setText(current);
    	    	mTotalSize.setText("/" + total);
    	    	mProgressPercent.setText(Integer.toString(percent) + " %");
    	    	
    	    	mProgressVal = percent;
    	    	if (mProgress != null) {      
    	    		mProgress.setProgress(percent);
    	    	}
    	    }
    	};
    	
    	View view = inflater.inflate(R.layout.station_alert_dialog_downprogress, null);
    	msgTxtView = (TextView)view.findViewById(R.id.textView1);
        mProgress = (ProgressBar) view
                .findViewById(R.id.progress);
        mProgressNumber = (TextView) view.findViewById(R.id.progress_eachsize);
        mTotalSize = (TextView)view.findViewById(R.id.progress_total);
        mProgressPercent = (TextView) view.findViewById(R.id.progress_percent);
        setCustomView(view);
        
    	// Re-applying a value at or below mProgressVal changes nothing, but setMProgressVal still
    	// refreshes the copy text and queues a redraw.
    	if( mMax > 0 ) {
    		this.setMMax(mMax);
    	}
    	
    	if( mProgressVal > 0 ) {
    		this.setMProgressVal(this.mProgressVal);
    	}
    	
    	// The bar now exists, so the remembered indeterminate flag is applied to it directly.
    	this.setIndeterminate(mIndeterminate);
        onProgressChanged();
    }
    
    public void setMContCount(int count){
    	mContCount = count;
    }
    
    public int getMContCount(){
    	log("mContCount");
    	return mContCount;
    }
    
    /**
     * Stores the value, which elsewhere only appears in log text.
     */
    public void setMnSizeofCurrent(long totalsize){
    	log("setMnSizeofCurrent mnSizeofCurrent:" + totalsize + " this.mSizeofCurrent:" + mSizeofCurrent);
        mSizeofCurrent = totalsize;
    }
    
    /**
     * Sets the amount the redraw shows as current, but does not redraw; call drawProgress
     * afterwards.
     */
    public void setSizeofDownLoad(long size){
    	mSumofSize = size;
    	log("setSizeofDownLoad mProgressVal:" + mProgressVal + " mSizeofCurrent:" + mSizeofCurrent);
    }
    
    /**
     * Queues a redraw from the currently stored sizes, e.g. after setSizeofDownLoad and
     * setNTotalSize.
     */
    public void drawProgress(){
    	onProgressChanged();
    }
    
    public void setNTotalSize(long totalSize){
    	nTotalSize = totalSize;
    }
    
    public long getNTotalSize(){
    	return nTotalSize;
    }
    
    /**
     * Attaches only to the current dialog, so call it after the make method; a dialog built later
     * does not inherit the listener.
     */
    public void setOnShowListener(DialogInterface.OnShowListener osl)
   	{	
   		if( mDialog != null )
   		{
   			mDialog.setOnShowListener(osl);
   		}
   	}
    
    // Dismisses the dialog on POP_UP_DISMISS unless the SIM is PIN- or network-locked
  	public Handler mLayoutHandler = new Handler() {
  		@Override
  		public void handleMessage(Message msg) {

  			switch (msg.what) {
  			case POP_UP_DISMISS:
  		        // Identity check against mDialog: a request captured for a dialog that has since
  		        // been replaced or dismissed is ignored, and a PIN- or network-locked SIM keeps
  		        // the dialog open.
  		        if(getSimCardState() == 0 && msg.obj == mDialog)
  		        {
                    dissmiss();
  		        }
  				break;
  			}

  		}
  	};
  	
  	/**
  	 * One-shot timer: sleeps for the given milliseconds, then posts POP_UP_DISMISS carrying the
  	 * dialog that was current when the thread was built.
  	 */
  	private class dialog_dismissthread extends Thread{
  		public boolean stopAnimation = false;
  		public int sleepTime = -1;
  		/**
  		 * Initialised during construction, which happens right after the loading dialog is
  		 * created, so it holds that new dialog rather than any later one.
  		 */
  		private final Dialog mTarget = mDialog;
  		public dialog_dismissthread(int ntime) {
  			super("entry_animation_threads Service");
  			sleepTime = ntime;
  		}

  		@Override
  		public void run(){		
  			// An interrupted sleep loops back and waits the full time again; stopAnimation is set
  			// only after the message is posted, so exactly one request is sent.
  			while(!stopAnimation){
  				try{
  					sleep(sleepTime);
  					
  					Message msg = mLayoutHandler.obtainMessage();
  					msg.what = POP_UP_DISMISS;
  					msg.obj = mTarget;
  					mLayoutHandler.sendMessage(msg);
  					stopAnimation = true;
  				}
  				catch(InterruptedException e){
  				}
  			}
  		}
  	}
  	
  	/**
  	 * Wrap-content layout params anchored to the bottom centre of a FrameLayout.
  	 */
  	private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
}
