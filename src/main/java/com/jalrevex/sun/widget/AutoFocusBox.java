/*
 * Draws a square focus marker made of four rounded corner brackets around a point, and animates it
 * shrinking onto that point. startFocus moves the centre and posts a runnable that steps the box
 * width down on the UI thread, from the view height to the default width. finishFocus records
 * success or failure, and getFocusColor turns the current state into the paint color. Sizes, the
 * paint, the corner rects and the bounds are only set up at the first onDraw, so startFocus starts
 * no animation before the view has drawn once.
 */
package com.jalrevex.sun.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jalrevex.sun.R;
import com.zyt.common.util.Lists;

import java.util.List;

/**
 * 相机自动对焦
 */
public class AutoFocusBox extends View {

	/** 未聚焦 **/
	public static final int UNFOCUSED = 0;
	/** 聚焦中 **/
	public static final int FOCUSING = 1;
	/** 聚焦失败 **/
	public static final int FOCUS_FAILED = 2;
	/** 聚焦成功 **/
	public static final int FOCUS_SUCCESS = 3;

	/** 交画笔的宽度 **/
	private int mStrokeSize = 3;
	/** 边角半径 **/
	private int mCornerRadius = 20;
	/** 线长 **/
	private int mLineLength = 20;

	/**
	 * 默认边框宽度
	 */
	private int mDefaultBoxWidth = 140;
	
	/**
	 * 动画上的每次调动步长
	 */
	private int mAnimationStep = 15;
	
	/**
	 * 缩放对焦框的事件间隔
	 */
	private static final int SCALE_FOCUS_TIME_INTERVAL = 15;
	/**
	 * 是否已经缩放
	 */
	private boolean mIsScaled = false;
	/**
	 * 取景框的边框
	 */
	private RectF mBounds;
	/**
	 * 取景框中心点
	 */
	private Point mCenter;
	/**
	 * 用于绘制的画笔
	 */
	private Paint mPaint;
	/**
	 * 各个角的绘制区域
	 */
	private List<RectF> mArcs;
	/** 聚焦状态 **/
	private int mFocusState = UNFOCUSED;
	/** 边框边长 **/
	private int mBoxWidth = mDefaultBoxWidth;

	/**
	 * 是否处于动画
	 */
	private boolean mIsInAnimation;

	public AutoFocusBox(Context context) {
		super(context);
	}

	public AutoFocusBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoFocusBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 开始聚焦，设置对焦框的点位置，并开始对焦框的缩放动画
	 * 
	 * @param x
	 * @param y
	 */
	public void startFocus(int x, int y) {
		// Created lazily because startFocus may run before the first onDraw; without a tap, onDraw
		// puts the centre in the middle of the view.
		if (mCenter == null) {
			mCenter = new Point();
		}
		mCenter.set(x, y);
		// mBounds exists only after the first draw. Until then only the centre is stored, and the
		// first onDraw builds the box around it.
		if (mBounds != null) {
			// Invalidates the old box area before the box moves, widened by one animation step so
			// the stroke along its edges is repainted too.
			postInvalidate((int) (mBounds.left - mAnimationStep),
					(int) (mBounds.top - mAnimationStep), (int) (mBounds.right + mAnimationStep),
					(int) (mBounds.bottom + mAnimationStep));
			relocateBound();
			mFocusState = FOCUSING;
			// While an animation runs, a new tap only moves the box, which keeps shrinking from
			// its current width; this guard keeps a second runnable from being posted.
			if (mPaint != null && !mIsInAnimation) {
				mIsInAnimation = true;
				mPaint.setColor(getFocusColor());
				// The animation starts from a box as wide as the view is high, e.g. 480 px, and
				// shrinks toward the default width.
				setBoxWidth(getHeight());
				post(mScaleFocusRunnable);
			}
		}
	}

	/**
	 * 对焦完成，修改对焦颜色并重绘取景框
	 * 
	 * @param success true/false
	 */
	public void finishFocus(boolean success) {
		mFocusState = success ? FOCUS_SUCCESS : FOCUS_FAILED;
		// During the animation only the state changes here; the runnable reads the state when it
		// ends and paints the result color then.
		if (!mIsInAnimation && mBounds != null) {
			mPaint.setColor(getFocusColor());
			postInvalidate((int) (mBounds.left - mAnimationStep),
					(int) (mBounds.top - mAnimationStep), (int) (mBounds.right + mAnimationStep),
					(int) (mBounds.bottom + mAnimationStep));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mCenter == null) {
			mCenter = new Point(getWidth() / 2, getHeight() / 2);
		}
		// Runs once. All sizes are tuned for a 480 px high view and scaled by height / 480,
		// truncated to int, so at 960 px the box becomes 280, the stroke 6, the corner radius 40
		// and the step 30.
		if (!mIsScaled) {
			mIsScaled = true;

			float factor = getHeight() / 480.0f;

			mLineLength = (int) (mLineLength * factor);
			mBoxWidth = (int) (mBoxWidth * factor);
			mStrokeSize = (int) (mStrokeSize * factor);
			mCornerRadius = (int) (mCornerRadius * factor);
			mDefaultBoxWidth = (int) (mDefaultBoxWidth * factor);
			mAnimationStep = (int) (mAnimationStep * factor);
		}

		if (mPaint == null) {
			mPaint = new Paint();
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setAntiAlias(true);
			mPaint.setColor(getFocusColor());
			mPaint.setStrokeWidth(mStrokeSize);
		}
		// The four corner rects must exist before relocateBound, which fills them from mBounds.
		if (mArcs == null) {
			mArcs = Lists.newArrayList(4);
			for (int i = 0; i < 4; i++) {
				mArcs.add(new RectF());
			}
		}
		if (mBounds == null) {
			relocateBound();
		}
		drawCorners(canvas);
	}

