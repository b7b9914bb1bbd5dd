package com.evlevex.vkMusic3;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpClientAuth {
	  /**
	   * One client is shared by all token requests.
	   */
	  private static AsyncHttpClient client = new AsyncHttpClient();

	  /**
	   * The result arrives asynchronously in responseHandler.
	   */
	  public static void post(RequestParams params, AsyncHttpResponseHandler responseHandler) {
	      client.post("https://oauth.vk.com/token/", params, responseHandler);
	  }
}
