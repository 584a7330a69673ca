/*
 * Draws a plain horizontal line in separatorColor: a View sized from the separator dimens, with
 * equal left/right and top/bottom margins, inside a RelativeLayout that becomes this field's view.
 * It holds no value and does not call the base getView, so no base container is built.
 */
package app.selnoza.fields;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.selnoza.R;

public class SeparatorField extends FormField {
    public static final int FORM_FIELD_TYPE = 36;

    @Override
    public ViewGroup getView() {
        if (view != null) {
            checkVisibility();
            return view;
        }

        Resources resources = context.getResources();

        View sep = new View(context);
        sep.setBackgroundColor(ContextCompat.getColor(context, R.color.separatorColor));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The fixed dimen height replaces the WRAP_CONTENT passed above, since an empty View has
        // no content to wrap.
        params.height = resources.getDimensionPixelOffset(R.dimen.separator_height);

        int horizontalMargin = resources.getDimensionPixelOffset(R.dimen.separator_horizontal_margin);
        int verticalMargin = resources.getDimensionPixelOffset(R.dimen.separator_vertical_margin);

        params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);

        sep.setLayoutParams(params);

        view = new RelativeLayout(context);
        view.addView(sep);

        checkVisibility();

        return view;
    }
}
