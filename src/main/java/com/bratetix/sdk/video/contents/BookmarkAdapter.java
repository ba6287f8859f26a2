/*
 * Keeps two lists. mAllList is the caller's full list of every level. The adapter's own items are
 * what refill() rebuilds from the bookmarks whose level equals mKind, sorted by time. Every change
 * (a new list, a new kind, add or remove) goes through refill(). As a result, the positions used
 * by getBookmarkTime, remove and the remove-mark callback index the filtered, sorted rows, not
 * mAllList. Thumbnails are cut on demand from the tile sheet given to setThumbnailInfo, with a
 * default bitmap as fallback.
 */
package com.bratetix.sdk.video.contents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.sdk.media.content.BratetixBookmark;
import com.bratetix.sdk.video.Utils;
import com.bratetix.sdk.web.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The bookmarks of one kind (the bookmark level: 0 the user's own, 1 the provider's...), in time
 * order, each shown with its thumbnail from the content's thumbnail sheet and its time. The whole
 * list is shared with the player, so a bookmark added here is in the player's list too. In remove
 * mode each entry shows a remove mark that reports its position.
 */
public class BookmarkAdapter extends ArrayAdapter<BratetixBookmark> {

    public interface onBookmarkRemoveListener {
        void onBookmarkRemove(int index);
    }

    private final Context mContext;
    private ArrayList<BratetixBookmark> mAllList = new ArrayList<>();
    private boolean mWritable;
    private int mKind = BratetixBookmark.USER_LEVEL;
    private boolean mRemoveMode;
    private onBookmarkRemoveListener mRemoveListener;

    private BitmapRegionDecoder mThumbnails;
    private Bitmap mDefaultThumbnail;
    private int mThumbnailWidth;
    private int mThumbnailHeight;
    private int mThumbnailCount;
    private float mThumbnailInterval;

    public BookmarkAdapter(Context context) {
        // The adapter's own backing list holds only the filtered items. It starts empty and is
        // filled from mAllList by refill().
        super(context, 0, new ArrayList<BratetixBookmark>());
        mContext = context;
    }

    public void setOnBookmarkRemoveListener(onBookmarkRemoveListener listener) {
        mRemoveListener = listener;
    }

    public void setArrayList(ArrayList<BratetixBookmark> list, boolean writable) {
        // Stored by reference. Handing over a new list also resets the shown kind to the user
        // level.
        mAllList = list;
        mWritable = writable;
        mKind = BratetixBookmark.USER_LEVEL;
        refill();
    }

    /** One label per kind, from kind 0 up to the highest level in the list. */
    public List<String> getBookmarkLableList() {
        // Starting from USER_LEVEL means the labels reach at least the user level even when the
        // list is empty.
        int maxLevel = BratetixBookmark.USER_LEVEL;
        for (BratetixBookmark bookmark : mAllList) {
            maxLevel = Math.max(maxLevel, bookmark.getLevel());
        }
        List<String> labels = new ArrayList<>();
        // Levels with no bookmark still get a label, so a label's index equals its level:
        // bookmarks at levels 0 and 2 give three labels.
        for (int level = 0; level <= maxLevel; ++level) {
            String label = null;
            for (BratetixBookmark bookmark : mAllList) {
                // The first bookmark of the level that has a label names it. Otherwise a string
                // resource is used: the user one for the user level, the provider one for every
                // other level.
                if (bookmark.getLevel() == level && bookmark.getLabel() != null) {
                    label = bookmark.getLabel();
                    break;
                }
            }
            if (label == null) {
                label = mContext.getString(level == BratetixBookmark.USER_LEVEL
                        ? R.string.bookmark_user : R.string.bookmark_provider);
            }
            labels.add(label);
        }
        return labels;
    }

    public void setBookmarkKind(int kind) {
        mKind = kind;
        // Changing the kind always leaves remove mode.
        mRemoveMode = false;
        refill();
    }

    public int getBookmarkKind() {
        return mKind;
    }

    public int getBookmarkCount() {
        return getCount();
    }

    /** The time of the entry at index, or -1 when there is none. */
    public int getBookmarkTime(int index) {
        // An out-of-range index gives -1 instead of throwing.
        if (index < 0 || index >= getCount()) {
            return -1;
        }
        return getItem(index).getTime();
    }

