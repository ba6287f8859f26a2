package app.guard;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Owns the observers for one root path. Only the root observer is created here; subdirectory
 * observers come from DirectoryObserver events, which add them to the list.
 */
final class FileWatchManager {
    ShortKeyDetector owner;
    /**
     * Static, so a new manager replaces the list of an earlier one, and stopObservers on either
     * manager acts on the latest list.
     */
    static ArrayList<DirectoryObserver> observers;
    private String rootPath;
    ArrayList<String> paths = null;
    long startTime = 0L;

    public FileWatchManager(ShortKeyDetector owner, String rootPath, ArrayList<String> paths, long startTime) {
        this.owner = owner;
        this.rootPath = rootPath;
        this.paths = paths;
        this.startTime = startTime;
        this.initObservers();
    }

    private void initObservers() {
        observers = new ArrayList<DirectoryObserver>();
        File root = new File(this.rootPath);
        // The root is created if missing, so the observer has a directory to watch.
        if (!root.exists()) {
            root.mkdir();
        }

        DirectoryObserver rootObserver = new DirectoryObserver(this, this.rootPath);
        observers.add(rootObserver);
        Iterator<DirectoryObserver> iterator = observers.iterator();

        while(iterator.hasNext()) {
            DirectoryObserver observer = iterator.next();
            observer.startWatching();
        }

    }

    /**
     * Stops the listed observers: the root one and the subdirectory observers started by events.
     */
    protected final void stopObservers() {
        if (observers != null) {
            Iterator<DirectoryObserver> iterator = observers.iterator();

            while(iterator.hasNext()) {
                DirectoryObserver observer = iterator.next();
                observer.stopWatching();
            }

            observers.clear();
            // Nulled so a second call does nothing.
            observers = null;
        }

    }
}
