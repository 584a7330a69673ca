/*
 * Takes the field name and the text to print from the intent. It checks that Bluetooth exists and
 * is on, asks for BLUETOOTH_CONNECT on Android 12 and later when it is not granted, then lists the
 * bonded devices whose class is imaging or uncategorised. printers and the list adapter are filled
 * in the same order, so a tapped position indexes the matching device. A tap starts a PrintTask
 * that connects, writes and closes the socket off the main thread; onPostExecute then shows
 * print_fail or finishes with a value.
 */
package app.selnoza.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.selnoza.R;
import app.selnoza.fields.FormField;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lists the paired Bluetooth printers and prints the ExternalPrinterField's (type 32) text on the
 * one tapped, over an RFCOMM serial-port socket. After a print the printer's name goes back in
 * activity_value_result with the field_name it came with; a failed print stays on the list.
 */
@SuppressLint("MissingPermission")
public class ListBluetoothPrinters extends EseaActivity {

    private static final String TAG = ListBluetoothPrinters.class.getSimpleName();
    /**
     * Request code matched in onRequestPermissionsResult; results for other codes go only to
     * super.
     */
    private static final int REQUEST_BLUETOOTH_CONNECT = 43;
    /**
     * The Serial Port Profile service, which Bluetooth receipt printers offer.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private String fieldName;
    private String text;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Kept parallel to the adapter: entry i here is row i of the list.
     */
    private final List<BluetoothDevice> printers = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.external_printer_button_text);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Intent intent = getIntent();
        fieldName = intent.getStringExtra(FormField.EXTRA_FIELD_NAME);
        // A missing text is printed as a lone line feed.
        text = intent.getStringExtra("current_text");
        if (text == null) {
            text = "";
        }

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap starts its own task; THREAD_POOL_EXECUTOR runs tasks in parallel
                // instead of queuing them on AsyncTask's default serial executor.
                new PrintTask(printers.get(position)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        setContentView(list);

        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A device without Bluetooth can give no manager, which is handled like a missing adapter.
        bluetoothAdapter = manager != null ? manager.getAdapter() : null;
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Toast.makeText(this, R.string.bluetooth_not_available, Toast.LENGTH_LONG).show();
            finish();
            // finish does not end onCreate, so this return keeps loadPrinters from running with a
            // null adapter.
            return;
        }
        // From Android 12 the paired devices and the connection need BLUETOOTH_CONNECT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // In this case the printers load only once the answer reaches
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_CONNECT);
        } else {
            loadPrinters();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_BLUETOOTH_CONNECT) {
            // An empty grantResults, which Android gives when the request is interrupted, counts
            // as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadPrinters();
            } else {
                Toast.makeText(this, R.string.bluetooth_not_available, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Printers report the imaging device class; many receipt printers report none, so
     * uncategorised devices are listed too.
     */
    private void loadPrinters() {
        // Clearing both lists keeps them parallel if loadPrinters runs again.
        printers.clear();
        adapter.clear();
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            BluetoothClass bluetoothClass = device.getBluetoothClass();
            // A device with no class is treated as uncategorised, so it is listed.
            int major = bluetoothClass != null ? bluetoothClass.getMajorDeviceClass()
                    : BluetoothClass.Device.Major.UNCATEGORIZED;
            if (major == BluetoothClass.Device.Major.IMAGING
                    || major == BluetoothClass.Device.Major.UNCATEGORIZED) {
                printers.add(device);
                // Each row shows the name and, on a second line, the address.
                adapter.add(deviceName(device) + "\n" + device.getAddress());
            }
        }
    }

    private static String deviceName(BluetoothDevice device) {
        // Falls back to the address when the name is unavailable, both for the list rows and for
        // the value returned.
        return device.getName() != null ? device.getName() : device.getAddress();
    }

    private class PrintTask extends AsyncTask<Void, Void, Boolean> {

        private final BluetoothDevice device;

        PrintTask(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Discovery slows a connection down, so it is stopped first.
            bluetoothAdapter.cancelDiscovery();
            // Declared outside try so that finally can close a socket that failed to connect or
            // write.
            BluetoothSocket socket = null;
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // connect blocks until it connects or throws IOException, which is why this runs
                // off the main thread.
                socket.connect();
                OutputStream out = socket.getOutputStream();
                // The trailing line feed makes the printer print the last line.
                out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                // finally still runs, so the socket is closed before the result reaches
                // onPostExecute.
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Problem printing on " + device.getAddress(), e);
                return false;
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        Log.w(TAG, "Problem closing the printer socket", e);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean printed) {
            if (!printed) {
                // The activity stays open, so another printer on the list can be tried.
                Toast.makeText(ListBluetoothPrinters.this, R.string.print_fail, Toast.LENGTH_LONG).show();
                return;
            }
            // The printer's display name becomes the field's value.
            finishWithFieldValue(fieldName, deviceName(device));
        }
    }
}
