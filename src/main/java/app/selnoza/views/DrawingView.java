package app.selnoza.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signature canvas. The strokes are held as JSON: {"width": w, "height": h, "strokes": [[x0, y0,
 * x1, y1, ...], ...]}, with points in pixels of the w x h canvas they were first drawn on. Any
 * other size draws them scaled to fit, so the same signature shows in a small field and full
 * screen.
 */
public class DrawingView extends View {

    private static final String TAG = "DrawingView";
    private static final float STROKE_WIDTH_DP = 3f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawable = true;
    private int width;
    private int height;
    private JSONArray strokes = new JSONArray();
    private JSONArray stroke;

    public DrawingView(Context context) {
        super(context);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * When false, touches are not drawn and the view handles clicks like any other.
     */
    public void setIsDrawable(boolean drawable) {
        this.drawable = drawable;
    }

    /**
     * Replaces the strokes with those of the JSON text. Null, empty or unreadable text leaves the
     * canvas clean.
     */
    public void setSignature(String json) {
        cleanSignature();
        if (json == null || json.isEmpty()) {
            return;
        }
        try {
            JSONObject signature = new JSONObject(json);
            JSONArray read = signature.optJSONArray("strokes");
            if (read != null) {
                strokes = read;
                width = signature.optInt("width");
                height = signature.optInt("height");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Problem reading signature", e);
        }
        invalidate();
    }

    public void cleanSignature() {
        strokes = new JSONArray();
        stroke = null;
        width = 0;
        height = 0;
        invalidate();
    }

    public JSONObject getSignatureJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("width", width);
            json.put("height", height);
            json.put("strokes", strokes);
        } catch (JSONException e) {
            Log.e(TAG, "Problem writing signature", e);
        }
        return json;
    }

    /**
     * From signature pixels to this view's pixels.
     */
    private float scale() {
        if (width <= 0 || height <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return 1f;
        }
        return Math.min(getWidth() / (float) width, getHeight() / (float) height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float scale = scale();
        Path path = new Path();
        for (int i = 0; i < strokes.length(); i++) {
            JSONArray points = strokes.optJSONArray(i);
            if (points == null || points.length() < 2) {
                continue;
            }
            path.moveTo(points.optInt(0) * scale, points.optInt(1) * scale);
            // A single point still draws as a dot.
            path.lineTo(points.optInt(0) * scale + 0.1f, points.optInt(1) * scale);
            for (int p = 2; p + 1 < points.length(); p += 2) {
                path.lineTo(points.optInt(p) * scale, points.optInt(p + 1) * scale);
            }
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawable) {
            return super.onTouchEvent(event);
        }
        // The first stroke on a clean canvas fixes the signature's size to this view's.
        if (width <= 0 || height <= 0) {
            width = getWidth();
            height = getHeight();
        }
        float scale = scale();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stroke = new JSONArray();
                strokes.put(stroke);
                addPoint(event.getX(), event.getY(), scale);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (stroke == null) {
                    return true;
                }
                for (int h = 0; h < event.getHistorySize(); h++) {
                    addPoint(event.getHistoricalX(h), event.getHistoricalY(h), scale);
                }
                addPoint(event.getX(), event.getY(), scale);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    stroke = null;
                }
                break;
            default:
                // A cancelled gesture ends the stroke with the points it has.
                stroke = null;
                return false;
        }
        invalidate();
        return true;
    }

    private void addPoint(float x, float y, float scale) {
        stroke.put(Math.round(x / scale));
        stroke.put(Math.round(y / scale));
    }
}
