package com.alvavan.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Plain HTTP requests; each returns the response body, or null when the request fails or the
 * server does not answer 200.
 */
public class Http {

	public static String get(String url) {
		return request(url, null, null);
	}

	/** Posts the pairs form-urlencoded. */
	public static String post(String url, List<NameValuePair> params) {
		return request(url, params, null);
	}

	/** A GET when params is null, else a POST; accept, when given, is sent as the Accept header. */
	static String request(String url, List<NameValuePair> params, String accept) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			if (accept != null)
				con.setRequestProperty("Accept", accept);
			if (params != null) {
				byte[] body = encode(params).getBytes("UTF-8");
				// setDoOutput and the method must be set before getOutputStream. Once the request
				// has gone they can no longer change.
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = con.getOutputStream();
				os.write(body);
				os.close();
			}
			// Any status but 200, other 2xx included, gives null without reading the body.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream is = con.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// The whole body is held in memory before it is returned.
			while ((n = is.read(buf)) != -1)
				bos.write(buf, 0, n);
			is.close();
			// The body is decoded as UTF-8 whatever charset the server declares.
			return bos.toString("UTF-8");
		} catch (IOException e) {
			Log.v("mediaring", "Http error: " + e);
			return null;
		} finally {
			// This runs on every return, the null ones included.
			if (con != null)
				con.disconnect();
		}
	}

	/** "a=1&b=2", names and values URL-encoded; a null value gives the name alone. */
	static String encode(List<NameValuePair> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair p : params) {
			if (sb.length() > 0)
				sb.append('&');
			// URLEncoder writes a space as '+'. For example, ("a b", "x&y") gives "a+b=x%26y", and
			// an empty list gives "".
			sb.append(URLEncoder.encode(p.getName(), "UTF-8"));
			if (p.getValue() != null)
				sb.append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
		}
		return sb.toString();
	}
}