	/**
	 * Each corner rect serves as the oval for a quarter arc plus two straight legs along its outer
	 * edges, starting mCornerRadius from the corner. Android angles run clockwise from 3 o'clock,
	 * so 180 is the top-left quarter. At the defaults the rect is 40 px and the arc radius 20
	 * equals mCornerRadius, so the legs meet the arc ends.
	 */
	private void drawCorners(Canvas c) {
		RectF r = mArcs.get(0);
		c.drawArc(r, 180, 90, false, mPaint);
		c.drawLine(r.left + mCornerRadius, r.top, r.right, r.top, mPaint);
		c.drawLine(r.left, r.top + mCornerRadius, r.left, r.bottom, mPaint);

		r = mArcs.get(1);
		c.drawArc(r, 270, 90, false, mPaint);
		c.drawLine(r.left, r.top, r.right - mCornerRadius, r.top, mPaint);
		c.drawLine(r.right, r.top + mCornerRadius, r.right, r.bottom, mPaint);

		r = mArcs.get(2);
		c.drawArc(r, 0, 90, false, mPaint);
		c.drawLine(r.left, r.bottom, r.right - mCornerRadius, r.bottom, mPaint);
		c.drawLine(r.right, r.top, r.right, r.bottom - mCornerRadius, mPaint);

		r = mArcs.get(3);
		c.drawArc(r, 90, 90, false, mPaint);
		c.drawLine(r.left + mCornerRadius, r.bottom, r.right, r.bottom, mPaint);
		c.drawLine(r.left, r.top, r.left, r.bottom - mCornerRadius, mPaint);
	}

	/**
	 * 调整宽和高
	 */
	private final Runnable mScaleFocusRunnable = new Runnable() {
		@Override
		public void run() {
			// The width never goes below the default. At height 480, default 140 and step 15, the
			// widths run 480, 465, ... 165, 150; then 150 - 15 = 135 is at most 140, so the box
			// snaps to 140 and the animation ends.
			if (mBoxWidth - mAnimationStep <= mDefaultBoxWidth) {
				// Reapplied here so a result passed to finishFocus during the animation shows once
				// it stops.
				mPaint.setColor(getFocusColor());
				setBoxWidth(mDefaultBoxWidth);
				mIsInAnimation = false;
			} else {
				setBoxWidth(mBoxWidth - mAnimationStep);
				postDelayed(this, SCALE_FOCUS_TIME_INTERVAL);
			}
		}
	};

	/**
	 * 根据聚焦状态返回聚焦框的颜色
	 * 
	 * @return
	 */
	private int getFocusColor() {
		int color;
		switch (mFocusState) {
		case FOCUS_FAILED:
			color = getResources().getColor(R.color.camera_color_focused_failed);
			break;
		case FOCUS_SUCCESS:
			color = getResources().getColor(R.color.camera_color_focused_success);
			break;
		case UNFOCUSED:
		case FOCUSING:
		default:
			color = getResources().getColor(R.color.camera_color_focusing);
			break;
		}
		return color;
	}

	/**
	 * 根据给定的宽度，动态调整聚焦框的大小
	 * 
	 * @param width
	 */
	private void setBoxWidth(int width) {
		mBoxWidth = width;
		relocateBound();
		// During the animation the previous box was at most one step wider, so it reached at most
		// half a step beyond each side; the one-step margin covers both the old and the new edges.
		postInvalidate((int) (mBounds.left - mAnimationStep),
				(int) (mBounds.top - mAnimationStep),
				(int) (mBounds.right + mAnimationStep),
				(int) (mBounds.bottom + mAnimationStep));
	}

	/**
	 * 调整聚焦框的边界位置，左，上，右，下
	 * 
	 */
	private void relocateBound() {
		if (mBounds == null) {
			mBounds = new RectF();
		}
		// Halving is integer division, so an odd width such as 141 gives a box 140 wide.
		mBounds.set(mCenter.x - mBoxWidth / 2, mCenter.y - mBoxWidth / 2,
				mCenter.x + mBoxWidth / 2, mCenter.y + mBoxWidth / 2);
		for (int i = 0;i < mArcs.size();i++) {
			relocateArcRect(mArcs.get(i), i);
		}
	}

	private void relocateArcRect(RectF arc, int idx) {
		float left = 0.0f;
		float top = 0.0f;
		float right = 0.0f;
		float bottom = 0.0f;
		// Each corner rect is a square of side mCornerRadius + mLineLength pinned to one corner of
		// mBounds. Indices 0 to 3 go clockwise from top-left, the order drawCorners reads them in.
		int offset = mCornerRadius + mLineLength;
		switch (idx) {
		// top-left corner
		case 0:
			left = mBounds.left;
			top = mBounds.top;
			right = mBounds.left + offset;
			bottom = mBounds.top + offset;
			break;
		// top-right corner
		case 1:
			left = mBounds.right - offset;
			top = mBounds.top;
			right = mBounds.right;
			bottom = mBounds.top + offset;
			break;
		// bottom-right corner
		case 2:
			left = mBounds.right - offset;
			top = mBounds.bottom - offset;
			right = mBounds.right;
			bottom = mBounds.bottom;
			break;
		// bottom-left corner
		case 3:
			left = mBounds.left;
			top = mBounds.bottom - offset;
			right = mBounds.left + offset;
			bottom = mBounds.bottom;
			break;
		}
		arc.set(left, top, right, bottom);
	}
}
