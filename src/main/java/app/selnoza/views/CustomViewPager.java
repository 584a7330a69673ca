package app.selnoza.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The form's pager. While navigation is disabled (a form script blocks it) the user cannot swipe
 * to another page; the script can still move it with setCurrentItem.
 */
public class CustomViewPager extends ViewPager {

    private boolean navigationEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNavigationEnabled(boolean enabled) {
        this.navigationEnabled = enabled;
    }

    public boolean isNavigationEnabled() {
        return navigationEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return navigationEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return navigationEnabled && super.onTouchEvent(ev);
    }
}
