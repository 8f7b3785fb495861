/*
 * Declares an empty public class with no members.
 */
package com.almero.app.apkmanager.ui;

public class stationPopupList {
}