    /**
     * Adds a user bookmark at ms and returns its position. Throws IllegalStateException when the
     * bookmarks can't be written or another kind is shown.
     */
    public int add(int ms) {
        // Adding is only accepted while the user kind is shown, so the new bookmark lands in the
        // current filtered list where getPosition can find it.
        if (!mWritable || mKind != BratetixBookmark.USER_LEVEL) {
            throw new IllegalStateException("bookmarks not writable here");
        }
        BratetixBookmark bookmark = new BratetixBookmark();
        bookmark.setLevel(BratetixBookmark.USER_LEVEL);
        bookmark.setTime(ms);
        bookmark.setTitle(Utils.stringForTimeHMMSS(ms));
        mAllList.add(bookmark);
        refill();
        // The position after sorting. For example, user bookmarks at 10000 and 50000 plus a new
        // one at 30000 give 1.
        return getPosition(bookmark);
    }

    public void remove(int index) {
        // index is a position in the shown rows. Its item is removed from mAllList by identity,
        // then the rows are rebuilt.
        if (!mWritable || index < 0 || index >= getCount()) {
            throw new IllegalStateException("no bookmark to remove at " + index);
        }
        mAllList.remove(getItem(index));
        refill();
    }

    public void updateBookmarkRemoveView() {
        // Toggles the mode. getView reads the flag when the rows are redrawn.
        mRemoveMode = !mRemoveMode;
        notifyDataSetChanged();
    }

    public void hideBookmarkRemoveView() {
        mRemoveMode = false;
        notifyDataSetChanged();
    }

    public void setThumbnailInfo(BitmapRegionDecoder thumbnails, Bitmap defaultThumbnail, int width,
            int height, int count, float intervalSec) {
        mThumbnails = thumbnails;
        mDefaultThumbnail = defaultThumbnail;
        mThumbnailWidth = width;
        mThumbnailHeight = height;
        mThumbnailCount = count;
        mThumbnailInterval = intervalSec;
        notifyDataSetChanged();
    }

    private void refill() {
        // Notifications are held off while clearing and re-adding, so observers see one change at
        // the end instead of an empty list in between.
        setNotifyOnChange(false);
        super.clear();
        List<BratetixBookmark> items = new ArrayList<>();
        for (BratetixBookmark bookmark : mAllList) {
            if (bookmark.getLevel() == mKind) {
                items.add(bookmark);
            }
        }
        Collections.sort(items, new Comparator<BratetixBookmark>() {
            @Override
            public int compare(BratetixBookmark a, BratetixBookmark b) {
                // Integer.compare cannot overflow the way a subtraction could. Collections.sort is
                // stable, so equal times keep their mAllList order.
                return Integer.compare(a.getTime(), b.getTime());
            }
        });
        addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        // Points at a new empty list instead of emptying the shared one, so the caller's bookmarks
        // stay intact.
        mAllList = new ArrayList<>();
        mRemoveMode = false;
        super.clear();
    }

    /** The sheet is a grid of 10 tiles a row, one tile each interval seconds. */
    private Bitmap thumbnailAt(int ms) {
        if (mThumbnails == null || mThumbnailCount <= 0 || mThumbnailInterval <= 0) {
            return mDefaultThumbnail;
        }
        // ms/1000 is integer division, so seconds are truncated before dividing by the interval.
        // For example, 25900 ms with a 10 s interval gives 25/10 = 2.5, which rounds to tile 3.
        // The result is capped at the last tile.
        int index = Math.min(Math.round(ms / 1000 / mThumbnailInterval), mThumbnailCount - 1);
        // Tile 23 sits in column 3, row 2, so its top-left corner is (3 * width, 2 * height).
        int left = (index % 10) * mThumbnailWidth;
        int top = (index / 10) * mThumbnailHeight;
        try {
            return mThumbnails.decodeRegion(new Rect(left, top, left + mThumbnailWidth, top + mThumbnailHeight), null);
        } catch (IllegalArgumentException e) {
            return mDefaultThumbnail;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Rows are recycled, so every field below is set on each call, including the remove mark's
        // visibility and listener.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.bookmark_item, parent, false);
        }
        BratetixBookmark bookmark = getItem(position);
        ((ImageView) view.findViewById(R.id.bookmark_thumbnail)).setImageBitmap(thumbnailAt(bookmark.getTime()));
        // Bookmarks without a title show their time instead.
        String title = bookmark.getTitle() != null ? bookmark.getTitle() : Utils.stringForTimeHMMSS(bookmark.getTime());
        ((TextView) view.findViewById(R.id.bookmark_time)).setText(title);
        View remove = view.findViewById(R.id.bookmark_remove);
        // Marks show only when the list is writable, even in remove mode.
        remove.setVisibility(mRemoveMode && mWritable ? View.VISIBLE : View.GONE);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRemoveListener != null) {
                    // Reports the shown position, which is the index remove(int) expects.
                    mRemoveListener.onBookmarkRemove(position);
                }
            }
        });
        return view;
    }
}
