/*
 * Loads a native library from the path JalrevexApplication returns, on first use, and declares one
 * native call taking a Bitmap and an int array.
 */
package com.jalrevex.sun.jni;

import android.graphics.Bitmap;

import com.jalrevex.sun.JalrevexApplication;

public class BP {
	static {
		System.load(JalrevexApplication.getInstance().getc345242ae88());
	}

	public static native int[] c345242ae88(Bitmap bmp, int[] table);
}
