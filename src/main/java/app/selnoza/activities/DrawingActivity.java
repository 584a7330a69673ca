/*
 * Lets the user draw a signature on a full-screen DrawingView and hands it back to the screen that
 * opened it. onCreate picks the starting JSON (saved state first, then the "signatureJson" extra,
 * then an empty object) and gives it to the view. The back key, the home button and the OK action
 * all call acceptImage, which returns the view's JSON and the field name with RESULT_OK. The clean
 * action clears the drawing and keeps the screen open.
 */
package app.selnoza.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import app.selnoza.R;
import app.selnoza.fields.FormField;
import app.selnoza.views.DrawingView;

import org.json.JSONObject;

public class DrawingActivity extends EseaActivity {

	private DrawingView drawView;
	/**
	 * Overwritten in onCreate by the field-name extra, which is null when the caller sent none;
	 * acceptImage sends that value back unchanged.
	 */
	private String fieldName = "unknow";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		Intent intent = getIntent();
		String signature = intent.getStringExtra("signatureJson");
		// With no extra, the view starts from an empty JSON object, so setSignature always gets
		// JSON text.
		if(signature == null){
			signature = "{}";
		}
		fieldName = intent.getStringExtra(FormField.EXTRA_FIELD_NAME);
		String title = intent.getStringExtra("title");
		if(title != null){
			getSupportActionBar().setTitle(title);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Saved state wins over the intent extra, so strokes drawn before a rotation survive
		// instead of going back to the caller's original signature.
		if(savedInstanceState != null){
			String currentSign = savedInstanceState.getString("current_sign");
			if(currentSign != null){
				signature = currentSign;
			}
		}

		drawView = new DrawingView(this);
		drawView.setSignature(signature);
		setContentView(drawView);


		drawView.setSignature(signature);

		drawView.requestFocus();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.drawing, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// Back never cancels: it returns the current drawing with RESULT_OK, even if nothing was
		// drawn.
		acceptImage();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(drawView != null){
			// Stored under the same key that onCreate reads back.
			outState.putString("current_sign", drawView.getSignatureJson().toString());
		}
	}

	private void acceptImage(){
		JSONObject signatureJson = drawView.getSignatureJson();
		Intent intent = new Intent();
		intent.putExtra(FormField.EXTRA_ACTIVITY_RESULT, signatureJson.toString());
		intent.putExtra(FormField.EXTRA_FIELD_NAME, fieldName);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id){
			case android.R.id.home:
				// Home goes through onBackPressed, so it also accepts the drawing.
				onBackPressed();
				return true;
			case R.id.action_clean_sign:
				drawView.cleanSignature();
				return true;
			case R.id.action_ok_sign:
				acceptImage();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
