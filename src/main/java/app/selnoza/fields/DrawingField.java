/*
 * Shows a drawing preview that cannot be drawn on, placed under the label layout that
 * FormField.getView builds, and opens DrawingActivity for a result to edit it. The activity opens
 * on requestFocus, or on a tap when the field is editable. The activity gets the current value,
 * the field name and any title received earlier through a "title" message. A result string passed
 * to checkResultFromActivity is stored and fires field-change through the base class. The preview
 * is then cleared and reloaded with that data.
 */
package app.selnoza.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.selnoza.activities.DrawingActivity;
import app.selnoza.views.DrawingView;

public class DrawingField extends FormField{
    /**
     * Serves as the startActivityForResult request code and matches slot 5 of FormField's type
     * table.
     */
    public static final int FORM_FIELD_TYPE = 5;

    private String currentTitle = null;
    private DrawingView drawingView;

    /**
     * Scales dp by densityDpi / DENSITY_DEFAULT (160), truncating to int; for example, 110 dp at
     * 320 dpi gives 110 * 2 = 220 px.
     */
    public static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }
    DrawingField(){
        // Makes the base serializers parse currentValue with new JSONObject, so a malformed value
        // makes them throw JSONException.
        this.typeObject = TYPE_OBJECT;
    }
    @Override
    public ViewGroup getView(){
        // A cached view only gets its visibility refreshed; the preview is not rebuilt here, so
        // later value changes reach it through checkResultFromActivity.
        if(this.view != null){
            checkVisibility();
            return this.view;
        }

        // Creates the vertical LinearLayout with its label, which the cast to LinearLayout below
        // relies on.
        super.getView();
        drawingView = new DrawingView(this.context);
        // Strokes cannot be added in the form itself; editing happens only in DrawingActivity.
        drawingView.setIsDrawable(false);

        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, convertDpToPixel(110, this.context));
        drawingView.setLayoutParams(params);
        drawingView.setSignature(currentValue);

        LinearLayout layout = (LinearLayout)this.view;

        layout.addView(drawingView);
        // Without these listeners a read-only field can still open the drawing screen through
        // requestFocus.
        if (isEditable) {
            drawingView.setClickable(true);
            drawingView.setOnClickListener(getOnClick());
            layout.setOnClickListener(getOnClick());
        } else {
            drawingView.setClickable(false);
            drawingView.setFocusable(false);
        }



        return this.view;
    }

    @Override
    public void checkResultFromActivity(String data){
        super.checkResultFromActivity(data);
        if(view != null && drawingView != null){
            // Clears the old strokes first, so the new signature is not drawn on top of the
            // previous one.
            drawingView.cleanSignature();
            drawingView.setSignature(data);
        }
        checkVisibility();
    }

    @Override
    public void requestFocus(){
        // Opening the drawing screen replaces the base behaviour of throwing, and the cast in
        // launchActivity needs context to be an Activity.
        this.launchActivity();
    }

    @Override
    public void sendMessage(String type, String data){
        if( "title".equals(type)){
            currentTitle = data;
        }
    }

    private void launchActivity(){
        Intent intent = new Intent(this.context, DrawingActivity.class);
        // currentValue may be null here when the field has no drawing yet.
        intent.putExtra("signatureJson", this.currentValue);
        intent.putExtra(FormField.EXTRA_FIELD_NAME, this.getName());
        if(this.currentTitle != null){
            intent.putExtra("title", this.currentTitle);
        }
        ((Activity) this.context).startActivityForResult(intent, FORM_FIELD_TYPE);
    }

    private View.OnClickListener getOnClick(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchActivity();
            }
        };
    }
}
