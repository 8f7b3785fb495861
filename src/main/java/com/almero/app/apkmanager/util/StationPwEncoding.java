/*
 * Derives lowercase hex SHA-1 digests by joining two fixed seed strings with values supplied by
 * the caller. SHA1 hashes the seeds followed by text and imei, and getSHA1forAirUnlock hashes the
 * seeds followed by serial and model. Both pass the 20-byte hash through convertToHex, which gives
 * 40 characters.
 */
package com.almero.app.apkmanager.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StationPwEncoding {

    private static String seed_init_data1 = "SEED_PLACEHOLDER";
    private static String seed_init_data2 = "VEGA";
    
    /**
     * The do-while runs twice for each byte, emitting the high nibble and then the low nibble, so
     * 0x3f becomes "3f".
     */
    private static String convertToHex(byte[] data) { 
        StringBuilder buf = new StringBuilder();
        for (byte b : data) { 
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0; 
            do { 
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10))); 
                halfbyte = b & 0x0F;
            } while(two_halfs++ < 1); 
        } 
        return buf.toString(); 
    } 

    public static String SHA1(String text, String imei) 
            throws NoSuchAlgorithmException, UnsupportedEncodingException { 
        MessageDigest md; 
        md = MessageDigest.getInstance("SHA-1"); 
        
        Base64.encodeToString(text.getBytes(), Base64.DEFAULT).trim();

		String str2 = seed_init_data1+seed_init_data2+text+imei;
        
        // ISO-8859-1 gives one byte per char, so str2.length() matches the byte count, and
        // characters outside Latin-1 are encoded as '?'.
        md.update(str2.getBytes("iso-8859-1"), 0, str2.length()); 
        byte[] sha1hash = md.digest();      
        
        return convertToHex(sha1hash);		
    } 
    public static String getSHA1forAirUnlock(String serial, String model) 
    		throws NoSuchAlgorithmException, UnsupportedEncodingException {
    	MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        
		// The order of the parts, seeds then serial then model, decides the hash, so swapping
		// serial and model changes the output.
		String str2 = seed_init_data1+seed_init_data2+serial+model;
        
        md.update(str2.getBytes("iso-8859-1"), 0, str2.length());
        byte[] sha1hash = md.digest();
        
        return convertToHex(sha1hash);	
    }    
}
