/*
 * Shows a crop mask over the captured bitmap, which the host activity owns through Callback, and
 * lets the user rotate it or confirm. On confirm with a network available, ImageCropTask maps the
 * mask rectangle into image coordinates on the UI thread and crops in the background. It then runs
 * a native check through BP, may downscale, and saves a JPEG. The result decides between
 * delivering the path, asking whether to upload anyway, or returning to capture. ImageSaveTask
 * saves the unscaled crop when the check cannot run or the user overrides it.
 */
package com.jalrevex.sun.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.sun.R;
import com.jalrevex.sun.analysis.DailyReporter;
import com.jalrevex.sun.jni.BP;
import com.jalrevex.sun.util.FileUtils;
import com.jalrevex.sun.widget.ImageCropMaskView;
import com.jalrevex.sun.widget.JYToast;
import com.jalrevex.sun.widget.MessageBox;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.BaseFragment;
import com.zyt.common.content.TrackAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 此类显示图片裁剪控制面板。用户可裁剪大致裁剪拍照的图片，以便于上传到远程服务端。
 */
public class CropFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = "CropFragment";

	/**
	 * This is the target character height in pixels; crops whose measured characters are taller
	 * are scaled down toward it.
	 */
	private static final int BEST_CHAR_HEIGHT = 30;
	private static final int TIPS_DELAY_MILLIS = 3000;

	private View mCloseView, mDoneView, mRotationView;
	private ImageCropMaskView mMaskView;
	private TextView mTipsView;
	private String mImagePath;
	private Callback mCallback;

	/**
	 * Only the latest crop and save tasks are kept; a running crop task blocks new ones, and a new
	 * save task cancels the old one.
	 */
	private ImageCropTask mCropTask;
	private ImageSaveTask mSaveTask;

	public static CropFragment newInstance() {
		return new CropFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity that lacks Callback fails at attach time, before any view code uses
		// mCallback.
		if (!(activity instanceof Callback)) {
			throw new IllegalArgumentException("The activity that contains this CropFragment should implements CropFragment#Callback.");
		}
		mCallback = (Callback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_crop, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mTipsView = (TextView) findView(R.id.tips);
		mMaskView = (ImageCropMaskView) findView(R.id.mask);
		mCloseView = findView(R.id.close);
		mDoneView = findView(R.id.done);
		mRotationView = findView(R.id.rotate);

		mCloseView.setOnClickListener(this);
		mDoneView.setOnClickListener(this);
		mRotationView.setOnClickListener(this);

		// The host must already hold a bitmap when the view is created, since the mask shows it
		// immediately.
		mMaskView.setSrcImage(mCallback.getImageBitmap());
	}

	@Override
	public void onClick(View view) {
		if (view == mCloseView) {
			DailyReporter.getInstance().getCameraReport().onCropCloseClick();
			MobclickAgent.onEvent(getActivityContext(), "camera_page_all", "截取页关闭");
			onFragmentBackPressed();
		} else if (view == mDoneView) {
			DailyReporter.getInstance().getCameraReport().onCropClick();
			MobclickAgent.onEvent(getActivityContext(), "camera_page_all", "截取页对勾");
			MobclickAgent.onEvent(getActivityContext(), "camera_enter");
			if (!isNetworkConnected()) {
				mTipsView.setText(getResources().getString(R.string.tips_no_network));
				mTipsView.setVisibility(View.VISIBLE);
			} else {
				mTipsView.setVisibility(View.GONE);
				// A crop task that is still running and not cancelled makes this tap a no-op,
				// which prevents two crops from running at once.
				if (mCropTask != null && !mCropTask.isCancelled() && mCropTask.getStatus() != AsyncTask.Status.FINISHED)
					return;

				mCropTask = new ImageCropTask();
				mCropTask.execute();
			}

			// This runs in both branches, so the no-network tip stays visible for
			// TIPS_DELAY_MILLIS (3000 ms).
			dismissTips();
		} else if (view == mRotationView) {
			DailyReporter.getInstance().getCameraReport().onCropRotationClick();
			MobclickAgent.onEvent(getActivityContext(), "camera_page_all", "截取页旋转");
			Bitmap bitmap = mCallback.getImageBitmap();
			Matrix matrix = new Matrix();
			matrix.setRotate(90);
			// Rotating by 90 degrees swaps the dimensions, so an 800x600 bitmap becomes 600x800;
			// it is stored back in the host, so repeated taps accumulate and the crop uses the
			// rotated image.
			Bitmap updatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			mCallback.setImageBitmap(updatedBitmap);
			mMaskView.setSrcImage(updatedBitmap);
		}
	}

	private void dismissTips() {
		mTipsView.postDelayed(new Runnable() {

			@Override
			public void run() {
				// INVISIBLE keeps the tip's layout space, unlike the GONE used when the network is
				// available.
				mTipsView.setVisibility(View.INVISIBLE);
			}
		}, TIPS_DELAY_MILLIS);
	}

	@Override
	public boolean onFragmentBackPressed() {
		mCallback.onRecaptureImage();
		return true;
	}

	/**
	 * 判断当前网络连通状态。
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivityContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as disconnected; otherwise isAvailable decides.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
		    return networkInfo.isAvailable();
		}
		return false;
	}

	/**
	 * This runs on background threads; it stores the saved path in mImagePath for the tasks'
	 * onSuccess and reports success only when that path is non-empty.
	 */
	boolean cropImageCallback(Bitmap bitmap, boolean originSizeBitmap) {
		File directory = FileUtils.getPhotoDirectory(getActivityContext());
		File file = new File(directory, mCallback.getImageName(originSizeBitmap));
		mImagePath = saveImageFile(bitmap, file);

		return !TextUtils.isEmpty(mImagePath);
	}

	/**
	 * 封装系统图片执行存储操作方法。
	 */
	private String saveImageFile(Bitmap bmp, File file) {
		FileOutputStream fos = null;
		// Starting from an empty path makes every failure return "", which cropImageCallback
		// treats as failure.
		String filePath = "";
		try {
			fos = new FileOutputStream(file);
			// The image is written as a JPEG at quality 60.
			boolean compressed = bmp.compress(Bitmap.CompressFormat.JPEG, 60, fos);
			if (compressed) {
				Uri uri = Uri.fromFile(file);
				filePath = FileUtils.getFilePathFromUri(uri, getActivityContext());
			} else {
				// Toasts are posted to the UI handler because this method runs inside
				// doInBackground.
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						JYToast.makeText(getActivityContext(), getString(R.string.compressed_failed_and_try_again), Toast.LENGTH_LONG).show();
					}
				});
			}
		} catch (FileNotFoundException e) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					JYToast.makeText(getActivityContext(), getString(R.string.compressed_failed_file_not_found), Toast.LENGTH_LONG).show();
				}
			});
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// Do Nothing
				}
			}
		}

		return filePath;
	}

	void asyncCropImageCallback(Bitmap bitmap) {
		if (mSaveTask != null) {
			mSaveTask.cancel(true);
		}

		mSaveTask = new ImageSaveTask();
		mSaveTask.executeParallel(bitmap);
	}

	/**
	 * Returns 0 on success, a positive string resource id for a failed or rejected crop, or -1
	 * when the native code could not be loaded.
	 */
	class ImageCropTask extends TrackAsyncTask<Void, Void, Integer> {

		RectF cropRect;
		Bitmap mBitmap;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Matrix m = new Matrix();
			// Inverting the mask view's matrix maps the crop rectangle from view coordinates to
			// bitmap coordinates; this is done in onPreExecute so the views are read on the UI
			// thread.
			mMaskView.getMatrix().invert(m);

			cropRect = new RectF(mMaskView.getCropLeft(), mMaskView.getCropTop(), mMaskView.getCropLeft() + mMaskView.getCropWidth(), mMaskView.getCropTop() + mMaskView.getCropHeight());
			m.mapRect(cropRect);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int errorCode = 0;
			try {
				Paint paint = new Paint();
				paint.setFilterBitmap(true);
				mBitmap = Bitmap.createBitmap((int)cropRect.width(), (int)cropRect.height(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mBitmap);
				// Drawing at the negative crop origin places the rectangle's top-left corner at
				// (0,0) of the new bitmap, whose size is the rectangle's truncated width and
				// height.
				canvas.drawBitmap(mCallback.getImageBitmap(), -cropRect.left, -cropRect.top, null);
				if (!isCancelled() && mBitmap != null) {
					// CHECK IF the mask is QUESTION
					int[] list = new int[]{0, 0, 0, 0, 0};
					// The native call receives and returns a five-int array; only element 0 (the
					// verdict) and element 2 (the height) are read here.
					list = BP.c345242ae88(mBitmap, list);
					// A verdict from 2 to 5 is accepted, 6 gives the fuzzy-question error, 0 or 1
					// gives not-a-question, and any other value is a failed crop.
					if (list[0] > 1 && list[0] < 6) {
						// compress to scale of 30 pixels per word.
						int sampleSize = mCallback.getSampleSize();
						if (list[2] > 0) {
							// For example, a height of 20 at sample size 2 gives 40 px, so the
							// ratio is 30/40 = 0.75 and the crop shrinks to 75%; a height at or
							// below 30 px leaves it unscaled.
							int wordHeight = list[2] * sampleSize;
							// here we assume the standard character height is 30px.
							float ratio = (float) BEST_CHAR_HEIGHT / wordHeight;
							Matrix m = new Matrix();
							if (ratio < 1.0f) {
								m.postScale(ratio, ratio);
								Bitmap bmp = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, false);
								// The unscaled crop is recycled once the scaled copy replaces it.
								mBitmap.recycle();
								mBitmap = bmp;
							}
						}

						// store the bitmap result
						if (!cropImageCallback(mBitmap, false)) {
							errorCode = R.string.error_failed_crop;
						}
					} else if (list[0] != 0 && list[0] != 1) {
						if (list[0] == 6) {
							errorCode = R.string.error_fuzy_question;
						} else {
							errorCode = R.string.error_failed_crop;
						}
					} else {
						errorCode = R.string.error_not_question;
					}
				} else {
					if (mBitmap != null && !mBitmap.isRecycled())
						mBitmap.recycle();
					errorCode = R.string.error_failed_crop;
				}
			} catch (Throwable e) {
				// A missing class or native library yields -1 so that onSuccess can save the crop
				// without a check; mBitmap may still hold the unscaled crop.
				if (e instanceof NoClassDefFoundError
						|| e instanceof UnsatisfiedLinkError) {
					errorCode = -1;
				} else {
					errorCode = R.string.error_failed_crop;
				}
			}

			return errorCode;
		}

		@Override
		protected void onSuccess(final Integer errorCode) {
			super.onSuccess(errorCode);

			// On -1 the crop is saved silently as the original-size image, or the user returns to
			// capture if no valid bitmap remains.
			if (errorCode == -1) {
				if (mBitmap != null && !mBitmap.isRecycled()) {
					// The native library failed to load; save the cropped image directly
					// without warning the user.
					asyncCropImageCallback(mBitmap);
				} else {
					mCallback.onRecaptureImage();
				}
			} else if (errorCode > 0) {
				// The crop check failed; let the user choose to upload anyway or recapture.
				MessageBox mb  = new MessageBox(getActivityContext(), MessageBox.ButtonStyle.OK_CANCEL, getString(R.string.tips), getString(errorCode), new MessageBox.OnButtonClickListener() {

					@Override
					public void positiveClicked() {
						// Choosing to upload anyway saves the current crop as the original-size
						// image; a recycled bitmap, as left by the cancelled path, falls back to
						// recapture.
						if (mBitmap != null && !mBitmap.isRecycled()) {
							asyncCropImageCallback(mBitmap);
						} else {
							mCallback.onRecaptureImage();
						}
					}

					@Override
					public void negativeClicked() {
						mCallback.onRecaptureImage();
					}
				});
				mb.setPositive(R.string.keep_upload);
				mb.setNegative(R.string.redo_capture);
				mb.show();
			} else {
				// On success, mImagePath was set by cropImageCallback during doInBackground and is
				// delivered as the scaled image.
				if (!TextUtils.isEmpty(mImagePath)) {
					mCallback.onCropImage(false, mImagePath);
				}
			}
		}
	}

	class ImageSaveTask extends TrackAsyncTask<Bitmap, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Bitmap... params) {
			// The bitmap is saved under the original-size name.
			return cropImageCallback(params[0], true);
		}

		@Override
		protected void onSuccess(Boolean success) {
			super.onSuccess(success);
			// Only a successful save reaches the host; a failure has already shown its toast from
			// saveImageFile.
			if (success) {
				mCallback.onCropImage(true, mImagePath);
			}
		}
	}

	/**
	 * This contract must be implemented by the host activity, which owns the current bitmap, the
	 * sample size and the file names, and receives the crop outcome.
	 */
	public interface Callback {

		/**
		 * 设置当前的图片对象，例如旋转之后。
		 * @param bitmap Bitmap
		 */
		public void setImageBitmap(Bitmap bitmap);

		/**
		 * 返回拍照以及截取完毕之后的图片对象。
		 * @return Bitmap
		 */
		public Bitmap getImageBitmap();

		/**
		 * 返回图片保存使用的文件名。
		 * @param originSizeBitmap false代表缩放后的图片，true代表未缩放的图片。
		 * @return String
		 */
		public String getImageName(boolean originSizeBitmap);

		/**
		 * 当拍照完毕之后，并点击完成按钮之后，回调此接口，告知所在的Activity完成截取的结果。
		 * @param originSizeBitmap false代表缩放后的图片，true代表未缩放的图片。
		 * @param pathname String
		 */
		public void onCropImage(boolean originSizeBitmap, String pathname);

		/**
		 * 当拍照完成后，并且在截取完成之后，若截取结果太糊不满意，或拍的题目出现截取错误不满意，
		 * 可重新进入摄像拍照。此时用户点击重新拍照按钮时候，回调此接口。
		 */
		public void onRecaptureImage();

		/**
		 * 返回当前整张图片的压缩比例值。
		 * @return int
		 */
		public int getSampleSize();
	}
}
