/*
 * Holds one bookmark on a media item (title, optional label, level, time in milliseconds and an
 * optional thumbnail) and builds lists of them from a server JSON response. The static
 * getBookmarkInfo reads result.bookmark_positions and fills each new object through its setters
 * and fields. The instance methods are plain accessors, except setLevel, which also resets the
 * time when the level is NO_LEVEL.
 */
package com.bratetix.sdk.media.content;

import android.graphics.Bitmap;

import com.bratetix.sdk.media.os.Parcel;
import com.bratetix.sdk.media.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BratetixBookmark implements Parcelable, Serializable {
    public final static int USER_LEVEL = 0;
    public final static int PROVIDER_LEVEL = 1;
    public final static int NO_LEVEL = -1;
    public final static int MAX_BOOKMARK = 1000;
    private static final String TAG = "BratetixBookmark";

    private String mTitle;
    private String mLabel;
    /**
     * Marked transient, so Java serialization skips the bitmap and a deserialized bookmark has a
     * null thumbnail.
     */
    private transient Bitmap mThumbnail;
    /**
     * Defaults to USER_LEVEL, so a bookmark made with the no-argument constructor counts as a user
     * bookmark until setLevel is called.
     */
    private int mLevel = USER_LEVEL;
    private int mTime;

    /**
     * Returns null when "error" is non-zero or when any JSONException is thrown, including one for
     * a single bad entry, so one malformed entry discards the whole list. An empty
     * bookmark_positions array gives an empty list.
     */
    public static ArrayList<BratetixBookmark> getBookmarkInfo(String jsonStr){
        try{
            JSONObject mainObject = new JSONObject(jsonStr);
            int iError = mainObject.getInt("error");

            if(iError != 0) {
                return null;
            } else {
                JSONObject resultObject = mainObject.getJSONObject("result");
                JSONArray jsonArray_bookmark_positions = resultObject.getJSONArray("bookmark_positions");
                ArrayList<BratetixBookmark> bookmarks = new ArrayList<BratetixBookmark>();
                for(int i = 0; i < jsonArray_bookmark_positions.length() ; i++) {
                    BratetixBookmark bookmark = new BratetixBookmark();
                    if(jsonArray_bookmark_positions.getJSONObject(i).has("kind")) {
                        // An entry without "kind" falls back to USER_LEVEL. Level is set before
                        // the position, so the -1 time that setLevel stores for NO_LEVEL is then
                        // overwritten by the parsed position.
                        bookmark.setLevel(jsonArray_bookmark_positions.getJSONObject(i).getInt("kind"));
                    } else {
                        bookmark.setLevel(USER_LEVEL);
                    }
                    if(jsonArray_bookmark_positions.getJSONObject(i).has("label")) {
                        bookmark.setLabel(jsonArray_bookmark_positions.getJSONObject(i).getString("label"));
                    }
                    // Unlike "kind" and "label", "value" and "position" are required, and
                    // getString or getInt throws when either is missing.
                    bookmark.mTitle = jsonArray_bookmark_positions.getJSONObject(i).getString("value");
                    // positions are in seconds, stored in milliseconds
                    bookmark.mTime = jsonArray_bookmark_positions.getJSONObject(i).getInt("position") * 1000;
                    bookmarks.add(bookmark);
                }
                return bookmarks;
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getTitle(){
        return mTitle;
    }

    public int getTime(){
        return mTime;
    }

    public Bitmap getThumbnail(){
        return mThumbnail;
    }

    public void setThumbnail(Bitmap bitmap){
        mThumbnail = bitmap;
    }

    public void setTitle(String title){
        mTitle = title;
    }

    public void setLabel(String text){
        this.mLabel = text;
    }

    public String getLabel(){
        return this.mLabel;
    }

    /**
     * Choosing NO_LEVEL also sets the time to -1. A later setTime call replaces that value.
     */
    public void setLevel(int level){
        this.mLevel = level;
        if(level == NO_LEVEL){
            mTime = -1;
        }
    }

    public int getLevel(){
        return this.mLevel;
    }

    public void setTime(int time){
        mTime = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
