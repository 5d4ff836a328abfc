/*
 * Hosts the result screen for an image search. It reads the subject, keyword, image paths, data
 * type and server image size from the launching intent, so a new intent replaces all of them and
 * makes the ResultFragment reload. getImageBitmap decodes the image, scaled to fit the screen
 * width and the search_image_height dimension. It records the size it settled on in an array that
 * getImageDisplayWidth and getImageDisplayHeight read, so those return 0 until getImageBitmap has
 * run.
 */
package com.jalrevex.sun.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalrevex.sun.R;
import com.jalrevex.sun.util.SharedConstants;
import com.zyt.common.util.Strings;

import java.io.File;

public class ResultActivity extends SwipableActivity implements ResultFragment.ResultCallback {

    private ResultFragment mResultFragment;
    public static final String ARGS_IMAGE_PATH = "args-image-path";
    public static final String ARGS_RAW_IMAGE_PATH = "args-raw-image-path";
    public static final String ARGS_IMAGE_WIDTH = "ocr_img_width";
    public static final String ARGS_IMAGE_HEIGHT = "ocr_img_height";
    public static final String ARGS_FROM_HISTORY = "isHistory";
    public static final String FLAG_NEW_RESULT = "flag-new-result";
    /**
     * Index 0 holds the display width and index 1 the display height, as set by the latest
     * getImageBitmap call.
     */
    private final int[] mResultImageInfos = new int[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        // 初始化手势
        initGestures();

        // The fragment is looked up by tag, so it must already be declared in activity_result with
        // the tag "ResultFragment".
        mResultFragment = (ResultFragment) getSupportFragmentManager().findFragmentByTag(
                "ResultFragment");
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent before the reload, because every getter here reads
        // getIntent().
        setIntent(intent);
        // 加载结果内容
        mResultFragment.loadContent(true);
    }

    /**
     * True only when the image path contains "_1.jpg". A null or empty path gives false.
     */
    public boolean forceUpload() {
        String path = getImagePath();
        if(Strings.isEmpty(path)) return false;
        else return path.contains("_1.jpg");
    }
    /**
     * 获得当前的习题类型ID
     */
    public int getSubject() {
        // Falls back to SharedConstants.ANY_SUBJECT when the intent has no subjectID.
        return getIntent().getIntExtra("subjectID", SharedConstants.ANY_SUBJECT);
    }
    /**
     * 获得图片的ocr关键字
     */
    public String getKeyword() {
        return getIntent().getStringExtra("search_key");
    }
    /**
     * 图片的路径
     */
    public String getImagePath() {
        return getIntent().getStringExtra(ARGS_IMAGE_PATH);
    }
    /**
     * 图片原图的路径
     */
    public String getRawImagePath() {
        return getIntent().getStringExtra(ARGS_RAW_IMAGE_PATH);
    }

