package com.almero.app.apkmanager.file;

import com.almero.app.apkmanager.util.MD5Sum;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

/**
 * File operations of the station, handed on to commons-io. Every copy, clean and delete reports
 * its failure as an IOException (commons-io's IllegalArgumentException for a missing or wrong
 * kind of file is turned into one), since that is what the callers catch.
 */
public class APKFileUtils {

	private APKFileUtils() {
	}

	/** Deletes a file, or a directory with everything under it. */
	public static void forceDelete(File file) throws IOException {
		try {
			FileUtils.forceDelete(file);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** Deletes a file or directory tree, never throwing; true when it was deleted. */
	public static boolean deleteQuietly(File file) {
		return FileUtils.deleteQuietly(file);
	}

	/** Copies srcFile to destFile (overwriting it), creating destFile's parent folders. */
	public static void copyFile(File srcFile, File destFile) throws IOException {
		try {
			FileUtils.copyFile(srcFile, destFile);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** Copies srcFile into destDir under its own name, creating destDir when missing. */
	public static void copyFileToDirectory(File srcFile, File destDir) throws IOException {
		try {
			FileUtils.copyFileToDirectory(srcFile, destDir);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** Copies the folder srcDir, with its content, into destDir as destDir/srcDir.getName(). */
	public static void copyDirectoryToDirectory(File srcDir, File destDir) throws IOException {
		try {
			FileUtils.copyDirectoryToDirectory(srcDir, destDir);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** Deletes everything inside directory, keeping the directory itself. */
	public static void cleanDirectory(File directory) throws IOException {
		try {
			FileUtils.cleanDirectory(directory);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * The files (not folders) in directory that filter accepts; with recursive, those of every
	 * sub-folder too. An empty collection when directory is not a readable folder.
	 */
	public static Collection<File> listFiles(File directory, FilenameFilter filter, boolean recursive) {
		IOFileFilter fileFilter = (filter != null) ? FileFilterUtils.asFileFilter(filter) : TrueFileFilter.INSTANCE;
		IOFileFilter dirFilter = recursive ? TrueFileFilter.INSTANCE : null;
		try {
			return FileUtils.listFiles(directory, fileFilter, dirFilter);
		} catch (RuntimeException e) {
			// commons-io walks with java.nio and reports a vanished or unreadable folder unchecked
			return new ArrayList<File>();
		}
	}

	/** The MD5 of the file at path as 32 upper-case hex digits, or null when it cannot be read. */
	public static String get_file_md5_str(String path) {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		return new MD5Sum().getmd5sum(file);
	}

	/** Appends text and a line break to the file at path, creating the file when missing. */
	public static void appendToFile(String path, String text) throws IOException {
		FileUtils.writeStringToFile(new File(path), text + "\n", StandardCharsets.UTF_8, true);
	}
}
