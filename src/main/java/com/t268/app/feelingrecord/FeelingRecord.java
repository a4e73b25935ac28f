/*
 * Main screen for entering and browsing feeling records: a star rating, text that is typed,
 * handwritten or dictated, and optional audio and video attachments are saved through the
 * FeelingProvider content URIs, and the list below shows stored records newest first. When a
 * password is enabled, fillData shows a password dialog first; a correct password posts
 * MSG_LOAD_DATA to eventHandler, while a wrong or cancelled one posts MSG_EXIT. The list load,
 * updateList and the search dialog all replace the shared feelingCursor with a new query. After a
 * submit the text is also handed to PostService, and the refresh after a submit or delete starts
 * WidgetUpdateService.
 */
package com.t268.app.feelingrecord;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Toast;

import com.iflytek.speech.SpeechConfig;
import com.iflytek.ui.RecognizerDialog;
import com.t268.app.feelingrecord.adapter.FeelingAdapter;
import com.t268.app.feelingrecord.provider.FeelingDatabaseHelper;
import com.t268.app.feelingrecord.provider.FeelingProvider;
import com.t268.app.feelingrecord.ui.PaintView;
import com.t268.app.feelingrecord.util.AttachmentUtil;
import com.t268.app.feelingrecord.util.ResUtil;
import com.t268.app.feelingrecord.util.SettingUtil;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Calendar;

