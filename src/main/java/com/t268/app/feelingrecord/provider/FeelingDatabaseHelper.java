/*
 * Creates and versions the app's SQLite store: a feeling table, a feeling_data table keyed by the
 * feeling's id, account rows, font images and handwriting blobs. The provider builds this helper
 * and opens a writable database. That first open runs onCreate on a new file, or onUpgrade when
 * the stored version is lower. onUpgrade simply reruns onCreate, so every statement there must
 * tolerate tables and rows that already exist. initFontImg fills the font table with six scaled
 * PNG images taken from drawable resources.
 */
package com.t268.app.feelingrecord.provider;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.t268.app.feelingrecord.R;

import java.io.ByteArrayOutputStream;

public class FeelingDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes the next open call onUpgrade. That only creates missing tables and
	 * never alters the columns of existing ones.
	 */
	private static final int DATABASE_VERSION = 6;
	public static final String DATABASE_NAME = "feeling.db";
	
	public static final int ACCOUNT_TYPE_SINAWEIBO = 0;
	public static final int ACCOUNT_TYPE_QQWEIBO = 1;
	public static final int TYPE_AUDIO = 0;
	public static final int TYPE_VIDEO = 1;
	
	/**
	 * Kept so initFontImg can read drawable resources while the database is being created.
	 */
	private Context mContext;
	
	public interface Tables{
		public static final String FEELING = "feeling";
		public static final String FEELING_DATA = "feeling_data";
		public static final String FEELING_ACCOUNT = "feeling_accounts";
		public static final String FEELING_IMG_FONT = "feeling_font";
		public static final String FEELING_HAND_WRITE = "feeling_hands";
	}
	
	/**
	 * Column names of the feeling table. _id is its INTEGER PRIMARY KEY, so SQLite assigns it on
	 * insert when no value is given.
	 */
	public interface FeelingColumns{
		public static final String FEELING_ID = "_id";
		public static final String FEELING_DATA = "_data";
		public static final String FEELING_VALUE = "value";
		public static final String FEELING_DATE = "date_added";
	}
	
	/**
	 * In feeling_data, _id is not a primary key. It holds the owning feeling's id, so one feeling
	 * can have many data rows.
	 */
	public interface FeelingDataColumns{
		public static final String FEELING_ID = "_id";
		public static final String FEELING_DATA_TYPE = "type";
		public static final String FEELING_DATA = "_data";
	}
	
	public interface FeelingAccountColumns{
		public static final String ID = "_id";
		public static final String ACCOUNT_TYPE = "type";
		public static final String USERNAME = "username";
		public static final String PASSWORD = "userpassword";
		public static final String ENABLED = "enabled";
	}
	
	public interface FeelingImgFontColumns{
		public static final String ID = "_id";
		public static final String FONT_KEY = "font_key";
		public static final String FONT_IMG = "font_img";
	}
	
	/**
	 * record_id ties each handwriting blob to a feeling id. The provider deletes these rows
	 * together with a feeling's data rows.
	 */
	public interface FeelingHandsColumns{
		public static final String ID = "_id";
		public static final String RECORD_ID = "record_id";
		public static final String HAND_WORD = "hand_word";
	}
	
	/**
	 * A null cursor factory means SQLite's default cursors are used.
	 */
	public FeelingDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.FEELING
				+ "(" + FeelingColumns.FEELING_ID + " INTEGER PRIMARY KEY," + 
				FeelingColumns.FEELING_DATA + " TEXT," + 
		        FeelingColumns.FEELING_VALUE + " INTEGER," +
				FeelingColumns.FEELING_DATE + " LONG" + ");");
		
		// No primary key and no uniqueness here, so inserting the same feeling id twice stores two
		// rows.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.FEELING_DATA
				+ "(" + FeelingDataColumns.FEELING_ID + " INTEGER," + 
				FeelingDataColumns.FEELING_DATA_TYPE + " INTEGER," + 
				FeelingDataColumns.FEELING_DATA + " TEXT" + ");");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.FEELING_ACCOUNT
				+ "(" + FeelingAccountColumns.ID + " INTEGER PRIMARY KEY," + 
				FeelingAccountColumns.ACCOUNT_TYPE + " INTEGER," + 
				FeelingAccountColumns.USERNAME + " TEXT, " + 
				FeelingAccountColumns.PASSWORD + " TEXT, " +
                FeelingAccountColumns.ENABLED + " INTEGER default 0" + ");");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.FEELING_IMG_FONT
				+ "(" + FeelingImgFontColumns.ID + " INTEGER PRIMARY KEY," + 
				FeelingImgFontColumns.FONT_KEY + " TEXT not null," + 
				FeelingImgFontColumns.FONT_IMG + " BLOB" + ");");
		
		// Both columns are not null, so an insert lacking record_id or hand_word fails at the
		// database.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.FEELING_HAND_WRITE
				+ "(" + FeelingHandsColumns.ID + " INTEGER PRIMARY KEY," + 
				FeelingHandsColumns.RECORD_ID + " INTEGER not null," + 
				FeelingHandsColumns.HAND_WORD + " BLOB not null" + ");");
		
		//init font's png byte, only into an empty table, so an upgrade adds no second set
		if (DatabaseUtils.queryNumEntries(db, Tables.FEELING_IMG_FONT) == 0) {
			initFontImg(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		onCreate(db);
	}
	
	/**
	 * Decodes drawables a to f, shrinks each so its longer side is at most 40 pixels, and stores
	 * it as PNG bytes under its letter key. Images already within 40 pixels keep their size.
	 */
	private void initFontImg(SQLiteDatabase db){
		String[] fonts = {"a", "b", "c", "d", "e", "f"};
		int[] resImgs = {R.drawable.a, R.drawable.b, R.drawable.c, R.drawable.d, R.drawable.e, R.drawable.f};
		
		for(int i = 0; i < fonts.length; i++){
			Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resImgs[i]);
			int newWidth = bitmap.getWidth();
			int newHeight = bitmap.getHeight();
			//if width > height, keep width = 40,otherwise keep height = 40
			if (newWidth > newHeight) {
				if (newWidth > 40) {
					float ratio = 40 / (float) newWidth;
					newWidth = 40;
					newHeight = (int) (newHeight * ratio);
				}
			} else {
				if (newHeight > 40) {
					float ratio = 40 / (float) newHeight;
					newHeight = 40;
					newWidth = (int) (newWidth * ratio);
				}
			}
			// Passing false turns off bilinear filtering, so pixels are sampled without smoothing.
			Bitmap newbmp = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
			ByteArrayOutputStream baos = null;
			try{
				baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 has no effect on the output bytes.
				newbmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				
				byte[] datas = baos.toByteArray();
				
				// The bound byte array is stored as a BLOB. Binding the key as an argument keeps
				// it out of the SQL text.
				db.execSQL("insert into " + Tables.FEELING_IMG_FONT + "(" + FeelingImgFontColumns.FONT_KEY 
						+ ", " + FeelingImgFontColumns.FONT_IMG + ") values(?, ?)", new Object[]{
					fonts[i], datas
				});
				
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				try{
					baos.close();
				}catch(Exception ce){
					ce.printStackTrace();
				}
			}
		}
	}

}
