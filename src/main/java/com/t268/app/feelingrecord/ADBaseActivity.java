/*
 * Base activity for screens that may show ads, adding the ad banner, an earn-points button and
 * menu entries on top of BaseActivity. onCreate runs the subclass initUI first so the ad views
 * exist, then refreshes App.hasAD, then registerAD looks up those views and starts the ad library.
 * Every ad step is gated on App.hasAD, so with ads off the views are never touched and ads and
 * earnPoints stay null. onDestroy releases the ad library and stops the toggle timer.
 */
package com.t268.app.feelingrecord;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.t268.app.external.OffersUtil;
import com.t268.app.feelingrecord.util.SettingUtil;
import com.waps.AdView;
import com.waps.AppConnect;

public abstract class ADBaseActivity extends BaseActivity {

	private static final int MENU_MORE_OFFERS = Menu.FIRST + 1000;	

	private static final int MENU_HELP = Menu.FIRST + 1001;	

	private static final int MSG_AD_CHANGE = 10000; 

	private App mApp ; 

	private View adCover ; 
	private View ads ; 

	private Button earnPoints ;

	/**
	 * Each MSG_AD_CHANGE swaps the banner and the earn-points button and posts itself again 30000
	 * ms later. Once started, it loops until unRegisterAD removes pending messages. It
	 * dereferences earnPoints and ads, so it must only run after registerAD has assigned them.
	 */
	Handler adHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_AD_CHANGE){				
				if(earnPoints.getVisibility() == View.GONE){
					ads.setVisibility(View.GONE);
					earnPoints.setVisibility(View.VISIBLE);
				}else{
					earnPoints.setVisibility(View.GONE);
					ads.setVisibility(View.VISIBLE);
				}

				sendEmptyMessageDelayed(MSG_AD_CHANGE, 30000);
			}
		}
	};


	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mApp = (App)getApplicationContext();

		initUI();
		// Runs before registerAD so that a hasAD refresh takes effect in this same onCreate.
		checkADStatus();

		registerAD();
	}

	@Override
	protected void onResume() {
		super.onResume();
		fillData();
		// ads is assigned only in registerAD under hasAD; without ads there is no bar to hide.
		if(ads != null && SettingUtil.hasKeyForAD(this)){
			ads.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterAD();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The offers entry appears only when ads are on; help is always added.
		if(mApp.hasAD){
			menu.add(1, MENU_MORE_OFFERS, 0, R.string.menu_more_offers);
		}

		menu.add(1, MENU_HELP, 0, R.string.menu_help);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// hasAD is checked again, since it can change after the menu was built.
		if(item.getItemId() == MENU_MORE_OFFERS && mApp.hasAD){
			OffersUtil.showOffers(this);
		}else if(item.getItemId() == MENU_HELP){
			startHelpActivity();
		}
		return true;
	}

	protected abstract void fillData();
	protected abstract void initUI();

	/**
	 * Only recomputes when ads are enabled in config and not yet on; once hasAD is true this call
	 * leaves it unchanged.
	 */
	public void checkADStatus(){
		if(mApp.adEnabledInConfig && !mApp.hasAD){
			mApp.checkADStatus();
		}				
	}

	/**
	 * Needs the layout from initUI to contain AdLinearLayout, adcover, ads and offers, or
	 * findViewById returns null and the later calls throw. setChannelID runs right after the first
	 * getInstance so the channel parameter is already in place before any offers page opens.
	 */
	public void registerAD() {
		if(mApp.hasAD){
			AppConnect.getInstance(this);
			OffersUtil.setChannelID(this);
			AppConnect.getInstance(this).setPushAudio(false);
			LinearLayout layout = (LinearLayout) findViewById(R.id.AdLinearLayout);
			adCover = findViewById(R.id.adcover);
			OffersUtil.setOnClickListenerForDisplayAD(this, adCover);
			// The rotating banner is skipped when SettingUtil reports an ad key; the cover view
			// still gets its click handler.
			if(!SettingUtil.hasKeyForAD(this)){
				new AdView(this, layout).DisplayAd(30);
			}
			ads = findViewById(R.id.ads);	        
			earnPoints = (Button) findViewById(R.id.offers);
			earnPoints.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					OffersUtil.showOffers(ADBaseActivity.this);
				}
			});

			// 固定展示广告条
			int tag = 1 ; 
			// tag is always 1, so only the else branch runs: the banner is visible and the
			// earn-points button hidden.
			if(tag == 0){
				earnPoints.setVisibility(View.VISIBLE);	        	       	
				ads.setVisibility(View.GONE);
			}else{
				earnPoints.setVisibility(View.GONE);
				ads.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Matches registerAD's gate. If hasAD turned true only after onCreate, this still finalizes an
	 * AppConnect instance that was never registered here.
	 */
	public void unRegisterAD(){
		if(mApp.hasAD){
			AppConnect.getInstance(this).finalize();
			adHandler.removeMessages(MSG_AD_CHANGE);
		}
	}

	private void startHelpActivity() {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}
}
