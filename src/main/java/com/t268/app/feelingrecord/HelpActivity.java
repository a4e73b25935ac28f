/*
 * Shows the app's help screen: a gallery of screenshots, each paired with a caption from a string
 * array, plus a button that opens a mail app to write to the support address. initUI must run
 * before fillData, because fillData hands its adapter to the gallery that initUI looks up. The
 * adapter reads the two arrays filled by fillData. An extra link is shown only when the manifest
 * meta-data names one particular channel.
 */
package com.t268.app.feelingrecord;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

public class HelpActivity extends BaseActivity implements View.OnClickListener {
	private Gallery helpGallery;
	private Button btnContact;

	private int[] helpImgResources;
	private String[] helpTxtResources;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initUI();
		fillData();
	}

	private void initUI() {
		setContentView(R.layout.help);
		// 从hiapk渠道下载的用户显示更多软件的链接
		try {
			// If the application has no meta-data bundle, the next line throws. The catch then
			// leaves the link as the layout declares it, and the rest of initUI still runs.
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			String channel_id = (String) appInfo.metaData.get("CHANNEL_ID");  
			// Comparing from the constant side means a missing CHANNEL_ID key gives false, not an
			// exception.
			if("HIAPK".equals(channel_id)){
				View view = findViewById(R.id.az_link);
				view.setVisibility(View.VISIBLE);
				view.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						Uri uri = Uri.parse("http://sc.hiapk.com/Download.aspx?aid=51&sc=1");
						Intent intent = new Intent(Intent.ACTION_VIEW,uri);
						startActivity(intent);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		helpGallery = (Gallery) findViewById(R.id.helpgallery);
		btnContact = (Button) findViewById(R.id.btnContact);
		btnContact.setOnClickListener(this);
	}
	
	private void fillData() {
		// Picture order sets page order. Position k shows the k-th drawable with the k-th string
		// of help_texts, so that string array needs at least as many entries as this array (ten).
		helpImgResources = new int[]{
				R.drawable.help_withoutav, R.drawable.help_enable_av, R.drawable.help_withav, R.drawable.help_addav,
				R.drawable.help_delete, R.drawable.help_detail, R.drawable.help_recovery,
				R.drawable.help_enable_crypto, R.drawable.help_widget, R.drawable.help_webo
		};
		helpTxtResources = getResources().getStringArray(R.array.help_texts);
		
		helpGallery.setAdapter(new HelpGalleryAdapter());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnContact:
			sendMail();
			break;
		}
	}
	
	private void sendMail(){
		Intent intent =new Intent(Intent.ACTION_SENDTO);
		// ACTION_SENDTO with a mailto URI lets only mail apps handle the intent. The support
		// address comes from resources.
		intent.setData(Uri.parse("mailto:"+getResources().getString(R.string.supportmail)));
		startActivity(intent);
	}

	class HelpGalleryAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// The page count comes from the image array alone. It is zero until fillData has run.
			return helpImgResources != null ? helpImgResources.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				// Views are built only when there is no recycled view. Text color and holder are
				// set once here, and a reused row keeps them.
				convertView = LayoutInflater.from(HelpActivity.this).inflate(R.layout.helpitem, null);
				
				holder = new ViewHolder();
				holder.helpImg = (ImageView)convertView.findViewById(R.id.helpimg);
				holder.helpTxt = (TextView)convertView.findViewById(R.id.helptext);
				holder.helpTxt.setTextColor(textColor);
				convertView.setTag(holder);
			} else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.helpImg.setImageResource(helpImgResources[position]);
			holder.helpTxt.setText(helpTxtResources[position]);
			
			return convertView;
		}
		
		class ViewHolder{
			ImageView helpImg;
			TextView helpTxt;
		}
	}
}
