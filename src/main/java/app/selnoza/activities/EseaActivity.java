package app.selnoza.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.selnoza.R;
import app.selnoza.fields.FormField;
import app.selnoza.services.LocationUpdatesService;

/**
 * Base activity that keeps LocationUpdatesService bound while started, from onStart to onStop.
 */
public class EseaActivity extends AppCompatActivity {

	protected LocationUpdatesService locationService = null;
	private boolean locationBound = false;

	@Override
	public boolean onSupportNavigateUp() {
		// The toolbar up arrow acts as back, so a subclass's onBackPressed, such as
		// DrawingActivity returning its drawing, applies to it too.
		onBackPressed();
		return true;
	}

	protected void setToolbar() {
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Answers the form field that opened this screen with its new value, in the extras that
	 * FormDataActivity reads (field_name and activity_value_result), and closes the screen.
	 */
	protected void finishWithFieldValue(String fieldName, String value) {
		Intent result = new Intent();
		result.putExtra(FormField.EXTRA_FIELD_NAME, fieldName);
		result.putExtra(FormField.EXTRA_ACTIVITY_RESULT, value);
		setResult(RESULT_OK, result);
		finish();
	}

	private final ServiceConnection locationServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
			locationService = binder.getService();
			locationBound = true;
			// Every connection starts location updates, so binding alone is enough to begin
			// tracking.
			locationService.requestLocationUpdates();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The binding stays until onStop: the system connects again when the service returns.
			locationService = null;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		locationBound = bindService(new Intent(this, LocationUpdatesService.class), locationServiceConn,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		// The flag holds from a successful bind in onStart, connected or not, so every binding is
		// released here.
		if (locationBound) {
			unbindService(locationServiceConn);
			locationBound = false;
		}
		super.onStop();
	}
}
