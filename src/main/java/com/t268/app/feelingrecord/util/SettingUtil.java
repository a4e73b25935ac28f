/*
 * Gathers the app's shared static helpers. They read and write settings in two SharedPreferences
 * files, and they render text with inline images for handwriting markers and font keys from
 * FeelingProvider. They also keep an ongoing notification in line with its setting, cache one
 * background bitmap, and back up or restore data on external storage. A backup is either a
 * line-based text export or a raw copy of the database file. formatText needs the regex and key
 * cache from buildPattern, which it builds on first use. setBackground reads the bitmap that
 * changeBitmap and recycleBackground replace or clear.
 */
package com.t268.app.feelingrecord.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.t268.app.feelingrecord.FeelingRecord;
import com.t268.app.feelingrecord.R;
import com.t268.app.feelingrecord.provider.FeelingProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingUtil {
    /**
     * Decoded font images keyed by font row _id, filled lazily by formatText and never cleared
     * here.
     */
    public static final Map<Integer, Bitmap> fontImgCache = new HashMap<Integer, Bitmap>();
    /**
     * Maps each font_key string to its row _id; filled by buildPattern together with the pattern,
     * so every key the pattern can match has an entry.
     */
    public static final Map<String, Integer> resCache = new HashMap<String, Integer>();
    /**
     * Column positions within PROJECTION, read by buildPattern.
     */
    private static final int IDX_ID = 0;
    private static final int IDX_KEY = 1;
    private static final String[] PROJECTION = { "_id", "font_key", };
    /**
     * File for values the app writes itself: text colour, background uri, password, keys and the
     * font image counter.
     */
    private static final String SHARED_MYPREF = "mypref";
    private static final String KEY_FONT_IMG_SIZE = "imgfontsize";
    private static final String KEY_PASSWORD = "mypassword";
    private static final String KEYCODE = "keycode";
    private static final String KEYCODE_AD = "keycode_ad";
    private static final String FLAG_CYPTO = "Encrypt";
    /**
     * Holds the boolean toggles read by the *Enabled methods; the name follows Android's default
     * preferences file naming (package name plus "_preferences").
     */
    private static final String SHARED_SETTINGS_PREF = "com.t268.app.feelingrecord_preferences";
    private static final String KEY_SETTINGS_NOTIFICATION = "enableNotification";
    private static final String KEY_SETTINGS_PASSWORD_ENABLED = "enablePassword";
    private static final String KEY_SETTINGS_BACKGROUND_ENABLED = "enableBackground";
    private static final String KEY_SETTINGS_CYPTO_RECOVERY = "enableCyptoRecovery";
    private static final String KEY_SETTINGS_ENABLE_AV = "enableAV";
    private static final String KEY_SETTINGS_ENABLE_IMG_FONT = "enableImgFont";
    private static final String KEY_SETTINGS_ENABLE_DETAIL_ANIMATION = "enableDetailAnimation";
    private static final String KEY_BACKGROUND = "background";
    private static final String KEY_TEXT_COLOR_R = "text_color_r";
    private static final String KEY_TEXT_COLOR_G = "text_color_g";
    private static final String KEY_TEXT_COLOR_B = "text_color_b";
    private static final String SAVED_FILE = "bak";
    private static final String SAVED_DATA = "all.bak";
    /**
     * Computed once when the class loads; the text export, database copy and both restores all use
     * this folder.
     */
    private static final String SAVED_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/FeelingRecord/data/";
    /**
     * Separates the data, value and date fields of one exported line.
     */
    private static final String SPLITOR = "---";
    /**
     * Separates a record's text from each attachment, and the attachments from each other.
     */
    private static final String SPLITOR_DATA = "###";
    /**
     * Separates an attachment's type from its data.
     */
    private static final String SPLITOR_IN_DATA = "@@@";
    /**
     * Compiled by buildPattern and reused by every formatText call until buildPattern runs again.
     */
    private static Pattern pattern;
    /**
     * Shared by setBackground, changeBitmap and recycleBackground; null means no image is loaded.
     */
    private static Bitmap backgroundBitmap;

    /**
     * Builds one alternation regex from the handwriting marker and every font key, and records key
     * to id in resCache while it reads.
     */
    public static void buildPattern(final Context ctx) {
        final Cursor c = ctx.getContentResolver().query(FeelingProvider.FONT_URI, PROJECTION, null, null, null);
        final StringBuilder sb = new StringBuilder();
        sb.append("(--ptext--|");
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    final String key = c.getString(IDX_KEY);
                    // Quoting makes regex characters inside a key match literally; alternatives
                    // are tried left to right, so when one key is a prefix of another, cursor
                    // order decides which one matches.
                    sb.append(Pattern.quote(key));
                    sb.append('|');
                    resCache.put(key, c.getInt(IDX_ID));
                } while (c.moveToNext());
            }

            c.close();
            c.deactivate();
        }
        // Swaps the trailing '|' for ')'. For keys a and b, "(--ptext--|\Qa\E|\Qb\E|" becomes
        // "...|\Qb\E)". With no rows or a null cursor, the result is "(--ptext--)".
        sb.replace(sb.length() - 1, sb.length(), ")");

        pattern = Pattern.compile(sb.toString());
    }

    /**
     * Markers take bitmaps from list in order. For "x--ptext--y--ptext--" with one bitmap, the
     * first marker becomes that image and the second stays as text.
     */
    public static void formatText(final Context ctx, TextView content, String ctext, final List<Bitmap> list) {
        final SpannableStringBuilder sb = new SpannableStringBuilder(ctext);
        Matcher matcher;
        int imgIndex = -1;
        // Built only once; font rows added later are not matched until buildPattern is called
        // again.
        if (pattern == null) {
            buildPattern(ctx);
        }
        matcher = pattern.matcher(ctext);

        while (matcher.find()) {
            Bitmap b = null;
            String key = matcher.group();

            if ("--ptext--".equals(key)) {
                // A marker beyond the stored handwriting stays plain text.
                b = ++imgIndex < list.size() ? list.get(imgIndex) : null;
            } else if (imgFontEnabled(ctx)) {
                // Font keys get images only while the enableImgFont toggle is on; otherwise they
                // stay plain text.
                int id = resCache.get(matcher.group());
                b = fontImgCache.get(id);
                // On a cache miss, loads the blob for that single font row and decodes it, so
                // later matches of the same key skip the query.
                if (b == null) {
                    Uri qu = ContentUris.withAppendedId(FeelingProvider.FONT_URI, id);
                    Cursor c = ctx.getContentResolver().query(qu, new String[] { "font_img" }, null, null, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            byte[] imgBytes = c.getBlob(0);
                            b = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                            // A failed decode stores null, and get() returns null on the next
                            // match too, so that key is queried again.
                            fontImgCache.put(id, b);
                        }

                        c.close();
                        c.deactivate();
                    }
                }
            }

            // The span covers exactly the matched characters, replacing the key or marker text
            // with the image on screen.
            if (b != null) {
                sb.setSpan(new ImageSpan(b), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        content.setText(sb);
    }

    /**
     * Defaults to true when never set, unlike the other toggles, which default to false.
     */
    public static boolean notificationEnabled(final Context ctx) {
        return ctx.getSharedPreferences(SHARED_SETTINGS_PREF, Context.MODE_PRIVATE).getBoolean(
                KEY_SETTINGS_NOTIFICATION, true);
    }

    public static boolean imgFontEnabled(final Context ctx) {
        return ctx.getSharedPreferences(SHARED_SETTINGS_PREF, Context.MODE_PRIVATE).getBoolean(
                KEY_SETTINGS_ENABLE_IMG_FONT, false);
    }

    /**
     * Posts or removes the app's ongoing notification, depending on the current toggle.
     */
    public static void updateNotification(final Context context) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationEnabled(context)) {
            final Intent intent = new Intent(context, FeelingRecord.class);
            // Tapping brings an existing FeelingRecord instance to the top instead of stacking a
            // new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            final Notification n = new Notification.Builder(context).setSmallIcon(R.drawable.icon)
                    .setWhen(System.currentTimeMillis()).setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.message_in_notification_bar))
                    .setContentIntent(contentIntent).build();
            // Set after build(), so these values replace whatever defaults and flags the builder
            // produced.
            n.defaults = Notification.DEFAULT_LIGHTS;
            // An ongoing notification is not removed by the user's clear-all action; only the
            // cancel branch removes it.
            n.flags = Notification.FLAG_ONGOING_EVENT;

            // R.string.app_name serves as the notification id, so notify replaces the earlier
            // notification and cancel removes that same one.
            nm.notify(R.string.app_name, n);
        } else {
            nm.cancel(R.string.app_name);
        }
    }

    /**
     * Decodes the saved image only when nothing is cached; a newly saved uri takes effect after
     * changeBitmap or recycleBackground.
     */
    public static void setBackground(Context context, View view) {
        if (backgroundBitmap == null) {
            Uri pickedImage = SettingUtil.readBackground(context);
            if (pickedImage != null) {
                InputStream is = null;
                try {
                    is = context.getContentResolver().openInputStream(pickedImage);
                    backgroundBitmap = BitmapFactory.decodeStream(is);
                } catch (Exception e) {
                    // Open or decode failures are only logged; the field stays null and the
                    // default background is used below.
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Falls back to main_bg when there is no saved uri, when loading failed or when the toggle
        // is off; the bitmap stays cached even while the toggle is off.
        if (backgroundBitmap != null && backgroundEnabled(context)) {
            view.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
        } else {
            view.setBackgroundResource(R.drawable.main_bg);
        }
    }

    public static void recycleBackground() {
        if (backgroundBitmap != null) {
            // Nulling after recycle() makes setBackground reload instead of drawing a recycled
            // bitmap.
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
    }

    /**
     * Drops the cached image and eagerly decodes the currently saved uri; with no uri or a failed
     * load, the field stays null.
     */
    public static void changeBitmap(final Context context) {
        SettingUtil.recycleBackground();
        Uri pickedImage = SettingUtil.readBackground(context);
        if (pickedImage != null) {
            InputStream is = null;
            try {
                is = context.getContentResolver().openInputStream(pickedImage);
                backgroundBitmap = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void saveTextColor(final Context context, int r, int g, int b) {
        SharedPreferences sharedPref = context
                .getSharedPreferences(SHARED_MYPREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(KEY_TEXT_COLOR_R, r);
        editor.putInt(KEY_TEXT_COLOR_G, g);
        editor.putInt(KEY_TEXT_COLOR_B, b);
        // commit() writes synchronously and returns whether the write succeeded; that result is
        // ignored.
        editor.commit();
    }

    public static int[] readTextColor(final Context context) {
        SharedPreferences sharedPref = context
                .getSharedPreferences(SHARED_MYPREF, Context.MODE_PRIVATE);
        // Each channel defaults to 0xFF (255), so with nothing saved the result is {255, 255,
        // 255}.
        int r = sharedPref.getInt(KEY_TEXT_COLOR_R, 0xFF);
        int g = sharedPref.getInt(KEY_TEXT_COLOR_G, 0xFF);
        int b = sharedPref.getInt(KEY_TEXT_COLOR_B, 0xFF);
        return new int[] { r, g, b };
    }

    public static void saveBackground(final Context context, final Uri uri) {
        SharedPreferences sharedPref = context
                .getSharedPreferences(SHARED_MYPREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stored as text and parsed back by readBackground; uri must not be null.
        editor.putString(KEY_BACKGROUND, uri.toString());
        editor.commit();
    }

    public static Uri readBackground(final Context context) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_MYPREF, Context.MODE_PRIVATE);
        String str = pref.getString(KEY_BACKGROUND, null);
        Uri uri = null;
        // A missing or empty value yields null, which setBackground and changeBitmap treat as no
        // image chosen.
        if (!TextUtils.isEmpty(str)) {
            uri = Uri.parse(str);
        }

        return uri;
    }

    public static void savePassword(final Context context, final String password) {
        final SharedPreferences pref = context.getSharedPreferences(SHARED_MYPREF, Context.MODE_PRIVATE);
        // The password is stored as given; verifyPassword compares it by exact string equality.
        pref.edit().putString(KEY_PASSWORD, password).commit();
    }

    public static boolean verifyPassword(final Context context, final String password) {
        final SharedPreferences sharedPref = context.getSharedPreferences(SHARED_MYPREF, Context.MODE_PRIVATE);
        // A missing password reads as "", so verifyPassword(ctx, "") is true when none was saved;
        // a null argument always gives false.
        String str = sharedPref.getString(KEY_PASSWORD, "");
        return str.equals(password);
    }

    public static boolean passwordEnabled(final Context ctx) {
        // A password counts as enabled only when the toggle is on and a non-empty password has
        // been saved.
        boolean passwordNull = verifyPassword(ctx, "");

        return ctx.getSharedPreferences(SHARED_SETTINGS_PREF, Context.MODE_PRIVATE).getBoolean(
                KEY_SETTINGS_PASSWORD_ENABLED, false)
                && !passwordNull;

    }

    public static boolean backgroundEnabled(final Context ctx) {
        return ctx.getSharedPreferences(SHARED_SETTINGS_PREF, Context.MODE_PRIVATE).getBoolean(
                KEY_SETTINGS_BACKGROUND_ENABLED, false);
    }

    public static boolean cyptoRecoveryEnabled(final Context ctx) {
        return ctx.getSharedPreferences(SHARED_SETTINGS_PREF, Context.MODE_PRIVATE).getBoolean(
                KEY_SETTINGS_CYPTO_RECOVERY, false);
    }

    public static boolean avEnabled(final Context ctx) {
        return ctx.getSharedPreferences(SHARED_SETTINGS_PREF, Context.MODE_PRIVATE).getBoolean(KEY_SETTINGS_ENABLE_AV,
                false);
    }

    public static boolean detailAnimationEnabled(final Context ctx) {
        return ctx.getSharedPreferences(SHARED_SETTINGS_PREF, Context.MODE_PRIVATE).getBoolean(
                KEY_SETTINGS_ENABLE_DETAIL_ANIMATION, false);
    }

    /**
     * Restores records from the text export one line at a time, inserting each record and then its
     * attachments. It stops at the first malformed line, and rows from earlier lines stay
     * inserted.
     */
    public static void loadFromSDCard(final Context ctx) {
        if (!checkSDCard(ctx)) {
            return;
        }

        String key;
        File target = new File(SAVED_PATH + SAVED_FILE);

        if (!target.exists()) {
            Toast.makeText(ctx, R.string.error_nobakdata, Toast.LENGTH_LONG).show();
            return;
        }

        BufferedReader reader = null;
        String line;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(target), "UTF8"));
            key = ctx.getResources().getString(R.string.seed);

            while ((line = reader.readLine()) != null) {

                // Lines written with encryption on carry this prefix; stripping it and decrypting
                // with the seed string gives the plain line format.
                if (line.startsWith(FLAG_CYPTO)) {
                    line = line.replaceFirst(FLAG_CYPTO, "");
                    line = KeyCrypto.decrypt(key, line);
                }

                // A valid line is "data---value---date". Exporting encodes every '-', so the
                // separator appears only between fields.
                final String[] values = line.split(SPLITOR);

                if (values.length != 3) {
                    Toast.makeText(ctx, R.string.error_dataformat, Toast.LENGTH_LONG).show();
                    return;
                }

                final String tempData = values[0];
                final String tempValue = URLDecoder.decode(values[1]);
                final String[] tempStrs;

                // The value and date must be digit strings before they are parsed as Integer and
                // Long below.
                if (!TextUtils.isDigitsOnly(tempValue)) {
                    Toast.makeText(ctx, R.string.error_dataformat, Toast.LENGTH_LONG).show();
                    return;
                }

                final String tempDate = URLDecoder.decode(values[2]);

                if (!TextUtils.isDigitsOnly(tempDate)) {
                    Toast.makeText(ctx, R.string.error_dataformat, Toast.LENGTH_LONG).show();
                    return;
                }

                // Part 0 is the record's encoded text; each later part is one attachment in
                // "type@@@data" form.
                tempStrs = tempData.split(SPLITOR_DATA);
                final ContentValues cv = new ContentValues();
                cv.put("_data", URLDecoder.decode(tempStrs[0]));
                cv.put("value", Integer.valueOf(tempValue));
                cv.put("date_added", Long.valueOf(tempDate));

                Uri recordUri = ctx.getContentResolver().insert(FeelingProvider.CONTENT_URI, cv);
                // The record uri from insert plus "/data" addresses that record's attachment rows,
                // the same path saveToSDCard queries.
                Uri dataUri = Uri.withAppendedPath(recordUri, "data");

                if (tempStrs.length > 1) {
                    String[] temps;

                    for (int i = 1; i < tempStrs.length; i++) {
                        temps = tempStrs[i].split(SPLITOR_IN_DATA);

                        // Each attachment must split into exactly a type and a data field.
                        if (temps.length != 2) {
                            Toast.makeText(ctx, R.string.error_dataformat, Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (!TextUtils.isDigitsOnly(URLDecoder.decode(temps[0]))) {
                            Toast.makeText(ctx, R.string.error_dataformat, Toast.LENGTH_LONG).show();
                            return;
                        }

                        final ContentValues dataCv = new ContentValues();
                        dataCv.put("type", Integer.valueOf(URLDecoder.decode(temps[0])));
                        dataCv.put("_data", URLDecoder.decode(temps[1]));
                        ctx.getContentResolver().insert(dataUri, dataCv);
                    }
                }
            }

            // Shown only when every line was read and inserted without error.
            Toast.makeText(ctx, R.string.msg_import_success, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ctx, R.string.error_dataformat, Toast.LENGTH_LONG).show();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes every record, newest first, as one line in the format loadFromSDCard reads,
     * overwriting any earlier bak file.
     */
    public static void saveToSDCard(final Context ctx) {
        if (!checkSDCard(ctx)) {
            return;
        }

        final File dir = new File(SAVED_PATH);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Toast.makeText(ctx, R.string.error_datacreated, Toast.LENGTH_LONG).show();
                return;
            }
        }

        final Cursor c = ctx.getContentResolver().query(FeelingProvider.CONTENT_URI,
                new String[] { "_id", "_data", "value", "date_added" }, null, null, "date_added DESC");

        // Only a null cursor shows the no-data toast; an empty cursor writes no file and shows
        // nothing.
        if (c != null) {
            if (c.moveToFirst()) {
                final File target = new File(SAVED_PATH + SAVED_FILE);
                BufferedWriter writer = null;
                try {
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(target), "UTF8"));
                    long id;
                    Uri uri;
                    Cursor dataCursor;
                    int type;
                    String data;
                    String tmpkey = ctx.getResources().getString(R.string.seed);

                    do {
                        StringBuilder sb;
                        // '-' is encoded too, so no text or address runs into the "---" separator.
                        String datas = URLEncoder.encode(c.getString(1)).replace("-", "%2D");
                        String value = URLEncoder.encode(String.valueOf(c.getInt(2)));
                        String date = URLEncoder.encode(String.valueOf(c.getLong(3)));
                        // Only used to build the record's attachment uri below.
                        id = c.getInt(0);

                        uri = ContentUris.withAppendedId(FeelingProvider.CONTENT_URI, id);
                        uri = Uri.withAppendedPath(uri, "data");

                        // Columns are read by position (1 = type, 2 = data), so this depends on
                        // the provider's column order for attachment rows.
                        dataCursor = ctx.getContentResolver().query(uri, null, null, null, null);
                        if (dataCursor != null) {
                            if (dataCursor.moveToFirst()) {
                                do {
                                    type = dataCursor.getInt(1);
                                    data = dataCursor.getString(2);
                                    // Each attachment adds "###type@@@data". A record with text
                                    // "hi", value 3, date 12345 and one attachment of type 1 with
                                    // data "/x" becomes "hi###1@@@%2Fx---3---12345".
                                    datas += SPLITOR_DATA + URLEncoder.encode(String.valueOf(type)) + SPLITOR_IN_DATA
                                            + URLEncoder.encode(data).replace("-", "%2D");
                                } while (dataCursor.moveToNext());
                            }

                            dataCursor.close();
                            dataCursor.deactivate();
                        }

                        sb = new StringBuilder(datas);
                        sb.append(SPLITOR).append(value).append(SPLITOR).append(date);

                        data = sb.toString();
                        // The toggle is read for each record, and encrypted lines get the prefix
                        // that loadFromSDCard checks.
                        if (cyptoRecoveryEnabled(ctx)) {
                            data = FLAG_CYPTO + KeyCrypto.encrypt(tmpkey, sb.toString());
                        }

                        // One record per line, which loadFromSDCard's readLine loop depends on.
                        writer.write(data + "\n");
                    } while (c.moveToNext());

                    Toast.makeText(ctx, ctx.getString(R.string.msg_export_success) + SAVED_PATH + SAVED_FILE,
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            c.close();
            c.deactivate();
        } else {
            Toast.makeText(ctx, R.string.error_nodatabak, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks whether the SD card is mounted and shows an error toast if not.
     */
    private static boolean checkSDCard(final Context ctx) {
        // True only in the fully mounted, writable state; read-only and absent media both fail.
        boolean r = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());

        if (!r) {
            Toast.makeText(ctx, R.string.error_sdcard, Toast.LENGTH_LONG).show();
        }

        return r;
    }

    /**
     * Stores the device-derived key, which hasKey later compares with a freshly generated one.
     */
    public static void storeKey(final Context ctx) {
        final SharedPreferences spf = ctx.getSharedPreferences(SHARED_MYPREF, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = spf.edit();
        edit.putString(KEYCODE, generateKey(ctx));
        edit.commit();
    }

    /**
     * Same as storeKey, but uses the ad seed and its own preference key, checked by hasKeyForAD.
     */
    public static void storeKeyForAD(final Context ctx) {
        final SharedPreferences spf = ctx.getSharedPreferences(SHARED_MYPREF, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = spf.edit();
        edit.putString(KEYCODE_AD, generateKeyForAD(ctx));
        edit.commit();
    }

    /**
     * Returns the provider's uri for the new account row.
     */
    public static Uri addAccount(final Context ctx, final String username, final String password, final int type) {
        final ContentValues cv = new ContentValues();
        cv.put("type", type);
        cv.put("username", username);
        cv.put("userpassword", password);
        return ctx.getContentResolver().insert(FeelingProvider.ACCOUNT_URI, cv);
    }

    public static int deleteAccount(final Context ctx, final int id) {
        // Returns the number of rows the provider reports as deleted for that id.
        return ctx.getContentResolver().delete(ContentUris.withAppendedId(FeelingProvider.ACCOUNT_URI, id), null, null);
    }

    public static int updateAccount(final Context ctx, final int id, final String username, final String password,
            final int type) {
        final ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("type", type);
        cv.put("username", username);
        cv.put("userpassword", password);
        // The id appears both in the uri and in the values; returns the number of rows updated.
        return ctx.getContentResolver().update(ContentUris.withAppendedId(FeelingProvider.ACCOUNT_URI, id), cv, null, null);
    }

    /**
     * forEnable limits the result to rows with enabled = 1; the caller owns the returned cursor
     * and must close it.
     */
    public static Cursor queryAccount(final Context ctx, final boolean forEnable) {
        final Cursor c;

        if (forEnable) {
            c = ctx.getContentResolver().query(FeelingProvider.ACCOUNT_URI, null, "enabled = 1",
                    null, null);
        } else {
            c = ctx.getContentResolver().query(FeelingProvider.ACCOUNT_URI, null, null, null, null);
        }

        return c;
    }

    private static String readKey(final Context ctx) {
        final SharedPreferences spf = ctx.getSharedPreferences(SHARED_MYPREF, Context.MODE_PRIVATE);
        return spf.getString(KEYCODE, "");
    }

    private static String readKeyForAD(final Context ctx) {
        final SharedPreferences spf = ctx.getSharedPreferences(SHARED_MYPREF, Context.MODE_PRIVATE);
        return spf.getString(KEYCODE_AD, "");
    }

    /**
     * Without ads (hasAD false) this is always true; otherwise the stored key must be non-empty
     * and equal a key regenerated on this device.
     */
    public static boolean hasKey(final Context ctx) {
        final boolean hasAD = ctx.getResources().getBoolean(R.bool.hasAD);
        boolean result = false;

        if (hasAD) {
            final String key = readKey(ctx);
            result = !TextUtils.isEmpty(key);
            if (result) {
                result = key.equals(generateKey(ctx));
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Same check as hasKey, against the ad key and adseed.
     */
    public static boolean hasKeyForAD(final Context ctx) {
        final boolean hasAD = ctx.getResources().getBoolean(R.bool.hasAD);
        boolean result = false;

        if (hasAD) {
            final String key = readKeyForAD(ctx);
            result = !TextUtils.isEmpty(key);
            if (result) {
                result = key.equals(generateKeyForAD(ctx));
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Combines the seed resource and the device id through KeyCrypto.encrypt; on an exception it
     * logs and returns "".
     */
    private static String generateKey(final Context ctx) {
        final String clearText = ctx.getResources().getString(R.string.seed);
        final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        final String deviceId = tm.getDeviceId();
        String key = "";

        try {
            key = KeyCrypto.encrypt(clearText, deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return key;
    }

    /**
     * Same as generateKey, with the adseed resource in place of seed.
     */
    private static String generateKeyForAD(final Context ctx) {
        final String clearText = ctx.getResources().getString(R.string.adseed);
        final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        final String deviceId = tm.getDeviceId();
        String key = "";

        try {
            key = KeyCrypto.encrypt(clearText, deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return key;
    }

    /**
     * Reads the counter, adds one and stores it encrypted. On failure it undoes the increment, so
     * the returned value matches what is stored: a stored 4 returns 5, a failed write returns 4.
     */
    public static int increaseFontImgSize(final Context ctx) {
        int size = getFontImgSize(ctx);
        size++;

        final String seed = ctx.getResources().getString(R.string.seed);
        try {
            final String encrypted = KeyCrypto.encrypt(seed, String.valueOf(size));
            final SharedPreferences spf = ctx.getSharedPreferences(SHARED_MYPREF, Context.MODE_PRIVATE);
            spf.edit().putString(KEY_FONT_IMG_SIZE, encrypted).commit();
        } catch (Exception e) {
            size--;
            e.printStackTrace();
        }

        return size;
    }

    /**
     * A missing value, or one that fails to decrypt or parse, yields 0.
     */
    public static int getFontImgSize(final Context ctx) {
        int size = 0;

        final String seed = ctx.getResources().getString(R.string.seed);
        final String tempS = ctx.getSharedPreferences(SHARED_MYPREF, Context.MODE_PRIVATE).getString(KEY_FONT_IMG_SIZE,
                "");

        if (!TextUtils.isEmpty(tempS)) {
            try {
                size = Integer.valueOf(KeyCrypto.decrypt(seed, tempS));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return size;
    }

    /**
     * Copies the database file byte for byte to all.bak in the backup folder.
     */
    public static void saveDb(final Context context) {
        if (!checkSDCard(context)) {
            return;
        }

        final File oldDbFile = context.getDatabasePath("feeling.db");

        if (!oldDbFile.exists()) {
            Toast.makeText(context, R.string.error_nodatabak, Toast.LENGTH_LONG).show();
            return;
        } else {
            final File dir = new File(SAVED_PATH);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Toast.makeText(context, R.string.error_datacreated, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

        FileChannel source = null;
        FileChannel dest = null;
        try {
            source = new FileInputStream(oldDbFile).getChannel();
            final File newDbFile = new File(SAVED_PATH + SAVED_DATA);
            dest = new FileOutputStream(newDbFile).getChannel();

            // transferTo may move fewer bytes than requested, so the count is checked against the
            // size before reporting success.
            final long transfered = source.transferTo(0, source.size(), dest);
            if (transfered == source.size()) {
                Toast.makeText(context, context.getString(R.string.msg_export_success) + SAVED_PATH + SAVED_DATA,
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.error_dataformat, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (dest != null) {
                try {
                    dest.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Copies all.bak back over the app's database file; opening the FileOutputStream truncates the
     * existing file before any bytes arrive.
     */
    public static void recoverDb(final Context context) {
        if (!checkSDCard(context)) {
            return;
        }

        final File newDbFile = new File(SAVED_PATH + SAVED_DATA);

        // The backup must exist and be readable before the live database is opened for writing.
        if (!newDbFile.exists() || !newDbFile.canRead()) {
            Toast.makeText(context, R.string.error_nobakdata, Toast.LENGTH_LONG).show();
            return;
        }

        FileChannel source = null;
        FileChannel dest = null;
        try {
            source = new FileInputStream(newDbFile).getChannel();
            final File oldDbFile = context.getDatabasePath("feeling.db");
            dest = new FileOutputStream(oldDbFile).getChannel();

            final long transfered = source.transferTo(0, source.size(), dest);
            // Success is reported only when every byte of the backup was transferred.
            if (transfered == source.size()) {
                Toast.makeText(context, context.getString(R.string.msg_import_success), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.error_dataformat, Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (dest != null) {
                try {
                    dest.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
