/*
 * Packs a file into a hybrid-encrypted container and unpacks it again, and also decodes text
 * payloads. make_data_to_server zips the input with do_zip, AES-encrypts the zip with the key held
 * in the static aes_mem_key, and writes it after an RSA-encrypted copy of that key, then swaps the
 * result in place of the input. valid_data_to_server(byte[], File) reverses this: it reads the RSA
 * block, recovers the AES key and streams the rest through do_strip_aes. The String overload of
 * valid_data_to_server decrypts hex AES-CBC text and/or unzips bytes with the same in-memory key,
 * so aes_mem_create_key or make_data_to_server must have set that key first or decrypt fails. RSA
 * keys are stored as DER files in the app's files directory, and hex helpers and device storage
 * checks complete the class.
 */
package com.almero.app.apkmanager.file;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileSecure
{
    private static final String TAG = "SECURE";
    /**
     * Used only by decrypt(String), which pairs it with a constant IV.
     */
    private static final String AES_CBC_BLOCK_CIPHER_MODE="AES/CBC/PKCS5Padding";
    /**
     * Used by every AES stream and one-shot helper here; ECB takes no IV, so cipher.init needs
     * only the key.
     */
    private static final String AES_BLOCK_CIPHER_MODE="AES/ECB/PKCS7Padding";
    /**
     * PKCS#1 v1.5 padding, used to wrap and unwrap the AES key in the container header.
     */
    private static final String RSA_BLOCK_CIPHER_MODE="RSA/ECB/PKCS1PADDING";
    private static final String HEX = "0123456789ABCDEF";
    private static final String AES_DER_KEY_FILE="/data/data/com.almero.app.apkmanager/files/aes.der";
    /**
     * The private key is written here as PKCS#8 DER and the public key below as X.509 DER, the
     * encodings that rsa_decrypt and rsa_encrypt parse.
     */
    private static final String RSA_PRIVATE_DER_KEY_FILE="/data/data/com.almero.app.apkmanager/files/pvt.der";
    private static final String RSA_PUBLICK_DER_KEY_FILE="/data/data/com.almero.app.apkmanager/files/pub.der";
    /**
     * Size of the RSA block at the head of a container: a 1024-bit modulus gives 1024/8 = 128
     * bytes, so a key of another size would not match this fixed offset.
     */
    private static final int RSA_ENC_BYTE_LEN_128=128;
    
    /**
     * Process-wide AES key shared by make_data_to_server and decrypt; it stays null until
     * aes_mem_create_key succeeds.
     */
    private static byte[] aes_mem_key=null;
    /**
     * Returns the stored array itself, so a caller that writes into it changes the key used by
     * later calls.
     */
    public static byte[]  aes_mem_get_key(){
        return aes_mem_key; 
    }
    
    /**
     * The seed is read as hex by toByte and fed to aes_getRawKey; on any failure (e.g. a non-hex
     * character throws NumberFormatException) this returns null and leaves any earlier aes_mem_key
     * unchanged. An odd-length seed such as "abc" loses its last character, since only 3/2 = 1
     * byte is read.
     */
    public static byte[] aes_mem_create_key(final String seed_str){
        byte [] aes_key_raw=null;
        try {
            aes_key_raw = aes_getRawKey(toByte(seed_str));
            aes_mem_key=aes_key_raw;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aes_key_raw;
    }

    /**
     * Container layout written: [RSA-encrypted AES key][AES-ECB of a zip holding in_file]. Returns
     * 0 on success and -1 when rsa_key is null, any step throws, or do_aes_zip reports failure.
     */
    public static int make_data_to_server(byte[] rsa_key, File in_file)
    {    
        int result_code = -1;
        long now_time = System.currentTimeMillis();
        // The temp file sits beside the input, named with "_" and the current milliseconds.
        String tmp_zip_file_name = in_file.getAbsolutePath() + "_" +now_time;
        File tmp_zip_file = new File(tmp_zip_file_name);
        
        if(rsa_key !=null){
            try{
                byte[] raw_aes_key;
                // The first call derives the AES key from the hex of the RSA key bytes; later
                // calls reuse the stored key whatever rsa_key is passed.
                if (aes_mem_key == null)  raw_aes_key = aes_mem_create_key(toHex(rsa_key));
                else raw_aes_key = aes_mem_key;
                // rsa_key must be X.509 public key DER; with a 1024-bit key the 16-byte AES key
                // becomes exactly the 128-byte header.
                byte[] enc_aes_key_data = rsa_encrypt(rsa_key, raw_aes_key);
                if (do_aes_zip(in_file, tmp_zip_file, raw_aes_key, enc_aes_key_data) == 0) {
                    // result_code is set from do_aes_zip alone; the return values of delete and
                    // renameTo are not checked.
                    in_file.delete();
                    tmp_zip_file.renameTo(in_file);
                    result_code = 0;
                }
            }
            catch(Exception e){
                result_code = -1;
            }
        }
        return result_code;
    }
    
    /**
     * rsa_key here is PKCS#8 private key DER. Returns 0 after the decrypted zip replaces in_file,
     * and -1 on any exception or a failed decrypt.
     */
    public static int valid_data_to_server(byte[] rsa_key, File in_file)
    {    
        byte[] enc_rsa_data = new byte[RSA_ENC_BYTE_LEN_128];
        int result_code = -1;
        long now_time = System.currentTimeMillis();
        String tmp_zip_file_name = in_file.getAbsolutePath() + "_" +now_time +".zip";
        File tmp_zip_file = new File(tmp_zip_file_name);
        try{
            BufferedInputStream bis = new BufferedInputStream (new FileInputStream(in_file));
            try {
                // Only the header is read here; do_strip_aes reopens the file and skips the same
                // number of bytes.
                bis.read(enc_rsa_data,0, RSA_ENC_BYTE_LEN_128);
            } finally {
                bis.close();
            }
            // Yields the raw AES key that make_data_to_server wrapped.
            byte[] dec_aes_key_data = rsa_decrypt(rsa_key, enc_rsa_data);
            if (do_strip_aes(in_file, tmp_zip_file, dec_aes_key_data, RSA_ENC_BYTE_LEN_128) == 0) {
                in_file.delete();
                tmp_zip_file.renameTo(in_file);
                result_code = 0;
            }
        }
        catch(FileNotFoundException e){
            e.printStackTrace();
        }
        catch(IOException e){
            e.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();

        }
        return result_code;
    }

    /**
     * downloadType selects the decode chain: 1 is hex AES-CBC to UTF-8 text, 2 is zip bytes to the
     * text of the first entry, 3 is hex AES-CBC to zip to text, 4 is zip to hex text to AES-CBC to
     * UTF-8. Any other value returns data untouched, and a failed chain falls back to data itself.
     */
    public static String valid_data_to_server(final String data, final int downloadType)
    {
        String str = null;

        File enc_tmp_file = null;
        File enc_tmp_unzip_file = null;

        long now_time = System.currentTimeMillis();

        // Both temp files share one millisecond stamp; undo_zip deletes them when it finishes.
        enc_tmp_file = new File("/data/data/com.almero.app.apkmanager/files/" + now_time + "_pt.zip");
        enc_tmp_unzip_file = new File("/data/data/com.almero.app.apkmanager/files/" + now_time + "_pt.txt");

        switch(downloadType){
            case 1://txt
                try {
					str = new String(decrypt(data), "UTF-8").toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
                break;
            case 2://zip
                try {
                	// The zip bytes come from the string through the platform default charset.
                	str = undo_zip(enc_tmp_file, enc_tmp_unzip_file, data.getBytes());
				} catch (Exception e) {
					e.printStackTrace();
				}
                break;
            case 3://bit
            	try {
					str = undo_zip(enc_tmp_file, enc_tmp_unzip_file, decrypt(data));
				} catch (Exception e) {
					e.printStackTrace();
				}
                break;
            case 4://bit
                try {
					// undo_zip adds "\n" after each line, so for single-line hex the newline is
					// dropped by hexToBytes: 32 hex chars plus "\n" is 33 chars, 33/2 = 16 byte
					// pairs.
					str = new String(decrypt(undo_zip(enc_tmp_file, enc_tmp_unzip_file, data.getBytes())), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
                break;
            default:
                return data;
        }

        // str stays null when the chosen chain threw, because each case only prints the exception.
        if(str != null) {
            return str;
        }
        else{
            String str2 = null;
            try {
				// Fallback: the input re-encoded with the default charset and decoded as UTF-8.
				str2 = new String(data.getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            return str2;
        }
    }

    /**
     * Writes data to zipFile, extracts only the first entry into unZipFile, then reads that back
     * line by line, joining with "\n" so "\r\n" becomes "\n" and a trailing "\n" is always added.
     * With no entry the result is "". IOExceptions are printed and rethrown; both files are
     * deleted in finally on success or failure.
     */
    public static String undo_zip(File zipFile, File unZipFile, final byte[] data) throws Exception
    {
        FileOutputStream out = null;
        FileOutputStream fos = null;
        ZipInputStream zis = null;
        BufferedReader in = null;
        String result_string = null;

        try {
        	byte[] buffer = new byte[1024];

	        StringBuilder sb = new StringBuilder();
	        try {

	            out = new FileOutputStream(zipFile);
	            // The bytes go to disk first because ZipInputStream is opened on the file, not on
	            // the array.
	            out.write(data);
	            out.flush();

	            zis = new ZipInputStream(new FileInputStream(zipFile));
	            ZipEntry ze = zis.getNextEntry();
	            fos = new FileOutputStream(unZipFile);

	            // Later entries are ignored; fos is closed here so the reader below sees the full
	            // content.
	            if (ze != null) {
					int len;
	                while ((len = zis.read(buffer)) > 0) {
	                    fos.write(buffer, 0, len);
	                }
	                fos.close();
	            }

	            String s;
	            in = new BufferedReader(new FileReader(unZipFile));
	            while ((s = in.readLine()) != null) {
	                sb.append(s);
	                sb.append("\n");
	            }
				in.close();

	            zis.closeEntry();
	            zis.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	            throw e;
			}
	        result_string = sb.toString();
		} finally {
			// Closes whatever is still open on the exception path; the success path has already
			// closed these streams.
			if (out != null) out.close();
			if (fos != null) fos.close();
			if (zis != null) zis.close();
			if (in != null) in.close();
	        if(zipFile.exists()){
	            zipFile.delete();
	        }
	        if(unZipFile.exists()){
	            unZipFile.delete();
	        }
        }
        return result_string;
    }
    
    /**
     * Throws on null or empty input. Other failures (null key, bad hex, wrong padding) are
     * rethrown as a new Exception whose message has a "[decrypt]" prefix, without the original as
     * cause.
     */
    private static byte[] decrypt(final String code) throws Exception {
        if (code == null || code.length() == 0) {
            throw new Exception("Empty string");
        }
        try {
            SecretKeySpec keyspec = new SecretKeySpec(aes_mem_get_key(),"AES");
            IvParameterSpec ivspec = new IvParameterSpec("1m88sj3j8s7sk23k".getBytes());
            Cipher cipher = Cipher.getInstance(AES_CBC_BLOCK_CIPHER_MODE);
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            return cipher.doFinal(hexToBytes(code));
        }catch(Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }
    }

    /**
     * Returns null for null input or fewer than 2 chars; an odd length drops the last char.
     * Example: "0aFF" gives {0x0A, -1}, because parseInt("FF", 16) = 255 casts to byte -1. A
     * non-hex pair throws NumberFormatException.
     */
    private static byte[] hexToBytes(final String str) {
        byte[] buffer = null;
        if (str != null && str.length() >= 2) {
            int len = str.length() / 2;
            buffer = new byte[len];
            for (int i = 0; i < len; i++) {
                buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
            }
        }
        return buffer;
    }
    
    /**
     * Writes a zip holding one entry named by the file's bare name. Always returns 0; failures
     * surface as exceptions.
     */
    public static int do_zip(File in_file,File out_file) throws Exception
    {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        ZipOutputStream zos = null;
        try{
            fos = new FileOutputStream(out_file);
            bos = new BufferedOutputStream(fos);
            zos = new ZipOutputStream(bos);
            
            // Deflater.DEFLATED is 8, so this sets compression level 8.
            zos.setLevel(Deflater.DEFLATED);
            zipEntry(in_file, zos);

            // finish writes the central directory; without it the archive cannot be read.
            zos.finish();
        }
        finally{
            if(zos!=null) zos.close();
            if(bos!=null) bos.close();
            if(fos!=null) fos.close();
        }
        return 0;
    }
    
    /**
     * Skips skip_byte header bytes, AES-ECB-decrypts the rest and writes the plaintext to
     * out_file. Returns -1 on any exception, otherwise 0.
     */
    public static int do_strip_aes(File in_file,File out_file, byte[] rawKey,int skip_byte)
    {
        CipherInputStream cin = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        int cnt = 0;
        byte[] buffer = new byte[8192];
        
        try {
            bis = new BufferedInputStream(new FileInputStream(in_file));
            bos = new BufferedOutputStream(new FileOutputStream(out_file));
            bis.skip(skip_byte);
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
            Cipher cipher = Cipher.getInstance( AES_BLOCK_CIPHER_MODE);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            cin = new CipherInputStream( bis, cipher);
            // CipherInputStream strips the PKCS padding at end of stream; a wrong key shows up as
            // a padding exception here.
            while ((cnt = cin.read(buffer)) != -1) {
                bos.write(buffer, 0, cnt);
            }
        }catch(Exception e){
            e.printStackTrace();
            return -1;
        }
        finally{
            try{
                // Closing cin also closes bis; bos is flushed and closed even after a failure, so
                // a partial out_file may remain.
                if(cin != null) cin.close();
                if(bos != null){
                    bos.flush();
                    bos.close();
                }
            }catch(IOException e_){
                e_.printStackTrace();
            }
        }
        return 0;
    }
    
    /**
     * Zips in_file into a temp file named out_file's path plus milliseconds plus ".zip" (no
     * separator), writes enc_raw_data, then AES-ECB-encrypts the zip after it. Returns 0 or -1.
     */
    public static int do_aes_zip(File in_file,File out_file, byte[] rawKey, byte[] enc_raw_data)
    {
        long now_time = System.currentTimeMillis();
        String tmp_zip_file_name = out_file.getAbsolutePath() + now_time + ".zip";
        File tmp_zip_file = new File(tmp_zip_file_name);
        CipherOutputStream cout = null;
        BufferedOutputStream bos =null;
        BufferedInputStream bis = null;
        int cnt = 0;
        byte[] buffer = new byte[8192];
        
        try {
            do_zip(in_file, tmp_zip_file);
            bis = new BufferedInputStream(new FileInputStream(tmp_zip_file));
            bos = new BufferedOutputStream( new FileOutputStream ( out_file));
            // The header goes to bos before CipherOutputStream wraps it, so it stays unencrypted
            // and can be read back as a plain 128-byte block.
            bos.write(enc_raw_data);
            bos.flush();
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
            Cipher cipher = Cipher.getInstance(AES_BLOCK_CIPHER_MODE);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            cout = new CipherOutputStream( bos, cipher);
            
            while ((cnt = bis.read(buffer)) != -1) {
                cout.write( buffer, 0, cnt);
            }
        }catch(Exception e){
            e.printStackTrace();
            return -1;
        }
        finally{
            try{
                if(bis != null) bis.close();
                // The temp zip is removed whether or not encryption succeeded.
                tmp_zip_file.delete();
                // Closing cout runs the cipher's final step, emitting the last padded block, and
                // closes bos; without it the file would be cut short.
                if(cout != null) cout.close();
            }catch(IOException e_){
                e_.printStackTrace();
            }
        }
        return 0;
    }
    
    
    /**
     * Zips the tree under sourcePath into output, with entry names relative to sourcePath.
     */
    public static void do_dir_zip(String sourcePath, final String output) throws Exception
    {
        File sourceFile = new File(sourcePath);
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        ZipOutputStream zos = null;
        try{
            fos = new FileOutputStream(output);
            bos = new BufferedOutputStream(fos);
            zos = new ZipOutputStream(bos);
            
            zos.setLevel(Deflater.DEFLATED);
            zipEntry(sourceFile, sourcePath, zos);

            zos.finish();
        }
        finally{
            if(zos!=null) zos.close();
            if(bos!=null) bos.close();
            if(fos!=null) fos.close();
        }
    }
    
    /**
     * Walks directories depth-first; directories named ".metadata" (any case) are skipped
     * entirely. Directories themselves get no entries, so empty ones vanish from the archive.
     */
    private static void zipEntry(File sourceFile, String sourcePath, ZipOutputStream zos) throws Exception
    {
        if(sourceFile.isDirectory())
        { 
            if (sourceFile.getName().equalsIgnoreCase(".metadata")) return; 
            
            File[] fileArray = sourceFile.listFiles();

            for(int i=0; i < fileArray.length; i++) {
                zipEntry(fileArray[i], sourcePath, zos);
            }
        } 
        else { 
            BufferedInputStream bis = null;
            try 
            { 
                String sFilePath = sourceFile.getPath();
                // Strips the root and its separator: root "/a/b" and file "/a/b/c/d.txt" give
                // "c/d.txt".
                String zipEntryName = sFilePath.substring(sourcePath.length()+1, sFilePath.length());
     
                bis = new BufferedInputStream(new FileInputStream(sourceFile));

                ZipEntry zentry = new ZipEntry(zipEntryName);
                // Keeps the file's modification time in the archive.
                zentry.setTime(sourceFile.lastModified());
                zos.putNextEntry(zentry);
     
                byte[] buffer = new byte[4096];
                int cnt = 0;
     
                while ((cnt = bis.read(buffer, 0, 4096)) != -1) {
                    zos.write(buffer, 0, cnt);
                }
                zos.closeEntry();
            }
            finally {
                if (bis != null) bis.close();
            }
        } 
    }

    /**
     * Returns an empty array when pub.der does not exist, since File.length() is 0 then.
     */
    public static byte[] get_rsa_pub_key()
    {
        byte[] rawKey = rsa_load_der_key(RSA_PUBLICK_DER_KEY_FILE);

        return rawKey;
    }

    /**
     * Decodes the hex string through toByte and overwrites pub.der; errors are printed and
     * swallowed.
     */
    public static void save_rsa_key(final String hex_str)
    {
        try {
            FileOutputStream out = new FileOutputStream(RSA_PUBLICK_DER_KEY_FILE);
            try {
                out.write(toByte(hex_str));
                out.flush();
            }finally {
                out.close();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a seed string from a random int below 18000000, the given seed and the current
     * milliseconds, generates a fresh RSA pair into the DER files, then copies both to
     * /storage/sdcard0. Failures are printed and swallowed.
     */
    public static void make_key_file(final String seed)
    {
        long now_time = System.currentTimeMillis();
        long con_time = new Random().nextInt(18000000);
        String s = con_time + seed + now_time;

        try {
            rsa_create_key(s);
            File prv_src = new File(RSA_PRIVATE_DER_KEY_FILE);
            File prv_dst = new File("/storage/sdcard0/pvt.der");
            File pub_src = new File(RSA_PUBLICK_DER_KEY_FILE);
            File pub_dst = new File("/storage/sdcard0/pub.der");
            APKFileUtils.copyFile(prv_src,prv_dst);
            APKFileUtils.copyFile(pub_src,pub_dst);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Entry name is the bare file name, so no directory part is stored.
     */
    private static void zipEntry(File sourceFile, ZipOutputStream zos) throws Exception
    {
        BufferedInputStream bis = null;
        try
        {
            bis = new BufferedInputStream(new FileInputStream(sourceFile));

            ZipEntry zentry = new ZipEntry(sourceFile.getName());
            zentry.setTime(sourceFile.lastModified());
            zos.putNextEntry(zentry);
  
            byte[] buffer = new byte[4096];
            int cnt = 0;
  
            while ((cnt = bis.read(buffer, 0, 4096)) != -1) {
                zos.write(buffer, 0, cnt);
            }
            zos.closeEntry();
        }
        finally {
            if (bis != null) bis.close();
        }
    }
    
    /**
     * Seeds a SHA1PRNG SecureRandom with seed before the 128-bit KeyGenerator draws from it; the
     * encoded key is 128/8 = 16 bytes.
     */
    private static byte[] aes_getRawKey(final byte[] seed) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr =  SecureRandom.getInstance("SHA1PRNG");
        sr.setSeed(seed);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();
        return raw;
    }
    
    
    private static byte[] rsa_load_der_key(final String key_file_name)
    {
        File keyFile = new File(key_file_name);
        // The array is sized from the file length before opening; a read failure is ignored and
        // leaves it zero-filled.
        byte[] encodedKey = new byte[(int) keyFile.length()];
        
        try{
            FileInputStream keyInputStream = new FileInputStream(keyFile);
            keyInputStream.read(encodedKey);
            keyInputStream.close();
        }
        catch(Exception e){}
        return encodedKey;
    }
    
    /**
     * Same derivation as aes_mem_create_key, but the key goes to aes.der instead of memory.
     */
    private static void aes_create_key(final String seed_str) {
        try {
            byte [] aes_key_raw = aes_getRawKey(toByte(seed_str));
            FileOutputStream out = new FileOutputStream(AES_DER_KEY_FILE);
            try{
                out.write(aes_key_raw);
                out.flush();
            } finally { out.close(); }
        }catch(Exception e) { 
            e.printStackTrace(); 
        }
    }
    
    /**
     * The toHex/toByte round trip yields the string's default-charset bytes, e.g. "ab" to "6162"
     * to {0x61, 0x62}. A 1024-bit pair is written as PKCS#8 private and X.509 public DER.
     */
    private static void rsa_create_key(final String seed_str) throws Exception {
        KeyPairGenerator kgen = KeyPairGenerator.getInstance("RSA");
        SecureRandom sr =  new SecureRandom();
        sr.setSeed(toByte(toHex(seed_str)));
        kgen.initialize(1024, sr);
        final KeyPair pair = kgen.generateKeyPair();
        PrivateKey priv = pair.getPrivate();
        PublicKey pub = pair.getPublic();
        
        FileOutputStream out = new FileOutputStream(RSA_PRIVATE_DER_KEY_FILE);
        try{    out.write(pair.getPrivate().getEncoded());
        out.flush();
        } finally { out.close(); }
        FileOutputStream pubOut = new FileOutputStream(RSA_PUBLICK_DER_KEY_FILE);
        try{    pubOut.write(pair.getPublic().getEncoded());
        pubOut.flush();
        } finally { pubOut.close(); }
        byte[] raw_pvt = priv.getEncoded();
        byte[] raw_pub = pub.getEncoded();
        }
    /**
     * Parses raw_key as X.509 public key DER. PKCS#1 v1.5 padding limits input to modulus bytes
     * minus 11, 128 - 11 = 117 for 1024 bits, so the 16-byte AES key fits.
     */
    public static byte[] rsa_encrypt( byte[] raw_key,  byte[] normal_data) throws Exception {
        byte[] encrypted_data = null;
        
        try{
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec (raw_key));
            if (publicKey instanceof RSAPublicKey) {
                RSAPublicKey rsaKey = (RSAPublicKey) publicKey; 
                BigInteger bigint_exponent = rsaKey.getPublicExponent();
                byte[] exp_byte = bigint_exponent.toByteArray();

                BigInteger bigint_modules = rsaKey.getModulus(); 
                byte[] mod_byte = bigint_modules.toByteArray(); 
            }
            Cipher cipher = Cipher.getInstance(RSA_BLOCK_CIPHER_MODE); 
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            encrypted_data = cipher.doFinal(normal_data);
        }
        catch (Exception e){
            throw e;
        }
        return encrypted_data ;
    }
    
    /**
     * Parses raw_key as PKCS#8 DER; a key pair mismatch fails in doFinal with a padding error.
     */
    private static byte[] rsa_decrypt(byte[] raw_key,  byte[] encrypted_data) throws Exception {
        byte[] decrypted_data = null;

        try{
            PrivateKey privKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(raw_key));
            if (privKey instanceof RSAPrivateKey) {
                RSAPrivateKey rsaKey = (RSAPrivateKey) privKey; 
                BigInteger bigint_exponent = rsaKey.getPrivateExponent(); 
                byte[] exp_byte = bigint_exponent.toByteArray(); // exp_byte maybe not use

                BigInteger bigint_modules = rsaKey.getModulus(); 
                byte[] mod_byte = bigint_modules.toByteArray(); 
            }
            Cipher cipher = Cipher.getInstance(RSA_BLOCK_CIPHER_MODE); 
            cipher.init(Cipher.DECRYPT_MODE, privKey);
            decrypted_data = cipher.doFinal(encrypted_data);
        }
        catch (Exception e){
            throw e;
        }
        return decrypted_data ;
    }
    
    /**
     * One-shot AES-ECB; output is padded to a 16-byte multiple, e.g. 20 bytes in gives 32 out.
     */
    private static byte[] aes_encrypt(byte[] raw_key, byte[] normal_data ) throws Exception {
        byte[] encrypted_data = null;
         
        try{
            SecretKeySpec skeySpec = new SecretKeySpec(raw_key, "AES");
            Cipher cipher = Cipher.getInstance(AES_BLOCK_CIPHER_MODE);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] iv = cipher.getIV();
            encrypted_data = cipher.doFinal(normal_data);
        }
        catch (Exception e){
            throw e;            
        }
        return encrypted_data;
    }
    
    /**
     * Inverse of aes_encrypt; input length must be a multiple of 16 and padding must check out.
     */
    private static byte[] aes_decrypt(byte[] raw_key,byte[] encrypted_data) throws Exception {
        byte[] decrypted_data = null;
        try{
            SecretKeySpec skeySpec = new SecretKeySpec(raw_key, "AES");
            Cipher cipher = Cipher.getInstance( AES_BLOCK_CIPHER_MODE);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            decrypted_data = cipher.doFinal(encrypted_data);
        }
        catch (Exception e){
            throw e;
        }
        return decrypted_data;
    }
    
    /**
     * Hex of the string's bytes in the platform default charset.
     */
    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }
    /**
     * Inverse of toHex(String), decoding the bytes with the default charset.
     */
    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    /**
     * No null check. An odd length drops the last char. Example: "7f80" gives {127, -128}, since
     * valueOf("80", 16) = 128 and byteValue wraps it to -128.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] =Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
            return result;
    }

    /**
     * Null gives ""; otherwise two uppercase hex digits per byte.
     */
    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2*buf.length); 
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }
    private static void appendHex(StringBuffer sb, byte b) {
        // For b = -1 (0xFF), b>>4 sign-extends to -1 and the 0x0f mask turns it into 15, giving
        // "F" and not a negative index.
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }
    /**
     * The value is a DevicePolicyManager status constant; the fallback 0 is the same value as
     * ENCRYPTION_STATUS_UNSUPPORTED.
     */
    public static int getDeviceEncryptionStatus(final Context context) {
        //Storage encryption status is only queried from Honeycomb on; otherwise 0 is returned
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm != null) {
                return dpm.getStorageEncryptionStatus();
            }
        }
        return 0;
    }
    public static boolean getExternalSDcardMounted() {
        //Looks for /storage/sdcard1 in the output of "df" to tell whether the external sdcard is mounted.
        boolean sdcard1mounted = false;
        Runtime r = Runtime.getRuntime();
        Process p = null;
        BufferedReader br = null;
        DataInputStream ls_in;
        String ls_str;
        try {
            // Runs df as a child process and scans its output until the first match.
            p= r.exec("df");
            //read the output of the process
            ls_in= new DataInputStream(p.getInputStream());
            br = new BufferedReader(new InputStreamReader(ls_in));
            while (true) {
                ls_str = br.readLine();
                if (ls_str == null) break;
                // A prefix match, so any mount line starting with this path counts.
                if (ls_str.startsWith("/storage/sdcard1")) {
                    sdcard1mounted = true;
                    break;
                }
            }
        } catch (IOException e) {
            sdcard1mounted = false; //In doubt return false;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
            // The process is destroyed in finally whether or not a match was found.
            if (p != null)
                p.destroy();
        }
        return sdcard1mounted;
    }

    /**
     * True when storage encryption is not ACTIVE (inactive, unsupported or activating), or when
     * sdcard1 shows in df. Short-circuit evaluation means df runs only when encryption is active.
     */
    public static boolean getStationEncStatus(final Context context)
    {
    //If external sdcard is mounted return true;else the decision is based on whether device is encrypted or not
    return getDeviceEncryptionStatus(context) != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE || getExternalSDcardMounted();
    }
}
