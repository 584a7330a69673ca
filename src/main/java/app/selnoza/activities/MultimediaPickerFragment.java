package app.selnoza.activities;

import android.net.Uri;

import com.nononsenseapps.filepicker.AbstractFilePickerFragment;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * File picker over the device's storage that shows folders and image files only, since its picks
 * are scaled and stored as images. Hidden entries are left out; folders sort first, then by name.
 */
public class MultimediaPickerFragment extends AbstractFilePickerFragment<File> {

    @Override
    protected File getPath(String path) {
        return new File(path);
    }

    @Override
    protected String getFullPath(File path) {
        return path.getPath();
    }

    @Override
    protected File getParent(File path) {
        return path.getParentFile();
    }

    @Override
    protected boolean isDir(File path) {
        return path.isDirectory();
    }

    @Override
    protected String getName(File path) {
        return path.getName();
    }

    @Override
    protected List<File> getFiles(File dir) {
        List<File> result = new ArrayList<>();
        // listFiles gives null for an unreadable folder, which shows as empty.
        File[] files = dir.listFiles();
        if (files == null) {
            return result;
        }
        for (File f : files) {
            if (!f.isHidden() && (f.isDirectory() || isImage(f))) {
                result.add(f);
            }
        }
        Collections.sort(result, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return result;
    }

    @Override
    protected Uri toUri(File path) {
        return Uri.fromFile(path);
    }

    /**
     * Judged by the file name's extension.
     */
    private static boolean isImage(File f) {
        String type = URLConnection.guessContentTypeFromName(f.getName().toLowerCase());
        return type != null && type.startsWith("image/");
    }
}
