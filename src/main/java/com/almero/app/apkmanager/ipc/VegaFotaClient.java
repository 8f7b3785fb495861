package com.almero.app.apkmanager.ipc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Client side of the FOTA IPC: connects to VegaFotaServer on the loopback address and sends it
 * GET requests. A request is an NDEF message of one record whose payload is "ua:<command>", the
 * form IPCService's callback expects and answers in ("ua:<result>").
 */
public class VegaFotaClient {
	/** Largest response NDEF message this client accepts; the server wants at least 1024. */
	public static final int DEFAULT_ACCEPTABLE_LENGTH = 100 * 1024;
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 30000;
	/** The server is started by a broadcast, so a refused connection is tried again this often. */
	private static final int CONNECT_TRIES = 5;
	private static final int CONNECT_RETRY_WAIT = 500;

	private final int mAcceptableLength;
	private Socket mSocket = null;
	private InputStream mIn = null;
	private OutputStream mOut = null;

	public VegaFotaClient() {
		this(DEFAULT_ACCEPTABLE_LENGTH);
	}

	public VegaFotaClient(int acceptableLength) {
		mAcceptableLength = acceptableLength;
	}

	public synchronized void connect() throws IOException {
		if (mSocket != null)
			throw new IOException("already connected");
		InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), VegaFotaServer.getPort());
		for (int i = 1; ; i++) {
			Socket s = new Socket();
			try {
				s.connect(addr, CONNECT_TIMEOUT);
				s.setSoTimeout(READ_TIMEOUT);
				mIn = s.getInputStream();
				mOut = s.getOutputStream();
				mSocket = s;
				return;
			} catch (ConnectException e) {
				s.close();
				if (i >= CONNECT_TRIES)
					throw e;
			} catch (IOException e) {
				s.close();
				throw e;
			}
			try {
				Thread.sleep(CONNECT_RETRY_WAIT);
			} catch (InterruptedException e) {
				throw new IOException("interrupted", e);
			}
		}
	}

	/** Sends msg as a GET request and returns the server's success response. */
	public synchronized VegaFotaMessage get(NdefMessage msg) throws IOException, VegaFotaException {
		if (mSocket == null)
			throw new IOException("not connected");
		VegaFotaMessage.getGetRequest(mAcceptableLength, msg).writeTo(mOut);
		VegaFotaMessage response = VegaFotaMessage.readFrom(mIn, mAcceptableLength);
		if (response == null)
			throw new IOException("connection closed by the server");
		if (response.getField() != VegaFotaMessage.RESPONSE_SUCCESS)
			throw new VegaFotaException(String.format("server response 0x%02X", response.getField() & 0xFF));
		return response;
	}

	/** The request for cmd: one record, TNF absolute URI, type "U", payload "ua:<cmd>". */
	public NdefMessage getReqNdef(String cmd) {
		NdefRecord rec = new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, NdefRecord.RTD_URI, new byte[0], ("ua:" + cmd).getBytes());
		return new NdefMessage(new NdefRecord[] { rec });
	}

	public synchronized void close() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}
		mSocket = null;
		mIn = null;
		mOut = null;
	}
}
