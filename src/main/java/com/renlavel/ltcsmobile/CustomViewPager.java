/*
 * A ViewPager whose paging can be switched off with setSwipeEnabled. While it is off, canScroll,
 * onInterceptTouchEvent and onTouchEvent all return false without calling the ViewPager code, so
 * drags neither turn pages nor get claimed by the pager. An IllegalArgumentException thrown while
 * intercepting is printed and treated as not intercepting.
 */
package com.renlavel.ltcsmobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    private boolean swipeEnabled = true;

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if(!swipeEnabled) return false;
        return super.canScroll(v, checkV, dx, x, y);
    }

    public CustomViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return this.swipeEnabled && super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.swipeEnabled && super.onTouchEvent(event);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
