/*
 * Shows downloaded content as a folder tree stored as JSON, lets the user create, rename, cut,
 * paste and delete entries, sorts each folder, and runs downloads through a bound DownloadService.
 * loadUI reads the content list from BratetixStorage and the tree into the root FileManager, and
 * configureFileManager makes tree entries and content agree. mCurFileManager is the folder on
 * screen and mDirectoryList the path to it; the path text in mHistoryTitle is read back to find
 * that folder again after each save and reload. A JSON list of URLs from the arguments is queued
 * in mDownloadUrlList, the service is bound, and the next item is sent each time the service
 * answers the previous one. Service replies reach handleMessage through ClientHandler, which
 * updates the lists, the download dialog rows, the counters and a remaining-time estimate
 * refreshed by mDownloadChecker.
 */
package com.bratetix.sdk.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bratetix.sdk.media.BratetixStorage;
import com.bratetix.sdk.media.content.FileManager;
import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.util.ErrorCodes;
import com.bratetix.sdk.media.util.Log;
import com.bratetix.sdk.media.util.Utils;
import com.bratetix.sdk.video.AlertMessage;
import com.bratetix.sdk.video.BratetixAlertDialog;
import com.bratetix.sdk.video.contents.BratetixContentAdapter;
import com.bratetix.sdk.video.download.DownloadAdapter;
import com.bratetix.sdk.video.download.DownloadDRM;
import com.bratetix.sdk.video.download.DownloadInfo;
import com.bratetix.sdk.video.download.DownloadService;
import com.bratetix.sdk.video.util.DiskUtil;
import com.bratetix.sdk.video.util.PropertyUtil;
import com.bratetix.sdk.web.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs arguments holding a Listener before onCreateView, which throws without them. All state
 * lives on the main thread: list callbacks, dialogs, mHandler and the service replies all run
 * there, so fields are changed without locks.
 */
public class DownloadHome extends BaseFragment {
    private static final String TAG = DownloadHome.class.getSimpleName();

    /**
     * Extends Parcelable so the host can pass it in the fragment arguments, and so onItemDetail
     * can hand the same instance on to the detail fragment inside a Bundle.
     */
    public interface Listener extends Parcelable {
        /**
         * Receives the full media content key, not the MD5 key that tree entries store.
         */
        void onPlayerStart(String contentKey);

        void onFinish();
    }

    /**
     * True only while mHandler is running a play request. onItemClick checks it to skip posting
     * another play message, so taps are dropped while the previous one is still being handled.
     */
    private boolean mStartPlayRunningCheckFlag =false;

    /**
     * Read from the arguments; when true, onBackPressed treats this screen as the root and asks
     * for a second back press within EXIT_TIME before calling onFinish.
     */
    private boolean mMainPageError;
    private Listener mListener;
    private Context mContext;
    private AlertMessage mAlertMessage;
    private BratetixStorage mStorage;
    /**
     * Every downloaded content record known to storage. It is emptied in memory when the content
     * block preference is on, and it is searched by MD5 key ignoring case to find the content
     * behind a tree entry.
     */
    private ArrayList<BratetixContent> mContentsList;
    private MyListItemListener mMyListItemListener;
    private RecyclerView mListView;
    private BratetixContentAdapter mAdapter;
    /**
     * Entries checked in select mode. The adapter gets this same Vector through setSelectedList,
     * so clearing it clears the checks on screen. It is kept while browsing into folders, which is
     * how a cut selection reaches another folder for paste.
     */
    private Vector<FileManager> mSelectFileList;
    /**
     * Path from the root to the shown folder. The root is always the first element: every rebuild
     * clears it and adds mFileManager first, and onBackPressed never pops below one element.
     */
    private Vector<FileManager> mDirectoryList;
    /**
     * Its text is both the displayed path and the saved position: loadFileManager and
     * refreshContentList split it on "/" to find the current folder again inside a freshly loaded
     * tree.
     */
    private TextView mHistoryTitle;
    private FileManager mFileManager;
    /**
     * The folder whose entries the adapter shows; positions from the adapter index its file list.
     */
    private FileManager mCurFileManager;
    /**
     * Holds MENU_CUT while a cut selection waits to be pasted, and MENU_NONE otherwise;
     * cleanSelectList resets it.
     */
    private int mCopyMode;
    /**
     * The folder that was shown when Cut was chosen. Paste removes the selection from it, and
     * while it is set the Delete and Rename items appear only in that same folder.
     */
    private FileManager mCopyModeFileManager;
    private ImageView mBtnSetting;
    private ImageView mBtnAddFolder;
    private ImageView mBtnEditMenu;
    private ImageView mBtnMoreMenu;
    private SharedPreferences mPreference;
    private Toast mRepressForFinish;
    /**
     * Loaded from preferences in onResume, default 10. Until the first onResume it is 0, which the
     * sort switch treats like title order.
     */
    private int mSortType;
    /**
     * Loaded in onResume, default true; false reverses file order and, for type 10 only, folder
     * order.
     */
    private boolean mSortAscent;

