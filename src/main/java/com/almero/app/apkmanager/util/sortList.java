/*
 * Declares an empty final class named sortList that has no members.
 */
package com.almero.app.apkmanager.util;

public final class sortList {
}
