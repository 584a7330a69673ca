/*
 * Stand-in for com.nononsenseapps.filepicker.AbstractFilePickerActivity (the NoNonsense file
 * picker library, not served here). Only what the app's MultimediaPickerActivity uses.
 */
package com.nononsenseapps.filepicker;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the picker fragment that getFragment builds from the launching intent's extras. The
 * fragment sets the result (the picked files as ClipData) and finishes this activity.
 *
 * @param <T> the type of path the fragment browses.
 */
public abstract class AbstractFilePickerActivity<T> extends AppCompatActivity {

    public static final String EXTRA_START_PATH = "nononsense.intent.START_PATH";
    public static final String EXTRA_MODE = "nononsense.intent.MODE";
    public static final String EXTRA_ALLOW_CREATE_DIR = "nononsense.intent.ALLOW_CREATE_DIR";
    public static final String EXTRA_ALLOW_MULTIPLE = Intent.EXTRA_ALLOW_MULTIPLE;
    public static final String EXTRA_ALLOW_EXISTING_FILE = "nononsense.intent.ALLOW_EXISTING_FILE";
    public static final String EXTRA_SINGLE_CLICK = "nononsense.intent.SINGLE_CLICK";

    private static final String TAG_FRAGMENT = "filepicker_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment with its arguments.
        if (getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT) == null) {
            Intent intent = getIntent();
            AbstractFilePickerFragment<T> fragment = getFragment(
                    intent.getStringExtra(EXTRA_START_PATH),
                    intent.getIntExtra(EXTRA_MODE, AbstractFilePickerFragment.MODE_FILE),
                    intent.getBooleanExtra(EXTRA_ALLOW_MULTIPLE, false),
                    intent.getBooleanExtra(EXTRA_ALLOW_CREATE_DIR, false),
                    intent.getBooleanExtra(EXTRA_ALLOW_EXISTING_FILE, true),
                    intent.getBooleanExtra(EXTRA_SINGLE_CLICK, false));
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment, TAG_FRAGMENT)
                    .commit();
        }
    }

    protected abstract AbstractFilePickerFragment<T> getFragment(String startPath, int mode,
            boolean allowMultiple, boolean allowDirCreate, boolean allowExistingFile,
            boolean singleClick);
}
