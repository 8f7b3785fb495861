/*
 * Waits after a service intent for the device to leave first-boot setup, or for a signed-in user
 * to reach the home screen or settings, then starts a message screen and stops the service.
 * doWakefulWork picks the case from the MESSAGE_ID extra and starts one of two polling threads.
 * Both threads poll every two seconds and share the count field. When their condition holds they
 * post result_msg to mHandler, which runs the final step on the thread that built the service.
 */
package com.almero.app.apkmanager.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationConfig;

import java.util.List;

public class GoogleAccountService extends WakefulIntentService 
{
    /**
     * Extra key whose int value selects the task; only FIRST_BOOT_SETUP and GOOGLE_ACCOUNT_ADD are
     * handled, and any other value does nothing.
     */
    public static final String MESSAGE_ID = "__MESSAGE_ID__" ;

    public static final int FIRST_BOOT_SETUP = 4 ;
    public static final int GOOGLE_ACCOUNT_ADD = 5 ;

    private static final String Settings_PackageName = "com.android.settings";
    private static final String Setupwizard_PackageName = "com.google.android.setupwizard";
    
    /**
     * What-code both polling threads post to mHandler; only this value triggers the final step.
     */
    private static final int result_msg = 3;
    
    private Context mContext ;
    private ActivityManager activityManager;

    private ComponentName topActivity;
    private String foreGroundPackageName = null;
    
    private List<ActivityManager.RunningTaskInfo> runningTaskInfoList;
    
    private ResolveInfo resolveInfo;
    private String HomeLauncherPackage;
    
    /**
     * Loop counter shared by both threads and never reset, so a later thread in the same service
     * instance continues from where an earlier one stopped.
     */
    private int count = 0;
    private int mMessageId = 0 ;

    /**
     * Iteration limits for the 2-second polls: 30*12 = 360 loops is about 12 minutes of waiting
     * for setup, and 30*6 = 180 loops is about 6 minutes for login; a loop ends only once count
     * exceeds its limit.
     */
    private int SETUP_WIZARD_TIMEOUT = 30 * 12;
    private int ACCOUT_LOGIN_TIMEOUT = 30 * 6;

    private String currentHomePackage;
    
    public GoogleAccountService()
    {
        super( "GoogleAccountService" ) ;
    }

    @Override
    public void onCreate()
    {
        super.onCreate() ;
        mContext = this ;

        activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);

