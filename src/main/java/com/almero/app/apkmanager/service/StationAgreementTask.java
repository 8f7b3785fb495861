/*
 * Sends the user's agreement to the server in the background. The request goes out only when the
 * stored confirm value is 1 and EasyUp reports a connection. A non-negative result stores value 2
 * and registers the user for push. A negative result, no connection or any other stored value
 * leaves the value unchanged, so a later run will try again.
 */
package com.almero.app.apkmanager.service;

import android.content.Context;
import android.os.AsyncTask;

import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.net.EasyUp;
import com.almero.app.apkmanager.type.ProtocolType;

public class StationAgreementTask extends AsyncTask<Void, Void, Void>{
    Context mContext = null;
    
    public StationAgreementTask(Context act){
        mContext = act;    
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        
        if(StationConfig.GetStationUseConfirm(mContext) == 1){ // 아직 동의를 하지 않았다면
            boolean is_connect = EasyUp.is_connect(mContext);
            if(is_connect){
                ProtocolType protocol = StationProtocolControl.setUserInfoAgree(mContext, "AGREE");
                if(protocol.result >= 0){
                    // Value 2 makes later runs skip the request entirely.
                    StationConfig.SetStationUseConfirm(mContext, 2);
                    StationBroadCast.reg_c2dm_user(mContext); //동의하면 REG_USER 등록
                }
            }
        }

        return null;
    }
    
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }
}
