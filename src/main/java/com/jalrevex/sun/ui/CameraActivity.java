/*
 * Runs a two-step photo flow in one fragment container: a capture fragment, then a crop fragment.
 * A captured image arrives as a content URI or as raw bytes. It is decoded, sampled and scaled to
 * fit the screen, then kept in mImageBitmap while the crop fragment is pushed on the back stack
 * and the camera is paused. The fragments read and replace the bitmap and the sample size through
 * the callback getters and setters. When the crop finishes, the image path is handed to the upload
 * helper and to ResultActivity, and this activity finishes, which also saves the daily report.
 */
package com.jalrevex.sun.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.jalrevex.sun.JalrevexApplication;
import com.jalrevex.sun.R;
import com.jalrevex.sun.analysis.DailyReporter;
import com.jalrevex.sun.external.MathSearcher;
import com.jalrevex.sun.util.FileUtils;
import com.jalrevex.sun.util.ImageUploadHelper;
import com.jalrevex.sun.util.SharedConstants;
import com.zyt.common.BaseActivity;
import com.zyt.common.BaseFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CameraActivity extends BaseActivity implements CaptureFragment.Callback,
        CropFragment.Callback {
    public static final String IMAGE_EXT = ".jpg";

    public static final String TAG = "CameraActivity";

    /**
     * Holds the decoded capture, or a bitmap the crop fragment hands back through setImageBitmap.
     */
    private Bitmap mImageBitmap;
    /**
     * Power-of-two factor used by the most recent decode; 1 means full resolution.
     */
    private int mSampleSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // The "CaptureFragment" tag is how showCropFragment and onRecaptureImage find this
        // fragment later.
        CaptureFragment captureFragment = CaptureFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, captureFragment, "CaptureFragment")
                .commit();
    }

    @Override
    public void onCaptureImage(Uri imageUri, byte[] imageByte) {
        // A URI is resolved to a file path and decoded from disk; with no URI the bytes must be
        // non-null, because decoding reads data.length.
        if (imageUri != null) {
            String filePath = FileUtils.getFilePathFromUri(imageUri, this);
            File file = new File(filePath);
            // A path that does not resolve to an existing file ends the callback without opening
            // the crop step.
            if (!file.exists()) {
                return;
            }
            mImageBitmap = decodeBitmapFromFile(filePath);
        } else {
            mImageBitmap = decodeBitmapFromByte(imageByte);
        }
        showCropFragment();
    }

    @Override
    public void onCropImage(boolean isForce, String imagePath)
    {
        // The force flag is sent to the upload helper as 1 or 0.
        ImageUploadHelper.getInstance().startUpload(imagePath, isForce ? 1: 0);
        Intent intent = new Intent(getActivityContext(), ResultActivity.class);
        // With "flag-new-result" the result screen opens in a separate task; otherwise CLEAR_TOP
        // reuses an existing result screen and clears the activities above it.
        boolean start_new_result = getIntent().getBooleanExtra("flag-new-result", false);
        if (start_new_result) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // An empty search key and the image path tell ResultActivity to search by image across all
        // subjects.
        intent.putExtra("ocr_result", true);
        intent.putExtra("search_key", "");
        intent.putExtra("subjectID", SharedConstants.ANY_SUBJECT);
        intent.putExtra("args-image-path", imagePath);
        intent.putExtra("search_data_type", MathSearcher.DT_IMAGE);
        intent.setAction(Intent.ACTION_SEND);
        startActivity(intent);
        // Goes through the overridden finish, so the daily report is saved here as well.
        finish();
    }

    @Override
    public void onRecaptureImage() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("CaptureFragment");
        if (f == null) {
            f = CropFragment.newInstance();
            fm.beginTransaction()
                    .add(R.id.container, f, "CaptureFragment")
                    .addToBackStack(CameraActivity.TAG)
                    .commit();
        } else {
            // When the capture fragment exists, popping removes the crop entry from the back
            // stack, and the capture fragment is told to resume.
            fm.popBackStack();
            ((BaseFragment) f).onFragmentResume();
        }
    }

    @Override
    public Bitmap getImageBitmap() {
        return mImageBitmap;
    }

    @Override
    public String getImageName(boolean isForce) {
        // Builds "a", a 14-digit yyyyMMddHHmmss timestamp, device value, version name and force
        // flag joined by underscores, then ".jpg".
        StringBuilder builder = new StringBuilder();
        builder.append("a");
        builder.append(new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(
                System.currentTimeMillis()));
        builder.append("_");
        builder.append(JalrevexApplication.getInstance().getDeviceId_2());
        builder.append("_");
        builder.append(JalrevexApplication.getInstance().getVersionName());
        builder.append("_");
        builder.append(isForce ? "1" : "0");
        builder.append(IMAGE_EXT);
        return builder.toString();
    }

    @Override
    public int getSampleSize() {
        return mSampleSize;
    }

    @Override
    public void setImageBitmap(Bitmap imageBitmap) {
        mImageBitmap = imageBitmap;
    }

    private void showCropFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("CropFragment");
        // On first use the crop fragment is stacked over capture, and capture is paused; the cast
        // assumes capture was installed by onCreate.
        if (f == null) {
            f = CropFragment.newInstance();
            fm.beginTransaction()
                    .add(R.id.container, f, "CropFragment")
                    .addToBackStack(CameraActivity.TAG)
                    .commit();
            //暂停相机
            f = fm.findFragmentByTag("CaptureFragment");
            ((CaptureFragment) f).onFragmentPause();
        } else {
            // If a crop fragment already exists, the top back-stack entry is popped and the found
            // fragment is resumed.
            fm.popBackStack();
            ((BaseFragment) f).onFragmentResume();
        }
    }

    @Override
    public void onBackPressed() {
        BaseFragment f = (BaseFragment) getSupportFragmentManager().
                findFragmentById(R.id.container);
        // The fragment in the container handles back first; only when it declines does the
        // activity go back, with a slide animation.
        if (!f.onFragmentBackPressed()) {
            onActivityBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, whether after a crop or on back.
        DailyReporter.getInstance().saveReport();
    }

    @Override
    public boolean onActivityBackPressed() {
        super.onBackPressed();
        return true;
    }

    Bitmap decodeBitmapFromByte(final byte[] data) {
        // The screen's pixel size is the bounding box the decoded image must fit.
        final int desiredWidth = getResources().getDisplayMetrics().widthPixels;
        final int desiredHeight = getResources().getDisplayMetrics().heightPixels;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        // The first pass reads only the image's dimensions and allocates no pixels.
        decodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        int actualWidth = decodeOptions.outWidth;
        int actualHeight = decodeOptions.outHeight;

        // Then compute the dimensions we would ideally like to decode to.
        int desiredWidth_inner = getResizedDimension(desiredWidth, desiredHeight,
                actualWidth, actualHeight);
        // Example: screen 1080x1920 and image 3264x2448 give a target of 1080x810, since a height
        // of 1920 would exceed 1080 once the 4:3 ratio is kept.
        int desiredHeight_inner = getResizedDimension(desiredHeight, desiredWidth,
                actualHeight, actualWidth);

        // Decode to the nearest power of two scaling factor.
        decodeOptions.inJustDecodeBounds = false;
        // For that example both ratios are about 3.02, so the sample size is 2 and the decode
        // gives 1632x1224.
        decodeOptions.inSampleSize =
                findBestSampleSize(actualWidth, actualHeight, desiredWidth_inner, desiredHeight_inner);
        Bitmap tempBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);

        // If necessary, scale down to the maximal acceptable size.
        if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth_inner ||
                tempBitmap.getHeight() > desiredHeight_inner)) {
            // 1632x1224 is still over 1080x810, so it is rescaled to exactly the target, and the
            // larger bitmap is freed at once.
            Bitmap newBitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth_inner,
                    desiredHeight_inner, true);
            tempBitmap.recycle();
            tempBitmap = newBitmap;
        }
        // Records the factor of this decode; the later exact rescale is not reflected in it.
        mSampleSize = decodeOptions.inSampleSize;
        return tempBitmap;
    }

    Bitmap decodeBitmapFromFile(final String file) {
        // Same bounds pass, sampling and rescale as decodeBitmapFromByte, but reading from a file
        // path.
        final int desiredWidth = getResources().getDisplayMetrics().widthPixels;
        final int desiredHeight = getResources().getDisplayMetrics().heightPixels;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, decodeOptions);
        int actualWidth = decodeOptions.outWidth;
        int actualHeight = decodeOptions.outHeight;

        // Then compute the dimensions we would ideally like to decode to.
        int desiredWidth_inner = getResizedDimension(desiredWidth, desiredHeight,
                actualWidth, actualHeight);
        int desiredHeight_inner = getResizedDimension(desiredHeight, desiredWidth,
                actualHeight, actualWidth);

        // Decode to the nearest power of two scaling factor.
        decodeOptions.inJustDecodeBounds = false;
        decodeOptions.inSampleSize =
                findBestSampleSize(actualWidth, actualHeight, desiredWidth_inner, desiredHeight_inner);
        Bitmap tempBitmap = BitmapFactory.decodeFile(file, decodeOptions);
        // If necessary, scale down to the maximal acceptable size.
        if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth_inner ||
                tempBitmap.getHeight() > desiredHeight_inner)) {
            Bitmap newBitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth_inner,
                    desiredHeight_inner, true);
            tempBitmap.recycle();
            tempBitmap = newBitmap;
        }
        mSampleSize = decodeOptions.inSampleSize;
        return tempBitmap;
    }

    /**
     * Scales one side of a rectangle to fit aspect ratio.
     *
     * @param maxPrimary      Maximum size of the primary dimension (i.e. width for
     *                        max width), or zero to maintain aspect ratio with secondary
     *                        dimension
     * @param maxSecondary    Maximum size of the secondary dimension, or zero to
     *                        maintain aspect ratio with primary dimension
     * @param actualPrimary   Actual size of the primary dimension
     * @param actualSecondary Actual size of the secondary dimension
     */
    private static int getResizedDimension(int maxPrimary, int maxSecondary, int actualPrimary,
            int actualSecondary) {
        // If no dominant value at all, just return the actual.
        if ((maxPrimary == 0) && (maxSecondary == 0)) {
            // With both bounds zero the image keeps its own size.
            return actualPrimary;
        }

        // If primary is unspecified, scale primary to match secondary's scaling ratio.
        if (maxPrimary == 0) {
            // Example: maxSecondary 800 with actualSecondary 1600 gives a ratio of 0.5, so an
            // actualPrimary of 1200 becomes 600.
            double ratio = (double) maxSecondary / (double) actualSecondary;
            return (int) (actualPrimary * ratio);
        }

        if (maxSecondary == 0) {
            // With only the secondary bound zero, the primary bound is returned as it stands.
            return maxPrimary;
        }

        // Secondary-per-primary aspect of the image, used to check whether the full primary bound
        // would overflow the secondary one.
        double ratio = (double) actualSecondary / (double) actualPrimary;
        int resized = maxPrimary;

        // If the resized view is too large, then scale it to fit.
        if (resized * ratio > maxSecondary) {
            // Shrinks the primary side until the secondary side just fits; 1080 / 1.333 gives 810
            // in the decode example.
            resized = (int) (maxSecondary / ratio);
        }
        return resized;
    }

    private static int findBestSampleSize(
            int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        double wr = (double) actualWidth / desiredWidth;
        double hr = (double) actualHeight / desiredHeight;
        // The smaller ratio is taken, so the sampled image stays at least the desired size on both
        // sides.
        double ratio = Math.min(wr, hr);
        float n = 1.0f;
        // Doubles while the next power of two still fits the ratio; 3.02 stops at 2, and any ratio
        // below 2 leaves 1, so images are never sampled up.
        while ((n * 2) <= ratio) {
            n *= 2;
        }

        return (int) n;
    }
}
