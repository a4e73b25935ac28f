/*
 * Edits one stored feeling record: a star value, text that can hold handwritten image spans, and
 * at most one audio and one video attachment. fillData loads the record, its handwriting bitmaps
 * and its attachment rows from FeelingProvider into the views and into the mAudioUri and mVideoUri
 * fields. The recording buttons and onActivityResult change those fields, and submitFeeling writes
 * everything back. Saving replaces the record's attachment rows, inserts one handwriting row per
 * span, starts PostService with the text and closes the screen. Voice dictation goes through a
 * RecognizerDialog whose listener is given the same EditText.
 */
package com.t268.app.feelingrecord;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Toast;

import com.iflytek.speech.SpeechConfig;
import com.iflytek.ui.RecognizerDialog;
import com.t268.app.feelingrecord.provider.FeelingDatabaseHelper;
import com.t268.app.feelingrecord.provider.FeelingProvider;
import com.t268.app.feelingrecord.ui.PaintView;
import com.t268.app.feelingrecord.util.AttachmentUtil;
import com.t268.app.feelingrecord.util.ResUtil;
import com.t268.app.feelingrecord.util.SettingUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class RecordEditActivity extends ADBaseActivity implements
		View.OnClickListener, RatingBar.OnRatingBarChangeListener,
		RadioGroup.OnCheckedChangeListener {

	/**
	 * Request codes passed to AttachmentUtil and matched in onActivityResult to tell an audio
	 * result from a video result.
	 */
	private static final int REQ_RECORD_AUDIO = 100;
	private static final int REQ_RECORD_VIDEO = 101;

	public static final String KEY_ITEM_ID = "item_id";

	/**
	 * IDX_DATA and IDX_VALUE are positions in this array, so reordering the columns means changing
	 * both indices.
	 */
	private static final String[] PROJECTION = { "_id", "_data", "value" };
	private static final int IDX_DATA = 1;
	private static final int IDX_VALUE = 2;

	private RatingBar valueInput;
	private EditText recordInput;
	private ImageButton voiceInput;
	private ImageButton voiceInputText;
	private ImageButton videoInput;
	private Button btnSubmit;
	private ImageView ratingTitle;

	private String[] defaultFeelingDatas;
	/**
	 * Record _id from the KEY_ITEM_ID extra, or -1 when the extra is missing, in which case
	 * fillData loads nothing.
	 */
	private int itemId;

	private ImageView audioattachmentView;
	private ImageView videoattachmentView;
	private Uri mAudioUri;
	private Uri mVideoUri;

	private PaintView mPaintView;
	private Paint mPaint;
	private RadioGroup paintColorGroup;

	private RecognizerDialog iatDialog;

	private T268RecognizerDialogListener recoListener;

	/**
	 * Set by the first fillData call, so every later call returns at once and keeps the edits on
	 * screen.
	 */
	private boolean loaded;

	/**
	 * The super call runs fillData, which loads the record only on the first resume, so a
	 * recording or typed changes are kept on the return from a recording activity.
	 */
	protected void onResume() {
		super.onResume();
		setBackground(findViewById(R.id.container));
	}

	@Override
	protected void initUI() {
		setContentView(R.layout.recordedit);
		recordInput = (EditText) findViewById(R.id.recordInput);
		valueInput = (RatingBar) findViewById(R.id.valueInput);
		btnSubmit = (Button) findViewById(R.id.submit);
		ratingTitle = (ImageView) findViewById(R.id.ratingTitle);

		valueInput.setOnRatingBarChangeListener(this);
		btnSubmit.setOnClickListener(this);
		voiceInput = (ImageButton) findViewById(R.id.voiceInput);
		voiceInput.setOnClickListener(this);
		videoInput = (ImageButton) findViewById(R.id.videoInput);
		videoInput.setOnClickListener(this);

		voiceInputText = (ImageButton) findViewById(R.id.voiceTextInput);
		voiceInputText.setOnClickListener(this);

		audioattachmentView = (ImageView) findViewById(R.id.audioattachmentview);
		audioattachmentView.setOnClickListener(this);
		videoattachmentView = (ImageView) findViewById(R.id.videoattachmentview);
		videoattachmentView.setOnClickListener(this);

		defaultFeelingDatas = getResources().getStringArray(
				R.array.default_feelings);

		// When audio and video are enabled in settings, an intent action of "voicerecord" or
		// "videorecord" starts that recording as soon as the screen is built; its result arrives
		// in onActivityResult.
		if (SettingUtil.avEnabled(this)) {
			String action = getIntent().getAction();
			if ("voicerecord".equals(action)) {
				AttachmentUtil.recordSound(this, REQ_RECORD_AUDIO);
			} else if ("videorecord".equals(action)) {
				AttachmentUtil.recordVideo(this, REQ_RECORD_VIDEO);
			}
		}

		mPaintView = (PaintView) findViewById(R.id.paintview);

		// Stroke settings for handwriting; the starting color is the same one the color1 choice
		// sets in onCheckedChanged.
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(0xff34b2fa);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(12);

		mPaintView.setMainPaint(mPaint);
		// The PaintView is tied to recordInput, whose text submitFeeling later scans for hand
		// spans with PaintView.getHandSpans.
		mPaintView.bindEditText(recordInput);

		paintColorGroup = (RadioGroup) findViewById(R.id.paintColorGroup);
		paintColorGroup.setOnCheckedChangeListener(this);

		// The recognizer listener is handed recordInput; showVoiceInput configures and opens this
		// dialog on each tap.
		recoListener = new T268RecognizerDialogListener(recordInput);
		iatDialog = new RecognizerDialog(this, "appid=YOUR_IFLYTEK_APPID");
		iatDialog.setListener(recoListener);
	}

	@Override
	protected void fillData() {
		if (loaded) {
			return;
		}
		loaded = true;
		Intent intent = getIntent();
		itemId = intent.getIntExtra(KEY_ITEM_ID, -1);
		if (itemId != -1) {
			Cursor c = getContentResolver().query(FeelingProvider.CONTENT_URI,
					PROJECTION, "_id = " + itemId, null,
					null);
			if (c != null) {
				if (c.moveToFirst()) {
					int value = c.getInt(IDX_VALUE);
					// The stored value becomes the bar's progress, and the title image is chosen
					// from that progress, the same lookup onRatingChanged uses.
					valueInput.setProgress(value);
					ratingTitle.setImageResource(ResUtil
							.getFeelingImgByValue(valueInput.getProgress()));
					String data = c.getString(IDX_DATA);

					// A null or empty stored text is turned into "" so formatText always receives
					// a string.
					if (TextUtils.isEmpty(data))
						data = "";

					// query hand writing data
					Cursor handsCursor = getContentResolver().query(
							FeelingProvider.HAND_WRITE_URI,
							new String[] { "hand_word" },
							"record_id = " + itemId,
							null,
							"_id ASC");

					// Blobs are decoded in _id order into one list that formatText combines with
					// the text; the order matters because submitFeeling inserted them in text
					// order.
					List<Bitmap> bmList = new ArrayList<Bitmap>();
					if (handsCursor != null) {
						if (handsCursor.moveToFirst()) {
							do {
								byte[] handsData = handsCursor.getBlob(0);
								bmList.add(BitmapFactory.decodeByteArray(
										handsData, 0, handsData.length));
							} while (handsCursor.moveToNext());
						}
						handsCursor.close();
						handsCursor.deactivate();
					}

					SettingUtil
							.formatText(this, recordInput, data, bmList);

					// Attachment rows live under the record's own URI with "data" appended, for
					// example CONTENT_URI/5/data for record 5, the same URI submitFeeling clears
					// and refills.
					Uri attachmentsUri = Uri.withAppendedPath(
							ContentUris.withAppendedId(
									FeelingProvider.CONTENT_URI, itemId),
							"data");

					Cursor attachmentCursor = getContentResolver().query(
							attachmentsUri, null, null, null, null);
					if (attachmentCursor != null) {
						if (attachmentCursor.moveToFirst()) {
							do {
								// column 1: attachment type, column 2: uri
								int type = attachmentCursor.getInt(1);
								// Types other than audio and video are skipped; if two rows share
								// a type, the later one wins because each overwrites the field.
								switch (type) {
								case FeelingDatabaseHelper.TYPE_AUDIO:
									mAudioUri = Uri.parse(attachmentCursor
											.getString(2));
									addAudio(mAudioUri);
									break;
								case FeelingDatabaseHelper.TYPE_VIDEO:
									mVideoUri = Uri.parse(attachmentCursor
											.getString(2));
									addVideo(mVideoUri);
									break;
								}
							} while (attachmentCursor.moveToNext());
						}
						attachmentCursor.close();
						attachmentCursor.deactivate();
					}
				}
				c.close();
				c.deactivate();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.audioattachmentview:
			mAudioUri = null;
			audioattachmentView.setVisibility(View.GONE);
			Toast.makeText(this, R.string.audioattachmentremoved,
					Toast.LENGTH_LONG).show();
			break;
		case R.id.videoattachmentview:
			mVideoUri = null;
			videoattachmentView.setVisibility(View.GONE);
			Toast.makeText(this, R.string.videoattachmentremoved,
					Toast.LENGTH_LONG).show();
			break;
		case R.id.voiceInput:
			// With audio and video disabled, the button opens Settings instead of recording, and
			// the user must tap again after enabling it.
			if (!SettingUtil.avEnabled(this)) {
				Intent intent = new Intent(this, Settings.class);
				startActivity(intent);
				break;
			}
			AttachmentUtil.recordSound(this, REQ_RECORD_AUDIO);
			break;
		case R.id.videoInput:
			if (!SettingUtil.avEnabled(this)) {
				Intent intent = new Intent(this, Settings.class);
				startActivity(intent);
				break;
			}
			AttachmentUtil.recordVideo(this, REQ_RECORD_VIDEO);
			break;
		case R.id.voiceTextInput:
			showVoiceInput();
			break;
		case R.id.submit:
			submitFeeling();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAudioUri = null;
		mVideoUri = null;
	}

	/**
	 * PAINT COLOR CHANGE LISTENER
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each of the five color buttons sets a fixed color on mPaint, the Paint handed to the
		// PaintView in initUI; any other id leaves the color unchanged.
		switch (checkedId) {
		case R.id.color1:
			mPaint.setColor(0xff34b2fa);
			break;
		case R.id.color2:
			mPaint.setColor(0xff9fe607);
			break;
		case R.id.color3:
			mPaint.setColor(0xfff01977);
			break;
		case R.id.color4:
			mPaint.setColor(0xffe1e917);
			break;
		case R.id.color5:
			mPaint.setColor(0xffff9a2e);
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed recordings are ignored, leaving any current attachment in place.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQ_RECORD_AUDIO:
				// The returned URI's MIME type must start with "audio"; a null or other type keeps
				// the current audio attachment and shows an error toast.
				String mimeType = getContentResolver().getType(data.getData());
				if (mimeType != null && mimeType.startsWith("audio")) {
					addAudio(data.getData());
				} else {
					Toast.makeText(this, R.string.error_not_audio,
							Toast.LENGTH_LONG).show();
				}
				break;
			case REQ_RECORD_VIDEO:
				// Video results are attached without any MIME check.
				addVideo(data.getData());
				break;
			}
		}
	}

	private void addAudio(Uri uri) {
		// A new recording replaces the earlier audio URI rather than adding a second one.
		mAudioUri = uri;
		audioattachmentView.setVisibility(View.VISIBLE);
		audioattachmentView.setImageResource(R.drawable.hasaudio);
	}

	private void addVideo(Uri uri) {
		mVideoUri = uri;
		videoattachmentView.setVisibility(View.VISIBLE);
		videoattachmentView.setImageResource(R.drawable.hasvideo);
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		// Reads the progress from the bar rather than the rating argument, so the image follows
		// the same whole-number progress that fillData and submitFeeling use.
		ratingTitle.setImageResource(ResUtil.getFeelingImgByValue(valueInput
				.getProgress()));
	}

	private void submitFeeling() {
		String data = recordInput.getText().toString();

		ContentValues values = new ContentValues();

		// The rating is stored as the bar's integer progress and the text as the EditText's plain
		// string; handwritten images are stored separately below.
		values.put("value", valueInput.getProgress());
		values.put("_data", data);

		// Only the existing row with this _id is updated; submitFeeling never inserts a new record
		// row.
		getContentResolver().update(FeelingProvider.CONTENT_URI, values,
				"_id = " + itemId, null);

		// The same types used when loading in fillData. Every attachment row for the record is
		// dropped first, so the inserts below leave at most one of each type. Removing an
		// attachment in onClick only nulls its field and hides its view; the old row goes away here.
		Uri updateUri = ContentUris.withAppendedId(
				FeelingProvider.CONTENT_URI, itemId);

		Uri attachmentUri = Uri.withAppendedPath(
				ContentUris.withAppendedId(FeelingProvider.CONTENT_URI, itemId),
				"data");

		getContentResolver().delete(attachmentUri, null, null);

		if (mAudioUri != null) {
			values = new ContentValues();
			values.put("type", FeelingDatabaseHelper.TYPE_AUDIO);
			values.put("_data", mAudioUri.toString());
			getContentResolver().insert(
					Uri.withAppendedPath(updateUri, "data"), values);
		}

		if (mVideoUri != null) {
			values = new ContentValues();
			values.put("type", FeelingDatabaseHelper.TYPE_VIDEO);
			values.put("_data", mVideoUri.toString());
			getContentResolver().insert(
					Uri.withAppendedPath(updateUri, "data"), values);
		}

		// save handwriting bitmaps
		ImageSpan[] spans = PaintView.getHandSpans(recordInput.getText());

		if (spans != null && spans.length > 0) {

			// parseId reads back the id appended to updateUri, so dataId always equals itemId.
			int dataId = (int) ContentUris.parseId(updateUri);

			ImageSpan span;
			// Rows are inserted in text order. fillData reads them back by _id ascending, so that
			// insertion order is the order formatText receives the bitmaps.
			for (int i = 0, len = spans.length; i < len; i++) {
				span = spans[i];
				// Each hand span's drawable is cast to BitmapDrawable, and its bitmap is stored as
				// a PNG blob together with the record id.
				Bitmap bitmap = ((BitmapDrawable) span.getDrawable())
						.getBitmap();
				ByteArrayOutputStream out = null;
				ContentValues handsValue = new ContentValues();
				try {
					out = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					byte[] handsdata = out.toByteArray();

					handsValue.put("record_id", dataId);
					handsValue.put("hand_word", handsdata);
					getContentResolver().insert(
							FeelingProvider.HAND_WRITE_URI, handsValue);

				} catch (Exception e) {
					// A failure on one span is logged and the loop moves on, so after a partial
					// failure some handwriting rows can be absent while later ones are still
					// saved.
					e.printStackTrace();
				} finally {
					try {
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// The record above was already stored with the empty text; the default phrase only goes to
		// PostService. For example, progress 3 picks defaultFeelingDatas[2]; zero stars has no
		// default phrase, and the empty text is posted.
		if (TextUtils.isEmpty(data) && valueInput.getProgress() > 0)
			data = defaultFeelingDatas[valueInput.getProgress() - 1];

		// PostService receives the text, or the default phrase, through KEY_DATA, and is started
		// before the screen finishes.
		Intent sendIntent = new Intent(this, PostService.class);
		sendIntent.putExtra(PostService.KEY_DATA, data);
		startService(sendIntent);

		// Clears the text, attachment icons and attachment fields, then hides the keyboard and
		// closes the screen.
		recordInput.setText("");

		audioattachmentView.setImageDrawable(null);
		videoattachmentView.setImageDrawable(null);

		audioattachmentView.setVisibility(View.GONE);
		videoattachmentView.setVisibility(View.GONE);

		mAudioUri = null;
		mVideoUri = null;

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(recordInput.getWindowToken(), 0);

		finish();
	}

	private void showVoiceInput() {
		// The engine and the 16 kHz sample rate are set again on every tap before the dialog
		// opens.
		iatDialog.setEngine("sms", null, null);
		iatDialog.setSampleRate(SpeechConfig.RATE.rate16k);
		iatDialog.show();
	}

}