    public boolean fromHistory() {
        return getIntent().getBooleanExtra(ARGS_FROM_HISTORY, false);
    }
    /**
     * 获得图片的数据类型
     */
    public int getDataType() {
        return getIntent().getIntExtra("search_data_type", 0);
    }
    /**
     * 从图片的path获得一份图片的实例，比较适合应用与
     * 图片的尺寸不是很大的情况.避免大图出现OOM
     */
    public Bitmap getImageBitmap() {
        // Example: with a 1080 px wide screen, a 600 px height limit and a 4000x3000 file, the
        // target is 800x600. The sample size is 4, so the first decode is 1000x750, which is then
        // scaled to 800x600, and 800x600 is recorded.
        Bitmap bitmap = null;
        String fileName = getImagePath();

        int maxWidth = getResources().getDisplayMetrics().widthPixels;
        int maxHeight = getResources().getDimensionPixelSize(R.dimen.search_image_height);
        // With no path, or a missing file, the bitmap is null, but the maximum size is still
        // recorded for the display getters.
        if(TextUtils.isEmpty(fileName)) {
            mResultImageInfos[0] = maxWidth;
            mResultImageInfos[1] = maxHeight;
        } else {
            File file = new File(fileName);
            if(file == null || !file.exists()) {
                mResultImageInfos[0] = maxWidth;
                mResultImageInfos[1] = maxHeight;
            } else {
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                // The first pass reads only outWidth and outHeight, without allocating pixels.
                decodeOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileName, decodeOptions);
                // Stores the bitmap dimensions.
                int actualWidth = decodeOptions.outWidth;
                int actualHeight = decodeOptions.outHeight;

                // Determine how much to scale down the image
                int desiredWidth = getResizedDimension(maxWidth, maxHeight,
                        actualWidth, actualHeight);
                int desiredHeight = getResizedDimension(maxHeight, maxWidth,
                        actualHeight, actualWidth);

                // Decode to the nearest power of two scaling factor.
                decodeOptions.inJustDecodeBounds = false;
                decodeOptions.inSampleSize = findBestSampleSize(actualWidth,
                        actualHeight, desiredWidth, desiredHeight);
                Bitmap tempBitmap = BitmapFactory.decodeFile(fileName, decodeOptions);
                // The power-of-two sample can only get near the target, so an exact scale follows.
                // The larger decode is recycled right away to free its memory.
                if (tempBitmap != null
                        && (tempBitmap.getWidth() > desiredWidth || tempBitmap
                        .getHeight() > desiredHeight)) {
                    bitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth,
                            desiredHeight, true);
                    tempBitmap.recycle();
                } else {
                    bitmap = tempBitmap;
                }

                // The target size is recorded even if the decode returned null.
                mResultImageInfos[0] = desiredWidth;
                mResultImageInfos[1] = desiredHeight;
            }
        }
        return bitmap;
    }
    /**
     * 服务器返回图片缩放过的宽度
     */
    public int getImageWidth() {
        // Returns 0 when the launching intent had no such extra.
        return getIntent().getIntExtra(ResultActivity.ARGS_IMAGE_WIDTH, 0);
    }
    /**
     * 服务器返回图片缩放过的高度
     */
    public int getImageHeight() {
        return getIntent().getIntExtra(ResultActivity.ARGS_IMAGE_HEIGHT, 0);
    }
    /**
     * 经过缩放后的图片宽度
     */
    public int getImageDisplayWidth() {
        return mResultImageInfos[0];
    }
    /**
     * 经过缩放后的图片高度
     */
    public int getImageDisplayHeight() {
        return mResultImageInfos[1];
    }
    //-----------------------------
    //    IMAGE UTILITY
    //-----------------------------
    private static int getResizedDimension(int maxPrimary, int maxSecondary,
            int actualPrimary, int actualSecondary) {

        // If no dominant value at all, just return the actual.
        if ((maxPrimary == 0) && (maxSecondary == 0)) {
            return actualPrimary;
        }

        // If primary is unspecified, scale primary to match secondary's scaling
        // ratio.
        if (maxPrimary == 0) {
            double ratio = (double) maxSecondary / (double) actualSecondary;
            return (int) (actualPrimary * ratio);
        }

        if (maxSecondary == 0) {
            return maxPrimary;
        }

        // Keeps the aspect ratio. Example: maxPrimary 1080, maxSecondary 600, actual 4000x3000
        // gives ratio 0.75, and 1080 × 0.75 = 810 exceeds 600, so 600 / 0.75 = 800 is returned.
        double ratio = (double) actualSecondary / (double) actualPrimary;
        int resized = maxPrimary;
        if (resized * ratio > maxSecondary) {
            resized = (int) (maxSecondary / ratio);
        }
        return resized;
    }

    /**
     * Returns the largest power-of-two divisor for use in downscaling a bitmap
     * that will not result in the scaling past the desired dimensions.
     *
     * @param actualWidth Actual width of the bitmap
     * @param actualHeight Actual height of the bitmap
     * @param desiredWidth Desired width of the bitmap
     * @param desiredHeight Desired height of the bitmap
     */
    private static int findBestSampleSize(
            int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        // The smaller of the two ratios is used so that neither side ends up below its target.
        // Example: ratios 5 and 5 double n from 1 to 2 to 4, stop because 8 > 5, and give 4. Any
        // ratio below 2 gives 1, meaning no subsampling.
        double wr = (double) actualWidth / desiredWidth;
        double hr = (double) actualHeight / desiredHeight;
        double ratio = Math.min(wr, hr);
        float n = 1.0f;
        while ((n * 2) <= ratio) {
            n *= 2;
        }

        return (int) n;
    }
}
