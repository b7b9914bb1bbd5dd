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
	      client.post(address("https://oauth.vk.com/token/"), params, responseHandler);
	  }

	  /**
	   * The real address, or, when the system property vkMusic3.server is set (say
	   * http://127.0.0.1:8080), that server followed by the real address's host and path.
	   */
	  static String address(String real) {
	      String server = System.getProperty("vkMusic3.server");
	      return server == null ? real : server + "/" + real.substring(real.indexOf("//") + 2);
	  }
}
