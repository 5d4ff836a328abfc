/*
 * Diagnostic screen that prints the display's pixel size, density and density dpi. It then labels
 * every child of five size groups with that child's own text size in pixels, so the scales can be
 * compared on the device.
 */
package com.jalrevex.sun.ui;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrevex.sun.R;

public class TeddyActivity extends SwipableActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gestures can be set up before the layout because the detector does not depend on any
        // view.
        super.initGestures();

        setContentView(R.layout.activity_teddy);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        TextView infoView = findView(R.id.info);
        infoView.setText("宽高比 " + dm.widthPixels + " : " + dm.heightPixels
                        + "\n密度 := " + dm.density
                        + "\ndots-per-inch" + dm.densityDpi
        );

        setChildTexts((ViewGroup)findViewById(R.id.xlarge), dm);
        setChildTexts((ViewGroup)findViewById(R.id.large), dm);
        setChildTexts((ViewGroup)findViewById(R.id.medium), dm);
        setChildTexts((ViewGroup)findViewById(R.id.small), dm);
        setChildTexts((ViewGroup)findViewById(R.id.tiny), dm);
    }

    private void setChildTexts(ViewGroup vg, DisplayMetrics dm) {
        // Every child of the group must be a TextView or the cast throws; getTextSize is in
        // pixels, e.g. 14sp on a density-2 screen shows as 28.0px.
        for(int i = 0; i < vg.getChildCount(); ++i) {
            TextView v = (TextView)vg.getChildAt(i);
            v.setText("你好，阿福!(" +
                v.getTextSize()
                + "px)");
        }
    }
}
