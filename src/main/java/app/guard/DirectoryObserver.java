/*
 * Watches one directory and applies the owning ShortKeyDetector's filters to what appears in it.
 * Directory events start observers for new subdirectories listed in the manager's paths and
 * recreate deleted ones. File events newer than the manager's start time either pass a finished
 * write to processFile or delete a newly created file that matches. finalize starts a replacement
 * observer while its path is still set; stopWatching clears the path so a stopped observer is not
 * replaced.
 */
package app.guard;

import android.os.FileObserver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import util.Logger;

public class DirectoryObserver extends FileObserver {
    private FileWatchManager manager;
    private String watchedPath = null;

    /**
     * The path is both the watched directory and the prefix for every event path.
     */
    public DirectoryObserver(FileWatchManager mgr, String path, int flags) {
        super(path, flags);
        this.manager = mgr;
        watchedPath = path;
    }

    public DirectoryObserver(FileWatchManager mgr, String path) {
        this(mgr, path, ALL_EVENTS);
    }

    @Override
    protected void finalize() {
        Logger.debug("@@@ finalize -> " + this.watchedPath);
        // A null path means stopWatching ran. Only an observer dropped without being stopped is
        // replaced, and only if its path is listed, compared ignoring case.
        if (this.watchedPath != null) {
            for (String path : this.manager.paths) {
                if (path.equalsIgnoreCase(this.watchedPath)) {
                    DirectoryObserver observer = new DirectoryObserver(this.manager, this.watchedPath);
                    observer.startWatching();
                    break;
                }
            }
        }
    }

    @Override
    public void onEvent(int objectEvent, String objectPath) {
        // Events without a name are skipped because the full path is built from it.
        if (objectPath == null) return;

        String path = watchedPath + File.separator + objectPath;
        // Keeps only the high flag bits. For example, a mask of 0x40000100 gives 0x40000000 here
        // and CREATE (0x100) in subType below.
        int eventType = objectEvent & 0xf0000000;

        // IN_ISDIR: 디렉터리 이벤트
        if (eventType == 0x40000000) {
            int subType = objectEvent & FileObserver.ALL_EVENTS;
            // A new subdirectory is watched only if its full path is listed, compared ignoring
            // case.
            if (subType == FileObserver.CREATE) {
                Logger.info("[[EVENT_DIR_CREATE]] " + path);
                for (String p : manager.paths) {
                    if (p.equalsIgnoreCase(path)) {
                        DirectoryObserver observer = new DirectoryObserver(manager, path);
                        observer.startWatching();
                        // Listed so that stopObservers stops it with the root one.
                        FileWatchManager.observers.add(observer);
                        break;
                    }
                }
            } else if (subType == FileObserver.DELETE) {
                Logger.info("[[EVENT_DIR_DELETE]] " + path);
                File file = new File(path);
                // A deleted watched directory is created again; mkdir makes only the last level.
                if (!file.exists()) {
                    file.mkdir();
                }
            }
            return;
        }

        File file = new File(path);
        // A file that no longer exists has length 0, which the size checks below treat as empty.
        int fileSize = (int) file.length();
        boolean fnFilterPath = manager.owner.matchesPath(path);
        boolean fnFilterName = manager.owner.matchesName(file.getName());
        Date fileDate = new Date(file.lastModified());

        // Digits run in year, month, day, hour, minute, second order, so later times give larger
        // numbers. The comparison only works if startTime uses the same form.
        String dateStr = new SimpleDateFormat("yyyyMMddHHmmss").format(fileDate);
        long fileTimestamp = Long.parseLong(dateStr);

        if (fileTimestamp > manager.startTime) {
            // The switch uses the whole mask, so only events exactly equal to CLOSE_WRITE or
            // CREATE are handled.
            switch (objectEvent) {
                case FileObserver.CLOSE_WRITE:
                    Logger.debug("[[EVENT_CLOSE_WRITE(" + file.length() + ")]] " + path);
                    if (fnFilterName && fileSize != 0) {
                        manager.owner.processFile(path);
                    }
                    break;
                case FileObserver.CREATE:
                    Logger.debug("[[EVENT_CREATE(" + fileSize + ")]] " + path);
                    // A non-empty file with a matching name is deleted and reported. A matching
                    // path deletes the file whatever its size, with no report.
                    if (fnFilterName && fileSize != 0) {
                        file.delete();
                        manager.owner.onBlockedFile();
                    }
                    if (fnFilterPath) {
                        file.delete();
                    }
                    break;
            }
        }
    }

    @Override
    public void startWatching() {
        super.startWatching();
    }

    @Override
    public void stopWatching() {
        super.stopWatching();
        // Clearing the path keeps finalize from starting a replacement.
        this.watchedPath = null;
    }
}
