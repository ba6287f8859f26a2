package com.bratetix.sdk.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratetix.sdk.media.BratetixStorage;
import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.video.BratetixAlertDialog;
import com.bratetix.sdk.video.Utils;
import com.bratetix.sdk.video.contents.BratetixContentAdapter;
import com.bratetix.sdk.web.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * One downloaded content's details, and play. Reads FRAGMENT_MEDIA_CONTENT_KEY and
 * FRAGMENT_DOWNLOAD_LIST_LISTENER. Play asks the listener to start the content, with the same
 * expiry question DownloadHome asks first.
 */
public class BratetixContentDetail extends BaseFragment {

    private Context mContext;
    private DownloadHome.Listener mListener;
    private BratetixContent mContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();
        mMainView = inflater.inflate(R.layout.content_detail, container, false);

        Bundle args = getArguments();
        final String mediaContentKey = args.getString("FRAGMENT_MEDIA_CONTENT_KEY");
        mListener = args.getParcelable("FRAGMENT_DOWNLOAD_LIST_LISTENER");

        mContent = new BratetixContent();
        BratetixStorage.getInstance(mContext).getBratetixContent(mContent, mediaContentKey);

        ((TextView) mMainView.findViewById(R.id.title)).setText(BratetixContentAdapter.getTitle(mContent));
        String info = getString(R.string.detail_course) + ": " + mContent.getCourse() + "\n"
                + getString(R.string.detail_duration) + ": " + Utils.stringForTimeHMMSS(mContent.getDuration()) + "\n"
                + getString(R.string.detail_size) + ": " + Utils.getStringSize(mContent.getFileSize());
        if (mContent.getExpirationDate() > 0)
            info += "\n" + getString(R.string.detail_expire) + ": "
                    + DateFormat.getDateTimeInstance().format(new Date(mContent.getExpirationDate() * 1000L));
        ((TextView) mMainView.findViewById(R.id.info)).setText(info);

        mMainView.findViewById(R.id.btn_play).setOnClickListener(v -> play(mediaContentKey));
        return mMainView;
    }

    private void play(final String mediaContentKey) {
        long nowDate = System.currentTimeMillis() / 1000;
        boolean isPlayValid = true;
        if (mContent.getTotalExpirationCount() > 0 && mContent.getExpirationCount() <= 0)
            isPlayValid = false;
        if (mContent.getExpirationDate() > 0 && nowDate > mContent.getExpirationDate())
            isPlayValid = false;
        if (mContent.getTotalExpirationPlaytime() > 0 && mContent.getExpirationPlaytime() <= 0)
            isPlayValid = false;

        if (!isPlayValid && mContent.getExpirationRefreshPopup()) {
            new BratetixAlertDialog(mContext).setTitle(R.string.menu_info_str).setMessage(R.string.download_drm_refresh)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mListener.onPlayerStart(mediaContentKey);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
            return;
        }
        if (mListener != null)
            mListener.onPlayerStart(mediaContentKey);
    }
}
