package com.almero.app.apkmanager.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The app manager's search (StationManagerActivity2.findSearchList) over the apps' names. */
public class hangulutilsTest {

	/** A name is found when the initial-sound form of it holds the upper-cased search text. */
	private static boolean found(String name, String typed) {
		String search = typed.toUpperCase();
		String iniName = hangulutils.getHangulInitialSound(name, search);
		return iniName != null && iniName.indexOf(search) >= 0;
	}

	@Test
	public void initialSoundsFindHangulNames() {
		assertTrue(found("카카오톡", "ㅋㅋㅇ"));
		assertTrue(found("카카오톡", "ㅇㅌ"));
		assertTrue(found("카카오톡", "카ㅋ"));
		assertFalse(found("카카오톡", "ㅋㅌ"));
		// a doubled consonant is its own initial
		assertTrue(found("까치 메모", "ㄲㅊ"));
		assertFalse(found("까치 메모", "ㄱㅊ"));
		// letters match whatever case was typed
		assertTrue(found("Melon 멜론", "on ㅁ"));
	}
}
