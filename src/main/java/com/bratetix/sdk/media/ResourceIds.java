/*
 * Re-exports the library's generated R resource IDs as constants under nested holder classes named
 * for the R sections: one download icon and nine download-status strings. Callers can then
 * reference these IDs through a stable class instead of R. Every class here has a private
 * constructor, so none is ever instantiated.
 */
package com.bratetix.sdk.media;

/**
 * Resource IDs of drawables and strings defined in the media library.
 */
public final class ResourceIds {
    /**
     * Private so the holder is never instantiated; only its nested classes are used.
     */
    private ResourceIds() {}

    /** Drawable resources. */
    public static final class drawable {
        public static final int ic_arrow_download = R.drawable.ic_arrow_download;

        private drawable() {}
    }

    /** String resources. */
    public static final class string {
        /**
         * Each field simply copies the R value of the same name, so renaming a resource means
         * changing the right-hand side here too.
         */
        public static final int exo_download_completed = R.string.exo_download_completed;
        public static final int exo_download_description = R.string.exo_download_description;
        public static final int exo_download_downloading = R.string.exo_download_downloading;
        public static final int exo_download_failed = R.string.exo_download_failed;
        public static final int exo_download_notification_channel_name = R.string.exo_download_notification_channel_name;
        public static final int exo_download_paused = R.string.exo_download_paused;
        public static final int exo_download_paused_for_network = R.string.exo_download_paused_for_network;
        public static final int exo_download_paused_for_wifi = R.string.exo_download_paused_for_wifi;
        public static final int exo_download_removing = R.string.exo_download_removing;

        private string() {}
    }
}
