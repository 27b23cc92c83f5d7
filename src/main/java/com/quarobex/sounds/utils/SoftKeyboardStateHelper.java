/*
 * Infers whether the soft keyboard is showing from layout passes. On each global layout of the
 * root view it compares the window height with the bottom of the visible frame. Every registered
 * listener is told only when the state flips. The constructor registers the helper with the view
 * tree observer, so a listener added later hears every change after it joins.
 */
package com.quarobex.sounds.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches a view's layout and tells its listeners when the soft keyboard opens or closes: the
 * keyboard counts as open while it hides more than a sixth of the window.
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    private final List<SoftKeyboardStateListener> listeners = new ArrayList<>();
    private final View activityRootView;
    /**
     * Starts false, so nothing is reported until the keyboard first opens.
     */
    private boolean isSoftKeyboardOpened;

    public SoftKeyboardStateHelper(View activityRootView) {
        this.activityRootView = activityRootView;
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        activityRootView.getWindowVisibleDisplayFrame(visible);
        int windowHeight = activityRootView.getRootView().getHeight();
        // Example: with a 1920 px window and a visible bottom of 1100, the keyboard height is 820,
        // which is above 320, so listeners get opened(820). When the bottom returns to 1920 the
        // height is 0, which is at most 320, so they get closed.
        int keyboardHeight = windowHeight - visible.bottom;
        if (!isSoftKeyboardOpened && keyboardHeight > windowHeight / 6) {
            isSoftKeyboardOpened = true;
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardOpened(keyboardHeight);
            }
        } else if (isSoftKeyboardOpened && keyboardHeight <= windowHeight / 6) {
            isSoftKeyboardOpened = false;
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }
}
