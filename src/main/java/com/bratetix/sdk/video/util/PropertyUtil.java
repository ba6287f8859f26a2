package com.bratetix.sdk.video.util;

import com.bratetix.sdk.media.content.BratetixContent;

public class PropertyUtil {

    /**
     * Gives dst the values of src.
     */
    public static void copyBratetixContent(BratetixContent dst, BratetixContent src) {
        src.copy(dst);
    }
}
