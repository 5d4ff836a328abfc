/*
 * Fills a grid with one TextView cell per string from a string array, and can color those cells
 * from an integer array; both arrays may come from XML attributes. setTexts rebuilds the cell list
 * and the adapter, while setColors only colors cells that already exist.
 */
package com.jalrevex.sun.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.jalrevex.sun.R;

import java.util.ArrayList;
import java.util.List;

public class CompositionHotView extends GridView {

    private String[] mTexts;
    private List<TextView> mTextViewList = new ArrayList<TextView>();
    private int mColorIds;

    /**
     * Skips attribute loading, so the grid stays empty until setTexts is called.
     */
    public CompositionHotView(Context context) {
        super(context);
    }

    public CompositionHotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CompositionHotView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CompositionHotView(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    @SuppressWarnings("deprecation")
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Load attributes
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CompositionHotView, defStyleAttr, 0);
        // Index 0 holds the string array and index 1 the color array. Texts are loaded first
        // because setColors does nothing while there are no views.
        int resource = ta.getResourceId(0, 0);
        if (resource > 0) {
        	setTexts(resource, context);
        }
        resource = ta.getResourceId(1, 0);
        if (resource > 0) {
        	setColors(resource);
        }
        ta.recycle();
    }

	public void setTexts(String[] texts, Context context) {
    	// Each call replaces the views of the previous one; the grid shows the list's views as
    	// they are.
    	mTexts = texts;
    	mTextViewList.clear();
        if (mTexts != null && mTexts.length > 0) {
        	for (String text : texts) {
        		TextView tv = new TextView(context);
        		tv.setBackgroundResource(R.drawable.bg_keypad_top);
        		tv.setText(text);
        		mTextViewList.add(tv);
        	}
        }
        // The adapter returns the stored TextView itself and ignores convertView, so each position
        // always shows the same view object.
        setAdapter(new ArrayAdapter<TextView>(context, 0, mTextViewList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getItem(position);
            }
        });
    }
    
    public void setTexts(int resId, Context context) {
    	String[] texts = null;
    	// A non-positive id yields null texts, which leaves the grid with an empty adapter.
    	if (resId > 0) {
    		texts = getResources().getStringArray(resId);
    	}
    	setTexts(texts, context);
    }
    
    public void setColors(int resId) {
    	mColorIds = resId;
    	// The stored id is not reapplied by later setTexts calls, so new views keep the default
    	// text color until setColors runs again. Colors match views by index, e.g. the third color
    	// goes to the third text.
    	if (mColorIds > 0 && mTextViewList.size() > 0) {
    		int[] colors = getResources().getIntArray(resId);
    		for (int i = 0;i < mTextViewList.size();i++) {
    			mTextViewList.get(i).setTextColor(colors[i]);
    		}
    	}
    }
}
