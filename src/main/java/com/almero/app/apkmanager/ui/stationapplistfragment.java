/*
 * Declares a ListFragment subclass that adds nothing to its base class.
 */
package com.almero.app.apkmanager.ui;

import android.app.ListFragment;

public class stationapplistfragment extends ListFragment {

}
