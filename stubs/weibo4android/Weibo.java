/*
 * Stand-in for the weibo4android Sina Weibo client SDK, written for this project.
 */
package weibo4android;

import android.util.Log;

import weibo4android.http.RequestToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Sign-in and posting. Nothing goes over the network: each posted text is kept under the token
 * it was posted with and logged.
 */
public class Weibo {

	public static final String CONSUMER_KEY = "stub_consumer_key";
	public static final String CONSUMER_SECRET = "stub_consumer_secret";

	private static final String TAG = "Weibo";
	private static final Map<String, List<String>> posted = new HashMap<String, List<String>>();

	private String token;
	private String tokenSecret;

	public RequestToken getOAuthRequestToken(String callbackUrl) throws WeiboException {
		return new RequestToken(UUID.randomUUID().toString(), UUID.randomUUID().toString(),
				callbackUrl);
	}

	public void setToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public void updateStatus(String status) throws WeiboException {
		if (token == null || token.length() == 0) {
			throw new WeiboException("no access token");
		}
		synchronized (posted) {
			List<String> list = posted.get(token);
			if (list == null) {
				list = new ArrayList<String>();
				posted.put(token, list);
			}
			list.add(status);
		}
		Log.i(TAG, "updateStatus [" + token + "]: " + status);
	}

	/**
	 * Texts posted so far with the given token, oldest first.
	 */
	public static List<String> getPosted(String token) {
		synchronized (posted) {
			List<String> list = posted.get(token);
			return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
		}
	}
}
