/*
 * Switches one container among state panels: empty, error, redo, loading, solving and the data
 * content. The setters only record a layout id for each panel, and each show method builds its
 * panel through inflateOrViewStub on first use, then hands it to showView. showView does not
 * switch at once: it stores the target child index in mShowViewIndex and posts mShowViewRunnable,
 * which calls setDisplayedChild and then resets that index. All show calls therefore belong on the
 * UI thread, and the switch happens on a later message. Clicks on the error panel are passed to a
 * ContentListener.
 */
package com.jalrevex.sun.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import com.jalrevex.sun.R;

/**
 * 显示 空的view，错误的view，正在加载的view 和 数据view等
 */

public class ContentView extends ViewAnimator implements View.OnClickListener{
    public static final String TAG = "ContentView";

    private View mEmptyView;
    private View mLoadingView;
    private int mEmptyResId;
    private int mContentResId;
    private View mContentView;
    /**
     * Child index that the posted switch will display; the runnable sets it to -1 after applying
     * it, and showView treats a non-negative value as a switch still pending.
     */
    private int mShowViewIndex;
    private int mErrorResId;
    private View mErrorView;
    private int mRedoResId;
    private View mRedoView;
    private int mLoadingResId;

    public ContentView(Context context) {
        super(context);
    }

    /**
     * Each panel layout comes from the ContentView styleable attributes by position, 0 to 4, with
     * a bundled default layout as fallback. The setters only store these ids, so no panel is built
     * until a show method asks for it. The content panel is not read from attributes.
     */
    public ContentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ContentView);

        int emptyViewId = a.getResourceId(0, R.layout.default_empty_view);
        setEmptyView(emptyViewId);

        int errorViewId = a.getResourceId(1, R.layout.default_error_view);
        setErrorView(errorViewId);

        int redoViewId = a.getResourceId(2, R.layout.default_redo_view);
        setRedoView(redoViewId);

        int loadingResId = a.getResourceId(3, R.layout.default_loading_view);
        setLoadingView(loadingResId);

        int solvingResId = a.getResourceId(4, R.layout.default_solving_view);
        setSolvingView(solvingResId);

        // The setters have already copied the ids out, so the array can be recycled here.
        a.recycle();
    }

    /**
     * Before a content view is held, this only records the id. Once one is held, the same id does
     * nothing, and a different id removes that child and clears the reference.
     */
    public void setContentView(@LayoutRes int resId) {
        if (mContentView != null) {
            if (mContentResId == resId) {
                return;
            }
            removeView(mContentView);
            mContentView = null;
        }

        mContentResId = resId;
    }

    /**
     * Same rule as setContentView; after a removal, showEmptyView builds a fresh panel from the
     * new layout on its next call. The error, redo, loading and solving setters work the same way.
     */
    public void setEmptyView(@LayoutRes int res) {
        if (mEmptyView != null) {
            if (mEmptyResId == res) {
                return;
            }
            removeView(mEmptyView);
            mEmptyView = null;
        }

        mEmptyResId = res;
    }

    public void setErrorView(@LayoutRes int res) {
        if (mErrorView != null) {
            if (mErrorResId == res) {
                return;
            }
            removeView(mErrorView);
            mErrorView = null;
        }

        mErrorResId = res;
    }

    public void setRedoView(@LayoutRes int res) {
        if (mRedoView != null) {
            if (mRedoResId == res) {
                return;
            }
            removeView(mRedoView);
            mRedoView = null;
        }

        mRedoResId = res;
    }

    public void setLoadingView(@LayoutRes int res) {
        if (mLoadingView != null) {
            if (mLoadingResId == res) {
                return;
            }
            removeView(mLoadingView);
            mLoadingView = null;
        }

        mLoadingResId = res;
    }

    @LayoutRes
    private int mSolvingResId;
    private View mSolvingView;

    public void setSolvingView(@LayoutRes int res) {
        if (mSolvingView != null) {
            if (mSolvingResId == res) {
                return;
            }
            removeView(mSolvingView);
            mSolvingView = null;
        }

        mSolvingResId = res;
    }

    /**
     * Builds the empty panel on first use and keeps it, so later calls only switch to it.
     */
    @UiThread
    public View showEmptyView() {
        if (mEmptyView == null) {
            mEmptyView = inflateOrViewStub(R.id.vs_empty, mEmptyResId);
        }

        return showView(mEmptyView);
    }

    @UiThread
    public View showErrorView() {
        if (mErrorView == null) {
            mErrorView = inflateOrViewStub(R.id.vs_error, mErrorResId);
            // The click listener is attached only when the panel is built, so a panel rebuilt
            // after setErrorView gets it again here.
            mErrorView.setOnClickListener(this);
        }

        return showView(mErrorView);
    }

    @UiThread
    public void showRedoView() {
        if (mRedoView == null) {
            mRedoView = inflateOrViewStub(R.id.vs_redo, mRedoResId);
        }

        showView(mRedoView);
    }

    @UiThread
    public void showLoadingView() {
        if (mLoadingView == null) {
            mLoadingView = inflateOrViewStub(R.id.vs_loading, mLoadingResId);
        }

        showView(mLoadingView);
        // Starts the panel's frame animation if it has one; the switch itself is still pending at
        // this point.
        toggleImageAnimation(mLoadingView, true);
    }

    /**
     * Acts only when the panel has a child with id image that is an ImageView holding an
     * AnimationDrawable; any other case, including a null panel, does nothing.
     */
    private void toggleImageAnimation(View v, boolean start) {
        if (v != null) {
            View view = v.findViewById(R.id.image);
            if (view instanceof ImageView) {
                Drawable drawable = ((ImageView) view).getDrawable();
                if (drawable instanceof AnimationDrawable) {
                    if (start) {
                        ((AnimationDrawable) drawable).start();
                    } else {
                        ((AnimationDrawable) drawable).stop();
                    }
                }
            }
        }
    }


    @UiThread
    public View showSolvingView() {
        if (mSolvingView == null) {
            mSolvingView = inflateOrViewStub(R.id.vs_solving, mSolvingResId);
        }
        // Here the animation starts before the switch is requested, the reverse of the order in
        // showLoadingView.
        toggleImageAnimation(mSolvingView, true);

        return showView(mSolvingView);
    }

    @UiThread
    public void showContentView() {
        if (mContentView == null) {
            // The content panel is not inflated: it is looked up once among existing descendants
            // by id content, then cached.
            mContentView = findViewById(R.id.content);
        }
        showView(mContentView);
    }

    /**
     * isShown is true only when the view and every ancestor are visible, so this returns false
     * while this ContentView itself is hidden, even if content is the displayed child.
     */
    public boolean isContentShown() {
        return mContentView != null && mContentView.isShown();
    }

    private final Runnable mShowViewRunnable = new Runnable() {
        @Override
        public void run() {
            // The index is read when the runnable runs, so the last request made before it runs is
            // the one displayed.
            setDisplayedChild(mShowViewIndex);
            mShowViewIndex = -1;
        }
    };

    /**
     * Does nothing when the view is already visible with no other switch pending (a pending one
     * is redirected to it, so the last request wins), or its switch is already pending. Callers get
     * the view back immediately, but it only becomes the displayed child once the posted runnable
     * runs.
     */
    private View showView(View view) {
        int index = indexOfChild(view);
        if (mShowViewIndex != index) {
            if (!view.isShown() || mShowViewIndex >= 0) {
                mShowViewIndex = index;
                // Example: showLoadingView, then showEmptyView in the same pass. The first call
                // stores the loading index and posts. The second overwrites the index, removes
                // that post and posts again. One runnable runs, and the empty panel is displayed.
                removeCallbacks(mShowViewRunnable);
                post(mShowViewRunnable);
            }
        }

        return view;
    }

    public boolean isContentViewShown() {
        return mContentView != null && mContentView.isShown();
    }

    public boolean isLoadingViewShown() {
        return mLoadingView != null && mLoadingView.isShown();
    }

    public boolean isEmptyViewShown() {
        return mEmptyView != null && mEmptyView.isShown();
    }

    public boolean isErrorViewShown() {
        return mErrorView != null && mErrorView.isShown();
    }

    /**
     * When a ViewStub with this id exists, it is inflated with the chosen layout and replaced by
     * the result. Otherwise the layout is inflated and added to this view as a new child.
     */
    private View inflateOrViewStub(@IdRes int id, @LayoutRes int res) {
        // A stub is found only the first time, because inflating it takes it out of the hierarchy.
        // A panel rebuilt after its setter is called is therefore appended after the other
        // children instead of taking the stub's place.
        View view = findViewById(id);
        if (view != null) {
            // Any view found with this id is taken to be a ViewStub; any other view type makes
            // this cast throw.
            ViewStub stub = (ViewStub) view;
            stub.setLayoutResource(res);
            view = stub.inflate();
        } else {
            // Passing this as parent with attachToRoot false builds layout params for this
            // container, and addView then adds the panel as the last child.
            view = LayoutInflater.from(getContext()).inflate(res, this, false);
            addView(view);
        }

        return view;
    }

    private ContentListener mContentListener;

    public interface ContentListener {
        void onErrorClick(View view);
    }

    public void setContentListener(ContentListener contentListener) {
        mContentListener = contentListener;
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the error panel are forwarded, and only when a listener is set.
        if (v == mErrorView) {
            if (mContentListener != null) {
                mContentListener.onErrorClick(mErrorView);
            }
        }
    }

    /**
     * A no-op listener. Because it is a non-static inner class, it can only be created through a
     * ContentView instance.
     */
    public class SimpleContentListener implements ContentListener {
        @Override
        public void onErrorClick(View view) {

        }
    }

}
