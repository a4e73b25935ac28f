/*
 * Opens the ad library's offer-list web page and wires a click handler for its display ad,
 * reaching into AppConnect and DisplayAd private fields by reflection because those values are not
 * exposed otherwise. setChannelID writes a channel parameter back into AppConnect's aa field, and
 * showOffers later reads aa again, so calling setChannelID first makes the extra parameter travel
 * with the offers request. The static fields are shared scratch space that each show call
 * overwrites. Every reflective step sits in a try/catch that only prints the stack trace, so a
 * missing or renamed field means nothing opens and no error reaches the caller.
 */
package com.t268.app.external;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.waps.AppConnect;
import com.waps.DisplayAd;

import java.lang.reflect.Field;

public class OffersUtil {

	/**
	 * Base address for the offer list; showMore uses ownsUrl instead, and both pass the address to
	 * Offers as the Offers_URL extra.
	 */
	private static String offersUrl = "http://app.wapx.cn/action/account/offerlist?";
	private static String ownsUrl = "http://app.wapx.cn/action/account/ownslist?";
	/**
	 * These three are overwritten on each showOffers or showMore call and hold whatever the last
	 * call read; they start empty until then.
	 */
	private static String userId = "";	
	private static String clientPackage = "";	
	private static String urlParams = "";
	
	public OffersUtil(){
		
	}
	
