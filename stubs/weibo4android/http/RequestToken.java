/*
 * Stand-in for the weibo4android Sina Weibo client SDK, written for this project.
 */
package weibo4android.http;

import android.net.Uri;

import weibo4android.WeiboException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Temporary token for the sign-in page. The callback address goes along in the sign-in address.
 */
public class RequestToken {

	private String token;
	private String tokenSecret;
	private String callbackUrl;

	public RequestToken(String token, String tokenSecret, String callbackUrl) {
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.callbackUrl = callbackUrl;
	}

	/**
	 * Placeholder sign-in address; it is never fetched.
	 */
	public String getAuthenticationURL() {
		return "http://api.weibo.example.com/oauth/authorize?oauth_token=" + Uri.encode(token)
				+ "&oauth_callback=" + Uri.encode(callbackUrl);
	}

	/**
	 * The same request token and verifier always give the same access token.
	 */
	public AccessToken getAccessToken(String verifier) throws WeiboException {
		if (verifier == null || verifier.length() == 0) {
			throw new WeiboException("no oauth_verifier");
		}
		return new AccessToken(hash(token + "&" + verifier), hash(tokenSecret + "&" + verifier));
	}

	private static String hash(String s) {
		return UUID.nameUUIDFromBytes(s.getBytes(StandardCharsets.UTF_8)).toString();
	}
}
