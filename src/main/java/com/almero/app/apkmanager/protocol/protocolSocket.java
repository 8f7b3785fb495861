package com.almero.app.apkmanager.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Client of the phone's privileged local service. One command goes out on each connection, ended
 * by a NUL ("VER:SKY\0", "EXEC:pm install -r '/x.apk' > /path/result.txt\0"), and the service
 * answers with one reply and closes the connection; the reply is read once, up to the end of the
 * stream. The service listens on TCP at the address of the system property station.device
 * ("host:port", default 127.0.0.1:18090).
 */
public class protocolSocket {
	public static final String DEVICE_PROPERTY = "station.device";
	public static final String DEFAULT_DEVICE_ADDRESS = "127.0.0.1:18090";
	static final int DEFAULT_TIMEOUT = 30000;
	static final int MAX_REPLY = 64 * 1024;

	private Socket mSocket = null;
	private InputStream mIn = null;
	private OutputStream mOut = null;

	private static InetSocketAddress getDeviceAddress() throws UnknownHostException {
		String addr = System.getProperty(DEVICE_PROPERTY, DEFAULT_DEVICE_ADDRESS).trim();
		int sep = addr.lastIndexOf(':');
		if (sep <= 0) {
			throw new UnknownHostException("bad " + DEVICE_PROPERTY + ": " + addr);
		}
		return new InetSocketAddress(addr.substring(0, sep), Integer.parseInt(addr.substring(sep + 1)));
	}

	public void Connnect() throws NumberFormatException, UnknownHostException, IOException {
		Connnect(DEFAULT_TIMEOUT);
	}

	public void Connnect(int timeout) throws NumberFormatException, UnknownHostException, IOException {
		disConnnect();
		Socket s = new Socket();
		try {
			s.connect(getDeviceAddress(), timeout);
			s.setSoTimeout(timeout);
		} catch (IOException e) {
			s.close();
			throw e;
		}
		mSocket = s;
		mIn = s.getInputStream();
		mOut = s.getOutputStream();
	}

	public void nWriteData(byte[] data, int len) throws IOException {
		if (mOut == null) {
			throw new IOException("not connected");
		}
		mOut.write(data, 0, len);
		mOut.flush();
	}

	/**
	 * Reads the reply up to the end of the stream with the connection's timeout. Returns null when
	 * the service closed without a reply.
	 */
	public byte[] nReadData() throws SocketTimeoutException, IOException {
		if (mIn == null) {
			throw new IOException("not connected");
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while (bos.size() < MAX_REPLY && (n = mIn.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		return (bos.size() == 0) ? null : bos.toByteArray();
	}

	public byte[] nReadData(int timeout) throws SocketTimeoutException, IOException {
		if (mSocket != null) {
			mSocket.setSoTimeout(timeout);
		}
		return nReadData();
	}

	/**
	 * Reads the reply into buf, at most buf.length bytes. Returns the count, or -1 for no reply.
	 */
	public int nReadData(byte[] buf) throws SocketTimeoutException, IOException {
		if (mIn == null) {
			throw new IOException("not connected");
		}
		int total = 0;
		int n;
		while (total < buf.length && (n = mIn.read(buf, total, buf.length - total)) != -1) {
			total += n;
		}
		return (total == 0) ? -1 : total;
	}

	public void disConnnect() throws IOException {
		Socket s = mSocket;
		mSocket = null;
		mIn = null;
		mOut = null;
		if (s != null) {
			s.close();
		}
	}
}
