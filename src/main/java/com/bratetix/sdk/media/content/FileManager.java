package com.bratetix.sdk.media.content;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of the download list's folder tree: a folder (type 1) with a name and a list of entries,
 * or a file (type 2) whose key is the MD5 of a content's media content key, on a disk index. The
 * tree is kept as JSON: {"type":1,"name":"/","list":[{"type":1,"name":"A","list":[...]},
 * {"type":2,"key":"..","disk":0}]}.
 */
public class FileManager {
    public static final int TYPE_DIRECTORY = 1;
    public static final int TYPE_FILE = 2;

    private final int mType;
    private String mName;
    private String mKey;
    private int mDiskIndex;
    private final Vector<FileManager> mFileList = new Vector<FileManager>();

    public FileManager(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getKey() {
        return mKey;
    }

    public int getDiskIndex() {
        return mDiskIndex;
    }

    public Vector<FileManager> getFileList() {
        return mFileList;
    }

    /** The child folder with this name, or null. */
    public static FileManager findDirectory(FileManager parent, String name) {
        for (FileManager fm : parent.mFileList) {
            if (fm.mType == TYPE_DIRECTORY && fm.mName != null && fm.mName.equals(name)) {
                return fm;
            }
        }
        return null;
    }

    public boolean existDirectory(String name) {
        return findDirectory(this, name) != null;
    }

    /** Returns the child folder with this name, made first when there is none. */
    public FileManager addDirectory(String name) {
        FileManager fm = findDirectory(this, name);
        if (fm == null) {
            fm = new FileManager(TYPE_DIRECTORY);
            fm.mName = name;
            fm.mDiskIndex = mDiskIndex;
            mFileList.add(fm);
        }
        return fm;
    }

    public void addFile(int diskIndex, String key) {
        FileManager fm = new FileManager(TYPE_FILE);
        fm.mDiskIndex = diskIndex;
        fm.mKey = key;
        mFileList.add(fm);
    }

    /** Takes these entries out of this folder. */
    public void removeFiles(Vector<FileManager> files) {
        mFileList.removeAll(files);
    }

    /** Takes every file entry with this disk and key out of this folder and all below it. */
    public void removeFiles(int diskIndex, String key) {
        for (int i = mFileList.size() - 1; i >= 0; i--) {
            FileManager fm = mFileList.get(i);
            if (fm.mType == TYPE_DIRECTORY) {
                fm.removeFiles(diskIndex, key);
            } else if (fm.mDiskIndex == diskIndex && fm.mKey != null && fm.mKey.equalsIgnoreCase(key)) {
                mFileList.remove(i);
            }
        }
    }

    /** Adds every file entry of this folder and the folders below it to out. */
    public void findAllFile(Vector<FileManager> out) {
        findAllFile(mFileList, out);
    }

    /** Adds the selected file entries and every file entry below the selected folders to out. */
    public void findAllFile(Vector<FileManager> selected, Vector<FileManager> out) {
        for (FileManager fm : selected) {
            if (fm.mType == TYPE_DIRECTORY) {
                fm.findAllFile(out);
            } else {
                out.add(fm);
            }
        }
    }

    /** How many file entries in this folder and below carry this key. */
    public int getFileCount(String key) {
        int count = 0;
        for (FileManager fm : mFileList) {
            if (fm.mType == TYPE_DIRECTORY) {
                count += fm.getFileCount(key);
            } else if (fm.mKey != null && fm.mKey.equalsIgnoreCase(key)) {
                count++;
            }
        }
        return count;
    }

    /** True when dir is this folder or a folder below it. */
    public boolean isChildDirectory(FileManager dir) {
        if (dir == this) {
            return true;
        }
        for (FileManager fm : mFileList) {
            if (fm.mType == TYPE_DIRECTORY && fm.isChildDirectory(dir)) {
                return true;
            }
        }
        return false;
    }

    /** Replaces this folder's entries by those in json; null json leaves it empty. */
    public void load(String json, int diskIndex) throws JSONException {
        mFileList.clear();
        mDiskIndex = diskIndex;
        if (json == null) {
            return;
        }
        load(new JSONObject(json));
    }

    private void load(JSONObject json) throws JSONException {
        if (json.has("name")) {
            mName = json.getString("name");
        }
        JSONArray list = json.optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            FileManager fm = new FileManager(o.getInt("type"));
            fm.mDiskIndex = o.optInt("disk", mDiskIndex);
            if (fm.mType == TYPE_DIRECTORY) {
                fm.load(o);
            } else {
                fm.mKey = o.getString("key");
            }
            mFileList.add(fm);
        }
    }

    public static void save(JSONObject json, FileManager fm) throws JSONException {
        json.put("type", fm.mType);
        json.put("disk", fm.mDiskIndex);
        if (fm.mType == TYPE_DIRECTORY) {
            json.put("name", fm.mName);
            JSONArray list = new JSONArray();
            for (FileManager child : fm.mFileList) {
                JSONObject o = new JSONObject();
                save(o, child);
                list.put(o);
            }
            json.put("list", list);
        } else {
            json.put("key", fm.mKey);
        }
    }
}
