package com.jalrevex.sun.webjs.utils;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

public class ViewUtil {

    /**
     * Makes view react to touches up to the given number of pixels beyond each of its edges, through
     * a TouchDelegate on its parent (a parent has only one: the last call for its children wins).
     */
    public static void expandViewTouchDelegate(final View view, final int top, final int bottom,
                                               final int left, final int right) {
        // A detached view, or one whose parent is not a View, is left alone.
        if (!(view.getParent() instanceof View)) {
            return;
        }
        final View parent = (View) view.getParent();
        // After layout, when the view's bounds are known.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                // The hit rect is in the parent's coordinates, as TouchDelegate expects. For
                // example, 0,0,40,40 with 10 on every side becomes -10,-10,50,50.
                view.getHitRect(bounds);
                bounds.top -= top;
                bounds.bottom += bottom;
                bounds.left -= left;
                bounds.right += right;
                parent.setTouchDelegate(new TouchDelegate(bounds, view));
            }
        });
    }
}
