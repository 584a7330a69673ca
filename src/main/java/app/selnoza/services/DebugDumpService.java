/*
 * On each start request, writes a zip archive holding the logcat buffer and the app's database
 * file. The archive's name carries the current time in milliseconds. From Android Q it is inserted
 * through MediaStore into external files; before Q it goes into the app's external downloads
 * folder. Log lines whose tag is FA are left out. Each outcome is reported by a toast posted to
 * the main thread, and any failure stops the dump early.
 */
package app.selnoza.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import app.selnoza.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DebugDumpService extends IntentService {

    private static final String TAG = "DebugDumpService";

    public DebugDumpService() {
        super(DebugDumpService.class.getName());
    }

    /**
     * IntentService runs this on its worker thread, one intent at a time, so the blocking logcat
     * read and file copy do not stall the UI.
     */
    protected void onHandleIntent(Intent intent) {

        Resources resources = getApplicationContext().getResources();

        // The millisecond suffix keeps successive dumps apart, for example
        // selnoza.dump.1700000000000.
        String fileName = "selnoza.dump." + new Date().getTime();

        OutputStream out;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip");
                // A null URI is turned into an IOException so it takes the same "no access" path
                // as a failed stream open.
                Uri uri = getApplicationContext().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
                if (uri == null) {
                    throw new IOException("ContentResolver returns null");
                } else out = getApplicationContext().getContentResolver().openOutputStream(uri);
            } else {
                // Before Q, the file goes into the app-specific external downloads folder, which
                // needs no MediaStore entry.
                File downloadsDir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File zip = new File(downloadsDir, fileName);
                out = new FileOutputStream(zip);
            }
        } catch (IOException ex) {
            Log.e(TAG, "Not access", ex);
            msg(resources.getString(R.string.debug_dump_not_access));
            return;
        }

        ZipOutputStream zos = new ZipOutputStream(out);

        // The whole log is read into memory before any zip entry is written. If logcat fails, the
        // archive is closed with no entries.
        StringBuilder log = new StringBuilder();
        try {
            // The -d flag dumps the current buffer and exits, so the output stream reaches its end
            // and the read loop terminates.
            Process process = Runtime.getRuntime().exec(new String[]{ "logcat", "-d" });
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 4096);

            String separator = System.getProperty("line.separator");
            String line;
            while ((line = reader.readLine()) != null) {
                // Skips lines where a single-character field is followed by the tag FA and a
                // colon, so those entries never reach the archive.
                if (line.matches(".+\\s\\w\\sFA\\s+:\\s.+")) {
                    continue;
                }
                log.append(line).append(separator);
            }
            reader.close();
            process.destroy();
        } catch(Exception e) {
            Log.e(TAG, "Problem logcat", e);
            msg(resources.getString(R.string.debug_dump_problem_logcat));

            try {
                zos.close();
            } catch(IOException ioe) {
                Log.e(TAG, "Problem close", ioe);
                msg(resources.getString(R.string.debug_dump_problem_close));
            }
            return;
        }

        try {
            zos.putNextEntry(new ZipEntry("logcat.txt"));
            // getBytes uses the platform default charset.
            zos.write(log.toString().getBytes());

            // The database file is copied raw in 1024-byte chunks; read returns -1 at end of file,
            // which ends the loop.
            FileInputStream fis = new FileInputStream(getApplicationContext().getDatabasePath("selnoza-7.db").toString());
            zos.putNextEntry(new ZipEntry("selnoza-7.db"));
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }

            // Closing the zip stream writes the archive's central directory and closes the
            // underlying output stream.
            zos.close();
            fis.close();
        } catch(IOException e) {
            Log.e(TAG, "Problem writing files", e);
            msg(resources.getString(R.string.debug_dump_problem_writing));

            try {
                zos.close();
            } catch(IOException ioe) {
                Log.e(TAG, "Problem close", ioe);
                msg(resources.getString(R.string.debug_dump_problem_close));
            }
            return;
        }

        // Reached only when both entries were written and the archive closed.
        msg(resources.getString(R.string.debug_dump_success));
    }

    /**
     * Toasts need a thread with a looper, and onHandleIntent runs on a worker thread, so the toast
     * is posted to the main looper.
     */
    private void msg(String message) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> Toast.makeText(getApplicationContext(),
                message,
                Toast.LENGTH_SHORT)
                .show());
    }
}
