package com.zyt.common.content;

import android.database.Cursor;

/** Builds an object from the cursor's current row. */
public interface CursorCreator<T> {

    T createFromCursor(Cursor c);
}
