/*
 * Reports whether a text contains an emoji-like character by walking it one code point at a time.
 * Any code point outside the Basic Multilingual Plane counts as a match, as does any code point
 * that appears in the emojiIcons table.
 */
package com.almero.app.apkmanager.util;

public class EmojiUtil {

	//simple emoticons
	private static int[] emojiIcons = {
		  169,174,8252,8265,8482,8505,8596,8597,8598,8599,8600,8601,8617,8618,8986,8987
		,9193,9194,9195,9196,9200,9203,9410,9642,9643,9654,9664,9723,9724,9725,9726,9728
		,9729,9742,9745,9748,9749,9757,9786,9800,9801,9802,9803,9804,9805,9806,9807,9808
		,9809,9810,9811,9824,9827,9830,9832,9851,9855,9875,9888,9889,9898,9899,9917,9918
		,9924,9925,9934,9940,9962,9970,9971,9973,9978,9981,9986,9989,9992,9993,9994,9995
		,9996,9999,10002,10004,10006,10024,10035,10036,10052,10055,10060,10062,10067,10068
		,10069,10071,10084,10133,10134,10135,10145,10160,10175,10548,10549,11013,11014,11015
		,11035,11036,11088,11093,12336,12349,12951,12953 }; 
	

	/**
	 * Returns true at the first match, and returns false for an empty sequence.
	 */
	public static boolean hasEmoji(CharSequence source) {

		int length = source.length();

		for (int offset = 0; offset < length;) {
			int codepoint = Character.codePointAt(source, offset);
			// Supplementary code points are those above U+FFFF, stored as a surrogate pair, and
			// all of them are accepted without checking the table.
			if (Character.isSupplementaryCodePoint(codepoint)) {
				return true;
			}

			// Linear scan of the table for every code point, so the cost grows with text length
			// times table size.
			for (int emojiIcon : emojiIcons) {
				if (codepoint == emojiIcon) {
					return true;
				}
			}
			// Steps one or two chars so that a surrogate pair is read as one code point, never as
			// two halves.
			offset += Character.charCount(codepoint);
		}

		return false;
	}


}
