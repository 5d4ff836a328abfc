/*
 * Draws an image under a movable crop box and lets touch gestures reshape the box and re-zoom the
 * image. The box lives in mCropRect, and after every change relocateHandles and relocateMasks
 * rebuild the eight handle points and the four dark bands around it. onDraw then paints the
 * background, image, bands, border, corner handles and a gradient strip, in that order. A touch
 * starts in onSetStart, which hit-tests corners, then edges, then the box body; drags go to move,
 * pinches to onZoom, and the end of a real move calls autoAdjustCropBox. Animated changes are
 * Runnables that repost themselves every sInterval milliseconds for ten frames and then call a
 * DoneCallback; the static sizes are shared by all instances and scaled only once.
 */
package com.jalrevex.sun.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.jalrevex.sun.ui.listeners.MultiTouchListener;
import com.zyt.common.util.Lists;

import java.util.List;

public class ImageCropMaskView extends ImageMaskView {
	/**
	 * Radius of each drawn corner circle, and the inset used when the box is pulled inside the
	 * image; scaled once by scaleDrawSizes.
	 */
	private static int sHandleHalfSize = 11;
	/**
	 * Extra margin, in pixels, added around each handle's hit area in isInHandle.
	 */
	private static int sHandlesensitivity = 12;
	private static int sHandleStrokeSize = 6;
	private static int sBorderStrokeSize = 2;

	private RectF mCropRect;
	private Paint mBgPaint;
	private Paint mMaskPaint;
	private Paint mCropPaint;
	private Paint mHandlePaint;
	private Paint mProgressPaint;
	private RectF mProgressRect;

	/**
	 * Four bands that together cover the whole view outside the crop box without overlapping, so
	 * the mask paint darkens each pixel once.
	 */
	private final List<RectF> mMasks;
	/**
	 * Handle points indexed clockwise from the top-left corner: 0 top-left, 1 top-middle, 2
	 * top-right, 3 right-middle, 4 bottom-right, 5 bottom-middle, 6 bottom-left, 7 left-middle.
	 */
	private final List<PointF> mHandles;
	/**
	 * -2 means nothing is grabbed, -1 means the whole box is grabbed, and 0 to 7 is a handle
	 * index; move and onEndMove test against these values.
	 */
	private int mSelectedHandleIdx = -1;
	/**
	 * Box size captured at the start of a gesture; onZoom scales from these values, so its factor
	 * acts on the starting size and not the current one.
	 */
	private float mInitZoomHeight = 0;
	private float mInitZoomWidth = 0;
	/**
	 * Single reused instance; setTargetBound resets its frame counter before each post.
	 */
	private final CropRunnable mCropRunnable = new CropRunnable();

	/**
	 * Minimum box size and default top and bottom inset; scaleDrawSizes scales the first two and
	 * replaces the margin with a third of the view height.
	 */
	private static int sMinHeight = 40;
	private static int sMinWidth = 200;
	private static int sCropBoxMargin = 60;

	/**
	 * Delay between animation frames, in milliseconds, as postDelayed expects.
	 */
	private static long sInterval = 50;
	private static int sProgressStep = 5;
	/**
	 * Set once the static sizes have been scaled, so later views never scale them again; being
	 * static, it holds for the whole process.
	 */
	private static boolean sIsScaled = false;

	/**
	 * Called once by either animation Runnable after its last frame.
	 */
	interface DoneCallback {
		void onDone();
	}

	/**
	 * Animates an image zoom and pan together with the crop box, one frame per run, for sStepCount
	 * frames.
	 */
	class ImageRunnable implements Runnable {
		public static final int sStepCount = 10;

		private int mSteps = 0;
		Matrix mTransMatrix = new Matrix();
		RectF mSrcRect = new RectF();

		float scaleStep;
		int dxStep;
		int dyStep;

		DoneCallback mDoneCallback;

		/**
		 * Splits the total change into per-frame steps and snapshots the current matrix and crop
		 * box, which every frame starts from. Integer division truncates toward zero, so dx = 25
		 * gives 2 per frame and 20 in all. A nonzero change under ten pixels gets one pixel per
		 * frame, so dx = -4 gives -1.
		 */
		public void setTransform(float scale, int dx, int dy) {
			scaleStep = (scale - 1) / sStepCount;
			dxStep = dx / sStepCount;
			dyStep = dy / sStepCount;

			if (dx != 0 && dxStep == 0)
				dxStep = dx > 0 ? 1 : -1;

			if (dy != 0 && dyStep == 0)
				dyStep = dy > 0 ? 1 : -1;

			// Both snapshots must be taken before the first frame, because run rebuilds the state
			// from them rather than adding to the previous frame.
			mTransMatrix.set(mMatrix);
			mSrcRect.set(mCropRect);
		}

		public void setDoneCallback(DoneCallback callback) {
			mDoneCallback = callback;
		}

