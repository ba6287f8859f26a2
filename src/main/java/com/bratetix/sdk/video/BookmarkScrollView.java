/*
 * Shows an adapter's entries as plain child views of a LinearLayout inside a horizontal scroll,
 * without view recycling. Both setLayout and setAdapter trigger a full rebuild, and a registered
 * observer rebuilds again on every data change. The selected position is stored separately, so the
 * highlight survives each rebuild.
 */
package com.bratetix.sdk.video;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * The bookmark strip: a horizontal scroll over a row (set by setLayout) filled with the views of
 * its adapter, refilled whenever the adapter's data change. A tap on an entry calls the item click
 * listener with the entry's position; setSelected(int) marks an entry and scrolls to it.
 */
public class BookmarkScrollView extends HorizontalScrollView {

    private LinearLayout mLayout;
    private ArrayAdapter<?> mAdapter;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    /**
     * -1 means no entry is selected. The value is kept even when it is out of range or no layout
     * is set yet, and fill applies it later.
     */
    private int mSelected = -1;

    /**
     * Both change and invalidation rebuild the whole row, because it keeps no per-item state.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public BookmarkScrollView(Context context) {
        super(context);
    }

    public BookmarkScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayout(LinearLayout layout) {
        mLayout = layout;
        fill();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * The old adapter is unregistered first; otherwise its changes would keep refilling this view.
     */
    public void setAdapter(ArrayAdapter<?> adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        fill();
    }

    public void setSelected(int position) {
        mSelected = position;
        if (mLayout == null) {
            return;
        }
        // Every child is updated, so the entry selected before is cleared, and only the child at
        // position is marked.
        for (int k = 0; k < mLayout.getChildCount(); ++k) {
            mLayout.getChildAt(k).setSelected(k == position);
        }
        if (position >= 0 && position < mLayout.getChildCount()) {
            final View child = mLayout.getChildAt(position);
            // The scroll is posted to run after this call returns, reading child.getLeft() at that
            // later time instead of now.
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(child.getLeft(), 0);
                }
            });
        }
    }

    private void fill() {
        if (mLayout == null) {
            return;
        }
        // Old children are dropped and new ones are made with a null convertView, so no view is
        // reused between fills.
        mLayout.removeAllViews();
        if (mAdapter == null) {
            return;
        }
        for (int k = 0; k < mAdapter.getCount(); ++k) {
            final int position = k;
            final View child = mAdapter.getView(k, null, mLayout);
            // Applies the stored selection, so a refill after a data change keeps the highlighted
            // entry.
            child.setSelected(k == mSelected);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // This is not an AdapterView, so the parent argument is null. The item id
                        // is looked up at click time from whichever adapter is current then.
                        mOnItemClickListener.onItemClick(null, child, position, mAdapter.getItemId(position));
                    }
                }
            });
            mLayout.addView(child);
        }
    }
}
