// A small working replacement of ksoap2 for this app, written from its callers (tool/xWcf.java):
// only the members the app calls. POSTs a SOAP 1.1 envelope over HTTP and parses the reply.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;

public class HttpTransportSE {
	private final String url;
	private final int timeout;

	/** @param timeout connect and read timeout in milliseconds */
	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/**
	 * Sends the envelope's request and fills the envelope from the reply. A status other than
	 * 200, a SOAP fault, a timeout or a broken reply raises IOException.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		byte[] request = envelope.createRequestData();
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			con.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
			con.setFixedLengthStreamingMode(request.length);
			OutputStream os = con.getOutputStream();
			try {
				os.write(request);
			} finally {
				os.close();
			}
			int status = con.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				byte[] error = readAll(con.getErrorStream());
				if (error.length > 0) {
					try {
						envelope.parseResponse(new ByteArrayInputStream(error));
					} catch (IOException fault) {
						throw new IOException("HTTP " + status + ", " + fault.getMessage(), fault);
					}
				}
				throw new IOException("HTTP " + status);
			}
			envelope.parseResponse(new ByteArrayInputStream(readAll(con.getInputStream())));
		} finally {
			con.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in == null)
			return out.toByteArray();
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