        runningTaskInfoList = activityManager.getRunningTasks(1);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy() ;
    }

    @Override
    void doWakefulWork( Intent intent )
    {
        Bundle extras = intent.getExtras();
        if(extras != null)
        {
                // mMessageId is a field, so an intent without extras reuses the id from the
                // previous intent handled by this instance.
                mMessageId = extras.getInt(MESSAGE_ID) ;
        }
        
        if( mMessageId == FIRST_BOOT_SETUP ) 
        {
            // The setting only needs to exist; when it does, no thread runs and nothing is shown.
            if( !isOptimizationSetup() )
            {
            	SetupWizardThread setupThread = new SetupWizardThread();
            	setupThread.start();
            }
        }
        else
        if( mMessageId == GOOGLE_ACCOUNT_ADD ) 
        {
            Intent intent_home = new Intent(Intent.ACTION_MAIN);
            intent_home.addCategory(Intent.CATEGORY_HOME);
            // Home activity that currently answers a HOME intent, kept so LoginThread can tell
            // when the user is back on it.
            currentHomePackage = mContext.getPackageManager().resolveActivity(intent_home, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;

            // While the setup wizard is still the home app, only the popup flag is cleared and
            // nothing is watched.
            if( currentHomePackage.equals(Setupwizard_PackageName) ) 
            {
            	StationConfig.SetGoogleAccountPopUp( mContext, false ) ;
            }
            else 
            {
                // Only when at least one account of type com.google exists is the flag cleared and
                // the foreground watched.
                if( getGoogleAccountState( mContext ) )
                {
                    StationConfig.SetGoogleAccountPopUp( mContext, false ) ;
                    LoginThread loginThread = new LoginThread();
                    loginThread.start();
                } 
            }
        }
    }

    private boolean isOptimizationSetup() 
    {
        boolean isSetup = false ;
        try
        {
            // getInt without a default throws SettingNotFoundException when the key is absent; the
            // value read is ignored.
            Settings.System.getInt( getContentResolver(), "bg_auto_optimization_setup" ) ;
            isSetup = true ;
        }
        catch( Settings.SettingNotFoundException e )
        {
            // nothing to do
        }
        return isSetup ;
    }
    
    private boolean getGoogleAccountState( Context context ) 
    {
        AccountManager accountManager = AccountManager.get( context );
        Account[] accounts = accountManager.getAccountsByType("com.google" );

        if(accounts.length > 0) 
        {
        	return true ;
        }
        
        return false ;
    }

    private class SetupWizardThread extends Thread
    {
    	public SetupWizardThread() {}

    	public void run()
        {
    		super.run() ;
	    	
    		do
	    	{	
	    		count++;

	    		// Polls the default home launcher until the setup wizard is no longer the home app
	    		Intent intent_temp = new Intent(Intent.ACTION_MAIN);
	    		intent_temp.addCategory(Intent.CATEGORY_HOME);
	    		resolveInfo = mContext.getPackageManager().resolveActivity(intent_temp, PackageManager.MATCH_DEFAULT_ONLY);
	    		HomeLauncherPackage = resolveInfo.activityInfo.packageName;
	    		
	    	    // Setup counts as finished as soon as another package is the default home; for
	    	    // that one launcher, an extra 2 s pass before posting.
	    	    if( !HomeLauncherPackage.equalsIgnoreCase(Setupwizard_PackageName) )
	    	    {
		    	    if (HomeLauncherPackage.equalsIgnoreCase("com.almero.app.pps.dms")){
		    	    	try {sleep(2000) ;} catch (Exception e) {}
		    	    }
		    	    mHandler.sendEmptyMessage(result_msg);
		    		return;
	    	    }
	    	    else
	    	    	try {sleep(2000) ;} catch (Exception e) {}

	    		// On timeout the loop just ends: no message is posted and the service is not
	    		// stopped from here.
	    		if(count > SETUP_WIZARD_TIMEOUT)
	    		{
	    			break;
	    		}
	    	}while(true);
        }
    }

    private class LoginThread extends Thread
    {
    	public LoginThread() {}

    	public void run()
        {
    	
	    	do
	    	{	
	    		count++;

	    		runningTaskInfoList = activityManager.getRunningTasks(1);
	    		// getRunningTasks(1) returns at most the top task; an empty list gives an empty
	    		// package name, which matches neither target.
	    		topActivity = runningTaskInfoList.isEmpty() ? null : runningTaskInfoList.get(0).topActivity;
		    	foreGroundPackageName = topActivity == null ? "" : topActivity.getPackageName();
		    	
		    	// The sleep comes before the check, so the sampled package is acted on 2 s after
		    	// it was read.
		    	try{sleep(2000);}catch(Exception e){}

		    	if(foreGroundPackageName.equals(currentHomePackage) || foreGroundPackageName.equals(Settings_PackageName)){
			    
		    		mHandler.sendEmptyMessage(result_msg);
	    			return;
		    	}

	    		if( count > ACCOUT_LOGIN_TIMEOUT ) {
	    		   break;
	    	    }	
	    	}while(true);
        }
    }
    
    /**
     * Built with no Looper argument while the service instance is constructed, so handleMessage
     * runs on that thread's looper rather than on the polling threads.
     */
    Handler mHandler = new Handler() 
    {
		@Override
		public void handleMessage(Message msg) 
		{
			if(msg.what == result_msg) 
			{
				StationBroadCast.startMessageActivity(mContext, 99);
				
				// The service stops only after the message screen has been started.
				stopSelf();
			}
		}
    };
}
