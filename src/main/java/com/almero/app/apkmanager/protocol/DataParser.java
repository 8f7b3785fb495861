package com.almero.app.apkmanager.protocol;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;

/**
 * Reads a small XML data file (such as the install-list filter asset) whose elements are named by
 * protocolTag's short tags: the text of each element is kept under its tag name, later elements
 * of the same name adding to the earlier text separated by '|'.
 */
public class DataParser {
	private final DataEntry mEntry = new DataEntry();

	public DataParser(Context context){
	}

	public void parseXml(InputStream in) throws IOException, XmlPullParserException, ParseException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		int depth = 0 ;
		String name = null ;
		StringBuilder text = new StringBuilder();
		for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()){
			if (ev == XmlPullParser.START_TAG){
				depth++ ;
				name = parser.getName();
				text.setLength(0);
			} else if (ev == XmlPullParser.TEXT){
				text.append(parser.getText());
			} else if (ev == XmlPullParser.END_TAG){
				depth-- ;
				if (name != null && name.equals(parser.getName()) && depth > 0){
					mEntry.put(name, text.toString().trim());
				}
				name = null ;
			}
		}
		if (depth != 0){
			throw new ParseException("unbalanced data file", parser.getLineNumber());
		}
	}

	public DataEntry getDataEntry(){
		return mEntry ;
	}

	public static class DataEntry {
		private final HashMap<String, String> mMap = new HashMap<String, String>();

		void put(String tag, String value){
			String old = mMap.get(tag);
			mMap.put(tag, old == null ? value : old + "|" + value);
		}

		public String getMapData(String tag){
			return mMap.get(tag);
		}
	}
}
