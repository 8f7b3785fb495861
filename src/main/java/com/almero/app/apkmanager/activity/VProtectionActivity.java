/*
 * Applies a theme chosen by StationDMSUtil before it inflates any layout. For Theme_BlackPT it
 * looks up a hidden platform style by reflection, sets that style first and then layers the app
 * style over it. It then sets the action bar icon.
 */
package com.almero.app.apkmanager.activity;

import android.app.Activity;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.dms.StationDMSUtil;

import java.lang.reflect.Field;

public class VProtectionActivity extends Activity {

    /**
     * The theme must be set before super.setContentView because inflation uses the current theme.
     * The action bar icon is set only afterward, once the window has been built.
     */
    @Override
    public void setContentView(int layoutResID) {
        
        int id = StationDMSUtil.getCertusTheme(this);
        int themeResourceId = StationDMSUtil.getCertusIcon(this);

        if(id == R.style.Theme_BlackPT){
            Class<android.R.style> c = android.R.style.class;
            try {
                Field f = c.getDeclaredField("Theme_DeviceDefault_BlackPT");
                f.setAccessible(true);
                try {
                    // If the reflection fails, only a stack trace is printed and the activity
                    // keeps its current theme.
                    setTheme(f.getInt(null));
                    onApplyThemeResource(getTheme(), id, true);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } 
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }else{
            setTheme(id);
        }
        super.setContentView(layoutResID);
        getActionBar().setIcon(themeResourceId);
    }
}
