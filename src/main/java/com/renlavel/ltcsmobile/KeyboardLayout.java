package com.renlavel.ltcsmobile;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Empty full-size layout added over the activity content (addContentView). With
 * SOFT_INPUT_ADJUST_RESIZE the window shrinks while the soft keyboard is up, so a drop of its
 * height by more than a sixth tells that the keyboard shows, and getting the height back tells that
 * it hides. It has no children and is not clickable, so touches pass to the content below.
 */
public class KeyboardLayout extends FrameLayout {

    public interface OnShownKeyboardListener {
        void onShownKeyboard();
    }

    public interface OnHiddenKeyboardListener {
        void onHiddenKeyboard();
    }

    private OnShownKeyboardListener shownListener;
    private OnHiddenKeyboardListener hiddenListener;
    private boolean keyboardShown = false;
    private int fullWidth = 0;
    private int fullHeight = 0;

    public KeyboardLayout(Context context) {
        super(context);
    }

    public void setOnShownKeyboard(OnShownKeyboardListener listener) {
        this.shownListener = listener;
    }

    public void setOnHiddenKeyboard(OnHiddenKeyboardListener listener) {
        this.hiddenListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width (first layout or rotation) starts a new full height.
        if (w != fullWidth) {
            fullWidth = w;
            fullHeight = h;
        } else if (h > fullHeight) {
            fullHeight = h;
        }
        boolean shown = fullHeight - h > fullHeight / 6;
        if (shown == keyboardShown) return;
        keyboardShown = shown;
        if (shown) {
            if (shownListener != null) shownListener.onShownKeyboard();
        } else {
            if (hiddenListener != null) hiddenListener.onHiddenKeyboard();
        }
    }
}
