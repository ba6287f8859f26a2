/*
 * Builds the detail view from the content key in the fragment arguments. The stored record is
 * loaded into a fresh BratetixContent, the title and info lines are filled in, and play is wired
 * up. Play looks up DownloadHome in the parent fragment manager by its fragment-type tag and
 * passes the MD5 form of the key.
 */
package com.bratetix.sdk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratetix.sdk.media.BratetixStorage;
import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.video.Utils;
import com.bratetix.sdk.video.contents.BratetixContentAdapter;
import com.bratetix.sdk.web.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * One downloaded content's details, and play. Reads FRAGMENT_MEDIA_CONTENT_KEY; play goes through
 * DownloadHome's startPlay.
 */
public class BratetixContentDetail extends BaseFragment {

    private Context mContext;
    private BratetixContent mContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();
        mMainView = inflater.inflate(R.layout.content_detail, container, false);

        Bundle args = getArguments();
        final String mediaContentKey = args.getString(FragmentMgr.FRAGMENT_MEDIA_CONTENT_KEY);

        mContent = new BratetixContent();
        // The lookup's return value is ignored, so a key with no stored record leaves mContent
        // with its default fields.
        BratetixStorage.getInstance(mContext).getBratetixContent(mContent, mediaContentKey);

        ((TextView) mMainView.findViewById(R.id.title)).setText(BratetixContentAdapter.getTitle(mContent));
        // Three newline-separated lines: course, formatted duration, and formatted file size.
        String info = getString(R.string.detail_course) + ": " + mContent.getCourse() + "\n"
                + getString(R.string.detail_duration) + ": " + Utils.stringForTimeHMMSS(mContent.getDuration()) + "\n"
                + getString(R.string.detail_size) + ": " + Utils.getStringSize(mContent.getFileSize());
        // The expiration date is held in seconds and multiplied by 1000 for Date, so 1000 becomes
        // 1,000,000 ms. A value of zero or below adds no expiry line.
        if (mContent.getExpirationDate() > 0)
            info += "\n" + getString(R.string.detail_expire) + ": "
                    + DateFormat.getDateTimeInstance().format(new Date(mContent.getExpirationDate() * 1000L));
        ((TextView) mMainView.findViewById(R.id.info)).setText(info);

        // The listener holds a reference to this fragment, so play runs against the current
        // mContent.
        mMainView.findViewById(R.id.btn_play).setOnClickListener(v -> play());
        return mMainView;
    }

    /** Play goes through DownloadHome, beneath this screen, so that its expiry question is asked first. */
    private void play() {
        // DownloadHome is registered under its fragment-type number converted to a string, so the
        // tag is built the same way here.
        DownloadHome home = (DownloadHome) getParentFragmentManager()
                .findFragmentByTag(String.valueOf(FragmentMgr.FRAGMENT_TYPE_DOWNLOAD_HOME));
        // DownloadHome receives the MD5 form of the key, not the key read from the arguments.
        home.startPlay(mContent.getMediaContentKeyMD5());
    }
}
