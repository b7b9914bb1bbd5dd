package com.evlevex.vkMusic3;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpClientVk {
	  /**
	   * One client is shared by all API calls.
	   */
	  private static AsyncHttpClient client = new AsyncHttpClient();

	  /**
	   * Posts to the API method named by method; the result arrives asynchronously in
	   * responseHandler.
	   */
	  public static void post(String method, RequestParams params, AsyncHttpResponseHandler responseHandler) {
	      client.post(HttpClientAuth.address("https://api.vk.com/method/") + method, params, responseHandler);
	  }
}
