package com.almero.app.apkmanager.ipc;

import android.nfc.NdefMessage;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Server side of the FOTA IPC: listens on the loopback address (TCP, port getPort()) and answers
 * each VegaFotaMessage request through its Callback. start() binds at once and serves in its own
 * thread, one connection at a time, several requests per connection; it stops on its own after
 * IDLE_TIMEOUT without a new connection, or when a later start() in this process takes the port
 * over. Only the loopback interface is bound, so only programs on the phone can reach it.
 */
public class VegaFotaServer {
	private static final String TAG = "VegaFotaServer";

	/** System property holding the port; DEFAULT_PORT when unset or not a number. */
	public static final String PORT_PROPERTY = "station.fota.port";
	public static final int DEFAULT_PORT = 18091;

	static final int IDLE_TIMEOUT = 60 * 1000;
	static final int READ_TIMEOUT = 30 * 1000;
	private static final int BIND_TRIES = 20;
	private static final int BIND_RETRY_WAIT = 50;

	public interface Callback {
		public VegaFotaMessage doPut(NdefMessage msg);
		public VegaFotaMessage doGet(int acceptableLength, NdefMessage msg);
	}

	private static VegaFotaServer sRunning = null;

	private final Callback mCallback;
	private ServerSocket mServerSocket = null;
	private boolean mStopped = false;

	public VegaFotaServer(Callback callback) {
		mCallback = callback;
	}

	public static int getPort() {
		String port = System.getProperty(PORT_PROPERTY);
		if (port != null) {
			try {
				return Integer.parseInt(port.trim());
			} catch (NumberFormatException e) {
			}
		}
		return DEFAULT_PORT;
	}

	/** Binds the port (stopping an earlier server of this process first) and starts serving. */
	public void start() {
		synchronized (VegaFotaServer.class) {
			if (sRunning != null && sRunning != this)
				sRunning.stop();
			try {
				ServerSocket ss = bind();
				ss.setSoTimeout(IDLE_TIMEOUT);
				synchronized (this) {
					mServerSocket = ss;
					mStopped = false;
				}
			} catch (IOException e) {
				Log.e(TAG, "cannot listen on port " + getPort() + ": " + e);
				return;
			}
			sRunning = this;
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, TAG);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The port of a server stopped just before is freed only when its thread leaves accept(), so
	 * a refused bind is tried again for a short while.
	 */
	private static ServerSocket bind() throws IOException {
		for (int i = 1; ; i++) {
			ServerSocket ss = new ServerSocket();
			ss.setReuseAddress(true);
			try {
				ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), getPort()));
				return ss;
			} catch (BindException e) {
				ss.close();
				if (i >= BIND_TRIES)
					throw e;
			}
			try {
				Thread.sleep(BIND_RETRY_WAIT);
			} catch (InterruptedException e) {
				throw new IOException("interrupted", e);
			}
		}
	}

	public void stop() {
		ServerSocket ss;
		synchronized (this) {
			mStopped = true;
			ss = mServerSocket;
			mServerSocket = null;
		}
		closeQuietly(ss);
		synchronized (VegaFotaServer.class) {
			if (sRunning == this)
				sRunning = null;
		}
	}

	private void serve() {
		while (true) {
			ServerSocket ss;
			synchronized (this) {
				if (mStopped || mServerSocket == null)
					break;
				ss = mServerSocket;
			}
			Socket s;
			try {
				s = ss.accept();
			} catch (SocketTimeoutException e) {
				Log.d(TAG, "idle, stopping");
				break;
			} catch (IOException e) {
				break;		// closed by stop()
			}
			handle(s);
		}
		stop();
	}

	private void handle(Socket s) {
		try {
			s.setSoTimeout(READ_TIMEOUT);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			while (true) {
				VegaFotaMessage request;
				try {
					request = VegaFotaMessage.readFrom(in, VegaFotaMessage.MAX_INFO_LENGTH);
				} catch (VegaFotaException e) {
					Log.d(TAG, "bad request: " + e.getMessage());
					VegaFotaMessage.getMessage(VegaFotaMessage.RESPONSE_BAD_REQUEST).writeTo(out);
					break;
				}
				if (request == null)
					break;
				respond(request).writeTo(out);
			}
		} catch (IOException e) {
			Log.d(TAG, "connection: " + e);
		} finally {
			closeQuietly(s);
		}
	}

	private VegaFotaMessage respond(VegaFotaMessage request) {
		if (((request.getVersion() >> 4) & 0x0F) != ((VegaFotaMessage.VERSION >> 4) & 0x0F))
			return VegaFotaMessage.getMessage(VegaFotaMessage.RESPONSE_UNSUPPORTED_VERSION);
		if (request.getNdefMessage() == null)
			return VegaFotaMessage.getMessage(VegaFotaMessage.RESPONSE_BAD_REQUEST);

		VegaFotaMessage response;
		try {
			if (request.getField() == VegaFotaMessage.REQUEST_GET) {
				response = mCallback.doGet(request.getAcceptableLength(), request.getNdefMessage());
				if (response != null && response.getNdefLength() > request.getAcceptableLength())
					response = VegaFotaMessage.getMessage(VegaFotaMessage.RESPONSE_EXCESS_DATA);
			} else if (request.getField() == VegaFotaMessage.REQUEST_PUT) {
				response = mCallback.doPut(request.getNdefMessage());
			} else {
				return VegaFotaMessage.getMessage(VegaFotaMessage.RESPONSE_NOT_IMPLEMENTED);
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "callback failed", e);
			response = VegaFotaMessage.getMessage(VegaFotaMessage.RESPONSE_BAD_REQUEST);
		}
		return (response != null) ? response : VegaFotaMessage.getMessage(VegaFotaMessage.RESPONSE_NOT_FOUND);
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}
}
