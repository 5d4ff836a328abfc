/*
 * Darkens the screen outside a circle and outlines that circle in white, to mark a round crop
 * area. Each onDraw recomputes the circle from the display size rather than the view size. It
 * stores the centre and radius for the getters, then calls the draw-complete listener if one is
 * set.
 */
package com.jalrevex.sun.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.jalrevex.sun.util.DensityUtil;
import com.jalrevex.sun.util.Utils;

/**
 * 裁剪控件
 */
public class ClipView extends View {
	/** 裁剪画笔 **/
	private Paint mCropPaint;
	/** 遮罩画笔 **/
	private Paint mMaskPaint;
	/** 外部传入的activity **/
	private Activity mActivity;

	/** 静态常量 **/
	public static final int CLIP_BORDER_WIDTH = 5;
	public static final int DEFAULT_HORIZENTAL_MARGIN = 50;
	private int mCircleX;
	private int mCircleY;
	private float mRadius;
	private OnDrawListenerComplete listenerComplete;

	public interface OnDrawListenerComplete {
		public void onDrawCompelete();
	}

	public ClipView(Context context) {
		super(context);
		init(context);
	}

	public ClipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ClipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Requires an Activity context, since display metrics and the status bar height are read from
	 * it; any other context makes construction throw.
	 */
	private void init(Context context) {
		if (context instanceof Activity) {
			mActivity = (Activity) context;
		} else {
			throw new IllegalArgumentException("");
		}

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(200, 0, 0, 0));

		mCropPaint = new Paint();
		mCropPaint.setStyle(Paint.Style.STROKE);
		mCropPaint.setAntiAlias(true);
		mCropPaint.setColor(Color.argb(255, 255, 255, 255));
		mCropPaint.setStrokeWidth(CLIP_BORDER_WIDTH);

		mMaskPaint = new Paint();
		mMaskPaint.setStyle(Paint.Style.FILL);
		mMaskPaint.setAntiAlias(true);
		mMaskPaint.setColor(Color.argb(128, 0, 0, 0));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = DensityUtil.getDisplayMatrics(mActivity).widthPixels;
		int height = DensityUtil.getDisplayMatrics(mActivity).heightPixels;
		Path path = new Path();
		// 获取半径
		mRadius = width > height ? (height - 2 * DEFAULT_HORIZENTAL_MARGIN) / 2 : (width - 2 * DEFAULT_HORIZENTAL_MARGIN) / 2;
		mCircleX = (int) (mRadius + DEFAULT_HORIZENTAL_MARGIN);
		// Vertical centre of the screen below the status bar: with a 72 px bar, (1920 - 72) / 2 =
		// 924, and getCropTop returns 924 - 490 = 434.
		mCircleY = (height - Utils.getSatusBarHeight(mActivity)) / 2;
		path.addCircle(mCircleX, mCircleY, mRadius, Path.Direction.CW);

		// Path clipping is not supported under hardware acceleration on these API levels, so the
		// view switches to a software layer there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		canvas.save();
		try {
			// DIFFERENCE excludes the circle, so the mask rect paints only around it. The restore
			// below drops the clip before the outline is drawn.
			canvas.clipPath(path, Region.Op.DIFFERENCE);
		} catch (Exception e) {

		}
		canvas.drawRect(0, 0, width, DensityUtil.dip2px(mActivity, DEFAULT_HORIZENTAL_MARGIN) + Utils.getSatusBarHeight(mActivity) + getHeight(),
				mMaskPaint);
		canvas.restore();
		canvas.drawPath(path, mCropPaint);
		// Called after every draw, so a listener reading the getters sees the values just
		// computed.
		if (listenerComplete != null) {
			listenerComplete.onDrawCompelete();
		}
	}
	
	public float getRadius() {
		return mRadius;
	}
	
	public int getCircleX() {
		return mCircleX;
	}
	
	public int getCircleY() {
		return mCircleY;
	}
	
	public float getCropTop() {
		return mCircleY - mRadius;
	}

	public void addOnDrawCompleteListener(OnDrawListenerComplete listener) {
		this.listenerComplete = listener;
	}

	public void removeOnDrawCompleteListener() {
		this.listenerComplete = null;
	}
}
