/*
 * Binds feeling records from a cursor to list rows. Each row shows the record's date and time, a
 * feeling image chosen by its value, its text or a default text, and an icon for the kinds of
 * content it holds. newView inflates a row, colors its text from the saved setting and stores its
 * child views in a FeelingItemHolder tag, which bindView reads back. For each bound row, bindView
 * runs two more provider queries: one fetches hand-written bitmaps, which formatText places inline
 * at markers in the text, and one fetches attached data rows, whose types select the icon.
 */
package com.t268.app.feelingrecord.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.t268.app.feelingrecord.R;
import com.t268.app.feelingrecord.provider.FeelingDatabaseHelper;
import com.t268.app.feelingrecord.provider.FeelingProvider;
import com.t268.app.feelingrecord.util.ResUtil;
import com.t268.app.feelingrecord.util.SettingUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeelingAdapter extends CursorAdapter {
	/**
	 * Each kind of content owns one decimal digit of the type code: text the hundreds, audio the
	 * tens and video the units. The code is therefore always one of 0, 1, 10, 11, 100, 101, 110 or
	 * 111.
	 */
	private static final int DATA_AUDIO = 10;
	private static final int DATA_TEXT = 100;
	private static final int DATA_VIDEO = 1;
	/**
	 * Holds a row's child views so that bindView does not search the layout again on each bind.
	 */
	static class FeelingItemHolder {
		public ImageView dataImgView;
		public TextView dataView;
		public TextView dateView;
		public ImageView feelingImgView;
	}

	private int indexColumnID;
	private int indexColumnDate;
	private int indexColumnValue;
	private int indexColumnData;

	private String[] defaultFeelingDatas;

	private Context mContext;
	
	public FeelingAdapter(Context context, Cursor c) {
		super(context, c);
		// Column positions are looked up once on this cursor and then used for every row bound
		// later, so any cursor the adapter binds must have the same columns.
		indexColumnID = c.getColumnIndex("_id");
		indexColumnDate = c.getColumnIndex("date_added");
		indexColumnValue = c.getColumnIndex("value");
		indexColumnData = c.getColumnIndex("_data");
		this.mContext = context;
		// load default feeling data from the resource array
		defaultFeelingDatas = context.getResources().getStringArray(R.array.default_feelings);
		
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (view != null) {
			FeelingItemHolder viewHolder = (FeelingItemHolder) view.getTag();

			long addedMills = cursor.getLong(indexColumnDate);
			// set date
			Date date = new Date(addedMills);
			// Shows the locale's long date, a space, then the locale's time format.
			viewHolder.dateView.setText(DateFormat.getLongDateFormat(mContext).format(date)
					+ " " + DateFormat.getTimeFormat(mContext).format(date));

			// set feeling image by feeling value
			int feelingValue = cursor.getInt(indexColumnValue);
			int feelingImgResId = ResUtil.getFeelingImgByValue(feelingValue);
			// For a value with no image, ResUtil returns -1 and the view shows none, so a
			// recycled row drops the previous record's image.
			if(feelingImgResId!=-1){
				viewHolder.feelingImgView.setImageResource(feelingImgResId);
			} else {
				viewHolder.feelingImgView.setImageDrawable(null);
			}
			int record_id = cursor.getInt(indexColumnID);
			String data = cursor.getString(indexColumnData);
			int data_type = 0;
			// query hand write
			Cursor hwCursor = context.getContentResolver().query(FeelingProvider.HAND_WRITE_URI, 
					new String[]{"hand_word"}, 
					"record_id = "+record_id, 
					null, 
					"_id ASC");
			List<Bitmap> bmList = new ArrayList<Bitmap>();
			byte[] data_b;
			if (hwCursor != null) {
				if (hwCursor.moveToFirst()) {
					do {
						data_b = hwCursor.getBlob(0);
						bmList.add(BitmapFactory.decodeByteArray(data_b, 0, data_b.length));
					} while (hwCursor.moveToNext());
				}
				hwCursor.close();
				hwCursor.deactivate();
			}
			
			// A record with text sets the hundreds digit. A record without text shows the default
			// line for its value instead and leaves that digit at 0.
			if (!TextUtils.isEmpty(data)) {
				data_type += DATA_TEXT;
				formatText(viewHolder.dataView, data, bmList);
			} else {
				// Feeling values are 1-based: value 1 takes index 0 of default_feelings. Value 0
				// has no default text and shows none.
				viewHolder.dataView.setText(feelingValue > 0 ? defaultFeelingDatas[feelingValue - 1] : "");
			}
			
			// Builds the URI of this record with a trailing data segment (record 42 gives
			// CONTENT_URI/42/data); column 1 of each returned row holds its type.
			final Uri dataUri = Uri.withAppendedPath(
					ContentUris.withAppendedId(FeelingProvider.CONTENT_URI,record_id),
					"data");
			Cursor dataCursor = context.getContentResolver().query(dataUri, null, null, null, null);
			
			if (dataCursor != null) {
				if (dataCursor.moveToFirst()) {
					do {
						int type = dataCursor.getInt(1);
						switch (type) {
						case FeelingDatabaseHelper.TYPE_AUDIO:
							// Worked example: with text plus an audio row, data_type is 100; 100 /
							// 10 % 10 is 0, so it becomes 110.
							if (data_type / DATA_AUDIO % 10 == 0)
								data_type += DATA_AUDIO;
							break;
						case FeelingDatabaseHelper.TYPE_VIDEO:
							// Dividing by 1 reads the units digit: with 110, 110 % 10 is 0, so a
							// video row turns it into 111.
							if (data_type / DATA_VIDEO % 10 == 0)
								data_type += DATA_VIDEO;
							break;
						default:
							break;
						}
					} while (dataCursor.moveToNext());
				}
				dataCursor.close();
				dataCursor.deactivate();
			}
			// set data type image
			int typeImgResId = R.drawable.rtype_0;
			// Each kind is counted once, so two audio rows still give 10 and rtype_2.
			switch (data_type) {
			case 0:
				typeImgResId = R.drawable.rtype_0;
				break;
			case 1:
				typeImgResId = R.drawable.rtype_3;
				break;
			case 10:
				typeImgResId = R.drawable.rtype_2;
				break;
			case 11:
				typeImgResId = R.drawable.rtype_6;
				break;
			case 100:
				typeImgResId = R.drawable.rtype_1;
				break;
			case 101:
				typeImgResId = R.drawable.rtype_5;
				break;
			case 110:
				typeImgResId = R.drawable.rtype_4;
				break;
			case 111:
				typeImgResId = R.drawable.rtype_7;
				break;
			default:
				break;
			}
			viewHolder.dataImgView.setImageResource(typeImgResId);
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The text color is read from settings only when a row is inflated and bindView never sets
		// it, so recycled rows keep the color they were created with.
		int[] rgbs = SettingUtil.readTextColor(context);				
		int textColor = Color.rgb(rgbs[0], rgbs[1], rgbs[2]);

		// Inflated without a parent, so the layout_ attributes on the layout's root are not
		// applied.
		View view = inflater.inflate(R.layout.feelinglistitem,null);
		FeelingItemHolder viewHolder = new FeelingItemHolder();
		viewHolder.dateView = (TextView) view.findViewById(R.id.dateview);
		viewHolder.feelingImgView = (ImageView) view.findViewById(R.id.feelingImg);
		viewHolder.dataView = (TextView) view.findViewById(R.id.dataview);
		viewHolder.dataImgView = (ImageView) view.findViewById(R.id.dataImg);
		
		viewHolder.dateView.setTextColor(textColor);
		viewHolder.dataView.setTextColor(textColor);	

		// bindView casts this tag back, so every view it binds has to come from this method.
		view.setTag(viewHolder);
		return view;
	}

	@Override
	public long getItemId(int position) {
		// Moves the adapter's own cursor to the position and returns -1 when the position is
		// outside it; the _id is read as an int and widened to long.
		long id = -1;
		Cursor cursor = getCursor();
		if (cursor.moveToPosition(position)) {
			id = cursor.getInt(indexColumnID);
		}
		return id;
	}
	
	
	/**
	 * Shows the text, replacing each --ptext-- marker in turn with the
	 * matching hand-written bitmap.
	 * 
	 * @param text
	 */
	public void formatText(TextView tv, String text,List<Bitmap> bmList) {
		// Matches the literal nine-character marker --ptext--.
		Pattern pattern = Pattern.compile("(--ptext--)");
		
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		int c = -1;
		
		Matcher matcher = pattern.matcher(text);
		
		// Each marker takes the next bitmap. Markers beyond the stored bitmaps stay plain text.
		while (matcher.find() && c + 1 < bmList.size()) {
			c += 1;
			// The marker's characters remain in the text; the span only draws the bitmap over
			// exactly that range.
			ssb.setSpan(new ImageSpan(
					bmList.get(c)), 
					matcher.start(), 
					matcher.end(), 
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
			
		tv.setText(ssb);
	}

}
