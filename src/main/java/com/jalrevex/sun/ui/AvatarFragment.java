/*
 * Lets the user frame an avatar picture under a circular crop overlay, then saves and uploads the
 * framed region. onViewCreated posts initClipView so the image view's top is known. initClipView
 * decodes the host's avatar file down to screen size and adds a ClipView over the activity
 * content, and that view's draw-complete listener centers and scales the bitmap in the circle.
 * Touches then drag or pinch-zoom the image through mMatrix. Confirming captures the window, crops
 * the circle, writes it to a cache JPEG on a background task and uploads it, and the server result
 * goes back through the host's Callback.
 */
package com.jalrevex.sun.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.sun.R;
import com.jalrevex.sun.util.DensityUtil;
import com.jalrevex.sun.util.FileUtils;
import com.jalrevex.sun.util.ImageUploadHelper;
import com.jalrevex.sun.util.Utils;
import com.jalrevex.sun.widget.ClipView;
import com.jalrevex.sun.widget.HeaderSearchView;
import com.jalrevex.sun.widget.JYToast;
import com.zyt.common.BaseFragment;
import com.zyt.common.content.TrackAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AvatarFragment extends BaseFragment implements View.OnTouchListener, View.OnClickListener,
        ImageUploadHelper.ImageUploadListener {

    public static final String TAG = "AvatarFragment";

    private final static int NONE = 0;
    private final static int DRAG = 1;
    private final static int ZOOM = 2;
    /**
     * Current transform of the source image. savedMatrix holds its value when a drag or pinch
     * starts, and start, mid and oldDist hold that gesture's finger position, midpoint and
     * spacing.
     */
    private Matrix mMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private int mode = NONE;
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1f;
    private ClipView mClipview;
    private ImageView mSrcPicView;
    private Callback mCallback;

    public static AvatarFragment newInstance() {
        return new AvatarFragment();
    }

    /**
     * Implemented by the host activity. getAvatar supplies the local path of the picture to crop,
     * setAvatar receives the uploaded server file, and showProfileFragment is called once the user
     * confirms.
     */
    public static interface Callback {
        String getAvatar();
        void setAvatar(String avatar);
        void showProfileFragment(boolean animate);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The activity use AvatarFragment" +
                    "should implements AvadarFragmentCallback");
        }
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_avatar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HeaderSearchView headerView = (HeaderSearchView) findView(R.id.header);
        mSrcPicView = (ImageView) findView(R.id.image);
        TextView sureView = (TextView) findView(R.id.sure);
        sureView.setOnClickListener(this);
        mSrcPicView.setOnTouchListener(this);
        // Posted so it runs after layout, when getTop returns the image view's real position
        // rather than a value read before the view is placed.
        mSrcPicView.post(new Runnable() {
            @Override
            public void run() {
                initClipView(mSrcPicView.getTop());
            }
        });

        headerView.setListener(new HeaderSearchView.SimpleHeadViewListener() {
            @Override
            public void onLeftViewClick(TextView view, boolean searchEnabled) {
                // The clip view is added to the activity's content, not to this fragment's layout,
                // so it has to be removed by hand or it stays on screen after leaving.
                if (mClipview != null) ((ViewGroup) mClipview.getParent()).removeView(mClipview);
                onActivityBackPressed();
            }
        });

    }

    /**
     * 初始化截图区域，并将源图按裁剪框比例缩放
     */
    private void initClipView(int srcPicTop) {
        // Does nothing when the avatar file is missing or does not decode, which leaves mClipview
        // null; the remove calls and saveBitmap check for that.
        File file = new File(mCallback.getAvatar());
        if (file.exists()) {
            int maxWidth = getResources().getDisplayMetrics().widthPixels;
            int maxHeight = getResources().getDisplayMetrics().heightPixels;
            final Bitmap bitmap;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass decodes bounds only, which reads the image size without allocating
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int actualWidth = options.outWidth;
            int actualHeight = options.outHeight;
            // Fits the image to the screen while keeping its aspect ratio. With a 1080x1920 screen
            // and a 3000x2000 photo, the width pass gives 1080 and the height pass, with its
            // arguments swapped, gives 720.
            int desireWidth = getResizeDimention(maxWidth, maxHeight, actualWidth, actualHeight);
            int desireHeight = getResizeDimention(maxHeight, maxWidth, actualHeight, actualWidth);
            options.inJustDecodeBounds = false;
            // Continuing the example, findBestSampleSize gives 2, so the photo decodes at
            // 1500x1000 and is then scaled to exactly 1080x720 below.
            options.inSampleSize = findBestSampleSize(actualWidth, actualHeight, desireWidth,
                    desireHeight);
            Bitmap tempBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            // Do the resize of the bitmap according to the width and height
            if (tempBitmap == null
                    || (tempBitmap.getWidth() <= desireWidth && tempBitmap.getHeight() <= desireHeight)) {
                bitmap = tempBitmap;
            } else {
                bitmap = Bitmap.createScaledBitmap(tempBitmap, desireWidth, desireHeight, true);
                tempBitmap.recycle();
            }
            if (bitmap == null) return;

            mClipview = new ClipView(getActivityContext());

            mClipview.addOnDrawCompleteListener(new ClipView.OnDrawListenerComplete() {

                @Override
                public void onDrawCompelete() {
                    // mMatrix is post-multiplied here rather than reset, so every run of this body
                    // would stack another scale and shift onto it.
                    mClipview.removeOnDrawCompleteListener();
                    float radius = mClipview.getRadius();
                    int midX = mClipview.getCircleX();
                    int midY = mClipview.getCircleY();

                    int widthOfBit = bitmap.getWidth();
                    int heightOfBit = bitmap.getHeight();
                    // Scales the shorter side to the circle's diameter so the circle is fully
                    // covered. A radius of 300 over a 1080x720 bitmap gives 600/720 ≈ 0.833, which
                    // makes the image 900x600.
                    float scale = radius * 2 / widthOfBit;

                    if (widthOfBit > heightOfBit) {
                        scale = radius * 2 / heightOfBit;
                    }

                    // Half the scaled size, so the translation puts the image's center on the
                    // circle's center. The vertical half also takes in the image view's top and
                    // the status bar height.
                    float realWidth = widthOfBit * scale / 2;
                    float realHeight = heightOfBit * scale / 2;
                    realHeight += srcPicTop + Utils.getSatusBarHeight(getActivity());

                    mSrcPicView.setScaleType(ImageView.ScaleType.MATRIX);
                    mMatrix.postScale(scale, scale);
                    mMatrix.postTranslate(midX - realWidth, midY - realHeight);
                    mSrcPicView.setImageMatrix(mMatrix);
                    mSrcPicView.setImageBitmap(bitmap);
                }
            });

            // The overlay fills the window below a 50dp top strip. Its height is the decor view
            // height minus 50dp and the status bar, and a 50dp top margin places it under that
            // strip.
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    getActivity().getWindow().getDecorView().getMeasuredHeight()
                            - DensityUtil.dip2px(getActivityContext(), 50) -
                            Utils.getSatusBarHeight(getActivity()));
            params.setMargins(0, DensityUtil.dip2px(getActivityContext(), 50), 0, 0);
            getActivity().addContentView(mClipview, params);
        }
    }


    /**
     * Returns the primary-axis size that fits within both maxima while keeping the actual aspect
     * ratio. A zero maximum means no limit on that axis, and when both are zero the actual size is
     * returned unchanged.
     */
    private static int getResizeDimention(int maxPrimary, int maxSecondary, int actualPrimary,
            int actualSecondary) {
        if (maxPrimary == 0 && maxSecondary == 0)
            return actualPrimary;

        if (maxPrimary == 0) {
            double ratio = (double) maxSecondary / (double) actualSecondary;
            return (int) (actualPrimary * ratio);
        }

        if (maxSecondary == 0) {
            return maxPrimary;
        }

        double ratio = (double) actualSecondary / (double) actualPrimary;
        int resized = maxPrimary;
        if (resized * ratio > maxSecondary) {
            resized = (int) (maxSecondary / ratio);
        }
        return resized;
    }


    /**
     * Returns the largest power of two below the smaller size ratio, so downsampling never goes
     * under the desired size. Ratios of 2.78 give 2, a ratio of 4.5 gives 4, and any ratio at or
     * below 2 gives 1.
     */
    public static int findBestSampleSize(int actualWidth, int actualHeight, int desiredWidth,
            int desiredHeight) {
        double wr = (double) actualWidth / desiredWidth;
        double hr = (double) actualHeight / desiredHeight;
        double ratio = Math.min(wr, hr);
        float n = 1.0f;
        while ((n * 2) < ratio) {
            n *= 2;
        }

        return (int) n;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(mMatrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A spacing of 10px or less is ignored, so a near-zero starting distance can't
                // produce a huge scale factor later.
                oldDist = spacing(event);
                if (oldDist > 10f) {
                    savedMatrix.set(mMatrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    // Each move starts again from the matrix saved at touch-down, so offsets are
                    // measured from the gesture start rather than added up per event.
                    mMatrix.set(savedMatrix);
                    mMatrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                } else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        mMatrix.set(savedMatrix);
                        // The scale is relative to the pinch start. Fingers moving from 100px to
                        // 150px apart give 1.5, applied about their starting midpoint.
                        float scale = newDist / oldDist;
                        mMatrix.postScale(scale, scale, mid.x, mid.y); 
                    }
                }
                break;
        }

        view.setImageMatrix(mMatrix); 

        // Consuming ACTION_DOWN is what lets this view receive the move and up events that follow.
        return true;
    }

    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Takes the crop from a window screenshot, not from the source bitmap. The offsets of 55 and
     * +5, and the 10px taken off the size, trim the circle's border. Saves nothing when no clip
     * view was created.
     */
    private void saveBitmap() {
        if (mClipview == null) return;
        // Reading the whole window means the crop shows the current drag and zoom. The crop is cut
        // before the cache is destroyed, and AvatarSaveTask recycles it after writing.
        View view = getActivity().getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap finalBitmap = Bitmap.createBitmap(view.getDrawingCache(), 55,
                (int) mClipview.getCropTop() + Utils.getSatusBarHeight(getActivity()) + 5,
                (int) (mClipview.getRadius() * 2 - 10), (int) (mClipview.getRadius() * 2 - 10));
        // 去掉边框
        view.destroyDrawingCache();
        new AvatarSaveTask().executeParallel(finalBitmap);
    }

    /**
     * Writes the crop to a fixed cache path as a quality-60 JPEG, replacing any earlier file. It
     * yields the file's Uri, or null when opening the file or compressing fails.
     */
    class AvatarSaveTask extends TrackAsyncTask<Bitmap, Void, Uri> {

        @Override
        protected Uri doInBackground(Bitmap... params) {
            Uri imageUri = null;
            Bitmap bitmap = params[0];
            File file = new File(FileUtils.getCacheDir() + "/avatar.jpg"); // 保存图片的路径
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(file);
                boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
                if (result) {
                    imageUri = Uri.fromFile(file);
                } else {
                    // compress 失败
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JYToast.makeText(getActivityContext(),
                                    getString(R.string.compressed_failed_and_try_again),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (Exception e) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JYToast.makeText(getActivityContext(), 
                                getString(R.string.compressed_failed_file_not_found),
                                Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The crop is recycled whatever the outcome, so nothing may use it after this task
                // runs.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            return imageUri;
        }

        @Override
        protected void onSuccess(Uri uri) {
            // Uploads from the same fixed path written above. The upload result comes back through
            // onSuccess(String) or onFailed.
            if (uri != null) {
                String fileName = FileUtils.getCacheDir() + "/avatar.jpg";
                ImageUploadHelper.getInstance().startUpload(fileName, ImageUploadHelper.UPLOAD_AVATAR);
                ImageUploadHelper.getInstance().setListener(AvatarFragment.this, fileName);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sure:
                // Must run before the clip view is removed, since it reads that view's crop top
                // and radius and captures the window as it is currently drawn.
                saveBitmap();
                if (mClipview != null) ((ViewGroup) mClipview.getParent()).removeView(mClipview);
                mCallback.showProfileFragment(true);
            default:
                break;
        }
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Does the same overlay cleanup as the header back button. Returning true marks the back
        // press as handled.
        if (mClipview != null) ((ViewGroup) mClipview.getParent()).removeView(mClipview);
        onActivityBackPressed();
        return true;
    }

    @Override
    public void onTimeout() {}

    @Override
    public void onSuccess(String serverFile) {
        // Passes the uploaded file's server name to the host activity.
        mCallback.setAvatar(serverFile);
    }

    @Override
    public void onFailed(String error) {
        JYToast.makeText(getActivityContext(), R.string.faild_upload_avatar, Toast.LENGTH_SHORT).show();
    }
}
