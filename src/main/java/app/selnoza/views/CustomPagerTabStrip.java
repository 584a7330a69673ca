package app.selnoza.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerTabStrip;

/**
 * The form's tab strip. Taps on the neighbouring tabs change page, so they are ignored while the
 * CustomViewPager holding the strip has navigation disabled.
 */
public class CustomPagerTabStrip extends PagerTabStrip {

    public CustomPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getParent() instanceof CustomViewPager
                && !((CustomViewPager) getParent()).isNavigationEnabled()) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
