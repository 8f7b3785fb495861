/*
 * Callback interface taking a StationScrollView and four int values for scroll changes.
 */
package com.almero.app.apkmanager.ui;

public interface StationScrollViewInterface {
    public void onScrollChanged( StationScrollView out, int l, int t, int oldl, int oldt );
}
