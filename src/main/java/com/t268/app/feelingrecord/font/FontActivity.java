/*
 * Lets the user pair small images with text keys: an image picked through the system content
 * chooser is previewed, scaled so its longer side is at most 40 pixels, stored as PNG bytes with
 * its key through FeelingProvider, and listed in a grid. Every insert or delete requeries the
 * provider, swaps the adapter's cursor and rewrites the add button label with the remaining count,
 * max_free minus the row count. Decoded bitmaps are shared through SettingUtil.fontImgCache, keyed
 * by row id. A points balance reported by AppConnect pays for raising max_free.
 */
package com.t268.app.feelingrecord.font;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.t268.app.external.OffersUtil;
import com.t268.app.feelingrecord.App;
import com.t268.app.feelingrecord.R;
import com.t268.app.feelingrecord.provider.FeelingProvider;
import com.t268.app.feelingrecord.util.SettingUtil;
import com.waps.AppConnect;
import com.waps.UpdatePointsNotifier;

import java.io.ByteArrayOutputStream;

public class FontActivity extends Activity implements View.OnClickListener,
		UpdatePointsNotifier {

	/**
	 * Column order must match IDX_ID, IDX_KEY and IDX_IMG, which bindView reads by position.
	 */
	private static final String[] PROJECTION = new String[] { "_id", "font_key", "font_img" };
	private static final int IDX_ID = 0;
	private static final int IDX_KEY = 1;
	private static final int IDX_IMG = 2;

	private static final int MSG_UPDATE_POINTS = 10000;
	private static final int CTX_MENU_DEL = 0;
	private static final int REQ_FETCH_FONT = 1000;

	private GridView imgfonts;
	private View editContainer;
	private EditText keyfont;
	private ImageView imgfont;
	private Button btnAdd;
	private Button btnSave;
	private Button btnCancel;
	private Button increaseSizeBtn;

	private View adCtrlLayout;

	private FontAdapter mAdapter;
	private String btnAddTextBase;

	private Cursor mCursor;
	private TextView currentPointsView;

	/**
	 * Stays 0 until getUpdatePoints reports a balance, so an early increaseSize click shows
	 * offers.
	 */
	private int myPoints;
	private int pointsPerSize;

	/**
	 * Cap on stored entries: the free count resource plus the extra slots SettingUtil has
	 * recorded.
	 */
	private int max_free;

	private App mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (App) getApplicationContext();
		pointsPerSize = getResources().getInteger(R.integer.pointspersize);
		initUI();
		fillData();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without a key the points bar appears only when mApp.hasAD is set; with a key it is
		// always shown and the balance is requested.
		if (!SettingUtil.hasKey(this)) {
			if (mApp.hasAD) {
				adCtrlLayout.setVisibility(View.VISIBLE);
				AppConnect.getInstance(this).getPoints(this);
			} else {
				if(mApp.adEnabledInConfig) {
					Toast.makeText(this, R.string.msg_free_notsupport, Toast.LENGTH_LONG).show();
				}
				adCtrlLayout.setVisibility(View.GONE);
			}
		} else {
			adCtrlLayout.setVisibility(View.VISIBLE);
			AppConnect.getInstance(this).getPoints(this);
		}
	}

	protected void initUI() {
		setContentView(R.layout.img_font);
		imgfonts = (GridView) findViewById(R.id.imgfonts);
		editContainer = findViewById(R.id.edit_container);
		keyfont = (EditText) findViewById(R.id.keyfont);
		imgfont = (ImageView) findViewById(R.id.imgfont);
		btnAdd = (Button) findViewById(R.id.add);
		btnSave = (Button) findViewById(R.id.save);
		btnCancel = (Button) findViewById(R.id.cancel);
		increaseSizeBtn = (Button) findViewById(R.id.increaseSize);

		adCtrlLayout = findViewById(R.id.adctrllayout);
		currentPointsView = (TextView) findViewById(R.id.currentPoint);

		btnAdd.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		increaseSizeBtn.setOnClickListener(this);

		// For example, a free count of 3 and 2 stored extra slots give max_free 5; with 4 rows the
		// label ends in "(1)".
		max_free = getResources().getInteger(R.integer.freecount_imgfont)
				+ SettingUtil.getFontImgSize(this);

		// Captured once so each relabel appends the count to the original text rather than to an
		// earlier count.
		btnAddTextBase = btnAdd.getText().toString();
	}

	protected void fillData() {
		mCursor = getContentResolver().query(FeelingProvider.FONT_URI,
				PROJECTION, null, null, null);

		mAdapter = new FontAdapter(this, mCursor);
		imgfonts.setAdapter(mAdapter);

		btnAdd.setText(btnAddTextBase + "("
				+ (max_free - mAdapter.getCount()) + ")");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The row id tagged in bindView becomes the menu group id, which is how
		// onContextItemSelected learns which row to delete.
		View img = v.findViewById(R.id.img);
		int id = (Integer) img.getTag();
		menu.add(id, CTX_MENU_DEL, CTX_MENU_DEL, R.string.item_del);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getGroupId();
		switch (item.getItemId()) {
		case CTX_MENU_DEL:
			deleteFontImg(id);
			break;
		}
		return true;
	}

	private void fetchFontImg() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		startActivityForResult(i, REQ_FETCH_FONT);
	}

	/**
	 * Only shows the editor; saveFontImg later reads the bitmap back from this ImageView.
	 */
	private void addFontImg(Uri fontImgUri) {
		editContainer.setVisibility(View.VISIBLE);
		imgfont.setImageURI(fontImgUri);
	}

	private void deleteFontImg(int id) {
		Uri uri = ContentUris
				.withAppendedId(FeelingProvider.FONT_URI, id);
		getContentResolver().delete(uri, null, null);

		// Evicts the decoded bitmap so the shared cache no longer holds the deleted row.
		if (SettingUtil.fontImgCache.containsKey(id)) {
			SettingUtil.fontImgCache.remove(id);
		}

		mCursor = getContentResolver().query(FeelingProvider.FONT_URI,
				PROJECTION, null, null, null);
		// changeCursor closes the previous cursor, so only the latest one is left for onDestroy to
		// close.
		mAdapter.changeCursor(mCursor);
		btnAdd.setText(btnAddTextBase + "("
				+ (max_free - mAdapter.getCount()) + ")");
	}

	private void saveFontImg() {
		// An empty key stores nothing and only shows a toast.
		if (keyfont.getText().length() > 0) {
			ContentValues values = new ContentValues();
			String key = keyfont.getText().toString();
			values.put("font_key", key);

			// The cast assumes setImageURI produced a BitmapDrawable.
			BitmapDrawable bd = (BitmapDrawable) imgfont.getDrawable();
			Bitmap bm = bd.getBitmap();
			int width = bm.getWidth();
			int height = bm.getHeight();
			// Scale the image so its longer side is at most 40 pixels
			int maxPixel = 40;
			// Example: a 120x80 image gives scale 1/3, so width 40 and height 26 after truncating
			// 26.67; an image already within 40 pixels keeps its size.
			if (width > height) {
				if (width > maxPixel) {
					float scale = (float) maxPixel / (float) width;
					width = maxPixel;
					height = (int) (scale * height);
				}

			} else {
				if (height > maxPixel) {
					float scale = (float) maxPixel / (float) height;
					height = maxPixel;
					width = (int) (scale * width);
				}
			}

			// Filtering off scales by nearest neighbour.
			bm = Bitmap.createScaledBitmap(bm, width, height, false);

			ByteArrayOutputStream baos = null;
			try {
				baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument has no effect.
				bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] buff = baos.toByteArray();
				values.put("font_img", buff);

				// The row is inserted before the requery so the grid and the count include it.
				getContentResolver().insert(FeelingProvider.FONT_URI, values);

				mCursor = getContentResolver().query(FeelingProvider.FONT_URI,
						PROJECTION, null, null, null);

				mAdapter.changeCursor(mCursor);

				// Runs only after a successful insert and requery, before the editor is cleared.
				SettingUtil.buildPattern(this);
				clearEditor();

				btnAdd.setText(btnAddTextBase + "("
						+ (max_free - mAdapter.getCount()) + ")");

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					baos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			Toast.makeText(this, R.string.font_key_empty, Toast.LENGTH_LONG)
					.show();
		}
	}

	private void clearEditor() {
		editContainer.setVisibility(View.GONE);
		keyfont.setText("");
		imgfont.setImageDrawable(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			saveFontImg();
			break;

		case R.id.cancel:
			clearEditor();
			break;

		case R.id.add:
			// Picking is allowed only while the row count is below max_free, so a user can never
			// go past the cap from here.
			if (mAdapter.getCount() < max_free) {
				fetchFontImg();
			} else {
				Toast.makeText(this, R.string.reach_max_free_imgfont,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.increaseSize:
			// Too few points sends the user to the offers screen instead of spending.
			if (myPoints < pointsPerSize) {

				OffersUtil.showOffers(this);
			} else {
				// The local balance drops at once, so a second click before the next report sees
				// the lower value.
				myPoints -= pointsPerSize;
				AppConnect.getInstance(this).spendPoints(pointsPerSize, this);

				// The limit is the free count plus every extra slot stored so far, so the count
				// updates without a reload.
				max_free = getResources().getInteger(R.integer.freecount_imgfont)
						+ SettingUtil.increaseFontImgSize(this);
				btnAdd.setText(btnAddTextBase + "("
						+ (max_free - mAdapter.getCount()) + ")");
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker, or a result without a data URI, leaves the editor hidden.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQ_FETCH_FONT:
				Uri fontImgUri = data.getData();
				if (fontImgUri != null) {
					addFontImg(fontImgUri);
				}
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the last cursor handed to the adapter.
		if (null != mCursor) {
			mCursor.close();
		}
		mCursor = null;
	}

	/**
	 * Builds grid cells from the cursor, decoding each image blob at most once per row id through
	 * the shared cache.
	 */
	class FontAdapter extends CursorAdapter {

		public FontAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			FontHolder vh = (FontHolder) view.getTag();
			int id = c.getInt(IDX_ID);
			String key = c.getString(IDX_KEY);

			Bitmap bm;
			// A cache hit skips reading and decoding the blob; a miss decodes it and stores the
			// result for later binds.
			if (SettingUtil.fontImgCache.containsKey(id)) {
				bm = SettingUtil.fontImgCache.get(id);
			} else {
				byte[] buff = c.getBlob(IDX_IMG);
				bm = BitmapFactory.decodeByteArray(buff, 0, buff.length);
				SettingUtil.fontImgCache.put(id, bm);
			}

			vh.text.setText(key);
			vh.img.setImageBitmap(bm);
			// This id tag is what onCreateContextMenu reads back to pick the row.
			vh.img.setTag(id);

			// Every bound cell is registered for the delete context menu.
			registerForContextMenu(view);
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			View v = LayoutInflater.from(context).inflate(R.layout.img_font_item,
					null);
			// The holder keeps the child views so bindView avoids findViewById on each bind.
			FontHolder vh = new FontHolder();
			vh.img = (ImageView) v.findViewById(R.id.img);
			vh.text = (TextView) v.findViewById(R.id.text);
			v.setTag(vh);
			return v;
		}

		class FontHolder {
			ImageView img;
			TextView text;
		}
	}

	/**
	 * Keeps the balance for the increaseSize check and hands the label text to uiHandler, which
	 * sets it on the thread that created the activity.
	 */
	@Override
	public void getUpdatePoints(String currencyName, int points) {
		myPoints = points;
		String pointsText = getString(R.string.currentPoints) + points;
		Message msg = uiHandler.obtainMessage(MSG_UPDATE_POINTS, pointsText);
		uiHandler.sendMessage(msg);

	}

	@Override
	public void getUpdatePointsFailed(String error) {
		// A failed query leaves myPoints and the shown balance unchanged.
		Log.d("FeelingsRecord::FontActivity", "Could not getpoints");

	}

	/**
	 * Created with the activity, so it runs on that thread's looper and may touch
	 * currentPointsView.
	 */
	Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_POINTS:
				currentPointsView.setText((String) msg.obj);
				break;

			}
		}

	};
}