    /**
     * Builds the view and all state it needs, in dependency order: root tree and path before the
     * title, the tree before reconciliation, the selection list before the adapter, and the
     * current folder sorted before the adapter is created. It also inflates the download dialog's
     * view, which createDialog later shows.
     */
    private void loadUI(LayoutInflater inflater, ViewGroup container) {
        Log.i(TAG, "loadUI");
        mContext = getContext();
        mMainView = inflater.inflate(R.layout.history_layout, container, false);
        mPreference = PreferenceManager.getDefaultSharedPreferences(mContext);

        mAlertMessage = new AlertMessage(mContext);

        mBtnSetting = (ImageView)mMainView.findViewById(R.id.btn_setting);
        mBtnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the settings screen through FragmentMgr, adding it to the back stack.
                FragmentMgr.getIntrance().addFragment(FragmentMgr.FRAGMENT_TYPE_SETTING, true);
            }
        });

        mBtnAddFolder = (ImageView)mMainView.findViewById(R.id.btn_add_folder);
        mBtnAddFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDialog(CREATE_FOLDER_DIALOG);
            }
        });

        mBtnEditMenu = (ImageView)mMainView.findViewById(R.id.btn_edit_menu);
        mBtnEditMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enters select mode: the setting, add-folder and edit buttons hide and the more
                // button takes their place until cleanSelectList restores them.
                mBtnSetting.setVisibility(View.GONE);
                mBtnAddFolder.setVisibility(View.GONE);
                mBtnEditMenu.setVisibility(View.GONE);
                mBtnMoreMenu.setVisibility(View.VISIBLE);
                mAdapter.setSelectMode(1);
            }
        });

        mBtnMoreMenu = (ImageView)mMainView.findViewById(R.id.btn_more_menu);
        mBtnMoreMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is rebuilt on every press, so its items always reflect the current
                // selection, cut state and folder.
                PopupMenu popupMenu = new PopupMenu(mContext, mBtnMoreMenu);

                Menu menu = popupMenu.getMenu();

                // With nothing selected only Cancel is offered. With a selection, Paste replaces
                // Cut while a cut is pending, so the same selection cannot be cut twice.
                if(!mSelectFileList.isEmpty()) {
                    if(mCopyMode == MENU_CUT) {
                        menu.add(Menu.NONE, MENU_PASTE, Menu.NONE, R.string.paste);
                    } else {
                        menu.add(Menu.NONE, MENU_CUT, Menu.NONE, R.string.cut);
                    }

                    // Delete and Rename are hidden after a cut once the user has moved to another
                    // folder, so only Paste or Cancel act on the moved selection there.
                    if(mCopyModeFileManager == null || mCurFileManager == mCopyModeFileManager) {
                        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete);

                        // Rename is offered only for a single selected folder.
                        if(mSelectFileList.size() == 1 && mSelectFileList.get(0).getType() == FileManager.TYPE_DIRECTORY)
                            menu.add(Menu.NONE, MENU_RENAME, Menu.NONE, R.string.rename);
                    }
                }

                menu.add(Menu.NONE, MENU_CANCEL, Menu.NONE, R.string.cancel);

                // Icons are assigned by item id after all items exist, since which items were
                // added depends on the branches above.
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    switch(item.getItemId()) {
                        case MENU_PASTE:
                            item.setIcon(R.drawable.ic_menu_paste);
                            break;

                        case MENU_CUT:
                            item.setIcon(R.drawable.ic_menu_cut);
                            break;

                        case MENU_DELETE:
                            item.setIcon(R.drawable.ic_menu_delete);
                            break;

                        case MENU_RENAME:
                            item.setIcon(R.drawable.ic_menu_edit);
                            break;

                        case MENU_CANCEL:
                            item.setIcon(R.drawable.ic_menu_cancel);
                            break;
                    }
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        // Cut only records the source folder and switches the adapter to mode 2;
                        // entries stay where they are until Paste, and the selection survives
                        // browsing into other folders.
                        if(id == MENU_CUT) {
                            mCopyMode = id;
                            mCopyModeFileManager = mCurFileManager;
                            mAdapter.setSelectMode(2);
                        } else if(id == MENU_PASTE) {
                            // find turns true when isChildDirectory reports the current folder for
                            // any selected entry; that case shows an error instead of pasting.
                            boolean find = false;
                            for (FileManager fm : mSelectFileList) {
                                if (fm.isChildDirectory(mCurFileManager)) {
                                    find = true;
                                    break;
                                }
                            }

                            // Pasting into the folder the entries were cut from would change
                            // nothing, so the selection is just dropped.
                            if (mCopyModeFileManager == mCurFileManager) {
                                cleanSelectList();
                                mAdapter.notifyDataSetChanged();
                            } else if (find) {
                                new BratetixAlertDialog(mContext).setTitle(R.string.error_title)
                                        .setMessage(R.string.error_msg_child)
                                        .setPositiveButton(R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                cleanSelectList();
                                                mAdapter.notifyDataSetChanged();
                                            }
                                        }).setCancelable(false)
                                        .show();
                            } else {
                                // The selected entries are removed from the source folder first
                                // and then appended to the current folder, so each object ends up
                                // in one place only. The tree is then saved and reloaded, and
                                // loadFileManager finds the current folder again through the path
                                // title.
                                if(mCopyMode == MENU_CUT && mCopyModeFileManager != null) {
                                    mCopyModeFileManager.removeFiles(mSelectFileList);
                                }
                                mCopyModeFileManager = null;

                                mCurFileManager.getFileList().addAll(mSelectFileList);
                                cleanSelectList();
                                saveFileManager();
                                loadFileManager(false);
                                mAdapter.notifyDataSetChanged();
                            }
                        } else if(id == MENU_DELETE) {
                            // findAllFile gathers the file entries in the selection, including
                            // those inside selected folders. A content is removed from storage
                            // only when the root counts exactly one entry with its key. For
                            // example, content filed in two folders has a count of 2, so deleting
                            // one entry leaves its download in storage.
                            Vector<FileManager> fileList = new Vector<FileManager>();
                            mCurFileManager.findAllFile(mSelectFileList, fileList);
                            for (FileManager fm : fileList) {
                                BratetixContent content = findBratetixContent(fm.getKey());
                                if (content != null) {
                                    if (mFileManager.getFileCount(content.getMediaContentKeyMD5()) == 1) {
                                        mStorage.remove(content.getMediaContentKey());
                                        mContentsList.remove(content);
                                    }
                                }
                            }
                            // Entries are removed from the tree only after the counting loop,
                            // because removing them first would lower the counts and the storage
                            // removal would be skipped.
                            mCurFileManager.removeFiles(mSelectFileList);
                            cleanSelectList();
                            saveFileManager();
                            loadFileManager(false);
                            mAdapter.notifyDataSetChanged();
                        } else if(id == MENU_CANCEL) {
                            cleanSelectList();
                            mAdapter.notifyDataSetChanged();
                        } else if(id == MENU_RENAME) {
                            // Rename works on mSelectFileList.get(0), which the menu guarantees is
                            // the single selected folder.
                            createDialog(RENAME_DIALOG);
                        }

                        return true;
                    }
                });

                // Must run before show so the icons set above are drawn in the popup.
                enablePopupMenuIcon(popupMenu);

                popupMenu.show();
            }
        });

        // Storage is a shared instance; onResume fetches it again and refreshContentList reloads
        // the list from it.
        mStorage = BratetixStorage.getInstance(mContext);
        mContentsList = mStorage.getDownloadContentList();

        // The block preference hides all content: the list is emptied in memory only, and the
        // empty-view text shows the stored block message instead of the usual one.
        SharedPreferences _preference = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean block = _preference.getBoolean(mContext.getString(R.string.preference_content_block_key), false);

        if (block) {
            mContentsList.clear();

            String message = "";
            if (block)
                message = _preference.getString(mContext.getString(R.string.preference_content_block_msg_key), "");

            TextView textView = (TextView) mMainView.findViewById(R.id.no_list);
            textView.setText(message);
        } else {
            TextView textView = (TextView) mMainView.findViewById(R.id.no_list);
            textView.setText(mContext.getString(R.string.no_download_list));
        }

        // The root folder is named "/". The title and path walks start from it.
        mFileManager = new FileManager(FileManager.TYPE_DIRECTORY);
        mFileManager.setName("/");
        mDirectoryList = new Vector<FileManager>();
        mDirectoryList.add(mFileManager);

        mHistoryTitle = (TextView)mMainView.findViewById(R.id.history_title);
        // Only the root is on the path here, so the title becomes "/".
        setHistoryTitle();

        // Passes true because the false branch calls mAdapter.setFileManager, and the adapter does
        // not exist yet at this point.
        loadFileManager(true);

        // Must run after both the content list and the tree are loaded, since it compares the two
        // and saves the tree if they differ.
        configureFileManager();

        // Created before the adapter because setSelectedList hands the adapter this same Vector.
        mSelectFileList = new Vector<FileManager>();
        mMyListItemListener = new MyListItemListener();
        mListView = (RecyclerView) mMainView.findViewById(R.id.contents_list);
        mListView.setLayoutManager(new LinearLayoutManager(mContext));

        mCurFileManager = mFileManager;
        // Sorted before the adapter is created, so the first draw shows the ordered folder.
        sort(mSortType, mSortAscent);
        mAdapter = new BratetixContentAdapter(mContext, mCurFileManager, mContentsList);
        mAdapter.setEmptyView(mMainView.findViewById(R.id.no_list));
        mAdapter.setSelectedList(mSelectFileList);
        mAdapter.setOnItemListener(mMyListItemListener);

        mListView.setAdapter(mAdapter);

        mListView.setHasFixedSize(true);

        // Change animations are turned off so the frequent notifyItemChanged calls from download
        // progress redraw rows in place without a cross-fade.
        RecyclerView.ItemAnimator animator = mListView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)animator).setSupportsChangeAnimations(false);
        }

        // Inflated without a parent because createDialog later attaches it to the download dialog
        // with setView.
        mDownloadView = (ViewGroup)inflater.inflate(R.layout.download_layout, null);
        mDownloadListView = (RecyclerView) mDownloadView.findViewById(R.id.contents_list);
        mDownloadListView.setLayoutManager(new LinearLayoutManager(mContext));
        mDownloadListView.setHasFixedSize(true);
        RecyclerView.ItemAnimator downloadAnimator = mDownloadListView.getItemAnimator();
        if (downloadAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)downloadAnimator).setSupportsChangeAnimations(false);
        }

        // Shown while waiting for the service to report the first download loaded; case 11 of
        // handleMessage hides it.
        mDownloadInitLayer = mDownloadView.findViewById(R.id.download_init_layer);

        if (downloadAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)downloadAnimator).setSupportsChangeAnimations(false);
        }

        mDownloadFileView = (TextView)mDownloadView.findViewById(R.id.download_file);
        mDownloadTimeView = (TextView)mDownloadView.findViewById(R.id.download_time);

        mDownloadList = new ArrayList<BratetixContent>();
        // A row's cancel button sends message 20 with that row's media key to the service; the
        // service's answer arrives as case 21 in handleMessage, which removes the row.
        mDownloadAdapter = new DownloadAdapter(mContext, mDownloadList, new DownloadAdapter.OnDownloadCancelListener() {
            @Override
            public void onDownloadCancel(BratetixContent content) {
                try {
                    Log.d(TAG, String.format("onDownloadCancel MediaKey '%s'", content.getMediaContentKey()));
                    mMessenger.send(Message.obtain(null, 20, 0, 0, content.getMediaContentKey()));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        mDownloadListView.setAdapter(mDownloadAdapter);
    }

    /**
     * Finds PopupMenu's private field mPopup by reflection and calls setForceShowIcon(true) on the
     * object it holds, so the icons set on the items are drawn. Any reflection failure is printed
     * and the menu shows without icons.
     */
    private void enablePopupMenuIcon(PopupMenu popupMenu) {
        try {
            for (Field field : popupMenu.getClass().getDeclaredFields()) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon",
                            boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search by MD5 key ignoring case; returns null when no content matches, and the first
     * match when several do.
     */
    private BratetixContent findBratetixContent(String contentKeyMD5) {
        for (BratetixContent content : mContentsList) {
            if (content.getMediaContentKeyMD5().equalsIgnoreCase(contentKeyMD5))
                return content;
        }
        return null;
    }

    /**
     * Menu item ids; MENU_CUT and MENU_NONE also serve as the values of mCopyMode.
     */
    private static final int MENU_NONE   = 0;
    private static final int MENU_CUT    = 2;
    private static final int MENU_PASTE  = 3;
    private static final int MENU_DELETE = 4;
    private static final int MENU_CANCEL = 5;
    private static final int MENU_RENAME = 6;

    /**
     * Adapter positions index mCurFileManager's file list, so the adapter must show that list in
     * the same order the sort left it.
     */
    private class MyListItemListener implements BratetixContentAdapter.OnItemListener {

        @Override
        public void onItemClick(int pos) {
            // Tapping a selected entry deselects it. Tapping an unselected folder opens it without
            // clearing the selection, so a cut can be pasted in another folder. Tapping an
            // unselected file asks mHandler to start playback.
            FileManager fm = mCurFileManager.getFileList().elementAt(pos);
            if(mSelectFileList.contains(fm)) {
                addAndRemoveSelectList(fm, false);
                mAdapter.notifyDataSetChanged();
            } else {
                if (fm.getType() == FileManager.TYPE_DIRECTORY) {
                    // The folder is pushed on the path before the title is rebuilt so the title
                    // includes it, then the new folder is sorted before the adapter switches to
                    // it.
                    mDirectoryList.add(fm);
                    setHistoryTitle();

                    mCurFileManager = fm;
                    sort(mSortType, mSortAscent);
                    mAdapter.setFileManager(mCurFileManager);
                    mAdapter.notifyDataSetChanged();
                } else if (fm.getType() == FileManager.TYPE_FILE) {
                    // Playback goes through mHandler instead of running here; while the handler is
                    // processing a play request the flag is set and further taps are only logged.
                    if (!mStartPlayRunningCheckFlag) {
                        String key = fm.getKey();
                        Message message = new Message();
                        message.what = KEY_EVENT_START_PLAY;
                        message.obj = key;
                        mHandler.sendMessage(message);
                    } else {
                        Log.d(TAG, "KEY_EVENT_START_PLAY click event skip");
                    }
                }
            }
        }

        @Override
        public void onItemCheckChange(int pos, boolean checked) {
            FileManager fm = mCurFileManager.getFileList().elementAt(pos);
            addAndRemoveSelectList(fm, checked);
        }

        /**
         * The key here is an MD5 key. The matching content's full media key and the listener are
         * bundled for the detail screen, and the selection is dropped first.
         */
        @Override
        public void onItemDetail(String key) {
            cleanSelectList();

            for(int i = 0; i < mContentsList.size(); i++) {
                BratetixContent content = mContentsList.get(i);
                if(content.getMediaContentKeyMD5().equalsIgnoreCase(key)) {
                    Bundle data = new Bundle();
                    data.putString(FragmentMgr.FRAGMENT_MEDIA_CONTENT_KEY, content.getMediaContentKey());
                    data.putParcelable(FragmentMgr.FRAGMENT_DOWNLOAD_LIST_LISTENER, mListener);
                    FragmentMgr.getIntrance().addFragment(FragmentMgr.FRAGMENT_TYPE_DETAIL, data, true);
                    break;
                }
            }
        }
    }

    /**
     * Leaves select mode and drops any pending cut. Callers still have to call
     * notifyDataSetChanged so the rows lose their checks.
     */
    private void cleanSelectList() {
        mSelectFileList.clear();
        mBtnSetting.setVisibility(View.VISIBLE);
        mBtnAddFolder.setVisibility(View.VISIBLE);
        mBtnEditMenu.setVisibility(View.VISIBLE);
        mBtnMoreMenu.setVisibility(View.GONE);
        mAdapter.setSelectMode(0);
        mCopyMode = MENU_NONE;
        mCopyModeFileManager = null;
    }

    /**
     * Vector.remove removes the first equal entry and does nothing when the entry is absent.
     */
    private void addAndRemoveSelectList(FileManager fm, boolean add) {
        if(add)
            mSelectFileList.add(fm);
        else
            mSelectFileList.remove(fm);
    }

    /**
     * Reads the tree JSON and loads it into the root with the current disk index. A JSONException
     * is ignored, so the tree keeps whatever load left in it. With clear false, the path title is
     * walked name by name from the root, and if a name is no longer found the walk stops and the
     * current folder falls back to the root.
     */
    private void loadFileManager(boolean clear) {
        String json = Utils.getDirectoryJSON(
                mContext,
                getResources().getString(R.string.preference_file_json_string)
        );
        try {
            mFileManager.load(json, DiskUtil.getDiskIndex(mContext));
        } catch (JSONException e) {
            // ignored
        }

        if(!clear) {
            // Example: the title "/Math/Ch1" gives the tokens "Math" and "Ch1", each looked up
            // inside the folder found before it.
            StringTokenizer st = new StringTokenizer(mHistoryTitle.getText().toString(), "/");
            mDirectoryList.clear();
            FileManager f = mFileManager;
            mDirectoryList.add(f);
            while(st.hasMoreElements()) {
                f = FileManager.findDirectory(f, st.nextToken());
                if(f == null) break;
                mDirectoryList.add(f);
            }

            mCurFileManager = (f != null) ? f : mFileManager;
            sort(mSortType, mSortAscent);
            // The title is left as it was; the adapter is pointed at the reloaded folder object
            // because the old objects were replaced by the load.
            mAdapter.setFileManager(mCurFileManager);
        } else {
            mCurFileManager = mFileManager;
        }
    }

    /**
     * Serializes the whole tree from the root, not just the current folder. On a JSONException the
     * error is printed and nothing is written.
     */
    private void saveFileManager() {
        JSONObject json = new JSONObject();
        try {
            FileManager.save(json, mFileManager);

            Utils.saveDirectoryJSON(mContext, Utils.getStoragePath(mContext), json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the names on the path. The root's name is "/" and adds no separator, and no separator
     * follows the last name. Example: root, Math, Ch1 gives "/" + "Math" + "/" + "Ch1" =
     * "/Math/Ch1"; the root alone gives "/".
     */
    private void setHistoryTitle() {
        String title = "";
        Iterator<FileManager> it = mDirectoryList.iterator();
        while(it.hasNext()) {
            FileManager fm = it.next();
            title += fm.getName();
            if(fm != mFileManager && fm != mDirectoryList.lastElement()) title += "/";
        }

        mHistoryTitle.setText(title);
    }

    /**
     * This brings the tree in line with storage in two passes. Content with no file entry is added
     * at the root, and entries whose key matches no content are removed. Keys are compared
     * ignoring case. The tree is saved only when something changed and the content block is off,
     * since the block empties the list only for display.
     */
    private void configureFileManager() {
        boolean isUpdate = false;

        Vector<FileManager> fileList = new Vector<FileManager>();
        // Taken once before the first pass, so entries added by that pass are not examined again
        // by the second pass.
        mFileManager.findAllFile(fileList);

        Vector<FileManager> notRemovedKey = new Vector<FileManager>();

        for(BratetixContent content : mContentsList) {
            boolean exist = false;
            for(FileManager fm : fileList)
                if(fm.getKey().compareToIgnoreCase(content.getMediaContentKeyMD5()) == 0) {
                    exist = true;
                    break;
                }
            if(exist) continue;

            // Missing content is filed at the root under the root's own disk index. Example:
            // storage holds keys A and B while the tree holds B and C; A is added here, C is
            // removed below, and the tree is saved.
            mFileManager.addFile(mFileManager.getDiskIndex(), content.getMediaContentKeyMD5());
            isUpdate = true;
        }

        for(FileManager fm : fileList) {
            boolean exist = false;
            for(BratetixContent content : mContentsList)
                if(fm.getKey().compareToIgnoreCase(content.getMediaContentKeyMD5()) == 0) {
                    exist = true;
                    break;
                }
            if(exist) continue;

            // Removal goes by disk index and key together, as stored in the entry itself.
            mFileManager.removeFiles(fm.getDiskIndex(), fm.getKey());
            isUpdate = true;
        }

        if(isUpdate && !mPreference.getBoolean(mContext.getString(R.string.preference_content_block_key), false)) saveFileManager();
    }

    /**
     * Same search as findBratetixContent: MD5 key ignoring case, null when absent.
     */
    private BratetixContent getBratetixContent(String contentKeyMD5) {
        for (BratetixContent content : mContentsList) {
            if (content.getMediaContentKeyMD5().equalsIgnoreCase(contentKeyMD5))
                return content;
        }
        return null;
    }

    /**
     * Sorts the shown folder's list in place. For each position i, every later element j that
     * should come before the element at i is removed and reinserted at i. Folders always end up
     * before files.
     */
    private void sort(int type, boolean sortAscent) {
        Log.d(TAG, String.format("sort type %d ascent %b", type, sortAscent));

        Vector<FileManager> fileList = mCurFileManager.getFileList();

        // Example with files titled B, A, C, type 10 ascending: at i=0, j=1 compares B with A,
        // gets a positive result and moves A to the front, giving A, B, C; the rest compare
        // negative and nothing moves.
        for(int i = 0; i < fileList.size(); i++) {
            for(int j = i; j < fileList.size(); j++) {
                // Two folders: type 10 orders them by name in the chosen direction; every other
                // type orders them by name ascending and ignores the direction.
                if( (fileList.get(i).getType() == FileManager.TYPE_DIRECTORY) &&
                        (fileList.get(j).getType() == FileManager.TYPE_DIRECTORY) ) {

                    if(type == 10) {
                        int result = sortByTitle(fileList.get(i), fileList.get(j));
                        if(sortAscent) {
                            if(result > 0)
                                fileList.add(i, fileList.remove(j));
                        } else {
                            if(result < 0)
                                fileList.add(i, fileList.remove(j));
                        }
                    } else {
                        if (fileList.get(i).getName().compareToIgnoreCase(fileList.get(j).getName()) > 0)
                            fileList.add(i, fileList.remove(j));
                    }

                } else if( (fileList.get(i).getType() == FileManager.TYPE_DIRECTORY) &&
                        (fileList.get(j).getType() == FileManager.TYPE_FILE) ) {
                    // a folder already stays ahead of a file
                } else if( (fileList.get(i).getType() == FileManager.TYPE_FILE) &&
                        (fileList.get(j).getType() == FileManager.TYPE_DIRECTORY) ) {

                    // A folder found after a file is moved in front of it, which is what keeps
                    // folders ahead of files.
                    fileList.add(i, fileList.remove(j));

                } else {
                    int result;

                    // Types 10 to 13 pick title, download date, duration or size for two files;
                    // any other value, including 0 before onResume, falls back to title.
                    switch(type) {
                        case 10:
                            result = sortByTitle(fileList.get(i), fileList.get(j));
                            break;

                        case 11:
                            result = sortByDownloadDate(fileList.get(i), fileList.get(j));
                            break;

                        case 12:
                            result = sortByDuration(fileList.get(i), fileList.get(j));
                            break;

                        case 13:
                            result = sortBySize(fileList.get(i), fileList.get(j));
                            break;

                        default:
                            result = sortByTitle(fileList.get(i), fileList.get(j));
                    }

                    // The direction flag only decides which sign moves j ahead of i; with j equal
                    // to i the comparison is 0 and nothing moves.
                    if(sortAscent) {
                        if(result > 0)
                            fileList.add(i, fileList.remove(j));
                    } else {
                        if(result < 0)
                            fileList.add(i, fileList.remove(j));
                    }
                }
            }
        }
    }

    /**
     * Folders compare by name ignoring case and always come before files. Files compare by a
     * course title built from their content. Both keys must be found in mContentsList, which
     * configureFileManager keeps in line with the tree.
     */
    private int sortByTitle(FileManager src, FileManager dst) {
        if(src.getType() == FileManager.TYPE_DIRECTORY) {
            if(dst.getType() == FileManager.TYPE_DIRECTORY)
                return src.getName().compareToIgnoreCase(dst.getName());
            else
                return -1;
        } else if(dst.getType() == FileManager.TYPE_DIRECTORY) {
            return 1;
        }

        // 컨텐츠 타이틀이 아닌 강좌명으로만 정렬한다.
        BratetixContent srcKC = getBratetixContent(src.getKey());
        BratetixContent dstKC = getBratetixContent(dst.getKey());

        // Example: course "Math" with sub course "Algebra" gives "Math(Algebra)"; an empty course
        // with sub course "Intro" gives "Intro"; neither gives "", which sorts first in ascending
        // order.
        String srcTitle = "";
        if (null != srcKC.getCourse() && srcKC.getCourse().length() > 0) {
            srcTitle = srcKC.getSubCourse() == null || srcKC.getSubCourse().length() <= 0
                    ? srcKC.getCourse()
                    : srcKC.getCourse() + "(" + srcKC.getSubCourse() + ")";
        } else if (srcKC.getSubCourse() != null) {
            srcTitle = srcKC.getSubCourse();
        }

        String dstTitle = "";
        if (null != dstKC.getCourse() && dstKC.getCourse().length() > 0) {
            dstTitle = dstKC.getSubCourse() == null || dstKC.getSubCourse().length() <= 0
                    ? dstKC.getCourse()
                    : dstKC.getCourse() + "(" + dstKC.getSubCourse() + ")";
        } else if (dstKC.getSubCourse() != null) {
            dstTitle = dstKC.getSubCourse();
        }

        return srcTitle.compareToIgnoreCase(dstTitle);
    }

    /**
     * Files are ordered by content duration, shortest first when ascending; folders are handled as
     * in sortByTitle.
     */
    private int sortByDuration(FileManager src, FileManager dst) {
        if(src.getType() == FileManager.TYPE_DIRECTORY) {
            if(dst.getType() == FileManager.TYPE_DIRECTORY)
                return sortByTitle(src, dst);
            else
                return -1;
        } else if(dst.getType() == FileManager.TYPE_DIRECTORY) {
            return 1;
        }

        BratetixContent srcKC = getBratetixContent(src.getKey());
        BratetixContent dstKC = getBratetixContent(dst.getKey());

        if(srcKC.getDuration() < dstKC.getDuration())
            return -1;
        else if(srcKC.getDuration() > dstKC.getDuration())
            return 1;
        else
            return 0;
    }

    /**
     * Files are ordered by content file size, smallest first when ascending; folders are handled
     * as in sortByTitle.
     */
    private int sortBySize(FileManager src, FileManager dst) {
        if(src.getType() == FileManager.TYPE_DIRECTORY) {
            if(dst.getType() == FileManager.TYPE_DIRECTORY)
                return sortByTitle(src, dst);
            else
                return -1;
        } else if(dst.getType() == FileManager.TYPE_DIRECTORY) {
            return 1;
        }

        BratetixContent srcKC = getBratetixContent(src.getKey());
        BratetixContent dstKC = getBratetixContent(dst.getKey());

        if(srcKC.getFileSize() < dstKC.getFileSize())
            return -1;
        else if(srcKC.getFileSize() > dstKC.getFileSize())
            return 1;
        else
            return 0;
    }

    /**
     * Reversed on purpose: a larger start time returns -1, so in ascending order the newest
     * download comes first. Example: start times 200 and 100 give -1, so 200 is placed first.
     */
    private int sortByDownloadDate(FileManager src, FileManager dst) {
        if(src.getType() == FileManager.TYPE_DIRECTORY) {
            if(dst.getType() == FileManager.TYPE_DIRECTORY)
                return sortByTitle(src, dst);
            else
                return -1;
        } else if(dst.getType() == FileManager.TYPE_DIRECTORY) {
            return 1;
        }

        BratetixContent srcKC = getBratetixContent(src.getKey());
        BratetixContent dstKC = getBratetixContent(dst.getKey());

        if(srcKC.getStartAt() < dstKC.getStartAt())
            return 1;
        else if(srcKC.getStartAt() > dstKC.getStartAt()) {
            return -1;
        }
        else
            return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * loadUI runs first because download() and the rest of the screen rely on the views and lists
     * it creates. Missing arguments or a missing listener throw at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loadUI(inflater, container);
        Bundle args = getArguments();
        if(args == null) throw new NullPointerException("Arguments must be setted.");
        mListener = args.getParcelable(FragmentMgr.FRAGMENT_DOWNLOAD_LIST_LISTENER);
        if(mListener == null) throw new NullPointerException("DownloadListListener must be setted.");
        mMainPageError = args.getBoolean(FragmentMgr.FRAGMENT_MAIN_PAGE_ERROR, false);
        // The URL list is queued now; the service is bound either in handleData or in onResume.
        if(args.getString(FragmentMgr.FRAGMENT_DOWNLOAD_URL_LIST) != null)
            download(args.getString(FragmentMgr.FRAGMENT_DOWNLOAD_URL_LIST));

        // Created once and reused, so repeated first back presses show the same toast.
        mRepressForFinish = Toast.makeText(mContext, R.string.repress_backkey_for_finish, Toast.LENGTH_SHORT);

        return mMainView;
    }

    /**
     * When downloads are queued but the service is not bound yet, binding is started and the
     * content refresh is skipped this time; otherwise the content list and tree are reloaded from
     * storage.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        mStorage = BratetixStorage.getInstance(mContext);

        // Sort settings are read here, so the sort done in loadUI used the field defaults instead.
        mSortType  = mPreference.getInt(getResources().getString(R.string.preference_sort_type_key), 10);
        mSortAscent  = mPreference.getBoolean(getResources().getString(R.string.preference_sort_order_key), true);

        if (!mDownloadUrlList.isEmpty() && !mBounded) {
            Intent intent = new Intent(mContext, DownloadService.class);
            mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshContentList();
        }

        if(mBounded) {
            // When already bound, the service is sent message 70; onPause sends 71 whenever a
            // messenger exists.
            try {
                mMessenger.send(Message.obtain(null, 70));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        if(mMessenger != null) {
            try {
                mMessenger.send(Message.obtain(null, 71));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    /**
     * Reloads content from storage and applies the block preference, then rebuilds the download
     * dialog's list with the new content objects. Rows are matched by media key in their old
     * order, and a row whose key is no longer stored is dropped. Finally the tree is reloaded,
     * reconciled and positioned again at the folder named in the title.
     */
    private void refreshContentList() {
        Log.d(TAG, "refreshContentList");

        // The old list object is emptied before the field is replaced, and the adapter receives
        // the new list on the next line.
        mContentsList.clear();
        mContentsList = mStorage.getDownloadContentList();
        if (mPreference.getBoolean(mContext.getString(R.string.preference_content_block_key), false))
            mContentsList.clear();
        mAdapter.setContentsList(mContentsList);

        Log.d(TAG, "refreshContentList size : " + mContentsList.size());

        // Only the keys are kept, because mDownloadList is cleared next and refilled with the new
        // objects for those keys.
        ArrayList<String> mediaKeyList = new ArrayList<String>();

        for (BratetixContent content : mDownloadList) {
            mediaKeyList.add(content.getMediaContentKey());
        }

        mDownloadList.clear();

        for (String mediaKey : mediaKeyList) {
            for (BratetixContent content : mContentsList) {
                if (mediaKey.equals(content.getMediaContentKey())) {
                    mDownloadList.add(content);
                    break;
                }
            }
        }

        mDownloadAdapter.notifyDataSetChanged();

        String json = Utils.getDirectoryJSON(
                mContext,
                getResources().getString(R.string.preference_file_json_string)
        );

        try {
            mFileManager.load(json, DiskUtil.getDiskIndex(mContext));
        } catch (JSONException e) {
            // ignored
        }

        configureFileManager();
        configureContentListByName(mHistoryTitle.getText().toString());

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Dialog ids for createDialog and closeDialog.
     */
    private static final int CREATE_FOLDER_DIALOG = 1;
    private static final int RENAME_DIALOG = 2;
    private static final int DOWNLOAD_DIALOG = 3;

    /**
     * Builds one of three dialogs. The folder dialogs force the soft keyboard open after show and
     * toggle it again when either button is pressed. The download dialog is created once and
     * reused for every download.
     */
    private void createDialog(int id) {
        View view;

        switch (id) {
            //폴더 추가 메뉴를 누른 경우
            case CREATE_FOLDER_DIALOG:
                final View _view = LayoutInflater.from(mContext).inflate(R.layout.add_folder, null);

                new BratetixAlertDialog(mContext).setTitle(R.string.add_folder)
                        .setView(_view)
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        EditText et = (EditText)_view.findViewById(R.id.folder_name);
                                        String new_name = et.getText().toString();

                                        // A name that already exists in the current folder is
                                        // ignored without any message, and the dialog closes
                                        // anyway.
                                        if(!mCurFileManager.existDirectory(new_name)) {
                                            mCurFileManager.addDirectory(new_name);
                                            saveFileManager();
                                            loadFileManager(false);
                                            mAdapter.setFileManager(mCurFileManager);
                                            mAdapter.notifyDataSetChanged();
                                        }

                                        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                    }
                                })
                        .show();

                InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                break;
            case RENAME_DIALOG:
                view = LayoutInflater.from(mContext).inflate(R.layout.add_folder, null);
                final EditText folderTextView = (EditText) view.findViewById(R.id.folder_name);
                // Prefilled with the selected folder's current name; the menu offers Rename only
                // when exactly one folder is selected.
                folderTextView.setText(mSelectFileList.get(0).getName());

                new BratetixAlertDialog(mContext).setTitle(R.string.rename)
                        .setView(view)
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        String newFolderName = folderTextView.getText().toString();

                                        // The rename is skipped when the current folder already
                                        // has a folder of that name, which also covers keeping the
                                        // name unchanged. The selection is dropped in both cases.
                                        if(!mCurFileManager.existDirectory(newFolderName)) {
                                            mSelectFileList.get(0).setName(newFolderName);
                                            saveFileManager();
                                            loadFileManager(false);
                                            cleanSelectList();
                                            mAdapter.notifyDataSetChanged();
                                        }

                                        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                                        cleanSelectList();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                                        cleanSelectList();
                                    }
                                })
                        .show();

                imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                break;

            case DOWNLOAD_DIALOG:
                // The dialog is non-cancelable and its key listener consumes every key. Back shows
                // a toast while items are still queued, and otherwise posts DATA_DOWNLOAD_CANCEL
                // with arg1 0, which leads to alertCancelDownload(false).
                if (mDownloadDialog == null) {
                    mDownloadDialog = new BratetixAlertDialog(mContext)
                            .setTitle(R.string.download_list)
                            .setView(mDownloadView)
                            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                            if (!mDownloadUrlList.isEmpty()) {
                                                Toast.makeText(mContext, mContext.getResources().getString(R.string.initializing_str), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Message message = mHandler.obtainMessage();
                                                message.what = DATA_DOWNLOAD_CANCEL;
                                                message.arg1 = 0;
                                                mHandler.sendMessage(message);
                                            }
                                        }
                                    }
                                    return true;
                                }
                            })
                            .setCancelable(false)
                            .create();
                }

                mDownloadDialog.show();
                break;
        }

    }

    /**
     * Walks the decoded path from the root like loadFileManager, but the current folder becomes
     * the deepest folder found, and the title is rebuilt to match. Example: "/Math/Missing" gives
     * the path root, Math; Math is shown and the title becomes "/Math". A null path changes
     * nothing.
     */
    private void configureContentListByName(String path) {
        if(path != null) {
            path = Uri.decode(path);
            Log.d(TAG, String.format("configureContentListByName %s", path));
            StringTokenizer st = new StringTokenizer(path, "/");

            mDirectoryList.clear();
            FileManager f = mFileManager;
            mDirectoryList.add(f);
            while(st.hasMoreElements()) {
                f = FileManager.findDirectory(f, st.nextToken());
                if(f == null) break;
                mDirectoryList.add(f);
            }

            mCurFileManager = mDirectoryList.lastElement();
            sort(mSortType, mSortAscent);
            mAdapter.setFileManager(mCurFileManager);
            setHistoryTitle();
        }
    }

    /**
     * Delay before each queued download is sent, used both for the first item and for each
     * following one.
     */
    private static final int MESSAGE_DELAY_MS = 200;

    private static final int DATA_DOWNLOAD = 101;
    private static final int DATA_DOWNLOAD_CANCEL = 102;
    /**
     * Incremented for each queued URL and decremented in closeDialog and when the service reports
     * an item already loaded; it is only written to the log.
     */
    private int mDownloadCount;

    private final static int KEY_EVENT_START_PLAY = 103;

    /**
     * Items the service reported as loaded, less those cancelled. Together with the queue length
     * it forms the total shown in the download title.
     */
    private int mTotalDownloadCount;
    /**
     * Counts completions; after a cancel the shown index restarts from this count plus one.
     */
    private int mDownloadCompleteCount;
    private ViewGroup mDownloadView;
    private View mDownloadInitLayer;
    private RecyclerView mDownloadListView;
    private TextView mDownloadFileView;
    private TextView mDownloadTimeView;
    /**
     * Queue of requested downloads. The head is the item being sent to the service; nextDownload
     * drops it and posts the next one. onResume and onBackPressed check whether it is empty.
     */
    private ArrayList<DownloadItem> mDownloadUrlList = new ArrayList<DownloadItem>();
    /**
     * Rows shown in the download dialog; entries are content objects that also receive progress
     * through copyBratetixContent.
     */
    private ArrayList<BratetixContent> mDownloadList;
    /**
     * Bytes per second measured over the last window; 0 means no rate has been measured yet.
     */
    private long mDownloadBitrate;
    private long mDownloadedFileSize; // 10초마다 초기화함, 다운로드 속도 구하기 위함.
    private long mDownloadingFileSize; // 다운로드 완료시 계속 줄여서 다운로드 시간 구하기 위함.
    /**
     * Number shown as the current item in the download title; it grows by one for each started
     * download.
     */
    private int mDownloadIndex;

    private BratetixAlertDialog mDownloadDialog;

    private DownloadAdapter mDownloadAdapter;

    private final int DOWNLOAD_CALC_TIME = 1000 * 10; // 10 초
    /**
     * The checker reruns every second; the rate itself is recomputed only every DOWNLOAD_CALC_TIME
     * or while it is still 0.
     */
    private final int DOWNLOAD_CHECK_TIME = 1000;
    private long mDownloadCheckTime;

    /**
     * Estimates the remaining download time every second. Example: started at T, first run at
     * T+1000 with 500000 bytes received gives a rate of 500000 per second; with 3200000 bytes
     * left, 3200000/500000 is 6 in whole-number division, times 1000 gives 6000 ms. It reschedules
     * itself until closeDialog removes it.
     */
    private Runnable mDownloadChecker = new Runnable() {
        @Override
        public void run() {
            long time = System.currentTimeMillis();

            if (mDownloadBitrate == 0 || (time - mDownloadCheckTime) >= DOWNLOAD_CALC_TIME) {
                // The elapsed milliseconds are turned into seconds as a double before dividing, so
                // short windows are not truncated to zero seconds.
                mDownloadBitrate = (long) (mDownloadedFileSize / ((time - mDownloadCheckTime) / 1000.0d));
                mDownloadCheckTime = time;
                mDownloadedFileSize = 0;
            }

            if (mDownloadBitrate > 0) {
                // The division truncates to whole seconds before conversion to milliseconds, so
                // the shown time moves in whole-second steps.
                long duration = (mDownloadingFileSize / mDownloadBitrate) * 1000;
                mDownloadTimeView.setText(String.format(mContext.getResources().getString(R.string.download_time), com.bratetix.sdk.video.Utils.stringForTimeHMMSS((int) duration)));
            }
            mHandler.postDelayed(mDownloadChecker, DOWNLOAD_CHECK_TIME);
        }
    };

    /**
     * Back first leaves the current folder. While downloads are queued it is consumed without
     * doing anything. When this screen is the root after a main page error, a first press shows a
     * toast and a second press within EXIT_TIME calls onFinish. Otherwise false leaves the press
     * to the caller.
     */
    @Override
    public boolean onBackPressed() {
        Log.d(TAG, "onBackPressed");

        if(mDirectoryList.size() > 1) {
            mDirectoryList.remove(mDirectoryList.lastElement());
            setHistoryTitle();

            mCurFileManager = mDirectoryList.lastElement();
            sort(mSortType, mSortAscent);
            mAdapter.setFileManager(mCurFileManager);
            mAdapter.notifyDataSetChanged();

            Log.d(TAG, "onBackPressed >>> Move Parent Directory");
            return true;
        } else if(mDownloadUrlList.size() > 0) {
            Log.d(TAG, "onBackPressed >>> Downloading");
            return true;
        } else if(mMainPageError) {
            Log.d(TAG, "onBackPressed >>> DownloadHome is RootView in MainPageError");

            if (mExit == false)
            {
                mRepressForFinish.show();
                mExit = true;
                // CHECK_EXIT clears mExit after EXIT_TIME (1500 ms), so a second press later than
                // that counts as a first press again.
                mHandler.sendEmptyMessageDelayed(CHECK_EXIT, EXIT_TIME);
            } else {
                mListener.onFinish();
            }
            return true;
        } else {
            Log.d(TAG, "onBackPressed >>> return false");
            return false;
        }
    }

    /**
     * The new thread only hands handleData back to the UI thread, so the parsing and all list and
     * view changes run on the main thread. mContext must be an Activity for the cast to work.
     */
    private void download(String urlList) {
        Thread workThread = new Thread(new Runnable(){
            @Override
            public void run() {
                Activity currentActivity = (Activity) mContext;
                currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        handleData(urlList);
                    }
                });
            }
        });
        workThread.start();
    }

    /**
     * Drops the item just handled from the head of the queue and posts the next one after
     * MESSAGE_DELAY_MS. It is called after the service reports an item loaded, already loaded or
     * failed.
     */
    private void nextDownload() {
        if (mDownloadUrlList != null) {
            if (!mDownloadUrlList.isEmpty())
                mDownloadUrlList.remove(0);

            if (!mDownloadUrlList.isEmpty()) {
                Message msg = mHandler.obtainMessage(DATA_DOWNLOAD, mDownloadUrlList.get(0));
                mHandler.sendMessageDelayed(msg, MESSAGE_DELAY_MS);
            }
        }
    }

    /**
     * Creates the target folder path in the tree, then sends message 10 carrying the folder and
     * URL to the service. The tree is not saved here; case 11 of handleMessage builds the same
     * path again and saves it once the item has loaded.
     */
    private void startDownload(DownloadItem item) {
        FileManager fm = mFileManager;

        if (item.folder != null) {
            // Example: "Math/Ch1" splits into "Math" and "Ch1", and each addDirectory result is
            // used as the parent for the next name.
            String[] names = item.folder.split("/");
            for (String name : names) {
                fm = fm.addDirectory(name);
            }
        }

        Log.d(TAG, "startDownload downStart --> folder [" + item.folder + "] url [" + item.url + "]");
        DownloadInfo downloadInfo = new DownloadInfo(item.folder, item.url);
        try {
            mMessenger.send(Message.obtain(null, 10, downloadInfo));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * One queued request; folder is null when the JSON item had none, and the item is then filed
     * at the root.
     */
    class DownloadItem {
        String folder;
        String url;

        DownloadItem(String folder, String url) {
            this.folder = folder;
            this.url = url;
        }
    };

    /**
     * Expects a JSON array of objects with a required "url" and an optional "folder". Each new URL
     * is queued, the download dialog is opened, and the loading layer is shown when the service is
     * not already downloading. A JSONException stops the loop: earlier items stay queued, but the
     * bind below is skipped.
     */
    private void handleData(String downloadList) {
        if (downloadList != null) {
            try {
                JSONArray outer = new JSONArray(downloadList);

                for (int i = 0; i < outer.length(); i++) {
                    JSONObject item = outer.getJSONObject(i);
                    String name = null;

                    if (item.has("folder"))
                        name = item.getString("folder");

                    String address = item.getString("url");

                    // Marks the request as a download. Example: "a/b.mp4" becomes
                    // "a/b.mp4?download" and "v?id=1" becomes "v?id=1&download".
                    if (address.indexOf('?') > 0) {
                        address += "&download";
                    } else {
                        address += "?download";
                    }

                    boolean exist = false;
                    // Duplicates are detected by exact comparison of the suffixed URL, and only
                    // against items still in the queue.
                    for (int j = 0; j < mDownloadUrlList.size(); j++) {
                        if (mDownloadUrlList.get(j).url.compareTo(address) == 0) {
                            exist = true;
                            Log.w(TAG, "exist DownloadHome " + address);
                            break;
                        }
                    }

                    if (!exist) {
                        mDownloadUrlList.add(new DownloadItem(name, address));
                        mDownloadCount ++;
                        createDialog(DOWNLOAD_DIALOG);
                        if (!DownloadService.isDownloading()) {
                            mDownloadInitLayer.setVisibility(View.VISIBLE);
                        }

                        Log.d(TAG, String.format("addDownloadList DownloadCount %d URL:%s", mDownloadCount, address));
                    }
                }

                // Only binds when not bound yet; once connected, ClientHandler's case 0 posts the
                // head of the queue.
                if (!mDownloadUrlList.isEmpty() && !mBounded) {
                    Intent intent = new Intent(mContext, DownloadService.class);
                    mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created on the thread that builds the fragment and handles play requests, queued downloads,
     * the cancel prompt and the end of the double-back window.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case KEY_EVENT_START_PLAY:
                    mStartPlayRunningCheckFlag = true;
                    try {
                        synchronized (this) {
                            // Pending play messages are discarded, so taps that were queued before
                            // this one do not start playback a second time.
                            mHandler.removeMessages(KEY_EVENT_START_PLAY);
                            String key = (String)msg.obj;

                            cleanSelectList();
                            startPlay(key);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mStartPlayRunningCheckFlag = false;
                    break;

                case DATA_DOWNLOAD:
                    startDownload((DownloadItem)msg.obj);
                    break;
                case DATA_DOWNLOAD_CANCEL:
                    alertCancelDownload(msg.arg1 == 1);
                    break;

                case CHECK_EXIT:
                    mExit = false;
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Finds the content by MD5 key and checks its limits: a used-up play count, an expiry date in
     * the past (compared in seconds) or used-up play time make it invalid, and a total of 0 turns
     * that check off. Example: expiration date 1000 and a current time of 1500 seconds is invalid.
     */
    void startPlay(String key) {
        for(BratetixContent content : mContentsList) {
            if(content.getMediaContentKeyMD5().equalsIgnoreCase(key))
            {
                long nowDate = System.currentTimeMillis() / 1000;
                boolean isPlayValid = true;

                if (content.getTotalExpirationCount() > 0 && content.getExpirationCount() <= 0)
                    isPlayValid = false;

                if (content.getExpirationDate() > 0 && nowDate > content.getExpirationDate())
                    isPlayValid = false;

                if (content.getTotalExpirationPlaytime() > 0 && content.getExpirationPlaytime() <= 0)
                    isPlayValid = false;

                // Invalid content with the refresh popup flag asks first and hands the key to the
                // listener only on confirm. Invalid content without the flag goes straight to the
                // listener below.
                if (!isPlayValid && content.getExpirationRefreshPopup()) {
                    final String mediaContentKey = content.getMediaContentKey();
                    new BratetixAlertDialog(mContext).setTitle(R.string.menu_info_str).setMessage(R.string.download_drm_refresh)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mListener.onPlayerStart(mediaContentKey);
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).show();

                    break;
                }

                if(mListener!=null)
                    mListener.onPlayerStart(content.getMediaContentKey());
                break;
            }
        }
    }

    /**
     * On confirm the queue is emptied so no further items are sent, and every row still
     * downloading gets a cancel message; the service's answers arrive as case 21 and remove the
     * rows.
     */
    private void alertCancelDownload(boolean isFinish) {
        new BratetixAlertDialog(mContext).setTitle(R.string.menu_info_str)
                .setMessage(R.string.notify_close_while_download)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.w(TAG, "Cancel Download [[");

                        mDownloadUrlList.clear();

                        for (BratetixContent content : mDownloadList) {
                            try {
                                if( content.isDownloading() == true ) {
                                    mMessenger.send(Message.obtain(null, 20, 0, 0, content.getMediaContentKey()));
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                        Log.w(TAG, "Cancel Download ]]");
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).show();
    }

    /**
     * Called as each download finishes, fails or is cancelled. Only when the queue is empty and
     * the service reports no download running are the dialog rows, counters and rate reset, the
     * time checker stopped and the dialog closed, so the dialog stays up while other items remain.
     */
    private void closeDialog(int dialog_id) {
        if(dialog_id == DOWNLOAD_DIALOG) {
            mDownloadCount--;
            Log.d(TAG, "closeDialog DownloadCount " + mDownloadCount);
            if (mDownloadUrlList.isEmpty() && !DownloadService.isDownloading()) {
                mDownloadList.clear();
                mDownloadAdapter.notifyDataSetChanged();

                mDownloadIndex = 0;
                mDownloadCompleteCount = 0;
                mTotalDownloadCount = 0;

                mDownloadingFileSize = 0;
                mDownloadedFileSize = 0;
                mDownloadBitrate = 0;
                mHandler.removeCallbacks(mDownloadChecker);

                if (mDownloadDialog != null) {
                    mDownloadDialog.cancel();
                    mDownloadDialog.dismiss();
                }
            }
        }
    }

    /**
     * Shows the current index out of the loaded items plus those still queued. Example: index 1
     * with 2 loaded and 3 queued gives 1 and 5.
     */
    private void setDownloadTitle() {
        mDownloadFileView.setText(String.format(getResources().getString(R.string.download_file),
                mDownloadIndex, mTotalDownloadCount + mDownloadUrlList.size()));
    }

    /**
     * Handles the service replies that ClientHandler passes on, by message code.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case 12:
                // The service reports the item as already loaded, so it is skipped and the next
                // queued item is sent.
                mDownloadCount --;
                Log.d(TAG, "DownloadService Already Loaded:" + mDownloadCount);
                nextDownload();
                break;

            case 11:
                Log.d(TAG, "DownloadService Download Loaded");
                mDownloadInitLayer.setVisibility(View.GONE);

                DownloadInfo info = (DownloadInfo)msg.obj;
                BratetixContent loadContent = info.getBratetixContent();

                // Content is added to the tree and the list only once; a repeated download of
                // stored content just gets a new dialog row.
                boolean contents_exist = false;
                for(BratetixContent content : mContentsList) {
                    if(content.getMediaContentKey().equals(loadContent.getMediaContentKey())) {
                        contents_exist = true;
                        break;
                    }
                }
                if(!contents_exist) {
                    FileManager fm = mFileManager;

                    if (info.getFolder() != null) {
                        String[] names = info.getFolder().split("/");
                        for (String name : names) {
                            fm = fm.addDirectory(name);
                        }
                    }

                    // Filed under the current disk index in the requested folder, or at the root,
                    // and saved at once.
                    fm.addFile(DiskUtil.getDiskIndex(mContext), loadContent.getMediaContentKeyMD5());
                    saveFileManager();
                    mContentsList.add(loadContent);

                    sort(mSortType, mSortAscent);
                    mAdapter.notifyDataSetChanged();
                }

                loadContent.setDownloading(true);

                mDownloadList.add(loadContent);
                mDownloadAdapter.notifyDataSetChanged();
                createDialog(DOWNLOAD_DIALOG);
                nextDownload();

                // Remaining bytes grow by what this item still lacks, so a partly received item
                // only adds its missing part.
                mTotalDownloadCount++;
                mDownloadingFileSize += loadContent.getFileSize() - loadContent.getReceivedSize();
                setDownloadTitle();

                // The rate checker starts with the first loaded item and its window starts now.
                if (mTotalDownloadCount == 1) {
                    mDownloadCheckTime = System.currentTimeMillis();
                    mHandler.postDelayed(mDownloadChecker, DOWNLOAD_CHECK_TIME);
                }
                break;

            case 13:
                Log.d(TAG, "DownloadService Download Started");
                mDownloadIndex++;
                setDownloadTitle();
                break;

            case 14:
            case 30:
                // Code 30 carries the content and updates it as failed before the alert is shown.
                // The alert title has the error code appended except for -1631 and -8631.
                int errorCode = msg.arg2;

                if(msg.what == 30) {
                    BratetixContent content = (BratetixContent) msg.obj;
                    updateBratetixContent(content, false, true);
                }

                Resources res = getResources();

                String errorString = mStorage.getLastError();

                String title = res.getString(R.string.ERROR_CODE);

                if(errorCode != -1631 && errorCode != -8631)
                    title += " (" + errorCode + ")";

                // The storage's last error text is preferred; only without one is the text looked
                // up by error code.
                if (errorString == null) {
                    errorString = ErrorCodes.getInstance(mContext).getErrorString(errorCode);
                }

                // Only one alert is shown at a time; errors that arrive while it is open are not
                // shown.
                if(!mAlertMessage.isShowing()) {
                    Log.i(TAG, "onDownloadFail not showing errorCode:" + errorCode);
                    mAlertMessage.setTitle(title).setMessage(errorString)
                            .setPositiveButton(R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).setCancelable(false)
                            .show();
                }

                Log.i(TAG, "Close Download Dialog in Download Error");
                nextDownload();
                closeDialog(DOWNLOAD_DIALOG);
                setDownloadTitle();
                break;

            case 50:
                BratetixContent contentDownload = (BratetixContent) msg.obj;

                // The content object and its key are passed to storage before the row is updated
                // as complete.
                mStorage.getBratetixContent(contentDownload, contentDownload.getMediaContentKey());

                updateBratetixContent(contentDownload, true, false);

                Log.d(TAG, "DownloadService Download Complete:" + contentDownload.getMediaContentKey());

                mDownloadCompleteCount++;

                closeDialog(DOWNLOAD_DIALOG);
                break;

            case 60:
                DownloadDRM downloadDRM = (DownloadDRM)msg.obj;
                // Only logs the DRM request and response.
                Log.d(TAG, String.format("onDRM Request '%s' Response '%s'", downloadDRM.getRequest(), downloadDRM.getResponse()));
                break;

            case 61:
                int error_code = msg.arg2;
                BratetixContent errorContent = (BratetixContent) msg.obj;

                String msg_text = errorContent.getServiceProviderMessage();

                // Only error code 0 is handled; the content is taken out of the list, its dialog
                // row is redrawn, and reconciling then removes its tree entry and saves the tree.
                // Other codes are ignored.
                if (error_code == 0) {
                    if (!mAlertMessage.isShowing()) {
                        String errorTitle = getResources().getString(R.string.ERROR_CODE) + " (-8680)";
                        String errorMessage = msg_text;

                        // Falls back to the text for -8680 when the content has no provider
                        // message.
                        if (msg_text == null || msg_text.length() == 0)
                            errorMessage = ErrorCodes.getInstance(mContext).getErrorString(-8680);

                        mAlertMessage.setTitle(errorTitle)
                                .setMessage(errorMessage)
                                .setPositiveButton(R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).setCancelable(false)
                                .show();
                    }

                    synchronized (mContentsList) {
                        for (BratetixContent content : mContentsList) {
                            if (content.getMediaContentKey().equals(errorContent.getMediaContentKey())) {
                                mContentsList.remove(content);
                                break;
                            }
                        }
                    }

                    synchronized (mDownloadList) {
                        int i = 0;
                        for (BratetixContent content : mDownloadList) {
                            if (content.getMediaContentKey().equals(errorContent.getMediaContentKey())) {
                                mDownloadAdapter.notifyItemChanged(i);
                                break;
                            }
                            i++;
                        }
                    }
                    configureFileManager();
                    configureContentListByName(mHistoryTitle.getText().toString());
                    mAdapter.notifyDataSetChanged();
                    Log.i(TAG, "Close Download Dialog in DRM Delete");
                    closeDialog(DOWNLOAD_DIALOG);
                }
                break;

            case 21:
                String mediaContentKey = (String)msg.obj;
                Log.d(TAG, "DownloadService Download Canceled:" + mediaContentKey);

                // The loop breaks right after removing the row, so the for-each iterator never
                // advances over the changed list.
                for (BratetixContent content : mDownloadList) {
                    if (content.getMediaContentKey().equals(mediaContentKey)) {
                        Log.d(TAG, "DOWNLOAD_CANCELED:" + content.getMediaContentKey());
                        content.setDownloadCanceled();
                        content.setDownloading(false);
                        mDownloadList.remove(content);
                        mDownloadAdapter.notifyDataSetChanged();

                        // Numbering restarts after the completed items. Example: 2 completed gives
                        // index 3. The remaining-byte total drops by what the cancelled item still
                        // lacked.
                        mDownloadIndex = mDownloadCompleteCount + 1;
                        mTotalDownloadCount--;
                        mDownloadingFileSize -= (content.getFileSize() - content.getReceivedSize());

                        setDownloadTitle();
                        break;
                    }
                }
                Log.i(TAG, "Close Download Dialog in cancel");
                closeDialog(DOWNLOAD_DIALOG);
                break;

            case 40:
                // Progress report; the content carries the received size so far.
                BratetixContent progressContent = (BratetixContent)msg.obj;

                updateBratetixContent(progressContent, false, false);
                break;

            default:
                break;
        }
    }

    /**
     * Applies progress to the remaining and received byte counts, copies the reported fields into
     * the matching objects of both lists, and redraws the matching row in the shown folder and in
     * the download dialog.
     */
    private void updateBratetixContent(BratetixContent src, boolean isComplete, boolean isFailure) {
        if (isComplete || isFailure) {
            // sizes are only tracked while progress arrives
        } else {
            // Example: 250 received of a 1000 file size gives 25 percent.
            int downloadPercent = (int)((src.getReceivingSize() * 100) / src.getFileSize());

            // Only the bytes since the last report count. Example: 200 recorded and 250 now gives
            // 50, taken from the remaining total and added to the rate window; the received size
            // is then set to 250 so the next report counts from there.
            mDownloadingFileSize -= (src.getReceivingSize() - src.getReceivedSize());
            mDownloadedFileSize += (src.getReceivingSize() - src.getReceivedSize());

            src.setDownloading(true);
            src.setReceivedSize(src.getReceivingSize());
            src.setDownloadPercent(downloadPercent);
        }
        copyBratetixContent(src);
        // Only the shown folder is scanned, and tree keys are compared to the MD5 key exactly, not
        // ignoring case.
        Vector<FileManager> fileManagers = mCurFileManager.getFileList();
        int listSize = fileManagers.size();
        for (int i = 0; i < listSize; i++) {
            FileManager fm = fileManagers.elementAt(i);
            if (fm.getType() == FileManager.TYPE_FILE) {
                if(fm.getKey().equals(src.getMediaContentKeyMD5())) {
                    mAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }

        int downloadPos = 0;
        for (BratetixContent content : mDownloadList) {
            if (content.getMediaContentKey().equals(src.getMediaContentKey())) {
                mDownloadAdapter.notifyItemChanged(downloadPos);
                break;
            }

            downloadPos++;
        }

    }

    /**
     * Copies the reported fields into the first matching object in each list by media key, so the
     * tree rows and the dialog rows show the same progress.
     */
    private void copyBratetixContent(BratetixContent src) {
        for(BratetixContent content : mContentsList) {
            if(content.getMediaContentKey().equals(src.getMediaContentKey())) {
                PropertyUtil.copyBratetixContent(content, src);
                break;
            }
        }

        for (BratetixContent content : mDownloadList) {
            if (content.getMediaContentKey().equals(src.getMediaContentKey())) {
                PropertyUtil.copyBratetixContent(content, src);
                break;
            }
        }
    }

    /* Service */
    private final static int CHECK_EXIT = 1;
    /**
     * Window in milliseconds for the second back press that finishes the screen.
     */
    private final long EXIT_TIME = 1500;
    /**
     * True between onServiceConnected and onServiceDisconnected; onResume and handleData check it
     * to avoid binding twice.
     */
    boolean mBounded;
    private boolean mExit;

    /**
     * Channel to the service; null before connection and after disconnection.
     */
    Messenger mMessenger;

    /**
     * On connection a ClientHandler is sent to the service with message 0 so the service has a
     * handler to answer to.
     */
    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Download Service Connected");
            mMessenger = new Messenger(service);
            mBounded = true;

            try {
                mMessenger.send(Message.obtain(null, 0, new ClientHandler()));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Download Service Disconnected");
            mBounded = false;
            mMessenger = null;
        }
    };

    /**
     * Receives the service's answers. Message 0 posts the head of the queue as DATA_DOWNLOAD after
     * MESSAGE_DELAY_MS; every other code goes to the fragment's handleMessage.
     */
    public class ClientHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Log.d(TAG, "Send Download Message in Download Add Hander");
                    if (!mDownloadUrlList.isEmpty()) {
                        Message message = mHandler.obtainMessage(DATA_DOWNLOAD, mDownloadUrlList.get(0));
                        mHandler.sendMessageDelayed(message, MESSAGE_DELAY_MS);
                    }
                    break;
                default:
                    DownloadHome.this.handleMessage(msg);
                    break;
            }

            super.handleMessage(msg);
        }
    }

    /**
     * onCreateView replaces this value with the listener from the arguments.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }
}
