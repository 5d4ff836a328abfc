/*
 * Shows a live camera preview so the user can take a photo or pick one from the gallery, and hands
 * the result to the hosting activity through Callback. On resume it registers an accelerometer
 * listener and, after a short delay, opens the camera, binds it to the SurfaceView and starts
 * autofocus; on pause or back it turns the torch off, releases the camera and unregisters the
 * sensor. Picture and preview sizes are chosen in surfaceChanged using the pixel bounds from
 * SharedConstants, preferring a size that both lists support. The shutter starts an autofocus
 * whose callback takes the picture, retrying until focus succeeds. While the accelerometer reports
 * the device as upright, a tips overlay replaces the controls until the user closes it.
 */
package com.jalrevex.sun.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;

import com.jalrevex.sun.JalrevexApplication;
import com.jalrevex.sun.R;
import com.jalrevex.sun.analysis.DailyReporter;
import com.jalrevex.sun.util.SharedConstants;
import com.jalrevex.sun.widget.AutoFocusBox;
import com.jalrevex.sun.widget.CheckedImageView;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.BaseFragment;
import com.zyt.common.log.LogUtils;
import com.zyt.common.util.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 拍照（取景）界面。
 */
public class CaptureFragment extends BaseFragment implements OnClickListener,
																											SurfaceHolder.Callback,
																											SensorEventListener,
																											PictureCallback {
	
	/**
	 * Implemented by the hosting activity; receives either a gallery Uri with null data or picture
	 * bytes with a null Uri.
	 */
	public static interface Callback {
		public void onCaptureImage(Uri uri, byte[] data);
	}
	
	public static final String TAG = "CaptureFragment";
	
	/**
	 * Delay in milliseconds before the upright tips are shown again after their first immediate
	 * showing.
	 */
	public static final int SHOW_V_TIPS_DELAY_MILLIS = 500;
	
	/**
	 * Matched in onActivityResult to recognise the gallery picker's result.
	 */
	public static final int OPEN_GALLERY_REQUEST_CODE = 1;
	
	/**
	 * Milliseconds to wait before retrying focus when a focus attempt started by the shutter
	 * fails.
	 */
	public static final int FOCUS_FAILED_TIME_INTERVALS = 50;
	
	public static CaptureFragment newInstance() {
		return new CaptureFragment();
	}
	
	/**
	 * Set in onAttach and used to deliver every captured or picked image.
	 */
	private Callback mCallback;
	
	/**
	 * Null whenever no camera is open; each camera call is guarded by a null check or a try block.
	 */
	private Camera mCamera;
	/**
	 * Parameters last read in surfaceChanged; toggleFlash edits and reapplies this same object.
	 */
	private Parameters mParameters;
	/**
	 * Created on the first upright detection and reused, so later postings and removals refer to
	 * one instance.
	 */
	private Runnable mShownVTipsRunnable;
	
	private View mGalleryView;
	private View mShutterView;
	private View mCloseView;
	private CheckedImageView mFlashView;
	private AutoFocusBox mFocusView;
	private SurfaceView mSurfaceView;
	private View mTipsView;
	private View mToolbarView;
	private View mVTipsView;
	private View mVTipsCloseView;
	
	/**
	 * Once true, onSensorChanged stops reacting and tap-to-focus works in any orientation.
	 */
	private boolean mHasTipsClosed;
	/**
	 * True while the accelerometer reports the device as upright; blocks tap-to-focus until the
	 * tips are closed.
	 */
	private boolean mIsVertical;
	/**
	 * Set while a shutter-triggered focus and capture is pending, so repeated shutter taps are
	 * ignored.
	 */
	private boolean mIsTakingPic;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time so later mCallback calls never meet a host without the interface.
		if (!(activity instanceof Callback)) {
			throw new IllegalArgumentException("The activity that contains this CaptureFragment " +
					"should implements CaptureFragment#Callback.");
		}
		mCallback = (Callback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_capture, container,false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTipsView = findView(R.id.tips);
		mVTipsView = findView(R.id.vtips);
		mVTipsCloseView = findView(R.id.tips_close);
		mFlashView = (CheckedImageView) findView(R.id.flash);
		mCloseView = findView(R.id.close);
		mFocusView = (AutoFocusBox) findView(R.id.focus);
		mShutterView = findView(R.id.shutter);
		mGalleryView = findView(R.id.gallery);
		mToolbarView = findView(R.id.toolbar);
		
		mVTipsView.setOnClickListener(this);
		mVTipsCloseView.setOnClickListener(this);
		mCloseView.setOnClickListener(this);
		mGalleryView.setOnClickListener(this);
		mShutterView.setOnClickListener(this);
		
		// 相机无闪光灯时隐藏闪光灯按钮
		if (!getActivityContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			mFlashView.setVisibility(View.GONE);
			
		} else {
			// The torch starts off; after this the button state is kept in step by toggleFlash.
			mFlashView.setChecked(false);
			mFlashView.setOnClickListener(this);
		}
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		// 注册重力传感器，用于检测手机方向
		SensorManager sm = (SensorManager) getActivityContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Unregistered in onFragmentPause, so each resume registers afresh.
        sm.registerListener(this,accelerometer,SensorManager.SENSOR_DELAY_UI);
        // 延时创建Camera并恢复预览
        mUiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// Must run before opening, because safeCameraOpen reads the surface view's
					// holder to apply parameters.
					configSurfaceView();
					if (safeCameraOpen()) {
						// Bound here explicitly because surfaceCreated may already have run while
						// mCamera was still null.
						mCamera.setPreviewDisplay(mSurfaceView.getHolder());
						mCamera.startPreview();
						requestAutoFocus();
					}
					
				} catch (Exception e) {
					// Any failure leaves the screen without a preview; an opened camera is still
					// released in onFragmentPause.
					LogUtils.wtf(TAG, "Failed to resume Camera.");
				}
			}
        }, 150);
	}
	
	@Override
	public void onFragmentPause() {
		// Also switches the torch off, since toggleFlash runs before the camera is dropped.
		releaseCameraAndPreview();
		
		SensorManager sm = (SensorManager) getActivityContext().getSystemService(Context.SENSOR_SERVICE);
		sm.unregisterListener(this);
	}

	/** Open a new Camera instance safely. */
	private boolean safeCameraOpen() {
		boolean cameraOpened = false;
		try {
			// Camera.open throws while the camera is still held, so any earlier instance is
			// released first.
			releaseCameraAndPreview();
			mCamera = Camera.open();
			cameraOpened = (mCamera != null);
			
			// 随便调用一次，目的是为了设置只保存jpg大图片
			surfaceChanged(mSurfaceView.getHolder(), 0, 0, 0);
			
		} catch (Exception e) {
			// Callers treat false as no camera and do not start the preview.
			LogUtils.wtf(TAG, "Failed to create Camera.");
			mCamera = null;
			cameraOpened = false;
		}
		return cameraOpened;
	}
	
	/**
	 * Safely releases the current Camera instance.
	 */
	private void releaseCameraAndPreview() {
		// 界面退出，关闭闪光灯
		toggleFlash(false);
    	// toggleFlash above runs while mCamera is still set, because it does nothing once mCamera
    	// is null.
    	if (mCamera != null) {
    		try {
    			mCamera.stopPreview();
    			mCamera.release();
    			
    		} catch (Exception e) {
    			LogUtils.wtf(TAG, "Failed to release Camera.");
    			
    		} finally {
    			// Nulled even if stop or release throws, so later calls never touch a released
    			// camera.
    			mCamera = null;
    		}
    	}
	}
	
	/** 打开或关闭闪光灯。 */
	private void toggleFlash(boolean flashOn) {
		// Without an open camera and read parameters, neither the torch nor the button state
		// changes.
		if (mCamera != null && mParameters != null) {
			if (flashOn) {
				// Torch mode keeps the light on continuously during preview, not only at capture.
				mParameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
				mFlashView.setChecked(true);
				
			} else {
				mParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
				mFlashView.setChecked(false);
			}
			
			try {
				mCamera.setParameters(mParameters);
			} catch (Exception e) {
				// Ignore
			}
		}
	}
	
	private void configSurfaceView() {
		// Runs once; later resumes reuse the same view, its callback and its touch listener.
		if (mSurfaceView == null) {
			mSurfaceView = (SurfaceView) findView(R.id.surface);
			SurfaceHolder holder = mSurfaceView.getHolder();
			// 为SurfaceView的句柄添加一个回调函数
	    	holder.addCallback(this);
	    	holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    	
	    	mSurfaceView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Taps are ignored while the upright tips cover the screen.
						boolean doFocus = (!mIsVertical || mHasTipsClosed);
						if (doFocus) {
							// Moves the focus box to the tap point; requestAutoFocus passes no
							// coordinates to the camera.
							mFocusView.startFocus((int) event.getX(), (int) event.getY());
							requestAutoFocus();
						}
					}
					// Returning false leaves the event unconsumed.
					return false;
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mCloseView) {
			DailyReporter.getInstance().getCameraReport().onCaptureCloseClick();
			MobclickAgent.onEvent(getActivityContext(), "camera_page_all", "取景页关闭");
			// Takes the same path as the back key so the camera and sensor are released before
			// leaving.
			onFragmentBackPressed();
			
		} else if (v == mGalleryView) {
			DailyReporter.getInstance().getCameraReport().onCaptureGalleryClick();
			MobclickAgent.onEvent(getActivityContext(), "camera_page_all", "取景页相册");
			final Intent intent = new Intent();
			// ACTION_GET_CONTENT with the openable category limits the picker to images that can
			// be opened as a stream.
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, OPEN_GALLERY_REQUEST_CODE);
			
		} else if (v == mShutterView) {
			// Skipped while a capture is pending; the flag is cleared in onPictureTaken or by
			// requestAutoFocus.
			if (!mIsTakingPic) {
				DailyReporter.getInstance().getCameraReport().onCaptureClick();
				MobclickAgent.onEvent(getActivityContext(), "camera_page_all", "取景页相机按钮");
				MobclickAgent.onEvent(getActivityContext(), "camera_camera");
				MobclickAgent.onEvent(getActivityContext(), "common_click", "拍照按钮");
				focusAndTakePicture();
			}
			
		} else if (v == mFlashView) {
			// Requests the opposite of the button's state; toggleFlash then sets the checked state
			// to match.
			toggleFlash(!mFlashView.isChecked());
			
		} else if (v == mVTipsCloseView) {
			// Permanent for this fragment instance; sensor events are ignored from now on.
			mHasTipsClosed = true;
			mTipsView.setVisibility(View.VISIBLE);
			mFocusView.setVisibility(View.VISIBLE);
			mToolbarView.setVisibility(View.VISIBLE);
			mVTipsView.setVisibility(View.GONE);
			
		} else if (v == mVTipsView) {
			Intent intent = new Intent(getActivityContext(),BrowserActivity.class);
			intent.putExtra("url", "http://www.app-help.example/html/app-capture-help.html?");
			intent.putExtra("back_text", getString(R.string.setting_search_cheats));
			startActivity(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks are ignored; only successful results reach the callback.
		if (requestCode == OPEN_GALLERY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			mCallback.onCaptureImage(data.getData(), null);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The listener stays registered after the tips are closed, but its events have no effect.
		if (!mHasTipsClosed) {
			// ACCELEROMETER 单位为：m/s²
			final boolean isTablet = JalrevexApplication.getInstance().isTablet();
			// Tablets compare the X axis, other devices the Y axis; gravity above 3 m/s² on that
			// axis counts as upright, so a reading of 6.0 is upright and one near 0 (lying flat)
			// is not.
			final float compareValue = isTablet ? event.values[0] : event.values[1];
			
			// The mIsVertical checks make each branch fire only on a change of state, not on every
			// sensor event.
			if (Math.abs(compareValue) > 3f && !mIsVertical) {
				// 手机方向为垂直方向
				mIsVertical = true;
				// 首次立即显示竖直提示，之后延时显示
				if (mShownVTipsRunnable == null) {
					mShownVTipsRunnable = new FragmentRunnable("Show-V-Tips ", this) {
						@Override
						public void go() {
							mTipsView.setVisibility(View.INVISIBLE);
							mFocusView.setVisibility(View.INVISIBLE);
							mToolbarView.setVisibility(View.INVISIBLE);
							mVTipsView.setVisibility(View.VISIBLE);
						}
					};
					// The first upright detection shows the tips at once; later ones go through
					// the delayed branch below.
					mShownVTipsRunnable.run();
				} else {
					// Any pending show is removed before re-posting, so quick tilts leave at most
					// one pending show.
					mVTipsView.removeCallbacks(mShownVTipsRunnable);
					mVTipsView.postDelayed(mShownVTipsRunnable,SHOW_V_TIPS_DELAY_MILLIS);
				}
				
			} else if (Math.abs(compareValue) <= 3f && mIsVertical) {
				// 手机方向恢复为水平方向
				mIsVertical = false;
				// Cancels a pending delayed show so the tips do not appear after returning to
				// level.
				mVTipsView.removeCallbacks(mShownVTipsRunnable);
				mTipsView.setVisibility(View.VISIBLE);
				mFocusView.setVisibility(View.VISIBLE);
				mToolbarView.setVisibility(View.VISIBLE);
				mVTipsView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public boolean onFragmentBackPressed() {
		// Releases the camera and sensor before the activity handles back; true marks the key as
		// handled.
		onFragmentPause();
		onActivityBackPressed();
		
		return true;
	}
    
	/** Async to request the auto focus process. */
    void requestAutoFocus() {
    	try {
	    	if (mCamera != null) {
	    		// Clears the capture flag, so a focus started by a tap or a retry re-enables the
	    		// shutter.
	    		mIsTakingPic = false;
	    		// The result arrives asynchronously in mAutoFocusCallback.
	    		mCamera.autoFocus(mAutoFocusCallback);
	    	}
    	} catch (Exception e) {
    		// Ignore
    	}
    }
    
    /** Async to start the auto focus process and then take the picture. */
    void focusAndTakePicture() {
    	try {
	    	if (mCamera != null) {
	    		// The flag stays set across focus retries until onPictureTaken clears it.
	    		mIsTakingPic = true;
	    		mCamera.autoFocus(mTakePictureFocusCallback);
	    	}
    	} catch (Exception e) {
    		// Ignore
    	}
	}
    
	/**
	 * 发起autoFocus后，对焦完成后的回调函数
	 */
    private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (mFocusView != null) {
				mFocusView.finishFocus(success);
			}
			// Retries at once and without limit; each retry goes through requestAutoFocus again.
			if (!success) {
				// 对焦失败，重新发起对焦直到成功对焦
				requestAutoFocus();
			}
		}
	};
	
    /**
     * 发起takePicture的autoFocus后，对焦完成后的回调函数。
     * 如果对焦成功，则立即拍照，否则延时发起autoFocus。
     */
	private final AutoFocusCallback mTakePictureFocusCallback = new AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (mFocusView != null) {
				mFocusView.finishFocus(success);
			}
			if (success) {
				try {
					// On success the picture bytes arrive in onPictureTaken.
					mCamera.takePicture(null, null, CaptureFragment.this);
				} catch (RuntimeException e) {
					// Ignore
				}
			} else {
				// 对焦失败，延时50ms发起另一次autofocus
				mUiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Re-enters through focusAndTakePicture, which checks mCamera again, so a
						// retry after release does nothing.
						focusAndTakePicture();
					}
				}, FOCUS_FAILED_TIME_INTERVALS);
			}
		}
	};
	
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
    	// Cleared before handing off so the shutter works again.
    	mIsTakingPic = false;
		mCallback.onCaptureImage(null, data);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Only attaches when a camera is already open; otherwise onFragmentResume attaches it
			// after opening.
			if (mCamera != null) {
				mCamera.setPreviewDisplay(holder);
			}
		} catch (Exception e) {
			// Ignore
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera != null) {
			// Fresh parameters are read on each call and kept for toggleFlash; the width and
			// height arguments are unused, which is why safeCameraOpen can pass zeros.
			final Parameters parameters = mCamera.getParameters();
			mParameters = parameters;
			
			parameters.setPictureFormat(ImageFormat.JPEG);
			// True means the chosen picture size is also a supported preview size.
			final boolean exactlyFit = setPictureSize(parameters);
			
			Point previewSizePt;
			if (exactlyFit) {
				// The preview then uses the exact picture size, so preview and shot share the same
				// shape.
				previewSizePt = new Point(parameters.getPictureSize().width,
											parameters.getPictureSize().height);
				
			} else {
				previewSizePt = getPreviewSize(parameters, parameters.getPictureSize());
			}
			
			// A missing preview size or one below the minimum pixel count falls back to the best
			// fit among all preview sizes.
			if (previewSizePt != null && previewSizePt.x * previewSizePt.y >= SharedConstants.MIN_PICTURE_SIZE) {
				parameters.setPreviewSize(previewSizePt.x, previewSizePt.y);
			} else {
				Size size = getBestFitSize(parameters.getSupportedPreviewSizes());
				if (size != null) {
					parameters.setPreviewSize(size.width, size.height);
				}
			}
			
			final PackageManager packageManager = getActivityContext().getPackageManager();
			// Auto focus mode is set only on devices that report the autofocus feature.
			if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			
			try {
				mCamera.setParameters(parameters);
				// Restarts the preview so the new parameters take effect.
				mCamera.startPreview();
				
			} catch (Exception e) {
				// Ignore
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	/**
	 * Picks from the sizes common to picture and preview when there are any, else from all picture
	 * sizes; if the pick is below MIN_PICTURE_SIZE it takes the best fit of all picture sizes
	 * instead and reports false. For example, a common 640x480 under a higher minimum is dropped
	 * for the best supported picture size, and the result is false.
	 */
	private boolean setPictureSize(Camera.Parameters parameters) {
		List<Camera.Size> sizes = getCommonSizes(parameters);
		boolean exactlyFit = !Lists.isEmpty(sizes);
		if (!exactlyFit) {
			sizes = parameters.getSupportedPictureSizes();
		}
		
		int width = 0, height = 0;
		final Size s = getBestFitSize(sizes);
		if (s != null) {
			width = s.width;
			height = s.height;
		}
		
		final int pixels = width * height;
		// Also taken when no size was found, since width and height then stay 0.
		if (pixels < SharedConstants.MIN_PICTURE_SIZE) {
			Size s2 = getBestFitSize(parameters.getSupportedPictureSizes());
			if (s2 != null) {
				parameters.setPictureSize(s2.width, s2.height);
			}
			exactlyFit = false;
			
		} else {
			parameters.setPictureSize(width, height);
		}
		return exactlyFit;
	}
	
	/**
	 * Returns the picture sizes that also appear as preview sizes, in preview-list order; empty if
	 * there are no picture sizes.
	 */
	private static List<Size> getCommonSizes(Camera.Parameters parameters) {
		final List<Size> pictureSizes = parameters.getSupportedPictureSizes();
		final List<Size> result = Lists.newArrayList();
		
		if (!Lists.isEmpty(pictureSizes)) {
    		final List<Size> previewSizes = parameters.getSupportedPreviewSizes();
    		for (Size previewSize : previewSizes) {
    			for (Size pictureSize : pictureSizes) {
    				if (pictureSize.width == previewSize.width 
    						&& pictureSize.height == previewSize.height) {
    					result.add(pictureSize);
    				}
    			}
    		}
    	}
    	return result;
	}
	
	/**
	 * Sorts the given list in place by ascending pixel count, then returns the largest size not
	 * above MAX_PICTURE_SIZE, or the smallest if every size exceeds it; null for an empty list.
	 * With 640x480, 1280x720 and 1920x1080 and a limit of 1,000,000 it returns 1280x720; with a
	 * limit of 100,000 it returns 640x480.
	 */
	private static Size getBestFitSize(List<Size> sizes) {
		if (!Lists.isEmpty(sizes)) {
			Collections.sort(sizes, new Comparator<Size>() {
				@Override
				public int compare(Size s1, Size s2) {
					final int s1Pixels = s1.width * s1.height;
					final int s2Pixels = s2.width * s2.height;
					// Compares instead of subtracting the pixel counts.
					return s1Pixels > s2Pixels ? 1 : (s1Pixels < s2Pixels ? -1 : 0);
				}
			});
    		
			final int maxSize = SharedConstants.MAX_PICTURE_SIZE;
			Size bestFitSize = null;
    		for (Size size : sizes) {
    			int pixels = size.width * size.height;
    			if (pixels <= maxSize) {
    				bestFitSize = size;
    				// Keeps scanning, since later sizes are only larger.
    				continue;
    			}
    			// Reached only when even the smallest size is over the limit.
    			if (bestFitSize == null) {
    				bestFitSize = size;
    			}
    			break;
    		}
    		return bestFitSize;
		}
		return null;
	}
	
	/** Finds the supported preview size closest to the picture size. */
	private static Point getPreviewSize(Camera.Parameters parameters, Size pictureSize) {
		// A null result makes surfaceChanged fall back to getBestFitSize over the preview sizes.
		final List<Size> previewSizes = parameters.getSupportedPreviewSizes();
	    if (Lists.isEmpty(previewSizes)) {
	    	return null;
	    }
	    
	    Point bestPreviewSize = findBestPreviewSizeValue(previewSizes, pictureSize);
	    if (bestPreviewSize == null) {
	    	// Reached only when no preview size has positive sides; rounds each side down to a
	    	// multiple of 8, so 1601x1203 becomes 1600x1200.
	    	bestPreviewSize = new Point(pictureSize.width >> 3 << 3, pictureSize.height >> 3 << 3);
	    }
	    return bestPreviewSize;
	}
	
	/**
	 * Picks the preview size with the least sum of width and height differences; for a 1600x1200
	 * picture, 1920x1080 (320+120=440) beats 1280x960 (320+240=560).
	 */
	private static Point findBestPreviewSizeValue(List<Size> previewSizeList, Size pictureSize) {
		int bestX = 0, bestY = 0, diff = Integer.MAX_VALUE;
	    for (Size previewSize : previewSizeList) {
			int newX = previewSize.width;
			int newY = previewSize.height;
			int newDiff = Math.abs(newX - pictureSize.width) 
							+ Math.abs(newY - pictureSize.height);
			// An exact match ends the search at once.
			if (newDiff == 0) {
				bestX = newX;
				bestY = newY;
				break;
			} else if (newDiff < diff) {
				bestX = newX;
				bestY = newY;
				diff = newDiff;
			}
	    }
	    // Null only if no entry had positive width and height.
	    return (bestX > 0 && bestY > 0) ? new Point(bestX, bestY) : null;
	}
}
