/*
 * Drives a firmware-over-the-air update from the app side and reports on the update package and on
 * storage. Three of the ipl calls each send the FOTA_IPC broadcast, wait three seconds, open a
 * VegaFotaClient, send a named NDEF request and turn the reply's first record into an int. The
 * package path is fixed on the SD card, and its signature is checked with RecoverySystem. Storage
 * figures come from updateMemoryStatus, which refreshes the static size fields that the size
 * getters then read.
 */
package com.almero.app.apkmanager.ipc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Environment;
import android.os.RecoverySystem;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class VegaFotaAPI {

	private static final String VER = "1.00.02";
	private static final String TAG = "VegaFotaAPI";
	private static final boolean DBG = false;

    /**
     * Byte counts written only by updateMemoryStatus; the SD values become zero when external
     * storage is not mounted writable, and keep their old values if StatFs rejects the path.
     */
    public static long mSdSize;
    public static long mSdAvail;
    public static long mDataSize;
    public static long mDataAvail;

	public static String GetVer(){
		return VER;
	}
	
	/**
	 * The intent carries only the action string and no extras; each IPC method sends it before
	 * connecting.
	 */
	public static void sendPkgBroadcast(Context context ){
		Intent i = new Intent("com.almero.app.apkmanager.action.FOTA_IPC");
        context.sendBroadcast(i);	
	}

	/**
	 * Returns the number after the colon in the reply, so "state:3" splits into "state" and "3"
	 * and yields 3. A reply like "a:b:c" splits into three parts and yields 0. A non-numeric value
	 * or any other exception is caught and printed, which also leaves 0.
	 */
	public static int iplUpdate(Context context) {
		int ret = 0;

		sendPkgBroadcast(context);
		VegaFotaClient ipc_client = new VegaFotaClient();
    
		try {
			// The fixed 3000 ms pause sits between the broadcast and connect; an interrupt only
			// shortens it, is printed, and the call goes on.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		try
		{
			ipc_client.connect();
			VegaFotaMessage response = ipc_client.get(ipc_client.getReqNdef("iplUpdate"));
			
			NdefMessage ndf_msg = response.getNdefMessage();
			// Only the first record is read; a message with no records throws here and falls to
			// the catch, leaving 0.
			NdefRecord record = ndf_msg.getRecords()[0];
			byte[] payload = record.getPayload();
			String payloadText = new String (payload);
					
			Log.d(TAG, "response : "+payloadText);

			// Do String Parsing
			String[] parts = payloadText.split(":");
			if (parts.length == 2) {
				ret = Integer.parseInt(parts[1]);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Reached both on success and after a caught exception, because the catch swallows
		// everything.
		ipc_client.close();
		
		return ret;
	}
	
	/**
	 * Same steps and parsing as iplUpdate with the request name "iplIsUpdateCompleted", so a zero
	 * reply and a failure both return 0.
	 */
	public static int iplIsUpdateCompleted(Context context) {
		int ret = 0;
		
		sendPkgBroadcast(context);
		VegaFotaClient ipc_client = new VegaFotaClient();

		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		try
		{
			ipc_client.connect();
			VegaFotaMessage response = ipc_client.get(ipc_client.getReqNdef("iplIsUpdateCompleted"));
			
			NdefMessage ndf_msg = response.getNdefMessage();
			NdefRecord record = ndf_msg.getRecords()[0];
			byte[] payload = record.getPayload();
			String payloadText = new String (payload);

			// Do String Parsing
			String[] parts = payloadText.split(":");
			if (parts.length == 2) {
				ret = Integer.parseInt(parts[1]);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		ipc_client.close();
		return ret;
	}
	
	/**
	 * Same flow with "iplGetUpdateResult"; the parsed value is returned as is, with 0 on a
	 * malformed reply or any exception.
	 */
	public static int iplGetUpdateResult(Context context) {
		int ret = 0;

		sendPkgBroadcast(context);		
		VegaFotaClient ipc_client = new VegaFotaClient();

		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		try
		{
			ipc_client.connect();
			VegaFotaMessage response = ipc_client.get(ipc_client.getReqNdef("iplGetUpdateResult"));
			
			NdefMessage ndf_msg = response.getNdefMessage();
			NdefRecord record = ndf_msg.getRecords()[0];
			byte[] payload = record.getPayload();
			String payloadText = new String (payload);

			// Do String Parsing
			String[] parts = payloadText.split(":");
			if (parts.length == 2) {
				ret = Integer.parseInt(parts[1]);
			}	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		ipc_client.close();
		return ret;
	}

	public static boolean iplValidateDigitalSignature() {
		// The package must carry a signature that the phone's OTA certificates accept
		try {
			// Passed a null listener and a null certificate file; any exception from verification
			// or file access becomes false.
			RecoverySystem.verifyPackage(new File(iplGetPackageFilePathName(null)), null, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@SuppressLint("SdCardPath")
	public static String iplGetPackageFilePathName(String objectId) {
		File dir_sd_firmware = new File("/sdcard/image");
		boolean sd_firmware_dir_is = dir_sd_firmware.exists();

		if (sd_firmware_dir_is == false) {
			// PathToMakeDir creates only the parent directories of the given file path
			PathToMakeDir("/sdcard/image/vega_update_img.zip");
		}
		
		return "/sdcard/image/vega_update_img.zip";
	}

	/**
	 * Creates each ancestor directory in turn and returns false at the first mkdir that fails,
	 * true otherwise. For "/sdcard/image/vega_update_img.zip" the loop skips the leading empty
	 * part and the file name, so it makes "/sdcard" and then "/sdcard/image" only where absent.
	 */
	private static boolean PathToMakeDir(String path_name) {
		boolean make_dir_path_is = false;

		String make_dir_path = "";
		String[] str_array = path_name.split("/");

		if (str_array != null) {
			for (int idx=1 ; idx<str_array.length-1 ; idx++) {
				make_dir_path = make_dir_path + "/";
				make_dir_path = make_dir_path + str_array[idx];
				
				File dest_dir = new File(make_dir_path);
				boolean dest_dir_is = dest_dir.exists();

				if (dest_dir_is == false) {
					boolean mkdir_ret = dest_dir.mkdir();

					if (mkdir_ret == true) {
						continue;
					} else {
						return make_dir_path_is;
					}
				}
			}
		} else {
			return make_dir_path_is;
		}  

		make_dir_path_is = true;
		return make_dir_path_is;
	}	

    public static void updateMemoryStatus() {
    	String status = Environment.getExternalStorageState();
    	boolean readOnly = false;
    	
        // A read-only mount is mapped to MEDIA_MOUNTED with readOnly set, so the next test sends
        // it to the else branch and it reports zero SD sizes, like an unmounted card.
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            status = Environment.MEDIA_MOUNTED;
            readOnly = true;
        }
        
        if ( status.equals(Environment.MEDIA_MOUNTED) && !readOnly ) {
            try {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                long availableBlocks = stat.getAvailableBlocks();

                // Each size is block count times block size, held as long; for example, 1000
                // blocks of 4096 bytes give 4,096,000 bytes.
                mSdSize = totalBlocks * blockSize;
                mSdAvail = availableBlocks * blockSize;
            } catch (IllegalArgumentException e) {
                // SD card values are left unchanged
            }
        } else {
        	mSdSize = 0;
        	mSdAvail = 0;
        }

        // The data partition is measured whatever the SD state, and an exception from StatFs here
        // is not caught.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long totalBlocks = stat.getBlockCount();

        mDataSize = totalBlocks * blockSize;
        mDataAvail = availableBlocks * blockSize;
    }

	/**
	 * Returns the total size of the data partition in bytes, not its free space.
	 */
	public static long iplGetPackageStorageSize() {
		updateMemoryStatus();
		return mDataSize;
	}

	/**
	 * Returns the free bytes on the data partition, refreshed on each call; the SD figures are
	 * updated too but not returned.
	 */
	public static long iplGetPackageMaxSize() {

		updateMemoryStatus();

		return mDataAvail;
	}	
}
