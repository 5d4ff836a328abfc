/*
 * Base activity that turns swipes into overridable callbacks and pairs navigation with slide
 * animations. A subclass calls initGestures to create the GestureDetector, after which
 * dispatchTouchEvent offers each touch to it first. initHeader wires a header text view to
 * onHeaderClick. The default swipe handlers record an analytics event, and a right swipe, a header
 * tap or a back press all end in goBack.
 */
package com.jalrevex.sun.ui;

import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalrevex.sun.R;
import com.jalrevex.sun.ui.listeners.GestureListener;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.BaseActivity;

public class SwipableActivity extends BaseActivity {

    protected TextView mHeaderTextView;

    /**
     * Null until initGestures runs; while null, touches go straight to the normal dispatch and
     * onTouchEvent returns false.
     */
    private GestureDetector mGestureDetector;

    /**
     * Needs a layout containing header_text, so it must run after setContentView.
     */
    protected void initHeader() {
        mHeaderTextView = (TextView) findViewById(R.id.header_text);
        mHeaderTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeaderClick();
            }
        });
    }

    protected void initGestures() {
        GestureListener listener = new GestureListener() {
            @Override
            public void onSwipeRight() {
                SwipableActivity.this.onSwipeRight();
            }

            @Override
            public void onSwipeLeft() {
                SwipableActivity.this.onSwipeLeft();
            }

            @Override
            public void onSwipeUp() {
                SwipableActivity.this.onSwipeUp();
            }

            @Override
            public void onSwipeDown() {
                SwipableActivity.this.onSwipeDown();
            }
        };
        mGestureDetector = new GestureDetector(this, listener);
    }

    protected void onHeaderClick() {
        goBack();
    }

    protected void onSwipeLeft() {
        MobclickAgent.onEvent(this, "swipable", "向左滑动");
    }

    protected void onSwipeRight() {
        // Only the event label depends on InputActivity; both cases still call goBack.
        if(this instanceof InputActivity) {
            MobclickAgent.onEvent(this, "swipable", "向右滑动-打开菜单");
        } else {
            MobclickAgent.onEvent(this, "swipable", "向右滑动-返回");
        }
        goBack();
    }

    protected void onSwipeUp() {
        MobclickAgent.onEvent(this, "swipable", "向上滑动");
    }

    protected void onSwipeDown() {
        MobclickAgent.onEvent(this, "swipable", "向下滑动");
    }

    /**
     * Finishes with left-to-right slide animations, the reverse of those the start methods below
     * use.
     */
    protected void goBack() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees the event before any child view; when it reports the event consumed,
        // children never receive it.
        if (mGestureDetector == null || !mGestureDetector.onTouchEvent(ev)) {
            return super.dispatchTouchEvent(ev);
        }
        return true;
    }

    /**
     * Both start methods add right-to-left slide animations to every launch made from a subclass.
     */
    @Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector != null ? mGestureDetector.onTouchEvent(event) : false;
    }
}
