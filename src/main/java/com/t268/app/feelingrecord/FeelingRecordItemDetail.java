/*
 * Shows saved feeling records one per page in a ViewPager, newest first, and lets the user play
 * attachments or edit, delete or share the record on screen. idCursor holds only record ids, so a
 * page position maps to an id. fillData(View, int) loads that record's row, handwriting bitmaps
 * and audio or video links into one of three recycled page views. Each fillData call rebinds the
 * activity's widget fields to the page it fills, which is why setPrimaryItem refills the visible
 * page last. Feeling animations start later through uiHandler messages, and currentPos, kept by
 * onPageSelected, decides which record the menu acts on.
 */
package com.t268.app.feelingrecord;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.t268.app.feelingrecord.provider.FeelingDatabaseHelper;
import com.t268.app.feelingrecord.provider.FeelingProvider;
import com.t268.app.feelingrecord.ui.LayerCloud1;
import com.t268.app.feelingrecord.ui.LayerCloud2;
import com.t268.app.feelingrecord.ui.LayerCloud3;
import com.t268.app.feelingrecord.ui.LayerCloud4;
import com.t268.app.feelingrecord.ui.LayerCloud5;
import com.t268.app.feelingrecord.ui.LayerCloudy;
import com.t268.app.feelingrecord.ui.LayerLighting;
import com.t268.app.feelingrecord.ui.LayerNormal;
import com.t268.app.feelingrecord.ui.LayerSun;
import com.t268.app.feelingrecord.ui.LayerSunshine;
import com.t268.app.feelingrecord.util.SettingUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeelingRecordItemDetail extends ADBaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
	/**
	 * Carries a position in the newest-first id list, not a row id, and is -1 when the extra is
	 * missing.
	 */
	public static final String KEY_ITEM_POS = "item_id";
	
    /**
     * Column order must match the IDX_ constants below, and column 0, the id, is read by none of
     * them.
     */
    private static final String[] PROJECTION = new String[]{
		"_id",
		"_data",
		"date_added",
		"value"
	};
	private static final int IDX_DATA = 1;
	private static final int IDX_DATE = 2;
	private static final int IDX_VALUE = 3;
	
	private static final int MENU_EDIT = 101;
	private static final int MENU_DELETE = 102;
	private static final int MENU_SHARE = 103;
	
	/**
	 * One message per feeling value 1 to 5, each handled by the matching play method.
	 */
	private static final int MSG_PLAY_VERYSAD = 1000;
	private static final int MSG_PLAY_SAD = 1001;
	private static final int MSG_PLAY_NORMAL = 1002;
	private static final int MSG_PLAY_HAPPY = 1003;
	private static final int MSG_PLAY_VERYHAPPY = 1004;
	
	/**
	 * Delay in milliseconds before a posted animation message runs.
	 */
	private static final long MSG_DELAY = 200;
	
	/**
	 * These widget fields point at the page most recently passed to fillData, not necessarily the
	 * one on screen.
	 */
	private TextView dateView;
	private TextView recordView;
	
	private ImageButton btnPlayAudio;
	private ImageButton btnPlayVideo;
	
	private ImageView feelingImgView;
	
	private View splitorView;
	/**
	 * Set only when a filled record has an attachment of that type. fillData doesn't reset them,
	 * and its visibility reset hides the buttons instead.
	 */
	private Uri mAudioUri;
	private Uri mVideoUri;
	private Cursor idCursor;
	/**
	 * Page index of the shown record, -1 when none was passed.
	 */
	private int currentPos;

	private ViewPager pager;
	/**
	 * Three page views recycled by position modulo three, so page 4, for example, uses
	 * views.get(1).
	 */
	private List<View> views;
	private View animationVerySad;
	private LayerCloud1 cloud1;
	private LayerCloud2 cloud2;
	private LayerCloud3 cloud3;
	private LayerCloud4 cloud4;
	private LayerCloud5 cloud5;
	private LayerLighting light;
	private View animationSad;
	private LayerCloudy cloudy;
	private View animationNormal;
	private LayerNormal normal;
	private View animationHappy;
	private LayerSun sun;
	private View animationVeryHappy;
	private LayerSunshine sunshine;
	/**
	 * Reloaded from resources on every fillData call and indexed by value - 1.
	 */
	private String[] defaultFeelingDatas;
	
    /**
     * Created on the thread that builds the activity, so the play methods run on the UI thread
     * once a delayed message arrives.
     */
    Handler uiHandler = new Handler (){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_PLAY_VERYSAD : playVerySadAnimation(); break;
				case MSG_PLAY_SAD : playSadAnimation(); break;
				case MSG_PLAY_NORMAL : playNormal(); break;
				case MSG_PLAY_HAPPY : playHappyAnimation(); break;
				case MSG_PLAY_VERYHAPPY : playVeryHappyAnimation(); break;
				default : break;
			}
		}
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentPos = getIntent().getIntExtra(KEY_ITEM_POS, -1);
		// Only ids are queried here, and each page loads its full row in fillData. The sort order
		// must match the query FeelingRecord turns a list row into this position with.
		idCursor = managedQuery(FeelingProvider.CONTENT_URI, new String[]{"_id"}, null, null, "date_added DESC");
		ViewPagerAdapter adapter = new ViewPagerAdapter();
		pager.setAdapter(adapter);
		// Opens on the tapped record's page.
		pager.setCurrentItem(currentPos);
		pager.setOnPageChangeListener(this);
		// Three views cover the current page and one neighbour on each side, the ViewPager's
		// default offscreen range.
		views = new ArrayList<View>();
		View view1 = getLayoutInflater().inflate(R.layout.feelingitemdetail_sub, null);
		View view2 = getLayoutInflater().inflate(R.layout.feelingitemdetail_sub, null);
		View view3 = getLayoutInflater().inflate(R.layout.feelingitemdetail_sub, null);
		views.add(view1);
		views.add(view2);
		views.add(view3);
	}
	

    @Override
    protected void onResume() {
    	super.onResume();

		// Refills the current page on every resume, for example after returning from the edit
		// screen. Without a position, page 0's view is bound and nothing is filled.
		View view = views.get(Math.max(currentPos, 0) % views.size());
		fillData(view, currentPos);
    }

	
	@Override
	protected void initUI() {
		setContentView(R.layout.feelingitemdetail);
		
		pager = (ViewPager) findViewById(R.id.viewpagerLayout);
	}

	private void fillData(View parent, int itemPos) {
		// All lookups run against the given page, so the same ids resolve to that page's own
		// widgets.
		dateView = (TextView) parent.findViewById(R.id.dateview);
		feelingImgView = (ImageView) parent.findViewById(R.id.feelingImg);
		recordView = (TextView) parent.findViewById(R.id.recordview);
		btnPlayAudio = (ImageButton) parent.findViewById(R.id.playaudio);
		btnPlayAudio.setOnClickListener(this);
		btnPlayVideo = (ImageButton) parent.findViewById(R.id.playvideo);
		btnPlayVideo.setOnClickListener(this);
		splitorView = parent.findViewById(R.id.view_splitor);
		// Page views are reused, so a record without attachments must not keep another's buttons.
		btnPlayAudio.setVisibility(View.GONE);
		btnPlayVideo.setVisibility(View.GONE);
		splitorView.setVisibility(View.GONE);
		animationVerySad = parent.findViewById(R.id.animationVerySad);
		cloud1 = (LayerCloud1) parent.findViewById(R.id.layerCloud1);
		cloud2 = (LayerCloud2) parent.findViewById(R.id.layerCloud2);
		cloud3 = (LayerCloud3) parent.findViewById(R.id.layerCloud3);
		cloud4 = (LayerCloud4) parent.findViewById(R.id.layerCloud4);
		cloud5 = (LayerCloud5) parent.findViewById(R.id.layerCloud5);
		light = (LayerLighting) parent.findViewById(R.id.layerLight);
		animationSad = parent.findViewById(R.id.animationSad);
		cloudy = (LayerCloudy) parent.findViewById(R.id.layerCloudy);
		animationNormal = parent.findViewById(R.id.animationNormal);
		normal = (LayerNormal) parent.findViewById(R.id.layerNormal);
		animationHappy = parent.findViewById(R.id.animationHappy);
		sun = (LayerSun) parent.findViewById(R.id.layerSun);
		animationVeryHappy = parent.findViewById(R.id.animationVeryHappy);
		sunshine = (LayerSunshine) parent.findViewById(R.id.layerSunshine);
		defaultFeelingDatas = getResources().getStringArray(R.array.default_feelings);

		setTextColor(new TextView[]{dateView, recordView});
		
		// The background goes on the activity's container, not on the page.
		setBackground(findViewById(R.id.container));
		// With no position or no id cursor, the page keeps whatever it showed before.
		if (itemPos != -1 && idCursor != null) {
			idCursor.moveToPosition(itemPos);
			int id = idCursor.getInt(0);
			// The id goes straight into the selection, and only that one row is expected.
			Cursor feelingCursor = getContentResolver().query(FeelingProvider.CONTENT_URI, PROJECTION, "_id = " + id, null, null);
			if (feelingCursor != null) {
				// No matching row leaves the page's text and media unchanged.
				boolean haveState = feelingCursor.moveToFirst();
				if (haveState) {
					long longDate = feelingCursor.getLong(IDX_DATE);
					Date date = new Date(longDate);
					// Formats the stored millisecond timestamp as the locale's long date followed
					// by its time format.
					dateView.setText(DateFormat.getLongDateFormat(this).format(date) + " " + DateFormat.getTimeFormat(this).format(date));
					
					int value = feelingCursor.getInt(IDX_VALUE);
					int imgResId = getFeelingImgByValue(value);

					// For values 1 to 5 the matching animation is shown and the other four are
					// hidden. The static image is made invisible but keeps its space, and playback
					// is posted MSG_DELAY (200 ms) later. With the setting off, or for any other
					// value, these visibilities stay as they were.
					if (SettingUtil.detailAnimationEnabled(this)) {
						switch (value) {
							case 1 : 
								animationVerySad.setVisibility(View.VISIBLE);
								animationSad.setVisibility(View.GONE);
								animationNormal.setVisibility(View.GONE);
								animationHappy.setVisibility(View.GONE);
								animationVeryHappy.setVisibility(View.GONE);
								feelingImgView.setVisibility(View.INVISIBLE);
								uiHandler.sendEmptyMessageDelayed(MSG_PLAY_VERYSAD, MSG_DELAY);
								break;
							case 2 : 
								animationVerySad.setVisibility(View.GONE);
								animationSad.setVisibility(View.VISIBLE);
								animationNormal.setVisibility(View.GONE);
								animationHappy.setVisibility(View.GONE);
								animationVeryHappy.setVisibility(View.GONE);
								feelingImgView.setVisibility(View.INVISIBLE);
								uiHandler.sendEmptyMessageDelayed(MSG_PLAY_SAD, MSG_DELAY);
								break;
							case 3 : 
								animationVerySad.setVisibility(View.GONE);
								animationSad.setVisibility(View.GONE);
								animationNormal.setVisibility(View.VISIBLE);
								animationHappy.setVisibility(View.GONE);
								animationVeryHappy.setVisibility(View.GONE);
								feelingImgView.setVisibility(View.INVISIBLE);
								uiHandler.sendEmptyMessageDelayed(MSG_PLAY_NORMAL, MSG_DELAY);
								break;
							case 4 : 
								animationVerySad.setVisibility(View.GONE);
								animationSad.setVisibility(View.GONE);
								animationNormal.setVisibility(View.GONE);
								animationHappy.setVisibility(View.VISIBLE);
								animationVeryHappy.setVisibility(View.GONE);
								feelingImgView.setVisibility(View.INVISIBLE);
								uiHandler.sendEmptyMessageDelayed(MSG_PLAY_HAPPY, MSG_DELAY);
								break;
							case 5 : 
								animationVerySad.setVisibility(View.GONE);
								animationSad.setVisibility(View.GONE);
								animationNormal.setVisibility(View.GONE);
								animationHappy.setVisibility(View.GONE);
								animationVeryHappy.setVisibility(View.VISIBLE);
								feelingImgView.setVisibility(View.INVISIBLE);
								uiHandler.sendEmptyMessageDelayed(MSG_PLAY_VERYHAPPY, MSG_DELAY);
								break;
							default : break;
						}
					}
					// Values outside 0 to 5 give -1, which keeps the image already set.
					if (imgResId != -1) {
						feelingImgView.setImageResource(imgResId);
					}
					
					// fill feeling word
					String feelWord = feelingCursor.getString(IDX_DATA);
					
					// Empty text falls back to a default phrase indexed by value - 1. For example,
					// value 3 uses default_feelings[2]. Value 0 has none and keeps the empty text.
					if (TextUtils.isEmpty(feelWord) && value > 0) {
						feelWord = defaultFeelingDatas[value - 1];
					}
					
					// fill hand write words
					Cursor handCursor = getContentResolver().query(FeelingProvider.HAND_WRITE_URI, 
						new String[]{"hand_word"}, 
						"record_id = " + id, null, "_id ASC");
	        		List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	        		if (handCursor != null) {
	    				if (handCursor.moveToFirst()) {
	    					do {
	    						byte[] bytes = handCursor.getBlob(0);
	    						Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	    						bitmaps.add(bm);
	    					} while (handCursor.moveToNext());
	    				}
	    				handCursor.close();
	    		        handCursor.deactivate();
	    			}
					SettingUtil.formatText(this, recordView, feelWord, bitmaps);
					
					// load audio and video data
	    			Uri entryDataUri = Uri.withAppendedPath(ContentUris.withAppendedId(FeelingProvider.CONTENT_URI, id),
	    				"data");
	    			Cursor datas = getContentResolver().query(entryDataUri, null, null, null, null);
	    			if (datas != null) {
	        			if (datas.moveToFirst()) {
	            			do {
	            				// Column 1 is the media type and column 2 is its URI string. A later
	            				// row of the same type replaces the earlier URI.
	            				int type = datas.getInt(1);
	            				switch (type) {
	                			case FeelingDatabaseHelper.TYPE_AUDIO : 
	                				mAudioUri = Uri.parse(datas.getString(2));
	                				btnPlayAudio.setVisibility(View.VISIBLE);
	                				break;
	                			case FeelingDatabaseHelper.TYPE_VIDEO : 
	                				mVideoUri = Uri.parse(datas.getString(2));
	                				btnPlayVideo.setVisibility(View.VISIBLE);
	                				break;
	                			default : break;
	                			}
	            			} while (datas.moveToNext());
	            		} 
	        			datas.close();
	                	datas.deactivate();
	        			
	        			// The divider shows only when both play buttons are visible.
	        			if (btnPlayAudio.getVisibility() == View.VISIBLE && btnPlayVideo.getVisibility() == View.VISIBLE) {
	        				splitorView.setVisibility(View.VISIBLE);
	        			}
	    			}
				}
				// Closed whether or not the row was found.
				feelingCursor.close();
				feelingCursor.deactivate();
			}
		}
	}
	
	/**
	 * Left empty, since pages are filled one at a time through fillData(View, int).
	 */
	@Override
	protected void fillData() {
		
	}
	
	/**
	 * Maps a feeling value 0 to 5 to its star drawable, so 4 gives star_4; any other value returns
	 * -1.
	 */
	private int getFeelingImgByValue(int value) {
		int result = -1;
		switch (value) {
		case 0 : 
			result = R.drawable.star_0;
			break;
		case 1 : 
			result = R.drawable.star_1;
			break;
		case 2 : 
			result = R.drawable.star_2;
			break;
		case 3 : 
			result = R.drawable.star_3;
			break;
		case 4 : 
			result = R.drawable.star_4;
			break;
		case 5 : 
			result = R.drawable.star_5;
			break;
		default :
			break;
		}
		
		return result;
	}

	/**
	 * The buttons on every page share these ids, and both actions use the URIs from the record
	 * filled last.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.playaudio : playAudio(); break;
		case R.id.playvideo : playVideo(); break;
		default : break;
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAudioUri = null;
		mVideoUri = null;
		pager.removeAllViews();
		
	}

	private void playAudio() {
		// getRingtone returns null when no ringtone can be made for the URI, and then nothing
		// plays; playback uses the music stream.
		Ringtone r = RingtoneManager.getRingtone(FeelingRecordItemDetail.this, mAudioUri);
		if (r != null) {
		    r.setStreamType(AudioManager.STREAM_MUSIC);
		    r.play();
		}
	}
	
	private void playVideo() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(mVideoUri, "video/*");
		startActivity(intent);
	}
	
	private void playVerySadAnimation() {
		// The very sad scene plays all five cloud layers and the lightning layer together.
		cloud1.play();
		cloud2.play();
		cloud3.play();
		cloud4.play();
		cloud5.play();
		light.play();
	}
	
	private void playSadAnimation() {
		cloudy.play();
	}
	
	private void playNormal() {
		normal.play();
	}
	
	private void playHappyAnimation() {
		sun.play();
	}
	
	private void playVeryHappyAnimation() {
		sunshine.play();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_EDIT, 0, R.string.menu_edit);
		menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
		menu.add(0, MENU_SHARE, 0, R.string.menu_share);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EDIT :
			// Edit and delete turn currentPos into a row id through idCursor, so they act on the
			// page currently selected.
			idCursor.moveToPosition(currentPos);
			int editId = idCursor.getInt(0);
			startEditActivity(editId);
			break;
		case MENU_DELETE :
			idCursor.moveToPosition(currentPos);
			int deleteId = idCursor.getInt(0);
			deleteRecord(deleteId);
			break;
		case MENU_SHARE :
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// Shares recordView's text, which setPrimaryItem keeps bound to the page on screen.
			intent.putExtra(Intent.EXTRA_TEXT, recordView.getText());
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.menu_share)));
			break;
		}
		return true;
	}
	
	/**
	 * Passes the row id, not the page position, to the edit screen.
	 */
	private void startEditActivity(int id) {
		Intent intent = new Intent(this, RecordEditActivity.class);
		intent.putExtra(RecordEditActivity.KEY_ITEM_ID, id);
		startActivity(intent);
	}
	
	private void deleteRecord(final int id) {
		// Asks before deleting. OK removes the record row, then its attachment rows, and closes
		// this screen, while Cancel does nothing.
		new AlertDialog.Builder(this)
		.setMessage(R.string.item_del_confirm)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
				FeelingRecordItemDetail.this.getContentResolver().delete(FeelingProvider.CONTENT_URI, "_id = " + id, null);
				Uri entryDataUri = Uri.withAppendedPath(ContentUris.withAppendedId(FeelingProvider.CONTENT_URI, id),
	    				"data");
				FeelingRecordItemDetail.this.getContentResolver().delete(entryDataUri, null, null);
				FeelingRecordItemDetail.this.finish();
            }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int pos) {
		// Keeps currentPos on the shown page so the menu and onResume act on it.
		currentPos = pos;
	}
	
	private class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// One page per record id.
			return idCursor.getCount();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are the views themselves, so the instantiated object is the page view.
			return view == object;
		}
		
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	            View view = views.get(position % views.size());
	            // A view can have only one parent, so a recycled view is taken out of its
	            // container before being added again.
	            if (view.getParent() != null) {
	            	container.removeView(view);
	            }
	            container.addView(view, 0);
	            // Filling a neighbour here also rebinds the widget fields to it, which
	            // setPrimaryItem later undoes.
	            fillData(view, position);
	            
	            return view;
	    }
		
		/**
		 * Nothing is removed, so pages stay attached until instantiateItem reuses their view.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		/**
		 * Starts at -1 so the first call always fills its page.
		 */
		private int primaryPos = -1;

		/**
		 * Fills the page on screen last, so share and play act on its record, not a neighbour's.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// The pager calls this on every update, and comparing with primaryPos refills only
			// when the shown page changes.
			if (position != primaryPos) {
				primaryPos = position;
				fillData((View) object, position);
			}
		}
	}
}
