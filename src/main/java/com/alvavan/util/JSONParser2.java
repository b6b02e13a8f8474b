package com.alvavan.util;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches JSON from the web services. Every method returns null when the request fails or the
 * body is not the expected JSON.
 */
public class JSONParser2 {
	private static final String ACCEPT = "application/json";

	public JSONObject getJSONFromUrl(String url) {
		return toObject(Http.request(url, null, ACCEPT));
	}

	public JSONArray getJSONFromUrl2(String url) {
		String body = Http.request(url, null, ACCEPT);
		try {
			return (body == null) ? null : new JSONArray(body);
		} catch (JSONException e) {
			Log.e("mediaring", "JSON array error: " + e);
			return null;
		}
	}

	/** method "POST" sends params as a form; "GET" adds them to the url's query. */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		// Any other method, null included, is sent as a GET.
		if ("POST".equals(method))
			return toObject(Http.request(url, params, ACCEPT));
		try {
			// For a GET, params must not be null, since encode iterates it.
			String query = Http.encode(params);
			// '?' is added only when the url has none: "x?a=1" with b=2 gives "x?a=1&b=2". An
			// empty query leaves the url as it is.
			if (query.length() > 0)
				url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		} catch (IOException e) {
			// An encoding failure gives null, the same as a failed request.
			return null;
		}
		return toObject(Http.request(url, null, ACCEPT));
	}

	private JSONObject toObject(String body) {
		try {
			return (body == null) ? null : new JSONObject(body);
		} catch (JSONException e) {
			Log.e("mediaring", "JSON object error: " + e);
			return null;
		}
	}
}
