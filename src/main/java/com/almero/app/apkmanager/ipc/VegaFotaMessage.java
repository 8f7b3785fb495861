package com.almero.app.apkmanager.ipc;

import android.nfc.FormatException;
import android.nfc.NdefMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One message of the FOTA IPC between VegaFotaClient and VegaFotaServer, framed the way NFC's
 * SNEP frames its messages: a 6-byte header (version 0x10, request or response code, 4-byte
 * big-endian length of the information) and the information. A GET request's information is
 * the 4-byte acceptable response length followed by the NDEF message; a PUT request's and a
 * response's information is the NDEF message alone, possibly empty.
 */
public final class VegaFotaMessage {
	public static final byte VERSION = 0x10;
	public static final int HEADER_LENGTH = 6;
	/** Largest information part either side reads; a longer frame is refused. */
	public static final int MAX_INFO_LENGTH = 1024 * 1024;

	public static final byte REQUEST_GET = 0x01;
	public static final byte REQUEST_PUT = 0x02;

	public static final byte RESPONSE_SUCCESS = (byte) 0x81;
	public static final byte RESPONSE_NOT_FOUND = (byte) 0xC0;
	public static final byte RESPONSE_EXCESS_DATA = (byte) 0xC1;
	public static final byte RESPONSE_BAD_REQUEST = (byte) 0xC2;
	public static final byte RESPONSE_NOT_IMPLEMENTED = (byte) 0xE0;
	public static final byte RESPONSE_UNSUPPORTED_VERSION = (byte) 0xE1;

	private final byte mVersion;
	private final byte mField;
	private final int mAcceptableLength;		// GET requests only
	private final NdefMessage mNdefMessage;		// null when the frame carries none

	private VegaFotaMessage(byte version, byte field, int acceptableLength, NdefMessage ndefMessage) {
		mVersion = version;
		mField = field;
		mAcceptableLength = acceptableLength;
		mNdefMessage = ndefMessage;
	}

	public static VegaFotaMessage getGetRequest(int acceptableLength, NdefMessage ndef) {
		return new VegaFotaMessage(VERSION, REQUEST_GET, acceptableLength, ndef);
	}

	public static VegaFotaMessage getPutRequest(NdefMessage ndef) {
		return new VegaFotaMessage(VERSION, REQUEST_PUT, 0, ndef);
	}

	/** A message with the given code and no NDEF message, e.g. (byte) 0xC2 for a bad request. */
	public static VegaFotaMessage getMessage(byte field) {
		return new VegaFotaMessage(VERSION, field, 0, null);
	}

	/** A success response carrying ndef, or nothing when ndef is null. */
	public static VegaFotaMessage getSuccessResponse(NdefMessage ndef) {
		return new VegaFotaMessage(VERSION, RESPONSE_SUCCESS, 0, ndef);
	}

	public NdefMessage getNdefMessage() {
		return mNdefMessage;
	}

	public byte getField() {
		return mField;
	}

	public byte getVersion() {
		return mVersion;
	}

	public int getAcceptableLength() {
		return mAcceptableLength;
	}

	/** Length of the NDEF part as it goes on the wire. */
	public int getNdefLength() {
		return (mNdefMessage == null) ? 0 : mNdefMessage.toByteArray().length;
	}

	public byte[] toByteArray() {
		byte[] ndef = (mNdefMessage == null) ? new byte[0] : mNdefMessage.toByteArray();
		boolean get = (mField == REQUEST_GET);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(HEADER_LENGTH + 4 + ndef.length);
		DataOutputStream out = new DataOutputStream(buf);
		try {
			out.writeByte(mVersion);
			out.writeByte(mField);
			out.writeInt(ndef.length + (get ? 4 : 0));
			if (get)
				out.writeInt(mAcceptableLength);
			out.write(ndef);
		} catch (IOException e) {
			// ByteArrayOutputStream does not throw
		}
		return buf.toByteArray();
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(toByteArray());
		out.flush();
	}

	/**
	 * Reads one frame. Returns null at a clean end of stream (before a header); throws
	 * VegaFotaException for a frame that is longer than maxInfoLength or not well formed, and
	 * IOException when the stream breaks inside a frame.
	 */
	public static VegaFotaMessage readFrom(InputStream in, int maxInfoLength) throws IOException, VegaFotaException {
		DataInputStream din = new DataInputStream(in);
		int first = din.read();
		if (first < 0)
			return null;
		byte version = (byte) first;
		byte field;
		int length;
		try {
			field = din.readByte();
			length = din.readInt();
		} catch (EOFException e) {
			throw new VegaFotaException("truncated header", e);
		}
		if (length < 0 || length > maxInfoLength)
			throw new VegaFotaException("information length " + length + " over " + maxInfoLength);
		byte[] info = new byte[length];
		din.readFully(info);
		if (((version >> 4) & 0x0F) != ((VERSION >> 4) & 0x0F))
			return new VegaFotaMessage(version, field, 0, null);

		int offset = 0;
		int acceptable = 0;
		if (field == REQUEST_GET) {
			if (length < 4)
				throw new VegaFotaException("GET without acceptable length");
			acceptable = ((info[0] & 0xFF) << 24) | ((info[1] & 0xFF) << 16) | ((info[2] & 0xFF) << 8) | (info[3] & 0xFF);
			offset = 4;
		}
		NdefMessage ndef = null;
		if (length > offset) {
			byte[] ndefBytes = new byte[length - offset];
			System.arraycopy(info, offset, ndefBytes, 0, ndefBytes.length);
			try {
				ndef = new NdefMessage(ndefBytes);
			} catch (FormatException e) {
				throw new VegaFotaException("bad NDEF message", e);
			}
		}
		return new VegaFotaMessage(version, field, acceptable, ndef);
	}
}
