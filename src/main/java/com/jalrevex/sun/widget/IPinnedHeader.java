/*
 * Lets a list adapter report, for each position, whether the pinned header is hidden, fixed or
 * pushed up, and fill it in.
 */
package com.jalrevex.sun.widget;

import android.view.View;

/**
 * Pinned HeaderView 的接口
 */
public interface IPinnedHeader
{
	int PINNED_HEADER_GONE=0;//不加载
	int PINNED_HEADER_VISIBLE=1;//附加在ListView顶端，不随着滚动改变
	int PINNED_HEADER_PUSHED_UP=2;//随着ListView滚动，跟随最后一个item改变

	int getPinnedHeaderState(int position);
	void configurePinnedHeader(View pinnedHeader, int position);
}
