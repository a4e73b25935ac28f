/*
 * Starts the Weibo OAuth sign-in and posts statuses with a saved token pair. The request token
 * fetched here stays in a static field until AddSinaAccountActivity exchanges it for an access
 * token.
 */
package com.t268.app.feelingrecord.sina;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.RequestToken;

public class SinaWeiboUtil {

	static RequestToken requestToken;

	static {
		System.setProperty("weibo4j.oauth.consumerKey",Weibo.CONSUMER_KEY);
		System.setProperty("weibo4j.oauth.consumerSecret",Weibo.CONSUMER_SECRET);
	}

	public static void addSinaWeiboAccount(Context ctx){
		Weibo w = new Weibo();
		try {
			// The callback URI brings the browser back to the activity with the verifier; if this
			// request fails, the field keeps its previous token and no browser opens.
			requestToken = w.getOAuthRequestToken("weibo4android://sina.AddSinaAccountActivity");
			Uri uri = Uri.parse(requestToken.getAuthenticationURL()+"&from=xweibo");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			ctx.startActivity(it);
		} catch (WeiboException e) {
			e.printStackTrace();
		}
	}

	public static void postStatus(Context context,String token,String tokenSecret,String status){
		try{
			Weibo w=new Weibo();
			w.setToken(token, tokenSecret);
			w.updateStatus(status);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
