package com.almero.app.apkmanager.file;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class APKZipUtils {
	protected static final String TAG = "APKZipUtils";

	/**
	 * Extracts the entry named findname from the zip file into savefile.
	 * If copying fails, savefile is deleted.
	 *
	 *
	 * @param zipfilename
	 *            : Input Zip File
	 * @param savefile
	 *            : Output File
	 * @param findname
	 *            : file name is must inculde full directory ex) META-INF/yyy.xxx
	 * @throws IOException
	 */
	public static void extractPublicFiles(String zipfilename, File savefile, String findname) throws IOException {

		ZipFile privateZip = new ZipFile(zipfilename);

		FileOutputStream publicFileOutStream = new FileOutputStream(savefile);
		FileDescriptor fd = publicFileOutStream.getFD();

		Enumeration<? extends ZipEntry> privateZipEntries = privateZip.entries();
		while (privateZipEntries.hasMoreElements()) {
			final ZipEntry zipEntry = privateZipEntries.nextElement();
			final String zipEntryName = zipEntry.getName();
			if( !findname.equals(zipEntryName) ) continue;

			try {
				copyFileEntry(zipEntry, privateZip, publicFileOutStream);
			} catch (IOException e) {
				savefile.delete();
				break;
			}
		}

        fd.sync();

        publicFileOutStream.close();
	}

	public static void copyFileEntry(ZipEntry zipEntry, ZipFile inZipFile, FileOutputStream outFileStream) throws IOException {
		final byte[] buf = new byte[32768];

		final InputStream data = inZipFile.getInputStream(zipEntry);

		while (true) {
			final int num = data.read(buf);
			if (num <= 0) {
				break;
			}
			outFileStream.write(buf, 0, num);
		}
		data.close();
		outFileStream.flush();

	}

	public static void copyZipEntry(ZipEntry zipEntry, ZipFile inZipFile, ZipOutputStream outZipStream) throws IOException {
		final byte[] buf = new byte[32768];
		final ZipEntry newEntry;

		// Preserve the STORED method of the input entry.
		if (zipEntry.getMethod() == ZipEntry.STORED) {
			newEntry = new ZipEntry(zipEntry);
		} else {
			// Create a new entry so that the compressed len is recomputed.
			newEntry = new ZipEntry(zipEntry.getName());
		}
		outZipStream.putNextEntry(newEntry);

		final InputStream data = inZipFile.getInputStream(zipEntry);
		while (true) {
			final int num = data.read(buf);
			if (num <= 0) {
				break;
			}
			outZipStream.write(buf, 0, num);
		}
		data.close();
		outZipStream.flush();
	}

	public static boolean extractDirFs(String zipfilename, String entryname,boolean overwrite) throws IOException{

		ZipFile privateZip = new ZipFile(zipfilename);

		Enumeration<? extends ZipEntry> privateZipEntries = privateZip.entries();
		while (privateZipEntries.hasMoreElements()) {

			final ZipEntry zipEntry = privateZipEntries.nextElement();
			final String zipEntryName = zipEntry.getName();
			if(zipEntryName == null) continue;
			if( !zipEntryName.startsWith(entryname) ) continue;

			String DirFsname = zipEntryName.substring(entryname.length());

			boolean mkdir_ret = PathToMakeDir(DirFsname);
			if(mkdir_ret == false) {
				return false;
			}

			boolean dest_file_is = false;
			File dest_file = new File(DirFsname);
			dest_file_is = dest_file.exists();
			if(dest_file_is) {
				if(overwrite) {
					dest_file.delete();
				}else continue;
			}

			FileOutputStream publicFileOutStream = new FileOutputStream(DirFsname);
			FileDescriptor fd = publicFileOutStream.getFD();

			copyFileEntry(zipEntry, privateZip, publicFileOutStream);

	        fd.sync();

	        publicFileOutStream.close();
		}

		return true;
	}

	public static long getExtracSize(String zipfilename, String entryname) throws IOException{

		long total_sum = 0;

		ZipFile privateZip = new ZipFile(zipfilename);

		Enumeration<? extends ZipEntry> privateZipEntries = privateZip.entries();
		while (privateZipEntries.hasMoreElements()) {
			final ZipEntry zipEntry = privateZipEntries.nextElement();
			final String zipEntryName = zipEntry.getName();
			if(zipEntryName == null) continue;
			if( !zipEntryName.startsWith(entryname) ) continue;
			total_sum += zipEntry.getSize();
		}

		privateZip.close();

		return total_sum;
	}

	public static boolean PathToMakeDir(String path_name) {
		boolean result = false;
		String make_dir_path = "";

		String[] str_array = path_name.split("/");

		if(str_array == null) return result;

		boolean dest_dir_is = false;
		for(int i = 1; i < (str_array.length -1); i++) {
			make_dir_path += "/";
			make_dir_path += str_array[i];

			File dest_dir = new File(make_dir_path);
			dest_dir_is = dest_dir.exists();

			if(!dest_dir_is ) {
				boolean mkdir_ret = dest_dir.mkdir();
				if(mkdir_ret == false)
					return result;
			}
		}

		result = true;
		return result;
	}

}
