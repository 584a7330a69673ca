/*
 * Draws one line of gray text straight onto the canvas, asking for the text's natural size plus
 * padding and cutting it with a trailing ellipsis when the width it is given is smaller. setText
 * stores the text and asks for both a new measure and a redraw. onMeasure reports the natural
 * size, which the parent may shrink, and onDraw then fits the text into whatever width was
 * granted.
 */
package app.selnoza.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * The small label of a record row that names its form type, drawn straight on the canvas in one
 * line, cut with an ellipsis when the row has no room for it.
 */
public class FormDataListViewCanvas extends View {

    private static final float TEXT_SIZE_SP = 12f;

    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private String text = "";

    public FormDataListViewCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Null shows nothing.
     */
    public void setText(String text) {
        this.text = text == null ? "" : text;
        // The measured width depends on the text, so a new layout is needed; invalidate alone
        // would redraw within the old width.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(paint.measureText(text)) + getPaddingLeft() + getPaddingRight();
        // Ascent is negative, so descent minus ascent is the full line height.
        int height = (int) Math.ceil(paint.getFontMetrics().descent - paint.getFontMetrics().ascent)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The width between the paddings is the space ellipsize may fill.
        float room = getWidth() - getPaddingLeft() - getPaddingRight();
        CharSequence shown = TextUtils.ellipsize(text, paint, room, TextUtils.TruncateAt.END);
        // The baseline sits at the top padding minus the ascent, so the tallest glyphs start right
        // at the top padding.
        canvas.drawText(shown, 0, shown.length(), getPaddingLeft(),
                getPaddingTop() - paint.getFontMetrics().ascent, paint);
    }
}