		@Override
		public void run() {
			// The counter is raised first, so frames 1 to sStepCount draw and the following run
			// only fires the callback.
			mSteps++;
			if (mSteps <= sStepCount) {
				// Tablets and images shown below their starting scale invalidate an area twice the
				// bounds' size plus the handle width; other cases invalidate only the bounds plus
				// the handle width.
				if (mIsTablet || mInitScale < 1) {
					invalidateF(-mBounds.left, -mBounds.top,
							mBounds.right + mBounds.width() + sHandleHalfSize * 2,
							mBounds.bottom + mBounds.height() + sHandleHalfSize * 2);
				} else {
					invalidateF(-mBounds.left, -mBounds.top, mBounds.right
							+ sHandleHalfSize * 2, mBounds.bottom + sHandleHalfSize * 2);
				}

				// Frame k scales about the view origin by 1 + k * scaleStep and then translates by
				// k steps. With scale 2 the step is 0.1, so frame 5 uses 1.5 and frame 10 reaches
				// exactly 2.
				Matrix tmpMatrix = new Matrix();
				tmpMatrix.postScale((scaleStep * mSteps) + 1, (scaleStep * mSteps) + 1);
				tmpMatrix.postTranslate(dxStep * mSteps, dyStep * mSteps);
				RectF dstRect = new RectF();
				tmpMatrix.mapRect(dstRect, mSrcRect);
				// Coordinates are truncated to whole pixels.
				mCropRect.set((int) dstRect.left, (int) dstRect.top, (int) dstRect.right,
						(int) dstRect.bottom);

				// The new matrix is the snapshot followed by this frame's transform, so the image
				// and the crop box move by the same transform.
				mMatrix.set(mTransMatrix);
				mMatrix.postConcat(tmpMatrix);

				relocateHandles();
				relocateMasks();

				// Reposts itself until the frame count is used up.
				postDelayed(this, sInterval);
			} else if (mDoneCallback != null)
				mDoneCallback.onDone();
		}
	};

	/**
	 * Moves each edge of the crop box toward a target in ten frames, then calls its DoneCallback.
	 */
	class CropRunnable implements Runnable {
		float mSteps = 0;
		float mTopStep;
		float mLeftStep;
		float mBottomStep;
		float mRightStep;
		DoneCallback mDoneCallback;

		final int sStepCount = 10;

		/**
		 * Unless bForce is set, the target is first widened or heightened to at least the minimum
		 * size, comparing against the box's current edges. Each per-frame step is then pushed one
		 * pixel further from zero, so a small move is not lost when run truncates it. For example,
		 * a 5-pixel change gives 0.5, raised to 1.5, which moves 1 pixel per frame.
		 */
		void setTargetBound(float left, float top, float right, float bottom, boolean bForce) {
			if (!bForce) {
				if (mCropRect.right < sMinWidth + left)
					right = left + sMinWidth;
				if (mCropRect.bottom < sMinHeight + top)
					bottom = top + sMinHeight;

				if (mCropRect.left > right - sMinWidth)
					left = right - sMinWidth;
				if (mCropRect.top > bottom - sMinHeight)
					top = bottom - sMinHeight;
			}

			mTopStep = (top - mCropRect.top) / sStepCount;
			mLeftStep = (left - mCropRect.left) / sStepCount;
			mBottomStep = (bottom - mCropRect.bottom) / sStepCount;
			mRightStep = (right - mCropRect.right) / sStepCount;

			if (mTopStep != 0)
				mTopStep += mTopStep > 0 ? 1 : -1;
			if (mLeftStep != 0)
				mLeftStep += mLeftStep > 0 ? 1 : -1;
			if (mBottomStep != 0)
				mBottomStep += mBottomStep > 0 ? 1 : -1;
			if (mRightStep != 0)
				mRightStep += mRightStep > 0 ? 1 : -1;

			// Resets the counter so the shared instance can be posted again.
			mSteps = 0;
		}

		void setDoneCallback(DoneCallback callback) {
			mDoneCallback = callback;
		}

		@Override
		public void run() {
			// Runs while mSteps < sStepCount; the run after the last frame calls the callback
			// instead.
			if (mSteps < sStepCount) {
				if (mIsTablet || mInitScale < 1) {
					invalidateF(-mBounds.left - sCropBoxMargin * 3, -mBounds.top,
							mBounds.right + mBounds.width() + sCropBoxMargin * 3,
							mBounds.bottom + mBounds.height() + sCropBoxMargin * 3);
				} else {
					invalidateF(-mBounds.left, -mBounds.top,
							mCropRect.right + sHandleHalfSize, mCropRect.bottom
									+ sHandleHalfSize);
				}

				// Each step is cast to int before it is added, so the box keeps whole-pixel edges.
				mCropRect.set(mCropRect.left + (int) mLeftStep, mCropRect.top + (int) mTopStep,
						mCropRect.right + (int) mRightStep, mCropRect.bottom + (int) mBottomStep);

				relocateHandles();
				relocateMasks();

				mSteps++;
				postDelayed(this, sInterval);
			} else if (mDoneCallback != null)
				mDoneCallback.onDone();
		}

	};

