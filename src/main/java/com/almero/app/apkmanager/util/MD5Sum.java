/*
 * Produces MD5 digests as uppercase hex strings in two ways. The incremental way feeds chunks to
 * the instance digest through BufContinue and then reads the result with getBufmd5sum. The file
 * way uses getmd5sum, which reads a whole file with its own local digest. is_ok_md5sum compares
 * two such strings regardless of letter case. MessageDigest.digest resets the digest, so
 * getBufmd5sum ends a round and later BufContinue calls start a new one.
 */
package com.almero.app.apkmanager.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Sum {
    private static final String MD5_STR = "MD5";

    private MessageDigest mDigest;

    /**
     * If MD5 is unavailable, mDigest stays null, BufContinue then returns -1 and getBufmd5sum
     * returns null.
     */
    public MD5Sum() {
        try {
            mDigest = MessageDigest.getInstance(MD5_STR);
        } catch (NoSuchAlgorithmException e) {
            mDigest = null;
        }
    }

    /**
     * Adds the first buf_len bytes of buf to the running digest and returns 0, or returns -1 when
     * there is no digest.
     */
    public int BufContinue(byte[] buf, int buf_len) {
        int retvalue = 0;

        if (mDigest == null) {
            retvalue = -1;
        } else {
            mDigest.update(buf, 0, buf_len);
        }
        return retvalue;
    }

    /**
     * Maps a nibble 0 to 15 to one uppercase hex digit, for example 11 to 'B'.
     */
    private static final String toHex(int value) {

        if (value < 10) {
            return (new StringBuffer()).append((char) (value + (int) '0')).toString();
        } else {
            return (new StringBuffer()).append((char) ((value - 10) + (int) 'A')).toString();
        }

    }

    public String getBufmd5sum() {
        if (mDigest != null) {
            byte[] b = mDigest.digest();

            StringBuffer sbuf = new StringBuffer();

            for (int i = 0; i < b.length; i++) {
                int byte0 = b[i];
                if (byte0 < 0) {
                    // Turns a negative signed byte into its unsigned value, the same as b & 0xff:
                    // -1 gives (1-1)^0xff = 255, and -128 gives 127^0xff = 128.
                    byte0 = (Math.abs(byte0) - 1) ^ 0xff;
                }

                // High nibble first, then low nibble, so 167 (0xA7) becomes "A7" and each byte
                // yields exactly two characters.
                String digit = new StringBuilder(String.valueOf(toHex(byte0 >>> 4))).append(
                        toHex(byte0 & 15)).toString();
                sbuf.append(digit);
            }

            return sbuf.toString();
        } else {
            return null;
        }
    }

    /**
     * Returns null if the file cannot be opened, if MD5 is unavailable, or if a read or close
     * fails.
     */
    public String getmd5sum(File f) {
        InputStream input = null;

        try {
            input = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            return null;
        }

        byte[] buffer = new byte[32768];
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance(MD5_STR);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        try {
            int read = 0;

            // Reads in 32 KB chunks until read returns 0 or -1.
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }

            byte[] b = digest.digest();

            StringBuffer sbuf = new StringBuffer();

            for (int i = 0; i < b.length; i++) {
                int byte0 = b[i];
                if (byte0 < 0) {
                    byte0 = (Math.abs(byte0) - 1) ^ 0xff;
                }

                String digit = new StringBuilder(String.valueOf(toHex(byte0 >>> 4))).append(
                        toHex(byte0 & 15)).toString();
                sbuf.append(digit);
            }

            return sbuf.toString();

        } catch (IOException e) {
            try {
                input.close();
            } catch (IOException ioe) {
                return null;
            }
        } finally {
            try {
                input.close();
            } catch (IOException ioe) {
                return null;
            }
        }

        // Reached only when reading threw an IOException and the close in the catch block
        // succeeded.
        return null;
    }

    /**
     * Returns false if either string is null, otherwise compares ignoring case, so "ab12" matches
     * "AB12".
     */
    public static boolean is_ok_md5sum(String src, String dst) {
        boolean retval = false;
        
        if( src == null || dst == null )
            return retval;
        
        int ret = src.compareToIgnoreCase(dst);
        
        if( ret == 0 ) retval = true;
        
        return retval;
    }
}
