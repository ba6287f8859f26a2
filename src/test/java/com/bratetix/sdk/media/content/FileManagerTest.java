/*
 * Builds a small folder tree in FileManager, saves it as JSON through Utils and reloads it. It
 * then checks folder lookup, key counting, the child-folder check, file collection for selected
 * folders and removal by key.
 */
package com.bratetix.sdk.media.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bratetix.sdk.media.util.Utils;

import java.util.Vector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    @Test
    public void folderTreeSavedAndReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing has been saved yet, so reading the directory JSON gives null.
        assertNull(Utils.getDirectoryJSON(context, "file_json"));

        FileManager root = new FileManager(FileManager.TYPE_DIRECTORY);
        root.setName("/");
        FileManager b = root.addDirectory("a").addDirectory("b");
        // addDirectory returns the existing folder when that name is already present.
        assertSame(b, root.addDirectory("a").addDirectory("b"));
        b.addFile(0, "k1");
        root.addFile(0, "k1");
        root.addFile(0, "k2");

        JSONObject json = new JSONObject();
        FileManager.save(json, root);
        Utils.saveDirectoryJSON(context, Utils.getStoragePath(context), json.toString());

        FileManager loaded = new FileManager(FileManager.TYPE_DIRECTORY);
        loaded.load(Utils.getDirectoryJSON(context, "file_json"), 0);
        assertEquals("/", loaded.getName());
        FileManager a = FileManager.findDirectory(loaded, "a");
        FileManager lb = FileManager.findDirectory(a, "b");
        assertEquals("k1", lb.getFileList().get(0).getKey());
        // k1 sits under a/b and at the root; looking up K1 still counts both, so matching ignores
        // case.
        assertEquals(2, loaded.getFileCount("K1"));

        // paste into itself or below is refused; a sibling is fine
        assertTrue(a.isChildDirectory(lb));
        assertFalse(lb.isChildDirectory(a));

        // delete of a selected folder reaches the files below it
        Vector<FileManager> selected = new Vector<FileManager>();
        selected.add(a);
        Vector<FileManager> files = new Vector<FileManager>();
        loaded.findAllFile(selected, files);
        // Selecting a collects only the k1 file under a/b, not the files at the root.
        assertEquals(1, files.size());

        // Removal reaches both k1 entries while k2 stays.
        loaded.removeFiles(0, "k1");
        assertEquals(0, loaded.getFileCount("k1"));
        assertEquals(1, loaded.getFileCount("k2"));
    }
}