	/**
	 * Appends "&channel=" plus the CHANNEL_ID meta-data to the AppConnect string in aa and writes
	 * it back, e.g. "a=1" with CHANNEL_ID "x" becomes "a=1&channel=x". A blank or whitespace-only
	 * id leaves it unchanged, and so does a later call once the parameter is there.
	 */
	public static void setChannelID(Context context){
		try {
			PackageManager manager = context.getPackageManager();
			ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null && appInfo.metaData != null) {
				String channelID = (String) appInfo.metaData.get("CHANNEL_ID");
				Field field = AppConnect.class.getDeclaredField("aa");
				field.setAccessible(true);
				AppConnect appconnect = AppConnect.getInstance(context);
				urlParams = (String) field.get(appconnect);
				
				if(channelID != null && !"".equals(channelID.trim()) && !urlParams.contains("&channel=")){
					urlParams += "&channel="+channelID;
				}
				
				field.set(appconnect, urlParams);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads AppConnect's L, Z and aa strings into userId, clientPackage and urlParams and passes
	 * them to Offers with offersUrl. AppConnect.getInstance must return the instance whose fields
	 * setChannelID edited for the channel parameter to appear here.
	 */
	public static void showOffers(Context context, String addPopupTag) {
		
		try {
			
			Field field = AppConnect.class.getDeclaredField("L");
			field.setAccessible(true);
			
			Field field2 = AppConnect.class.getDeclaredField("Z");
			field2.setAccessible(true);
			
			Field field3 = AppConnect.class.getDeclaredField("aa");
			field3.setAccessible(true);
			
			AppConnect appconnect = AppConnect.getInstance(context);
			userId = (String) field.get(appconnect);
			clientPackage = (String) field2.get(appconnect);
			urlParams = (String) field3.get(appconnect);
		    // The extras keys must match what OffersWebView reads; the tag value is the same fixed
		    // string in every Intent in this class.
		    Intent intent = new Intent(context,Offers.class);
			intent.putExtra("Offers_URL", offersUrl);
			intent.putExtra("USER_ID", userId);
			intent.putExtra("URL_PARAMS", urlParams);
			intent.putExtra("CLIENT_PACKAGE", clientPackage);
			intent.putExtra("offers_webview_tag", "OffersWebView");
			context.startActivity(intent);
			
        } catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Same flow as showOffers, but it reads fields z, M and N and sends ownsUrl, so the web view
	 * opens the other list.
	 */
	public static void showMore(Context context, String addPopupTag) {
		
		try {
			
			Field field = AppConnect.class.getDeclaredField("z");
			field.setAccessible(true);
			
			Field field2 = AppConnect.class.getDeclaredField("M");//clientPackage
			field2.setAccessible(true);
			
			Field field3 = AppConnect.class.getDeclaredField("N");//urlParams
			field3.setAccessible(true);
			
			AppConnect appconnect = AppConnect.getInstance(context);
			userId = (String)field.get(appconnect);
			clientPackage = (String)field2.get(appconnect);
			urlParams = (String)field3.get(appconnect);
		    Intent intent = new Intent(context,Offers.class);
			intent.putExtra("Offers_URL",ownsUrl);
			intent.putExtra("USER_ID",userId);
			intent.putExtra("URL_PARAMS",urlParams);
			intent.putExtra("CLIENT_PACKAGE",clientPackage);
			intent.putExtra("offers_webview_tag", "OffersWebView");
			context.startActivity(intent);
			
        } catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Delegates with the current static userId as the tag argument, which is empty until a show
	 * call has run.
	 */
	public static void showOffers(Context context) {
		showOffers(context,userId);
	}
	

	/**
	 * Field handles are looked up once, when the listener is installed, but the url, package name
	 * and open mode are read on each click, so the click follows whatever ad the DisplayAd holds
	 * at that moment. If K or any DisplayAd field is missing, the outer catch prints the error and
	 * no listener is set.
	 */
	public static void setOnClickListenerForDisplayAD(final Context context, View view){
		try {
			
			Field field = AppConnect.class.getDeclaredField("K");//DisplayAd
			field.setAccessible(true);
			
			AppConnect appconnect = AppConnect.getInstance(context);
			final DisplayAd displayAd = (DisplayAd)field.get(appconnect);
			
			final Field urlField = DisplayAd.class.getDeclaredField("k");//url
			urlField.setAccessible(true);
			
			final Field packageNameField = DisplayAd.class.getDeclaredField("l");//packagename
			packageNameField.setAccessible(true);
			
			final Field openModeField = DisplayAd.class.getDeclaredField("m");//openmode
			openModeField.setAccessible(true);
			
			view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
			        try {
			        	String url = (String)urlField.get(displayAd);
			        	String packagename = (String)packageNameField.get(displayAd);
			        	String openmode = (String)openModeField.get(displayAd);
			 			String clientPackage = "";
			        	
			        	PackageManager manager = context.getPackageManager();
			        	
			        	// clientPackage starts as this app's own package name and is replaced only
			        	// by a non-empty CLIENT_PACKAGE meta-data value.
			        	try {
			    			// 获取CLIENT_PACKAGE的属性值
			    			ApplicationInfo appInfo = manager.getApplicationInfo(
			    					context.getPackageName(), PackageManager.GET_META_DATA);
			    			clientPackage = context.getPackageName();
			    			String client_package = appInfo.metaData.getString("CLIENT_PACKAGE");
			    			if (client_package != null && !client_package.equals(""))
			    				clientPackage = client_package;
			    		} catch (PackageManager.NameNotFoundException e) {
			    			e.printStackTrace();
			    		}
			    		
			        	boolean showInWeb = true;
			    		// When the ad names a package, the click first tries to launch it. A
			    		// launch intent exists only if the package is installed, and then the web
			    		// path is skipped; otherwise showInWeb stays true.
			    		if (packagename != null && !"".equals(packagename)) {
			    			boolean download = false;
			    			Intent intent = null;
			    			try {
			    				PackageManager pknManager = context.getPackageManager();
			    				intent = pknManager
			    						.getLaunchIntentForPackage(packagename);
			    				
			    				// package_receiver runs before the null check, so it is called
			    				// even when the package is not installed, as long as
			    				// getLaunchIntentForPackage did not throw.
			    				AppConnect.getInstanceNoConnect(context).package_receiver(packagename,
			    						2);
			    				
			    			} catch (Exception e) {
			    				e.printStackTrace();
			    			}
			    			
			    			if (intent != null) {
			    				download = true;
			    				context.startActivity(intent);
			    			}

			    			showInWeb = !download;
			    		}
			    		
			    		// A non-empty openmode sends the url to any ACTION_VIEW handler, and
			    		// NEW_TASK lets this start from a non-activity context. An empty or null
			    		// openmode opens it in Offers instead. Example: packagename "" and
			    		// openmode "" give Offers with extras URL=url and isFinshClose="true".
			    		if (showInWeb) {
			    			if (openmode != null && !"".equals(openmode)) {
			    				Intent intent = new Intent(
			    						Intent.ACTION_VIEW, Uri.parse(url));
			    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    				context.startActivity(intent);
			    			} else {
			    				Intent intent = new Intent(context, Offers.class);
			    				intent.putExtra("URL", url);
			    				intent.putExtra("isFinshClose", "true");
			    				intent.putExtra("CLIENT_PACKAGE", clientPackage);
			    				intent.putExtra("offers_webview_tag",
			    						"OffersWebView");
			    				context.startActivity(intent);
			    			}
			    		}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
