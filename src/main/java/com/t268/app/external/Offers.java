/*
 * Empty subclass of OffersWebView that every Intent built in OffersUtil names as the activity to
 * start.
 */
package com.t268.app.external;

import com.waps.OffersWebView;

public class Offers extends OffersWebView{

}
