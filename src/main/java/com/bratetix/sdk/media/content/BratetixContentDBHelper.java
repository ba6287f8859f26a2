/*
 * Stores each content item's JSON description in an SQLite table keyed by mck and rebuilds
 * BratetixContent objects from it. insert saves a trimmed copy of a server response; get and list
 * parse stored rows back through setByJson; set rewrites download fields inside the stored JSON;
 * delete drops a row. Callers share one instance from getInstance, and the database file is opened
 * by the first read or write. list also creates a Widevine SDK object for each row only to log
 * that row's download state.
 */
package com.bratetix.sdk.media.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bratetix.sdk.media.util.Log;
import com.bratetix.sdk.media.util.Utils;
import com.pallycon.widevine.model.ContentData;
import com.pallycon.widevine.model.PallyConDrmConfigration;
import com.pallycon.widevine.sdk.PallyConWvSDK;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class BratetixContentDBHelper extends SQLiteOpenHelper {

    private final String TAG = BratetixContentDBHelper.class.getSimpleName();

    private static final String DB_NAME = "ext_manage.db";
    private static final int DB_VERSION = 1;
    private Context mContext;

    private final String TABLE_NAME = "contents";

    /**
     * Shared instance. Only the context passed on the first getInstance call is kept, and later
     * calls ignore their argument.
     */
    private static BratetixContentDBHelper mInstance = null;

    public static BratetixContentDBHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BratetixContentDBHelper(context);
        }
        return mInstance;
    }

    private BratetixContentDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    public void delete(String mck) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME, "mck=?", new String[] {mck});
    }

    /**
     * If no row exists for mck, content is left as it was.
     */
    public void get(String mck, BratetixContent content) {
        String infoJson = getJsonString(mck);
        if(infoJson != null)
            content.setByJson(infoJson);
    }

    /**
     * mck is the primary key, so at most one row matches. The method returns null when there is
     * none.
     */
    public String getJsonString(String mck) {
        String infoJson = null;
        String selection = "mck=?";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{"info_json"}, selection, new String[]{mck}, null, null, null);
        if(cursor.getCount() > 0) {
            cursor.moveToNext();
            infoJson = cursor.getString(0);
        }
        cursor.close();
        return infoJson;
    }

    public void insert(String mck, JSONObject rawJson) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        JSONObject jsonObject = null;
        try {
            // Parsing the string form gives a separate copy, so the removals below do not change
            // the caller's rawJson.
            jsonObject = new JSONObject(rawJson.toString());
            // If result, common or apis is missing, getJSONObject throws. The copy is then stored
            // with whatever removals were already done. Only a failure to parse at all leaves
            // jsonObject null and stores an empty object.
            jsonObject.getJSONObject("result").remove("version");
            jsonObject.getJSONObject("result").getJSONObject("common").getJSONObject("apis").remove("capture");
            jsonObject.getJSONObject("result").getJSONObject("common").remove("mobile");
            jsonObject.getJSONObject("result").remove("html5player");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(jsonObject == null) {
            jsonObject = new JSONObject();
        }
        values.put("mck", mck);
        values.put("info_json", jsonObject.toString());
        // SQLiteDatabase.insert returns -1 instead of throwing when the insert fails, so inserting
        // an mck that already exists leaves the old row in place.
        db.insert(TABLE_NAME, null, values);
    }

    public Vector<BratetixContent> list() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{"info_json"}, null, null, null, null, null);
        Vector<BratetixContent> bratetixContents = new Vector<BratetixContent>();
        // The loop is driven by the row count, with one moveToNext per row, so every stored row is
        // parsed once in cursor order.
        for(int i = 0, count = cursor.getCount(); i < count; i++)
        {
            cursor.moveToNext();
            BratetixContent bratetixContent = new BratetixContent();
            String jsonData = cursor.getString(0);
            Log.d(TAG, "list >>> " + jsonData);
            bratetixContent.setByJson(jsonData);
            bratetixContents.add(bratetixContent);

            // Built from the same content fields as PallyconDownloader.init, with the download
            // path taken from Utils.getNoBratetixDownloadPath.
            ContentData contentData = new ContentData(bratetixContent.getUploadFileKey(),
                    bratetixContent.getMediaUrl(),
                    Utils.getNoBratetixDownloadPath(mContext, bratetixContent.getMediaContentKey(), true),
                    new PallyConDrmConfigration(bratetixContent.getCencSiteId(), bratetixContent.getLicenseToken()),
                    null,
                    null);
            // The SDK object is used only for the state log below and is not kept.
            PallyConWvSDK wvSDK = PallyConWvSDK.createPallyConWvSDK(mContext, contentData);
            Log.d(TAG, String.format("MultiDRM Content title '%s' mck '%s' State '%s'",
                    bratetixContent.getSubCourse(),
                    bratetixContent.getMediaContentKey(),
                    wvSDK.getDownloadState().toString()));
        }
        cursor.close();
        return bratetixContents;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema is two text columns. mck is the primary key and info_json holds the whole
        // description.
        String SQL = "Create Table " + TABLE_NAME + " ";
        SQL += "(mck text primary key, info_json text)";
        db.execSQL(SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Writes the current download fields back into result.items[0] of the stored JSON. play_at is
     * stored in seconds, so 95300 ms becomes 95. If there is no row or the stored JSON lacks this
     * structure, the error is logged and the row is left unchanged.
     */
    public void set(BratetixContent content) {
        JSONObject rawJson = null;
        try {
            String jsonString = getJsonString(content.getMediaContentKey());
            rawJson = new JSONObject(jsonString);
            JSONObject infoObj = rawJson.getJSONObject("result").getJSONArray("items").getJSONObject(0);
            JSONObject attrObj = infoObj.getJSONObject("attr");
            JSONObject fileObj = infoObj.getJSONObject("file");
            fileObj.put("local_media_url", content.getLocalMediaUrl());
            attrObj.put("download_percent", content.getDownloadPercent());
            attrObj.put("receive_size", content.getReceivingSize());
            attrObj.put("file_size", content.getFileSize());
            attrObj.put("is_completed", content.isCompleted());
            attrObj.put("play_at", content.getPlaytime() / 1000);
            // expiration_info is created when it is missing, so the put on "expired" below cannot
            // fail for lack of the object.
            if(!attrObj.has("expiration_info")) {
                attrObj.put("expiration_info", new JSONObject());
            }
            attrObj.getJSONObject("expiration_info").put("expired", content.isContentExpirated());

            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("info_json", rawJson.toString());
            // The row is found by the same mck that was used to read it.
            db.update(TABLE_NAME, values, "mck=?", new String[] {content.getMediaContentKey()});
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
