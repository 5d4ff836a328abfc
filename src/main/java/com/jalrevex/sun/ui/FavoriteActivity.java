package com.jalrevex.sun.ui;

import android.os.Bundle;

import com.jalrevex.sun.R;

/**
 * Favorites (错题本): hosts {@link FavoriteFragment}, which closes the screen itself.
 */
public class FavoriteActivity extends SwipableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the other screens shown, this one calls neither initGestures nor initHeader.
        setContentView(R.layout.activity_favorite);
    }
}