public class FeelingRecord extends ADBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, View.OnCreateContextMenuListener,
		RatingBar.OnRatingBarChangeListener ,RadioGroup.OnCheckedChangeListener{

	/**
	 * Message codes for eventHandler. Dialog callbacks post these instead of loading or finishing
	 * inline, so the work runs after the callback returns.
	 */
	private static final int MSG_LOAD_DATA = 10000;
	private static final int MSG_EXIT = 10001;

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog. The activity builds each managed
	 * dialog once and reuses it, which is why the password and search dialogs clear their inputs
	 * on every close.
	 */
	private static final int DLG_INPUT_PASSWORD = 1001;
	private static final int DLG_RECOVERY = 1002;
	private static final int DLG_CONFIRM_EXIT = 1003;
	private static final int DLG_SEARCH = 1004;

	/**
	 * Option menu ids. The context menu ids below start from the same base value, but each menu is
	 * dispatched by its own callback, so they do not clash.
	 */
	private static final int MENU_CHART = Menu.FIRST;
	private static final int MENU_ARTICLES = Menu.FIRST + 1;
	private static final int MENU_SETTINGS = Menu.FIRST + 2;
	private static final int MENU_RECOVERY = Menu.FIRST + 3;

	private static final int CTX_MENU_VIEW = Menu.FIRST;
	private static final int CTX_MENU_EDIT = Menu.FIRST + 1;
	private static final int CTX_MENU_DEL = Menu.FIRST + 2;

	/**
	 * Request codes for the recorder activities; onActivityResult tells audio from video by them.
	 */
	private static final int REQ_RECORD_AUDIO = 100;
	private static final int REQ_RECORD_VIDEO = 101;

	private EditText recordInput;
	private RatingBar valueInput;
	private Button btnSubmit;
	private ListView feelingListView;

	private ImageButton voiceInput;
	private ImageButton videoInput;

	private ImageButton handInput;
	private ImageButton voiceTextInput;

	private ImageButton search;
	
	private FeelingAdapter feelingAdapter;
	/**
	 * Cursor behind the list. It may hold all records or a search result, and the list shows
	 * whichever query replaced it last.
	 */
	private Cursor feelingCursor;

	private ImageView audioattachmentView;
	/**
	 * Pending audio attachment. addAudio sets it, and tapping the indicator or submitting clears
	 * it. It is null when nothing is attached.
	 */
	private Uri mAudioUri;

	private ImageButton hideHandInputArea;
	private View mHandInputArea;

	private ImageView videoattachmentView;
	private Uri mVideoUri;

	/**
	 * Fallback texts posted when the text field is empty. submitFeeling indexes them by rating
	 * progress minus one.
	 */
	private String[] defaultFeelingDatas;
	
	private PaintView mPaintView;
	private Paint mPaint;
	private RadioGroup paintColorGroup;

	private ImageView ratingTitle;

	/**
	 * Set in initUI and cleared after a correct password, so later fillData calls go straight to
	 * loading.
	 */
	private boolean flagRequiredPassword;
	
	/**
	 * Bound to the looper of the thread that constructs the activity, which is the main thread, so
	 * loadData and finish run there after the posting callback has returned.
	 */
	Handler eventHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DATA:
				loadData();
				break;
			case MSG_EXIT:
				finish();
				break;
			}
		}
		
	};
	
	@Override
	protected void initUI() {
		setContentView(R.layout.feeling);

		recordInput = (EditText) findViewById(R.id.recordInput);
		valueInput = (RatingBar) findViewById(R.id.valueInput);
		btnSubmit = (Button) findViewById(R.id.submit);

		ratingTitle = (ImageView) findViewById(R.id.ratingTitle);
		
		// Each rating change swaps ratingTitle's image to match the current progress.
		valueInput.setOnRatingBarChangeListener(this);
		
		btnSubmit.setOnClickListener(this);

		voiceInput = (ImageButton)findViewById(R.id.voiceInput);
		voiceInput.setOnClickListener(this);
		
		videoInput = (ImageButton)findViewById(R.id.videoInput);
		videoInput.setOnClickListener(this);
		
		handInput = (ImageButton) findViewById(R.id.handInput);
		handInput.setOnClickListener(this);

		voiceTextInput = (ImageButton)findViewById(R.id.voiceTextInput);
		voiceTextInput.setOnClickListener(this);
		
		search = (ImageButton)findViewById(R.id.search);
		search.setVisibility(View.VISIBLE);		
		search.setOnClickListener(this);
		
		feelingListView = (ListView) findViewById(R.id.feelingList);
		feelingListView.setDivider(null);
		feelingListView.setOnItemClickListener(this);
		feelingListView.setOnCreateContextMenuListener(this);

		audioattachmentView = (ImageView) findViewById(R.id.audioattachmentview);
		audioattachmentView.setOnClickListener(this);

		videoattachmentView = (ImageView) findViewById(R.id.videoattachmentview);
		videoattachmentView.setOnClickListener(this);
		
		// Every run of initUI requires the password again before the list loads.
		flagRequiredPassword = true;
		
		defaultFeelingDatas = getResources().getStringArray(R.array.default_feelings);
		
		/*非常情感记录模式处理*/
		if (SettingUtil.avEnabled(this)) {
			// When the activity is launched with one of these actions and recording is enabled,
			// recording starts at once. The result comes back through onActivityResult with the
			// matching request code.
			String action = getIntent().getAction();
			if ("voicerecord".equals(action)) {
				AttachmentUtil.recordSound(this, REQ_RECORD_AUDIO);

			} else if ("videorecord".equals(action)) {
				AttachmentUtil.recordVideo(this, REQ_RECORD_VIDEO);

			}
		}

		mPaintView = (PaintView) findViewById(R.id.paintview);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		// This is the same color as the first palette option in onCheckedChanged.
		mPaint.setColor(0xFF34B2FA);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(12);

		mPaintView.setMainPaint(mPaint);
		// The paint view is bound to the text field, and submitFeeling later pulls handwritten
		// image spans out of that field's text.
		mPaintView.bindEditText(recordInput);

		mHandInputArea = findViewById(R.id.handInputArea);
		hideHandInputArea = (ImageButton)findViewById(R.id.hideHandInput);
		hideHandInputArea.setOnClickListener(this);
		
		paintColorGroup = (RadioGroup)findViewById(R.id.paintColorGroup);
		paintColorGroup.setOnCheckedChangeListener(this);
		
		// The recognizer listener is given the text field. showVoiceInput only configures and
		// shows the dialog.
		recoListener = new T268RecognizerDialogListener(recordInput);		
		iatDialog = new RecognizerDialog(this,"appid=YOUR_APP_ID");
		iatDialog.setListener(recoListener);
	}

	@Override
	protected void fillData() {
		// With a password set and not yet verified, loading waits for the password dialog. Its OK
		// button posts MSG_LOAD_DATA on success and MSG_EXIT on failure.
		if (SettingUtil.passwordEnabled(this) && flagRequiredPassword) {
			showDialog(DLG_INPUT_PASSWORD);
		} else {
			eventHandler.sendEmptyMessage(MSG_LOAD_DATA);
		}
	}

	private void loadData() {
		// The cursor of an earlier load is closed, as its adapter is replaced here.
		if (feelingCursor != null) {
			feelingCursor.close();
		}
		queryAll();
		feelingAdapter = new FeelingAdapter(this, feelingCursor);
		feelingListView.setAdapter(feelingAdapter);
		// The face image is refreshed from the rating's current progress so it matches after every
		// reload.
		ratingTitle.setImageResource(ResUtil.getFeelingImgByValue(valueInput.getProgress()));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_CHART, 0, R.string.menu_chart);
		menu.add(0, MENU_ARTICLES, 0, R.string.menu_articles);
		menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings);
		menu.add(0, MENU_RECOVERY, 0, R.string.menu_recovery);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The background is applied again on every resume, not only when the activity is created.
		View root = findViewById(R.id.container);		
		setBackground(root);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CHART:
			startChartActivity();
			break;
		case MENU_ARTICLES:
			startArticlesActivity();
			break;
		case MENU_SETTINGS:
			startSettingsActivity();
			break;
		case MENU_RECOVERY:
			showDialog(DLG_RECOVERY);
			break;
		}

		// Every item is reported as handled, after the base class has also seen it.
		super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, CTX_MENU_VIEW, 0, R.string.item_view);
		menu.add(0, CTX_MENU_EDIT, 0, R.string.item_edit);
		menu.add(0, CTX_MENU_DEL, 0, R.string.item_del);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The position refers to the adapter's current cursor, which may be a search result. A row
		// whose id is -1 is ignored, and the menu event is left unhandled.
		ContextMenu.ContextMenuInfo info = item.getMenuInfo();
		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) info;
		int position = adapterContextMenuInfo.position;

		int _id = (int) feelingAdapter.getItemId(position);
		if (_id == -1) {
			return false;
		}

		switch (item.getItemId()) {
		case CTX_MENU_VIEW:
			// The detail screen gets the record's position among all records under "item_id",
			// while the edit screen gets the row _id under the same key.
			startDetailActivity(position);
			break;
		case CTX_MENU_EDIT:
			startEditActivity(_id);
			break;
		case CTX_MENU_DEL:
			deleteRecord(_id);
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			// The list is queried again after the insert, so any active search filter is dropped
			// and all records show again.
			submitFeeling();
			updateList();
			break;
		case R.id.audioattachmentview:
			// Tapping an attachment indicator discards that attachment before it is submitted.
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
			//录音
			if (!SettingUtil.avEnabled(this)) {
				// Recording is disabled in settings, so the tap opens Settings instead of
				// recording.
				Intent settingsIntent = new Intent(this, Settings.class);
				startActivity(settingsIntent);
			} else {
				AttachmentUtil.recordSound(this, REQ_RECORD_AUDIO);
			}
			break;
		case R.id.videoInput:
			//录像
			if (!SettingUtil.avEnabled(this)) {
				Intent settingsIntent = new Intent(this, Settings.class);
				startActivity(settingsIntent);
			} else {
				AttachmentUtil.recordVideo(this, REQ_RECORD_VIDEO);
			}
			break;
		case R.id.handInput:
			//手写
			feelingListView.setVisibility(View.GONE);
			// Hand input and the list share the same space, and only one of them is visible at a
			// time. hideHandInput or a submit switches back to the list.
			mHandInputArea.setVisibility(View.VISIBLE);
			break;
		case R.id.voiceTextInput:
			//语音文字输入
			showVoiceInput();
			break;
		case R.id.search:
			showDialog(DLG_SEARCH);
			break;
		case R.id.hideHandInput:
			mHandInputArea.setVisibility(View.GONE);
			feelingListView.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void queryAll() {
		// Fetches all records, newest first. startDetailActivity relies on the same ordering to
		// find a row's position.
		feelingCursor = getContentResolver().query(FeelingProvider.CONTENT_URI,
				null, null, null, "date_added DESC");
	}

	private void submitFeeling() {
		// The typed text is stored as is. The default-text substitution further down only changes
		// what is posted.
		String data = recordInput.getText().toString();

		//insert into database
		ContentValues values = new ContentValues();
		values.put("value",
				valueInput.getProgress());
		values.put("date_added", System
				.currentTimeMillis());
		values.put("_data", data);

		// The returned record URI is the parent for attachment rows and supplies the id for
		// handwriting rows.
		Uri uri = this.getContentResolver().insert(
				FeelingProvider.CONTENT_URI, values);

		//insert attached data to the new record
		if (mAudioUri != null) {
			ContentValues dataValues = new ContentValues();
			dataValues.put("type", FeelingDatabaseHelper.TYPE_AUDIO);
			dataValues.put("_data",
					mAudioUri.toString());
			// Attachments are stored as child rows under "<record uri>/data". Both types may be
			// present for one record.
			this.getContentResolver().insert(Uri.withAppendedPath(uri, "data"),
					dataValues);
		}
		
		if (mVideoUri != null) {
			ContentValues dataValues = new ContentValues();
			dataValues.put("type", FeelingDatabaseHelper.TYPE_VIDEO);
			dataValues.put("_data",
					mVideoUri.toString());
			this.getContentResolver().insert(Uri.withAppendedPath(uri, "data"),
					dataValues);
		}
		
		// Each handwritten image span in the text is saved as PNG bytes in its own row, keyed by
		// record_id, the id parsed from the new record's URI. PNG is lossless, so the quality
		// argument of 100 has no effect. A failure on one span is printed and the loop continues
		// with the next span.
		ImageSpan[] spans = PaintView.getHandSpans(recordInput.getText());
		if (spans != null && spans.length > 0) {
			int dataId = (int) ContentUris.parseId(uri);
			for (ImageSpan sp : spans) {
				Bitmap b = ((BitmapDrawable) sp.getDrawable()).getBitmap();
				
				ByteArrayOutputStream stream = null;
				
				try {
					stream = new ByteArrayOutputStream();
					b.compress(Bitmap.CompressFormat.PNG, 100, stream);
					byte[] bytes = stream.toByteArray();
				
					ContentValues handWrite = new ContentValues();
					handWrite.put("record_id", dataId);
					handWrite.put("hand_word", bytes);
					this.getContentResolver().insert(
							FeelingProvider.HAND_WRITE_URI, handWrite);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (stream != null) {
							stream.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Submitting closes the hand input area and shows the list again.
		mHandInputArea.setVisibility(View.GONE);
		feelingListView.setVisibility(View.VISIBLE);

		//auto post
		if (TextUtils.isEmpty(data) && valueInput.getProgress() > 0) {
			// The rating progress is used as a 1-based index into the default texts. Progress 3
			// picks entry 2. Zero stars has no default text, and the empty text is posted.
			data = defaultFeelingDatas[valueInput.getProgress()-1];
		}
		// The post service receives the text, which may have been replaced by a default one. An
		// empty text with zero stars is still sent.
		Intent service = new Intent(this, PostService.class);
		service.putExtra(PostService.KEY_DATA, data);
		startService(service);

		//reset form
		recordInput.setText("");
		audioattachmentView.setImageDrawable(null);
		videoattachmentView.setImageDrawable(null);
		
		audioattachmentView.setVisibility(View.GONE);
		videoattachmentView.setVisibility(View.GONE);
		
		mAudioUri = null;
		mVideoUri = null;
		
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(recordInput.getWindowToken(), 0);
	}
	
	private void deleteRecord(final int itemId) {

		// Deletion waits for confirmation. The record row is deleted by _id first, then its
		// attachment rows under the record's data path, and then the list and widgets are
		// refreshed.
		new AlertDialog.Builder(this).setMessage(R.string.item_del_confirm)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								getContentResolver().delete(
										FeelingProvider.CONTENT_URI,
										"_id = " + itemId, null);
								Uri itemUri = ContentUris.withAppendedId(
										FeelingProvider.CONTENT_URI, itemId);
								Uri dataUri = Uri.withAppendedPath(itemUri,
										"data");
								getContentResolver().delete(dataUri, null, null);
								updateList();
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void updateList() {
		queryAll();
		// The new query replaces any search result with all records. WidgetUpdateService is then
		// started after each submit or delete.
		feelingAdapter.changeCursor(feelingCursor);

		startWidgetUpdateService();
	}

	private void startDetailActivity(int position) {
		// The detail pages through all records, so a row of a search result is passed as its
		// position among them, found in the same query the detail makes.
		long id = feelingAdapter.getItemId(position);
		// The loop stops on the row whose _id matches, or past the end. For example, if the first
		// row of a search result is the third newest record overall, the cursor stops at position
		// 2 and 2 is passed.
		Cursor all = getContentResolver().query(FeelingProvider.CONTENT_URI,
				new String[] { "_id" }, null, null, "date_added DESC");
		while (all.moveToNext() && all.getLong(0) != id) {
		}
		Intent intent = new Intent(this, FeelingRecordItemDetail.class);
		intent.putExtra(FeelingRecordItemDetail.KEY_ITEM_POS, all.getPosition());
		all.close();
		startActivity(intent);
	}

	private void startEditActivity(int _id) {
		Intent intent = new Intent(this, RecordEditActivity.class);
		intent.putExtra(RecordEditActivity.KEY_ITEM_ID, _id);
		startActivity(intent);
	}

	private void startChartActivity() {
		Intent intent = new Intent(this, ChartsActivity.class);
		startActivity(intent);
	}

	private void startArticlesActivity() {
		Intent intent = new Intent(this, FeelingArticles.class);
		startActivity(intent);
	}

	private void startSettingsActivity() {
		Intent intent = new Intent(this, Settings.class);
		startActivity(intent);
	}

	private void startWidgetUpdateService() {
		Intent intent = new Intent(this, WidgetUpdateService.class);
		startService(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The managed-dialog mechanism calls this once per id. The returned dialog is kept and
		// shown again on later showDialog calls.
		Dialog dialog = null;
		switch (id) {
		case DLG_INPUT_PASSWORD:
			dialog = buildInputPasswordDialog();
			break;
		case DLG_RECOVERY:
			dialog = buildRecoveryDialog();
			break;
		case DLG_CONFIRM_EXIT:
			dialog = buildConfirmExitDialog();
			break;
		case DLG_SEARCH:
			dialog = buildSearchDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	private Dialog buildInputPasswordDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
        final View root = factory.inflate(R.layout.dlg_input_password, null);

		final EditText passwordInput = (EditText) root
				.findViewById(R.id.passwordInput);

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setView(root)
				.setTitle(R.string.inputpasswordHint)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// A wrong password finishes the activity. The field is cleared in
								// every case because the same dialog instance is shown again next
								// time.
								if (!SettingUtil.verifyPassword(FeelingRecord.this, passwordInput
										.getText().toString())) {
									Toast.makeText(
											FeelingRecord.this,
											R.string.error_password_confirm,
											Toast.LENGTH_LONG).show();
									eventHandler.sendEmptyMessage(MSG_EXIT);
								} else {
									flagRequiredPassword = false;
									eventHandler.sendEmptyMessage(MSG_LOAD_DATA);
								}

								passwordInput.setText("");
							}

						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Cancelling the password prompt, by button or by the back key,
								// also closes the activity.
								eventHandler.sendEmptyMessage(MSG_EXIT);
								passwordInput.setText("");
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						eventHandler.sendEmptyMessage(MSG_EXIT);
						passwordInput.setText("");
					}
				}).create();

		return dialog;
	}

	private Dialog buildRecoveryDialog() {
		// Item 0 restores the database and reloads the list at once, and item 1 calls saveDb.
		// Other indices do nothing.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.menu_recovery).setItems(
						R.array.recovery_items,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

								if (whichButton == 0) {
									SettingUtil.recoverDb(FeelingRecord.this);
									loadData();
								} else if (whichButton == 1) {
									SettingUtil.saveDb(FeelingRecord.this);
								}

							}
						})
				.setNegativeButton(android.R.string.cancel, null).create();
		return dialog;
	}

	private Dialog buildConfirmExitDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(
				R.string.confirmexit).setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// The back key reaches finish only through this confirmation, because
						// onKeyDown opens this dialog instead of leaving.
						finish();
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
		return dialog;
	}

	private Dialog buildSearchDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View root = factory.inflate(R.layout.dlg_search, null);
        
        // The date pickers are shown only while the checkbox is checked. The OK handler reads that
        // visibility to decide whether to filter by date.
        final CheckBox enableDateFilter = (CheckBox)root.findViewById(R.id.enable_date_filter);
        final View dateFilter = root.findViewById(R.id.date_filter);
        final DatePicker startDate = (DatePicker)root.findViewById(R.id.startDatePicker);
        final DatePicker endDate = (DatePicker)root.findViewById(R.id.endDatePicker);
        final EditText dataInput = (EditText)root.findViewById(R.id.condition_data_input);
        
        enableDateFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				dateFilter.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
        
        AlertDialog dialog = new AlertDialog.Builder(this)
        .setView(root)
        .setTitle(R.string.menu_search)
        .setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String dateCondition = "";
						if (dateFilter.getVisibility() == View.VISIBLE) {
							int startYear = startDate.getYear();
							int startMonth = startDate.getMonth();
							int startDay = startDate.getDayOfMonth();
							
							int endYear = endDate.getYear();
							int endMonth = endDate.getMonth();
							int endDay = endDate.getDayOfMonth();

							Calendar c = Calendar.getInstance();
							// The start is set to 00:00 and the end to 23:59 of the chosen days.
							// With both pickers on the same date, the start is still before the
							// end and passes the check below.
							c.set(startYear, startMonth, startDay, 0, 0);
							long startTimeMills = c.getTimeInMillis();

							c.set(endYear, endMonth, endDay, 23, 59);
							long endTimeMills = c.getTimeInMillis();

							if (startTimeMills >= endTimeMills) {
								Toast.makeText(
										FeelingRecord.this,
										R.string.error_searchstarttime_invalid,
										Toast.LENGTH_LONG).show();
								// Returning without dismiss keeps the dialog open for correction.
								// This works because DialogButtonHandler no longer closes the
								// dialog on a click.
								return;
							}

							dateCondition = "date_added >= " + startTimeMills
									+ " and date_added <= " + endTimeMills;
						}
						// The text condition uses a bound ? argument wrapped in % so it matches
						// anywhere in _data. For example, with the date filter on and the text
						// "rain", the selection is "date_added >= S and date_added <= E and _data
						// like ?" with the argument "%rain%".
						String[] selectionArgs = null;
						String conditionData = dataInput.getText().toString();
						if (!TextUtils.isEmpty(conditionData)) {
							selectionArgs = new String[] { "%" + conditionData + "%" };
							if (!TextUtils.isEmpty(dateCondition)) {
								conditionData = " and _data like ?";
							}else {
								conditionData = "_data like ?";
							}							
						}else {
							conditionData = "";
						}

						// The field holds the search result too, so a later load or onDestroy
						// closes it.
						feelingCursor = getContentResolver().query(
								FeelingProvider.CONTENT_URI,
								null,
								dateCondition
										+ conditionData,
								selectionArgs,
								"date_added DESC");

						// The search result replaces the list contents. updateList does not run
						// here, so the widgets are not refreshed.
						feelingAdapter.changeCursor(feelingCursor);
						
						// The inputs are cleared and the dialog dismissed explicitly, since the
						// dialog is reused and its buttons no longer dismiss it by themselves.
						enableDateFilter.setChecked(false);
						dataInput.setText("");
						dialog.dismiss();
					}

				})
		.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						enableDateFilter.setChecked(false);
						dataInput.setText("");
						dialog.dismiss();
					}
				})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing with the back key resets the inputs in the same way.
						enableDateFilter.setChecked(false);
						dataInput.setText("");
						dialog.dismiss();
					}
				}).create();
        
		// replace the dialog's button handler so a button click no longer dismisses it automatically
		try {
			// These field names belong to the platform AlertDialog internals. If they are absent,
			// the exception is printed and the dialog keeps the platform's default button
			// handling.
			Field alert = dialog.getClass().getDeclaredField("mAlert");
			alert.setAccessible(true);
			Object object = alert.get(dialog);
			Field handle = object.getClass().getDeclaredField("mHandler");
			handle.setAccessible(true);
			handle.set(object, new DialogButtonHandler(dialog));
		} catch (Exception e) {
			e.printStackTrace();
		}

        return dialog;       
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap opens the detail at the row's position among all records, the same as the context
		// menu's view item.
		startDetailActivity(position);
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		// The image follows getProgress, the same number that submitFeeling stores as value,
		// rather than the float rating argument.
		ratingTitle.setImageResource(ResUtil.getFeelingImgByValue(valueInput.getProgress()));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes whichever cursor the list load or the search produced last.
		if (feelingCursor != null) {
			feelingCursor.close();
		}

		mAudioUri = null;
		
		SettingUtil.recycleBackground();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than OK, such as a cancelled recording, leaves the attachments
		// unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQ_RECORD_AUDIO:
				// An audio result is accepted only if the provider reports an audio MIME type, and
				// a null type counts as a mismatch. Video results are attached without this check.
				String mimeType = getContentResolver().getType(data.getData());
				if (mimeType != null && mimeType.startsWith("audio")) {
					addAudio(data.getData());
				} else {
					Toast.makeText(this, R.string.error_not_audio, Toast.LENGTH_LONG).show();
				}
				break;
			case REQ_RECORD_VIDEO:
				addVideo(data.getData());
				break;
			}
		}
	}

	private void addAudio(Uri uri) {
		// Replaces any earlier audio attachment, so a submit carries at most one audio URI.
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation and is consumed. Every other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(DLG_CONFIRM_EXIT);
			
		}else {
			return super.onKeyDown(keyCode, event);
		}
		
		return true;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Changes the color on the Paint object that initUI handed to the paint view. Unknown ids
		// leave the color as it is.
		switch (checkedId) {
		case R.id.color1:
			mPaint.setColor(0xFF34B2FA);
			break;
		case R.id.color2:
			mPaint.setColor(0xFF9FE607);
			break;
		case R.id.color3:
			mPaint.setColor(0xFFF01977);
			break;
		case R.id.color4:
			mPaint.setColor(0xFFE1E917);
			break;
		case R.id.color5:
			mPaint.setColor(0xFFFF9A2E);
			break;
		}		
	}
	
	/**
	 * Replaces the dialog's internal button handler. It passes positive, negative and neutral
	 * clicks to the listener carried in msg.obj and does nothing else, so the dialog stays open
	 * unless the listener dismisses it.
	 */
	class DialogButtonHandler extends Handler {
		/**
		 * Held weakly so the handler does not keep the dialog alive. get() returns null once the
		 * dialog has been collected.
		 */
		private WeakReference<DialogInterface> dialog;

		public DialogButtonHandler(DialogInterface dialog) {
			this.dialog = new WeakReference<DialogInterface>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEGATIVE:
			case DialogInterface.BUTTON_NEUTRAL:
				((DialogInterface.OnClickListener) msg.obj).onClick(
						dialog.get(), msg.what);
				break;
			}
		}
	}
	
	/**
	 * Created in initUI with recoListener attached, and showVoiceInput reuses this one instance.
	 */
	private RecognizerDialog iatDialog;
	private T268RecognizerDialogListener recoListener;
	
	private void showVoiceInput() {
		// The engine and the 16 kHz sample rate are set again before each show.
		String engine = "sms";
		String engine_sub = null;
		String theme = null;
		iatDialog.setEngine(engine,engine_sub,theme);
		
		iatDialog.setSampleRate(SpeechConfig.RATE.rate16k);
		
		iatDialog.show();
	}
	
}
