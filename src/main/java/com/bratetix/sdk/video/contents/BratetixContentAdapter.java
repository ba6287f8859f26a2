/*
 * Binds the children of the current FileManager folder to rows. The item count and order come from
 * mFileManager.getFileList(). mContentsList only supplies the title, duration, size and progress
 * of file rows, matched by key. Selection lives in mSelectedList, which the caller can swap for
 * its own Vector; it is read while binding, and check changes go out through the listener. An
 * observer registered in the constructor keeps the empty view in step with notifyDataSetChanged
 * calls.
 */
package com.bratetix.sdk.video.contents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.content.FileManager;
import com.bratetix.sdk.video.Utils;
import com.bratetix.sdk.web.R;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Lists the entries of one folder of the download tree: folders (type 1) by name, files (type 2)
 * by the content their key names. Select mode 0 is normal, 1 shows check boxes, 2 is a pending
 * cut, where the selected entries are dimmed.
 */
public class BratetixContentAdapter extends RecyclerView.Adapter<BratetixContentAdapter.ViewHolder> {

    public interface OnItemListener {
        void onItemClick(int pos);

        void onItemCheckChange(int pos, boolean checked);

        void onItemDetail(String key);
    }

    private Context mContext;
    private FileManager mFileManager;
    private ArrayList<BratetixContent> mContentsList;
    private Vector<FileManager> mSelectedList = new Vector<FileManager>();
    private OnItemListener mOnItemListener;
    private View mEmptyView;
    private int mSelectMode;

    public BratetixContentAdapter(Context context, FileManager fileManager, ArrayList<BratetixContent> contentsList) {
        mContext = context;
        mFileManager = fileManager;
        mContentsList = contentsList;
        // Only onChanged is overridden, so the empty view follows notifyDataSetChanged but not
        // item-range notifications such as notifyItemRemoved.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyView();
            }
        });
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        updateEmptyView();
    }

    public void setSelectedList(Vector<FileManager> selectedList) {
        // Stored by reference, so changes the caller makes to this vector show on the next bind.
        mSelectedList = selectedList;
    }

    public void setOnItemListener(OnItemListener listener) {
        mOnItemListener = listener;
    }

    public void setSelectMode(int mode) {
        mSelectMode = mode;
        notifyDataSetChanged();
    }

    public void setFileManager(FileManager fileManager) {
        mFileManager = fileManager;
        notifyDataSetChanged();
    }

    public void setContentsList(ArrayList<BratetixContent> contentsList) {
        mContentsList = contentsList;
        notifyDataSetChanged();
    }

    private void updateEmptyView() {
        if (mEmptyView != null)
            mEmptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private BratetixContent findContent(String keyMD5) {
        for (BratetixContent content : mContentsList) {
            // The comparison ignores case, so upper- and lower-case forms of the same key match.
            if (content.getMediaContentKeyMD5().equalsIgnoreCase(keyMD5))
                return content;
        }
        return null;
    }

    /**
     * "Course(SubCourse)", the course alone, or the sub course alone, as the title sort names it.
     */
    public static String getTitle(BratetixContent content) {
        String course = content.getCourse();
        String subCourse = content.getSubCourse();
        // An empty course counts as missing. "Math" with an empty sub course gives "Math", an
        // empty course with "Unit 1" gives "Unit 1", and both give "Math(Unit 1)".
        if (course != null && course.length() > 0)
            return subCourse == null || subCourse.length() <= 0 ? course : course + "(" + subCourse + ")";
        return subCourse;
    }

    @Override
    public int getItemCount() {
        // No folder means no rows, which also shows the empty view.
        return mFileManager == null ? 0 : mFileManager.getFileList().size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.content_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final FileManager fm = mFileManager.getFileList().elementAt(position);
        boolean selected = mSelectedList.contains(fm);

        // The old listener is cleared before setChecked. Otherwise restoring a recycled row's
        // state would fire onItemCheckChange for whatever row it showed before.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setVisibility(mSelectMode == 1 ? View.VISIBLE : View.GONE);
        holder.check.setChecked(selected);
        holder.check.setOnCheckedChangeListener((button, checked) -> {
            if (mOnItemListener != null)
                mOnItemListener.onItemCheckChange(holder.getAdapterPosition(), checked);
        });
        // Mode 2 dims selected rows to 40% opacity. Every other case resets full opacity, so
        // recycled rows do not keep the dimming.
        holder.itemView.setAlpha(mSelectMode == 2 && selected ? 0.4f : 1.0f);

        if (fm.getType() == FileManager.TYPE_DIRECTORY) {
            holder.icon.setImageResource(R.drawable.folder_mark);
            holder.title.setText(fm.getName());
            holder.info.setText("");
            holder.detail.setVisibility(View.GONE);
        } else {
            holder.icon.setImageResource(R.drawable.file_mark);
            // Without matching content, a file row shows its raw key and an empty info line.
            BratetixContent content = findContent(fm.getKey());
            if (content != null) {
                holder.title.setText(getTitle(content));
                // Duration and size, with the download percent appended only while the content is
                // incomplete.
                String info = Utils.stringForTimeHMMSS(content.getDuration()) + "  "
                        + Utils.getStringSize(content.getFileSize());
                if (!content.isCompleted())
                    info += "  " + content.getDownloadPercent() + "%";
                holder.info.setText(info);
            } else {
                holder.title.setText(fm.getKey());
                holder.info.setText("");
            }
            // The detail button shows only in mode 0.
            holder.detail.setVisibility(mSelectMode == 0 ? View.VISIBLE : View.GONE);
            holder.detail.setOnClickListener(v -> {
                if (mOnItemListener != null)
                    mOnItemListener.onItemDetail(fm.getKey());
            });
        }

        holder.itemView.setOnClickListener(v -> {
            if (mSelectMode == 1) {
                // In checkbox mode, a row tap toggles the box, and the box's listener then sends
                // onItemCheckChange; onItemClick is not sent.
                holder.check.toggle();
            } else if (mOnItemListener != null) {
                mOnItemListener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox check;
        ImageView icon;
        TextView title;
        TextView info;
        View detail;

        ViewHolder(View itemView) {
            super(itemView);
            check = itemView.findViewById(R.id.check);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            info = itemView.findViewById(R.id.info);
            detail = itemView.findViewById(R.id.btn_detail);
        }
    }
}