	/**
	 * Hit-test order: the four corners first, then the four edge midpoints. Edge hit areas span
	 * the full side of the box, so testing corners first lets a corner win where the two overlap.
	 */
	private static int[] sHandleOrderIdx;
	static {
		sHandleOrderIdx = new int[8];
		sHandleOrderIdx[0] = 0;
		sHandleOrderIdx[1] = 2;
		sHandleOrderIdx[2] = 4;
		sHandleOrderIdx[3] = 6;
		sHandleOrderIdx[4] = 1;
		sHandleOrderIdx[5] = 3;
		sHandleOrderIdx[6] = 5;
		sHandleOrderIdx[7] = 7;
	}

	/**
	 * Fills the handle and mask lists with fixed-size placeholders that relocateHandles and
	 * relocateMasks overwrite; the crop box itself is created on the first draw, when the view has
	 * a size.
	 */
	public ImageCropMaskView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mHandles = Lists.newArrayList(8);
		for (int i = 0; i < 8; i++)
			mHandles.add(new PointF(0, 0));

		mMasks = Lists.newArrayList(4);
		for (int i = 0; i < 4; i++)
			mMasks.add(new RectF());

		initListener();
	}

	/**
	 * Empties mBounds, then places a default box inset horizontally by the handle radius and
	 * vertically by sCropBoxMargin. The box must exist before updateImageBound, because that
	 * method only fits the box when mCropRect is non-null.
	 */
	private void initCropRect() {
		mBounds.setEmpty();
		mCropRect = new RectF(sHandleHalfSize, sCropBoxMargin, this.getWidth() - sHandleHalfSize,
				this.getHeight() - sCropBoxMargin);
		updateImageBound();
	}

	/**
	 * The crop getters truncate the float box to whole pixels; they assume the box has been
	 * created by a first draw.
	 */
	public int getCropLeft() {
		return (int) mCropRect.left;
	}

	public int getCropTop() {
		return (int) mCropRect.top;
	}

	public int getCropWidth() {
		return (int) mCropRect.width();
	}

	public int getCropHeight() {
		return (int) mCropRect.height();
	}

	/**
	 * Rebuilds every Paint so the stroke widths pick up the current scaled sizes. Background black
	 * is alpha 200 and mask black is alpha 128, so the area outside the box stays darker than the
	 * plain background.
	 */
	private void initPaint() {
		mBgPaint = new Paint();
		mBgPaint.setStyle(Paint.Style.FILL);
		mBgPaint.setAntiAlias(true);
		mBgPaint.setColor(Color.argb(200, 0, 0, 0));

		mCropPaint = new Paint();
		mCropPaint.setStyle(Paint.Style.STROKE);
		mCropPaint.setAntiAlias(true);
		mCropPaint.setColor(Color.argb(255, 255, 255, 255));
		mCropPaint.setStrokeWidth(sBorderStrokeSize);

		mMaskPaint = new Paint();
		mMaskPaint.setStyle(Paint.Style.FILL);
		mMaskPaint.setAntiAlias(true);
		mMaskPaint.setColor(Color.argb(128, 0, 0, 0));

		mHandlePaint = new Paint();
		mHandlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mHandlePaint.setAntiAlias(true);
		mHandlePaint.setColor(Color.argb(255, 255, 255, 255));
		mHandlePaint.setStrokeWidth(sHandleStrokeSize);

		mProgressPaint = new Paint();
		mProgressPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * After the superclass update, the box is reset to its default inset and then animated inward
	 * wherever an edge lies outside mBounds. The target edge sits one handle radius inside the
	 * image, so the handles stay on the picture. If every edge is already inside, the box is left
	 * where it is.
	 */
	@Override
	protected void updateImageBound() {
		super.updateImageBound();

		if (mSrcImage != null) {
			if (mCropRect != null) {
				// Sizes are designed for a 480-pixel-tall view; for example, a height of 960 gives
				// factor 2, and sHandleHalfSize becomes 22.
				float factor = (float) this.getHeight() / 480f;
				scaleDrawSizes(factor);

				if (mSrcImage.getWidth() <= mSrcImage.getHeight())
					mCropRect = new RectF(sHandleHalfSize, sCropBoxMargin, this.getWidth()
							- sHandleHalfSize, this.getHeight() - sCropBoxMargin);
				else
					mCropRect = new RectF(sHandleHalfSize, sCropBoxMargin, this.getWidth()
							- sHandleHalfSize, this.getHeight() - sCropBoxMargin);

				relocateHandles();
				relocateMasks();

				float targetLeft = mBounds.left > mCropRect.left ? mBounds.left + sHandleHalfSize
						: mCropRect.left;
				float targetTop = mBounds.top > mCropRect.top ? mBounds.top + sHandleHalfSize
						: mCropRect.top;
				float targetBottom = mBounds.bottom < mCropRect.bottom ? mBounds.bottom
						- sHandleHalfSize : mCropRect.bottom;
				float targetRight = mBounds.right < mCropRect.right ? mBounds.right
						- sHandleHalfSize : mCropRect.right;

				if (mCropRect.left >= targetLeft && mCropRect.top >= targetTop
						&& mCropRect.right <= targetRight && mCropRect.bottom <= targetBottom) {
					// No need to adjust crop box
				} else {
					// Passing false here applies the minimum-size adjustment to the target.
					mCropRunnable.setTargetBound(targetLeft, targetTop, targetRight, targetBottom,
							false);
					mCropRunnable.setDoneCallback(new DoneCallback() {
						@Override
						public void onDone() {
							if (mIsTablet || mInitScale < 1) {
								postInvalidate(
										(int) -mBounds.left,
										(int) -mBounds.top,
										(int) (mBounds.right + mBounds.width() + sHandleHalfSize * 2),
										(int) (mBounds.bottom + mBounds.height() + sHandleHalfSize * 2));
							} else {
								postInvalidate((int) -mBounds.left, (int) -mBounds.top,
										(int) mBounds.right, (int) mBounds.bottom);
							}
						}
					});
					// Starts the animation on the UI thread; each frame then reposts itself.
					post(mCropRunnable);
				}
			}

			// The fixed area on tablets and for images shown below their starting scale reaches
			// 3000 pixels in each direction from the origin; the other case invalidates only the
			// bounds.
			if (mIsTablet || mInitScale < 1) {
				invalidate(-3000, -3000, 3000, 3000);
			} else {
				invalidateF(-mBounds.left, -mBounds.top, mBounds.right, mBounds.bottom);
			}
		}
	}

	/**
	 * Sets handle idx from the current box: corners at its corners, and edge handles at the middle
	 * of each side. An index outside 0 to 7 would throw in mHandles.get.
	 */
	private void relocateHandle(int idx) {
		float x = 0;
		float y = 0;

		switch (idx) {
		case 0:
			x = mCropRect.left;
			y = mCropRect.top;
			break;

		case 1:
			x = mCropRect.left + mCropRect.width() / 2;
			y = mCropRect.top;
			break;

		case 2:
			x = mCropRect.right;
			y = mCropRect.top;
			break;

		case 3:
			x = mCropRect.right;
			y = mCropRect.top + mCropRect.height() / 2;
			break;

		case 4:
			x = mCropRect.right;
			y = mCropRect.bottom;
			break;

		case 5:
			x = mCropRect.left + mCropRect.width() / 2;
			y = mCropRect.bottom;
			break;

		case 6:
			x = mCropRect.left;
			y = mCropRect.bottom;
			break;

		case 7:
			x = mCropRect.left;
			y = mCropRect.top + mCropRect.height() / 2;
			break;

		default:
			break;
		}

		mHandles.get(idx).set(x, y);
	}

	/**
	 * Call this after any change to mCropRect, together with relocateMasks.
	 */
	public void relocateHandles() {
		for (int i = 0; i < mHandles.size(); i++) {
			relocateHandle(i);
		}
	}

	/**
	 * Bands go round the box like a pinwheel. Top spans crop left to view right; right spans crop
	 * top to view bottom; bottom spans view left to crop right; left spans view top to crop
	 * bottom.
	 */
	private void relocateMask(int idx) {
		float left = 0;
		float top = 0;
		float right = 0;
		float bottom = 0;

		switch (idx) {
		case 0:
			left = mCropRect.left;
			top = 0;
			right = this.getWidth();
			bottom = mCropRect.top;
			break;

		case 1:
			left = mCropRect.right;
			top = mCropRect.top;
			right = this.getWidth();
			bottom = this.getHeight();
			break;

		case 2:
			left = 0;
			top = mCropRect.bottom;
			right = mCropRect.right;
			bottom = this.getHeight();
			break;

		case 3:
			left = 0;
			top = 0;
			right = mCropRect.left;
			bottom = mCropRect.bottom;
			break;

		default:
			break;
		}

		mMasks.get(idx).set(left, top, right, bottom);
	}

	/**
	 * Does nothing before the box exists. It also collapses the progress strip to zero width at
	 * the box's left edge, spanning the box's height.
	 */
	public void relocateMasks() {
		if (mCropRect != null) {
			if (mProgressRect == null)
				mProgressRect = new RectF();

			mProgressRect.set(mCropRect.left, mCropRect.top, mCropRect.left, mCropRect.bottom);

			for (int i = 0; i < mMasks.size(); i++) {
				relocateMask(i);
			}
		}
	}

	/**
	 * Integer compound assignment truncates the result; for example, at a height of 800 the factor
	 * is about 1.667, and 11 becomes 18. Because the fields are static and guarded by sIsScaled,
	 * every later view keeps the first view's sizes. initPaint runs on each call regardless.
	 */
	private void scaleDrawSizes(float factor) {
		if (!sIsScaled) {
			sHandleHalfSize *= factor;
			sHandlesensitivity *= factor;
			sHandleStrokeSize *= factor;

			sBorderStrokeSize *= factor;
			sMinHeight *= factor;
			sMinWidth *= factor;

			sProgressStep *= factor;

			sIsScaled = true;
			sCropBoxMargin = getHeight() / 3;
		}

		initPaint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The box is created lazily here because the view's width and height are only known after
		// layout.
		if (mCropRect == null) {
			float factor = (float) this.getHeight() / 480f;
			scaleDrawSizes(factor);

			initCropRect();
			relocateHandles();
			relocateMasks();
		}

		// Later layers overwrite earlier ones, so the dark fill comes first and the handles and
		// strip come last.
		canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), mBgPaint);

		drawBgImage(canvas);
		drawMask(canvas);

		drawCropRect(canvas);
		drawHandles(canvas);

		drawProgressRect(canvas);
	}

	private void drawMask(Canvas canvas) {
		for (int i = 0; i < mMasks.size(); i++) {
			canvas.drawRect(mMasks.get(i), mMaskPaint);
		}
	}

	private void drawCropRect(Canvas canvas) {
		canvas.drawRect(mCropRect, mCropPaint);
	}

	/**
	 * A new horizontal gradient, from transparent to cyan, is built on each draw and spans the
	 * strip's current width.
	 */
	private void drawProgressRect(Canvas canvas) {
		mProgressPaint.setShader(new LinearGradient(mProgressRect.left, mProgressRect.top,
				mProgressRect.right, mProgressRect.top, Color.TRANSPARENT, Color.CYAN,
				Shader.TileMode.MIRROR));
		canvas.drawRect(mProgressRect, mProgressPaint);
	}

	/**
	 * Only the four corner handles are drawn; the edge handles can still be hit-tested and
	 * dragged.
	 */
	private void drawHandles(Canvas canvas) {
		drawCornerHandle(canvas, 0);
		drawCornerHandle(canvas, 2);
		drawCornerHandle(canvas, 4);
		drawCornerHandle(canvas, 6);
	}

	private void drawCornerHandle(Canvas canvas, int handleIdx) {
		PointF p = mHandles.get(handleIdx);
		canvas.drawCircle(p.x, p.y, sHandleHalfSize, mHandlePaint);
	}

	/**
	 * Routes the touch listener's callbacks to hit-testing, dragging, pinch-resizing and the
	 * post-gesture auto zoom.
	 */
	private void initListener() {
		this.setOnTouchListener(new MultiTouchListener() {
			private float startX;
			private float startY;

			@Override
			public boolean onZoom(float factor, MultiPointDirection direction) {
				if (mCropRect != null) {
					invalidateF(mCropRect.left - sHandleHalfSize, mCropRect.top - sHandleHalfSize,
							mCropRect.right + sHandleHalfSize, mCropRect.bottom + sHandleHalfSize);

					if (direction == MultiPointDirection.VERTICAL
							|| direction == MultiPointDirection.DIAGONAL) {
						// Half the change is applied to each side, keeping the box centred. For
						// example, a starting height of 200 with factor 1.5 gives delta 50, so the
						// top moves up 50 and the bottom down 50, for a height of 300. Shrinking
						// is skipped once the box is at or below the minimum.
						float delta = (mInitZoomHeight * factor - mCropRect.height()) / 2;
						if ((mCropRect.height() <= sMinHeight && delta < 0))
							;
						else {
							mCropRect.top -= delta;
							mCropRect.bottom += delta;
						}
					}

					if (direction == MultiPointDirection.HORIZONTAL
							|| direction == MultiPointDirection.DIAGONAL) {
						float delta = (mInitZoomWidth * factor - mCropRect.width()) / 2;
						if ((mCropRect.width() <= sMinWidth && delta < 0))
							;
						else {
							mCropRect.left -= delta;
							mCropRect.right += delta;
						}
					}

					// After a resize, the box is clamped back inside the visible image bounds.
					if (mCropRect.left < mBounds.left)
						mCropRect.left = mBounds.left;
					if (mCropRect.top < mBounds.top)
						mCropRect.top = mBounds.top;
					if (mCropRect.right > mBounds.right)
						mCropRect.right = mBounds.right;
					if (mCropRect.bottom > mBounds.bottom)
						mCropRect.bottom = mBounds.bottom;

					relocateHandles();
					relocateMasks();

					if (mIsTablet || mInitScale < 1) {
						invalidateF(
								-mBounds.left,
								-mBounds.top,
								mBounds.right + mBounds.width() + sHandleHalfSize * 2,
								mBounds.bottom + mBounds.height() + sHandleHalfSize * 2);
					} else {
						invalidateF(
								0,
								0,
								mCropRect.right + sHandleHalfSize,
								mCropRect.bottom + sHandleHalfSize);
					}
				}

				return true;
			}

			@Override
			public void onSetStart(float x, float y) {
				startX = x;
				startY = y;

				checkActionDown((int) x, (int) y);
				// Records the size before any pinch so onZoom can scale from it.
				mInitZoomHeight = mCropRect.height();
				mInitZoomWidth = mCropRect.width();
			}

			@Override
			public boolean onDrag(float x, float y) {
				boolean processed = false;

				// Only acts when something was grabbed (-1 or a handle). move treats its arguments
				// as offsets to apply to the box.
				if (mSelectedHandleIdx > -2) {
					move((int) x, (int) y);
					processed = true;
				}

				return processed;
			}

			@Override
			public void onEndMove(float x, float y) {
				// A release within 10 pixels of the start in both axes counts as a tap, and is
				// ignored like a gesture that grabbed nothing. Otherwise the selection is cleared
				// before the auto-zoom starts.
				if ((Math.abs(x - startX) <= 10 && Math.abs(y - startY) <= 10)
						|| mSelectedHandleIdx < -1)
					return;

				mSelectedHandleIdx = -2;

				autoAdjustCropBox();
			}
		});
	}

	/**
	 * Sets the selection to the first handle hit in sHandleOrderIdx order, else to -1 inside the
	 * box, else to -2. Returns false only when the touch misses both.
	 */
	private boolean checkActionDown(int x, int y) {
		boolean result = true;
		mSelectedHandleIdx = -2;

		for (int handleIdx : sHandleOrderIdx) {
			if (isInHandle(x, y, handleIdx)) {
				mSelectedHandleIdx = handleIdx;
				return result;
			}
		}

		if (mCropRect.contains(x, y))
			mSelectedHandleIdx = -1;
		else
			result = false;

		return result;
	}

	/**
	 * Corner hit boxes reach sHandlesensitivity outward and two radii plus sHandlesensitivity
	 * inward. With the unscaled 11 and 12, handle 0 covers x from left - 12 to left + 34. Edge hit
	 * boxes cover the whole side, extending one radius plus the sensitivity on each side of the
	 * edge line.
	 */
	private boolean isInHandle(int x, int y, int handleIdx) {
		PointF p = mHandles.get(handleIdx);
		RectF r = new RectF();

		switch (handleIdx) {
		case 0:
			r.set(p.x - sHandlesensitivity, p.y - sHandlesensitivity, p.x + sHandleHalfSize * 2
					+ sHandlesensitivity, p.y + sHandleHalfSize * 2 + sHandlesensitivity);
			break;

		case 1:
			r.set(mCropRect.left, p.y - sHandleHalfSize - sHandlesensitivity, mCropRect.right, p.y
					+ sHandleHalfSize + sHandlesensitivity);
			break;

		case 2:
			r.set(p.x - sHandleHalfSize * 2 - sHandlesensitivity, p.y - sHandlesensitivity, p.x
					+ sHandlesensitivity, p.y + sHandleHalfSize * 2 + sHandlesensitivity);
			break;

		case 3:
			r.set(p.x - sHandleHalfSize - sHandlesensitivity, mCropRect.top, p.x + sHandleHalfSize
					+ sHandlesensitivity, mCropRect.bottom);
			break;

		case 4:
			r.set(p.x - sHandleHalfSize * 2 - sHandlesensitivity, p.y - sHandleHalfSize * 2
					- sHandlesensitivity, p.x + sHandlesensitivity, p.y + sHandlesensitivity);
			break;

		case 5:
			r.set(mCropRect.left, p.y - sHandleHalfSize - sHandlesensitivity, mCropRect.right, p.y
					+ sHandleHalfSize + sHandlesensitivity);
			break;

		case 6:
			r.set(p.x - sHandlesensitivity, p.y - sHandleHalfSize * 2 - sHandlesensitivity, p.x
					+ sHandleHalfSize * 2 + sHandlesensitivity, p.y + sHandlesensitivity);
			break;

		case 7:
			r.set(p.x - sHandleHalfSize - sHandlesensitivity, mCropRect.top, p.x + sHandleHalfSize
					+ sHandlesensitivity, mCropRect.bottom);
			break;

		default:
			break;
		}

		return r.contains(x, y);
	}

	private void move(int dx, int dy) {
		if (mSelectedHandleIdx < -1 || mCropRect == null)
			return;

		// The old area is invalidated before the box changes so its previous position is
		// repainted.
		invalidateF(mCropRect.left - sHandleHalfSize, mCropRect.top - sHandleHalfSize,
				mCropRect.right + sHandleHalfSize * 2, mCropRect.bottom + sHandleHalfSize * 2);

		if (mSelectedHandleIdx < 0) {
			mCropRect.offset(dx, dy);

			// When the box is shorter (or narrower) than the minimum and not strictly inside the
			// bounds, the vertical (or horizontal) part of the drag is undone.
			if (mCropRect.height() < sMinHeight
					&& !(mCropRect.left > mBounds.left && mCropRect.top > mBounds.top
							&& mCropRect.right < mBounds.right && mCropRect.height() < mBounds
							.height()))
				mCropRect.offset(0, -dy);

			if (mCropRect.width() < sMinWidth
					&& !(mCropRect.left > mBounds.left && mCropRect.top > mBounds.top
							&& mCropRect.right < mBounds.right && mCropRect.height() < mBounds
							.height()))
				mCropRect.offset(-dx, 0);

		} else {
			// Each edge moves only while that dimension exceeds the minimum, or when the move
			// enlarges the box. The test uses the size before the move, so a width of 210 with a
			// minimum of 200 and dx = 50 on handle 0 ends at 160; later inward moves on that side
			// are then refused.
			switch (mSelectedHandleIdx) {
			case 0:
				if (mCropRect.width() > sMinWidth || dx < 0)
					mCropRect.left += dx;
				if (mCropRect.height() > sMinHeight || dy < 0)
					mCropRect.top += dy;
				break;

			case 1:
				if (mCropRect.height() > sMinHeight || dy < 0)
					mCropRect.top += dy;
				break;

			case 2:
				if (mCropRect.width() > sMinWidth || dx > 0)
					mCropRect.right += dx;
				if (mCropRect.height() > sMinHeight || dy < 0)
					mCropRect.top += dy;
				break;

			case 3:
				if (mCropRect.width() > sMinWidth || dx > 0)
					mCropRect.right += dx;
				break;

			case 4:
				if (mCropRect.width() > sMinWidth || dx > 0)
					mCropRect.right += dx;
				if (mCropRect.height() > sMinHeight || dy > 0)
					mCropRect.bottom += dy;
				break;

			case 5:
				if (mCropRect.height() > sMinHeight || dy > 0)
					mCropRect.bottom += dy;
				break;

			case 6:
				if (mCropRect.width() > sMinWidth || dx < 0)
					mCropRect.left += dx;
				if (mCropRect.height() > sMinHeight || dy > 0)
					mCropRect.bottom += dy;
				break;

			case 7:
				if (mCropRect.width() > sMinWidth || dx < 0)
					mCropRect.left += dx;
				break;

			default:
				break;
			}
		}

		// Whatever was moved, the box is clamped inside the image bounds before the handles and
		// bands are rebuilt.
		if (mCropRect.left < mBounds.left)
			mCropRect.left = mBounds.left;
		if (mCropRect.top < mBounds.top)
			mCropRect.top = mBounds.top;
		if (mCropRect.right > mBounds.right)
			mCropRect.right = mBounds.right;
		if (mCropRect.bottom > mBounds.bottom)
			mCropRect.bottom = mBounds.bottom;

		relocateHandles();
		relocateMasks();

		if (mIsTablet || mInitScale < 1) {
			invalidateF(-mBounds.left, -mBounds.top, mBounds.right + mBounds.width() + sHandleHalfSize * 2, mBounds.bottom
					+ mBounds.height() + sHandleHalfSize * 2);
		} else {
			// This branch depends on whether the source image's pixel width is less than the
			// bounds' width.
			if (mSrcImage.getWidth() < mBounds.width())
				invalidateF(0, 0, mCropRect.right + sHandleHalfSize, mCropRect.bottom
						+ sHandleHalfSize);
			else
				invalidateF(-mBounds.left, -mBounds.top, mCropRect.right
						+ sHandleHalfSize * 2, mCropRect.bottom + sHandleHalfSize * 2);
		}
	}

	/**
	 * Zooming out takes precedence; zooming in is only considered when no zoom-out is needed. A
	 * factor of exactly 1 means no animation. Otherwise the image and box are animated to the new
	 * scale and offset.
	 */
	private void autoAdjustCropBox() {
		if (mSrcImage == null)
			return;

		float zoomFactor = checkAutoZoomOut();
		if (zoomFactor == 1)
			zoomFactor = checkAutoZoomIn();

		if (zoomFactor != 1) {
			PointF offset = new PointF();
			checkAutoOffset(zoomFactor, offset);

			ImageRunnable r = new ImageRunnable();
			r.setTransform(zoomFactor, (int) offset.x, (int) offset.y);
			r.setDoneCallback(new DoneCallback() {
				@Override
				public void onDone() {
					RectF src = new RectF();
					RectF dst = new RectF();
					src.set(0, 0, mSrcImage.getWidth(), mSrcImage.getHeight());
					mMatrix.mapRect(dst, src);
					// When done, mBounds becomes the image's on-screen rectangle clipped to the
					// view; if they do not overlap, intersect returns false and mBounds keeps its
					// old value.
					if (dst.intersect(0, 0, getWidth(), getHeight())) {
						mBounds.set((int) dst.left, (int) dst.top, (int) dst.right,
								(int) dst.bottom);
					}
					postInvalidate((int) -mBounds.left, (int) -mBounds.top, (int) mBounds.right,
							(int) mBounds.bottom);
				}
			});
			post(r);
		}
	}

	/**
	 * Returns 1 once the displayed image already reaches mMaxScale times its source size in either
	 * axis. Otherwise a narrow box zooms by the bounds-to-box height ratio, and a short box by the
	 * width ratio, each capped at 2 and at the remaining scale allowance. For example, 1000 pixels
	 * shown at 500 with mMaxScale 3 allows 6, and a ratio of 3 is cut to 2.
	 */
	private float checkAutoZoomIn() {
		float factor = 1;

		RectF imgRect = new RectF(0, 0, mSrcImage.getWidth(), mSrcImage.getHeight());
		mMatrix.mapRect(imgRect);

		if (imgRect.width() >= mMaxScale * mSrcImage.getWidth()
				|| imgRect.height() >= mMaxScale * mSrcImage.getHeight())
			return factor;

		float limitFactor = (float) mMaxScale * mSrcImage.getWidth() / imgRect.width();

		if (mCropRect.width() <= sMinWidth + sCropBoxMargin * 2) {
			factor = Math.min(2, mBounds.height() / mCropRect.height());
			factor = Math.min(factor, limitFactor);
		} else if (mCropRect.height() <= sMinHeight + sCropBoxMargin) {
			factor = Math.min(2, mBounds.width() / mCropRect.width());
			factor = Math.min(factor, limitFactor);
		}

		return factor;
	}

	/**
	 * Returns 1 when the displayed image already fits the view. Otherwise limitFactor is the scale
	 * that fits the image along the longer side of its source. A box nearly as wide (or tall) as
	 * the bounds shrinks by at most half, but never below that fit. For example, a 1920-wide
	 * landscape image in a 480-wide view gives a limit of 0.25; with a ratio of 0.2 the factor
	 * becomes 0.5.
	 */
	private float checkAutoZoomOut() {
		float factor = 1;

		RectF imgRect = new RectF(0, 0, mSrcImage.getWidth(), mSrcImage.getHeight());
		mMatrix.mapRect(imgRect);

		if (imgRect.width() <= this.getWidth() && imgRect.height() <= this.getHeight())
			return factor;

		float limitFactor;
		if (mSrcImage.getHeight() < mSrcImage.getWidth())
			limitFactor = (float) this.getWidth() / imgRect.width();
		else
			limitFactor = (float) this.getHeight() / imgRect.height();

		if (mCropRect.width() >= mBounds.width() - sCropBoxMargin * 2) {
			factor = Math.max(0.5f, (float) sMinHeight / mCropRect.height());
			factor = Math.max(factor, limitFactor);
		} else if (mCropRect.height() >= mBounds.height() - sCropBoxMargin * 2) {
			factor = Math.max(0.5f, (float) sMinWidth / mCropRect.width());
			factor = Math.max(factor, limitFactor);
		}

		return factor;
	}

	/**
	 * Writes into offset the pan to apply after scaling about the view origin. The crop box is
	 * scaled the same way, matching ImageRunnable.
	 */
	private void checkAutoOffset(float zoomFactor, PointF offset) {
		Matrix m = new Matrix();
		m.set(mMatrix);
		m.postScale(zoomFactor, zoomFactor);

		RectF imgRect = new RectF();
		imgRect.set(0, 0, mSrcImage.getWidth(), mSrcImage.getHeight());
		m.mapRect(imgRect);

		RectF cropRect = new RectF();
		cropRect.set(mCropRect.left * zoomFactor, mCropRect.top * zoomFactor, mCropRect.right
				* zoomFactor, mCropRect.bottom * zoomFactor);

		// An image narrower than the view is just centred. For example, a width of 300 at left 100
		// in a 480-wide view gives 90 - 100 = -10.
		if (imgRect.width() < this.getWidth()) {
			offset.x = (getWidth() - imgRect.width()) / 2 - imgRect.left;
		} else {
			// A wider image is centred first, then nudged so the scaled box stays on screen. For
			// example, a width of 800 at left -50 gives -110; a box left of 60 would land at -50,
			// so 50 is added, giving -60.
			offset.x = (this.getWidth() - imgRect.width()) / 2 - imgRect.left;
			cropRect.offset(offset.x, 0);

			if (cropRect.left < 0)
				offset.x += 0 - cropRect.left;
			else if (cropRect.right > this.getWidth())
				offset.x += this.getWidth() - cropRect.right;
		}

		// The vertical pan follows the same rules as the horizontal one: centre the image, then
		// keep the box on screen.
		if (imgRect.height() < this.getHeight()) {
			offset.y = (this.getHeight() - imgRect.height()) / 2 - imgRect.top;
		} else {
			offset.y = (this.getHeight() - imgRect.height()) / 2 - imgRect.top;
			cropRect.offset(0, offset.y);

			if (cropRect.top < 0)
				offset.y += 0 - cropRect.top;
			else if (cropRect.bottom > this.getHeight())
				offset.y += this.getHeight() - cropRect.bottom;
		}
	}
}
