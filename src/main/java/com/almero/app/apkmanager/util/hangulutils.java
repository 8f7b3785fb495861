package com.almero.app.apkmanager.util;

/**
 * Initial-consonant (초성) search over Hangul: "ㅋㅋㅇ" finds "카카오톡", and a search may mix
 * initials with whole syllables or other letters, as in "카ㅋ".
 */
public class hangulutils {

	private static final char HANGUL_BEGIN	= 0xAC00;	// 가
	private static final char HANGUL_END	= 0xD7A3;	// 힣
	/** Syllables per initial consonant: 21 medial vowels times 28 finals. */
	private static final int INITIAL_BLOCK	= 21 * 28;

	/** The 19 initial consonants in the order of the syllable block, as compatibility jamo. */
	private static final char[] INITIAL_SOUND = {
		'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
		'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'
	};

	private hangulutils() {
	}

	private static boolean isHangulSyllable(char c) {
		return HANGUL_BEGIN <= c && c <= HANGUL_END;
	}

	private static boolean isInitialSound(char c) {
		for (char s : INITIAL_SOUND) {
			if (s == c) {
				return true;
			}
		}
		return false;
	}

	/** The initial consonant of a Hangul syllable; any other character comes back unchanged. */
	private static char getInitialSound(char c) {
		if (!isHangulSyllable(c)) {
			return c;
		}
		return INITIAL_SOUND[(c - HANGUL_BEGIN) / INITIAL_BLOCK];
	}

	/**
	 * Turns value into the form that searchWord is compared against: where searchWord matches
	 * value from some position on (a bare initial consonant in searchWord matching any syllable
	 * that starts with it, other characters matching equal ones, letters ignoring case), the
	 * matched part is given in searchWord's own form, so value's result contains searchWord. With
	 * no such position every Hangul syllable of value is replaced by its initial consonant.
	 * For example ("카카오톡", "ㅋㅋㅇ") gives "ㅋㅋㅇ톡" and ("카카오톡", "ㅌ") gives "카카오ㅌ".
	 * Null when value or searchWord is null.
	 */
	public static String getHangulInitialSound(String value, String searchWord) {
		if (value == null || searchWord == null) {
			return null;
		}
		int len = searchWord.length();
		if (len > 0) {
			for (int start = 0; start + len <= value.length(); start++) {
				if (matchesAt(value, start, searchWord)) {
					return value.substring(0, start) + searchWord + value.substring(start + len);
				}
			}
		}
		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			result.append(getInitialSound(value.charAt(i)));
		}
		return result.toString();
	}

	private static boolean matchesAt(String value, int start, String searchWord) {
		for (int i = 0; i < searchWord.length(); i++) {
			char v = value.charAt(start + i);
			char s = searchWord.charAt(i);
			if (v == s) {
				continue;
			}
			if (isInitialSound(s) && getInitialSound(v) == s) {
				continue;
			}
			if (Character.toUpperCase(v) == Character.toUpperCase(s)) {
				continue;
			}
			return false;
		}
		return true;
	}
}
