/*
 * Hosts the file picker with a MultimediaPickerFragment.
 */
package app.selnoza.activities;

import android.os.Environment;

import com.nononsenseapps.filepicker.AbstractFilePickerActivity;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;

import java.io.File;

public class MultimediaPickerActivity extends AbstractFilePickerActivity {
    
    @Override
    protected AbstractFilePickerFragment<File> getFragment(String startPath, int mode, boolean isMultiple, boolean isDir, boolean isNewData, boolean isMultimediaBrowser) {
        AbstractFilePickerFragment<File> fragment = new MultimediaPickerFragment();
        // With no start path given, browsing starts at the external storage root; every other
        // picker option is passed through unchanged.
        fragment.setArgs(startPath != null ? startPath : Environment.getExternalStorageDirectory().getPath(),
                mode, isMultiple, isDir,isNewData,isMultimediaBrowser);
        return fragment;
    }
}
