/*
 * An icon with a label, inflated from image_text_view, whose touches can drive an animation
 * through ButtonTouchHelper. If setAnimationListener is given a holder ImageView, each touch moves
 * that shared holder over this icon, copies the icon's drawable into it, hides the real icon and
 * passes the touch to the helper with the holder as its target. The holder's tag records which
 * ImageTextView currently owns it. When the animation ends the tag is cleared and the real icon
 * comes back 750 ms later, while a cancel restores it at once.
 */
package com.jalrevex.sun.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrevex.sun.R;
import com.jalrevex.sun.util.ButtonTouchHelper;
import com.zyt.common.util.SimpleAnimationListener;

public class ImageTextView extends LinearLayout {

    private ImageAnimationListener mAnimationListener;
    private ButtonTouchHelper mTouchHelper;
    private boolean mAnimated;

    private ImageView mImageView;
    private ImageView mHolderView;
    private TextView mTextView;

    private int mSrc;
    private String mText;
    /**
     * Keeps start and end reports paired: a start is passed on only while this is false and an end
     * only while it is true, and a cancel resets it.
     */
    private boolean mAnimStarted;

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTextView = (TextView) findViewById(R.id.text);
        mImageView = (ImageView) findViewById(R.id.image);
        setText(mText);
        setResource(mSrc);
    }

    /**
     * Attributes by styleable index: 0 is the image, 1 the text and 2 the animated flag. The
     * children are not looked up yet, so the setters only record values that onFinishInflate then
     * applies.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater.from(context).inflate(R.layout.image_text_view, this, true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageTextView, defStyle, 0);
        int src = a.getResourceId(0, 0);
        if (src > 0)
            setResource(src);
        int textId = a.getResourceId(1, 0);
        if (textId > 0)
            setText(textId);
        mAnimated = a.getBoolean(2, false);
        a.recycle();
    }

    public ImageTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * dispatchTouchEvent uses the helper built here, so nothing is animated before this call.
     * holderView may be null, and then the icon itself is the helper's target.
     */
    public void setAnimationListener(ImageView holderView, ImageAnimationListener animationListener) {
        mAnimationListener = animationListener;
        mHolderView = holderView;
        mTouchHelper = new ButtonTouchHelper(getContext(), new SimpleAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (mAnimationListener != null && mAnimStarted == false) {
                    mAnimStarted = true;
                    mAnimationListener.onAnimationStart(ImageTextView.this, mImageView, mTextView, animation);
                }
                // The real icon stays hidden while the holder stands in for it.
                if (mHolderView != null) {
                    mHolderView.setVisibility(View.VISIBLE);
                    mImageView.setVisibility(View.INVISIBLE); 
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mAnimationListener != null && mAnimStarted == true) {
                    mAnimStarted = false;
                    mAnimationListener.onAnimationEnd(ImageTextView.this, mImageView, mTextView, animation);
                    // Clearing the tag lets the delayed runnable hide the holder, unless another
                    // icon takes the holder within the 750 ms.
                    if (mHolderView != null) {
                        mHolderView.setTag(null);
                        showImageView();
                    } else
                        mImageView.clearAnimation();
                }
            }
        }, new ButtonTouchHelper.AnimationCancelListener() {
            @Override
            public void onAnimationCancel() {
                // Unlike the end path, a cancel shows the icon and hides the holder right away.
                mAnimStarted = false;
                if (mHolderView != null) {
                    mHolderView.setTag(null);
                    mHolderView.clearAnimation();
                    mImageView.setVisibility(View.VISIBLE);
                    mHolderView.setVisibility(View.GONE); 
                } else
                    mImageView.clearAnimation();
            }
        });
    }

    /**
     * Restores the real icon after the holder's animation. showImageView delays this by 750 ms.
     * The holder is left alone when another icon has taken it meanwhile.
     */
    private Runnable showImageViewRunnable = new Runnable() {
        @Override
        public void run() {
            if (mHolderView.getTag() == null) {
                mHolderView.clearAnimation();
                mHolderView.setVisibility(View.GONE);
            }
            mImageView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Removing the callback first keeps only one restore pending, so each end restarts the 750 ms
     * wait.
     */
    private void showImageView() {
        mImageView.removeCallbacks(showImageViewRunnable);
        mImageView.postDelayed(showImageViewRunnable, 750);
    }

    /**
     * With a holder, the touch goes to the helper with the holder as target. With only a helper,
     * the icon is the target. Otherwise the touch is dispatched normally, which is the only case
     * that calls super.dispatchTouchEvent.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handle = false;
        if (mHolderView != null) {
            // The holder is reset only when another view, or no view, owns it. The previous
            // owner's icon is shown again, any pending restore of this icon is cancelled, and the
            // holder takes this icon's drawable and position.
            if (mHolderView.getTag() != ImageTextView.this) {
                if (mHolderView.getTag() != null)
                    ((ImageTextView)mHolderView.getTag()).mImageView.setVisibility(View.VISIBLE);
                mHolderView.setTag(ImageTextView.this);
                mImageView.removeCallbacks(showImageViewRunnable);
                mHolderView.clearAnimation();
                mHolderView.setImageDrawable(mImageView.getDrawable());
                int[] location = new int[2];
                mImageView.getLocationOnScreen(location);
                // The top margin is the icon's screen y minus its own height. For example, an icon
                // at (200, 900) that is 100 px tall puts the holder at margins 200 and 800.
                location[1] -= mImageView.getHeight();
                MarginLayoutParams paramsHead = (MarginLayoutParams) mHolderView.getLayoutParams();
                paramsHead.leftMargin = location[0];
                paramsHead.topMargin = location[1];
                mHolderView.setLayoutParams(paramsHead);
                mImageView.setVisibility(View.INVISIBLE); 
                mHolderView.setVisibility(View.VISIBLE);
            }
            handle = mTouchHelper.onTouch(mHolderView, ev);
        } else if (mTouchHelper != null) {
            handle = mTouchHelper.onTouch(mImageView, ev);
        } else {
            handle = super.dispatchTouchEvent(ev);
        }
        return handle;
    }

    public void setResource(int src) {
        mSrc = src;
        if (mImageView != null)
            mImageView.setImageResource(src);
    }

    /**
     * A resource id of 0 or less gives an empty label.
     */
    public void setText(int textId) {
        String text = textId > 0 ? getResources().getString(textId) : "";
        setText(text);
    }

    public void setText(String text) {
        mText = text;
        if (mTextView != null)
            mTextView.setText(text);
    }

    /**
     * Returns the stored label, not text read back from the TextView.
     */
    public String getText() {
        return mText;
    }

    public interface ImageAnimationListener {
        public void onAnimationStart(ImageTextView imageTextView, ImageView imageView, TextView textView, Animation animation);

        public void onAnimationEnd(ImageTextView imageTextView, ImageView imageView, TextView textView, Animation animation);
    }

}
