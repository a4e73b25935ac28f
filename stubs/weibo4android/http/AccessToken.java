/*
 * Stand-in for the weibo4android Sina Weibo client SDK, written for this project.
 */
package weibo4android.http;

/**
 * Token and secret that sign posts for one account.
 */
public class AccessToken {

	private String token;
	private String tokenSecret;

	AccessToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
