/*
 * Shows a message chosen by the error_code extra, after the swipe gestures and the header are set
 * up.
 */
package com.jalrevex.sun.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.jalrevex.sun.R;

/**
 * Shows the error named by the extra error_code: no_network, network_error or internal_error.
 */
public class ErrorActivity extends SwipableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        initGestures();
        initHeader();

        String code = getIntent().getStringExtra("error_code");
        int message;
        if ("no_network".equals(code)) {
            message = R.string.error_no_network;
        } else if ("network_error".equals(code)) {
            message = R.string.error_network;
        } else {
            message = R.string.error_internal;
        }
        TextView messageView = findView(R.id.message);
        messageView.setText(message);
    }
}
