/*
 * Stand-in for the weibo4android Sina Weibo client SDK, written for this project.
 */
package weibo4android;

public class WeiboException extends Exception {

	public WeiboException(String message) {
		super(message);
	}
}
