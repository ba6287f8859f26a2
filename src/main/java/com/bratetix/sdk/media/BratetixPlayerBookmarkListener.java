package com.bratetix.sdk.media;

import com.bratetix.sdk.media.content.BratetixBookmark;

import java.util.List;

/**
 * Bookmark results from the local media server. isWriterable tells whether the user may add,
 * update or delete bookmarks of the content.
 */
public interface BratetixPlayerBookmarkListener {
    void onBookmark(List<BratetixBookmark> bookmarks, boolean isWriterable);

    void onBookmarkUpdated(int errorCode, boolean isWriterable);

    void onBookmarkDeleted(int errorCode, boolean isWriterable);

    void onGetBookmarkError(int errorCode);
}
