package com.milavia.lrshop.helper;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

//****************************************
// AsyncTask zum Senden von Daten an den Server (GET) und Lesen der Antwort

public class LRTransferDataToServerTask extends AsyncTask<String, String, String> {

	/**
	 * Called on the main thread with the server's answer text.
	 */
	public interface ReadyListener {
		void somethingHappened(String result);
	}

	private ReadyListener readyListener = null;

	/**
	 * The caller's answer string is not kept: a transfer that fails hands the listener an empty
	 * answer, so no earlier server answer comes back as the answer of a failed transfer.
	 */
	public LRTransferDataToServerTask(String answerString) {
	}

	public void setReadyListener(ReadyListener listener) {
		this.readyListener = listener;
	}

	protected String doInBackground(String... urls) {
		try {
			return new String(download(urls[0]), "UTF-8");
		} catch (IOException e) {
			LRDbgLog.e("LRINFO", "LRTransferDataToServerTask " + e.toString());
			return "";
		}
	}

	protected void onPostExecute(String result) {
		if (readyListener != null)
			readyListener.somethingHappened(result);
	}

	/**
	 * GET of the URL; returns the whole answer body.
	 */
	static byte[] download(String urlString) throws IOException {
		URLConnection conn = new URL(urlString).openConnection();
		conn.setConnectTimeout(15000 /* milliseconds */);
		conn.setReadTimeout(10000 /* milliseconds */);
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}
}
