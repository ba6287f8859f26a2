/*
 * Binds each entry of the caller's download list to a row with its title (built as in the content
 * list), a progress bar and percent text from getDownloadPercent, and a cancel button. The list is
 * kept by reference, so the caller changes it and notifies the adapter to redraw. Cancel clicks
 * hand the row's content object to the listener, which is checked for null on each click.
 */
package com.bratetix.sdk.video.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.video.contents.BratetixContentAdapter;
import com.bratetix.sdk.web.R;

import java.util.ArrayList;

/**
 * The rows of the download dialog: each content with its progress and a cancel button.
 */
public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> {

    public interface OnDownloadCancelListener {
        void onDownloadCancel(BratetixContent content);
    }

    private Context mContext;
    private ArrayList<BratetixContent> mDownloadList;
    private OnDownloadCancelListener mListener;

    public DownloadAdapter(Context context, ArrayList<BratetixContent> downloadList, OnDownloadCancelListener listener) {
        mContext = context;
        mDownloadList = downloadList;
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mDownloadList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.download_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final BratetixContent content = mDownloadList.get(position);
        holder.title.setText(BratetixContentAdapter.getTitle(content));
        holder.progress.setProgress(content.getDownloadPercent());
        holder.percent.setText(content.getDownloadPercent() + "%");
        // A finished download keeps its row, but its cancel button is disabled.
        holder.cancel.setEnabled(!content.isCompleted());
        // The click captures the bound content object itself rather than a position.
        holder.cancel.setOnClickListener(v -> {
            if (mListener != null)
                mListener.onDownloadCancel(content);
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ProgressBar progress;
        TextView percent;
        View cancel;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            progress = itemView.findViewById(R.id.progress);
            percent = itemView.findViewById(R.id.percent);
            cancel = itemView.findViewById(R.id.btn_cancel);
        }
    }
}
