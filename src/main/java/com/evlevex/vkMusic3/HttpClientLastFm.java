/*
 * Sends POSTs to the Last.fm web service root, first passing that root through
 * HttpClientAuth.address, on one static AsyncHttpClient; each response arrives asynchronously in
 * the given handler.
 */
package com.evlevex.vkMusic3;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpClientLastFm {
	  /**
	   * One client is shared by all Last.fm requests.
	   */
	  private static AsyncHttpClient client = new AsyncHttpClient();

	  public static void post(RequestParams params, AsyncHttpResponseHandler responseHandler) {
	      client.post(HttpClientAuth.address("http://ws.audioscrobbler.com/2.0/"), params, responseHandler);
	  }
}
