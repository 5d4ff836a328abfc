/*
 * A header bar, inflated from header_search_view, that holds a left button, a right button, a
 * search EditText and a clear icon. XML attributes are read in init before the child views are
 * looked up, so each setter stores its value in a field and pushes it to a child only once that
 * child exists. onFinishInflate then finds the children, replays every stored value and attaches
 * the listeners. Clicks and the Enter key go to a HeadViewListener and text edits go to a
 * TextChangedListener. The soft keypad is opened or closed around these events only while search
 * is enabled.
 */
package com.jalrevex.sun.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrevex.sun.R;
import com.umeng.analytics.MobclickAgent;

public class HeaderSearchView extends RelativeLayout implements View.OnClickListener, View.OnKeyListener, TextWatcher {

    public static final String ARGS_COUNT = "args-count";
    public static final String ARGS_RESULT = "args-result";

    /**
     * When false, the EditText gets no cursor and cannot take focus, a tap on the clear icon is
     * passed on as a search-field click, and neither keypad handling nor doSearch runs.
     */
    private boolean mSearchEnabled;
    private EditText mSearchView;

    private String mLeftText;
    private int mLeftIcon;
    private String mRightText;
    private int mRightIcon;
    private String mTips;
    private String mSearchKeyword;
    private boolean mHideEdit;
    private int mSearchRightIcon;
    /**
     * The field starts as true, but init overwrites it from attribute 7, whose default is false.
     */
    private boolean mClearEnable = true;
    /**
     * Read from attribute 9, default true. onFinishInflate focuses the field and opens the keypad
     * only when this flag and search are both enabled.
     */
    private boolean mAutoShowKeypad = true;

    private TextView mLeftView;
    private TextView mRightView;
    private ImageView mClearView;

    private HeadViewListener mListener;
    private TextChangedListener mTextChangedListener;

    public HeaderSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public HeaderSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * This casts the context, so it throws ClassCastException when the view was built with a
     * context that is not an Activity.
     */
    public Activity getActivity() {
        return (Activity) getContext();
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // The layout's children are attached to this view, and findViewById in onFinishInflate
        // relies on them being there.
        LayoutInflater.from(context).inflate(R.layout.header_search_view,
                this, true);
        // Attributes are read by their index in the HeaderSearchView styleable array, so these
        // numbers must follow its declaration order. A resource id of 0 means the attribute is
        // absent, and the setter is then skipped.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.HeaderSearchView, defStyle, 0);
        int resId = a.getResourceId(0, 0);
        if (resId > 0)
            setLeftIcon(resId);

        resId = a.getResourceId(1, 0);
        if (resId > 0)
            setLeftText(resId);

        resId = a.getResourceId(2, 0);
        if (resId > 0)
            setRightIcon(resId);

        resId = a.getResourceId(3, 0);
        if (resId > 0)
            setRightText(resId);

        resId = a.getResourceId(4, 0);
        if (resId > 0)
            setTips(resId);

        resId = a.getResourceId(8, 0);
        if (resId > 0)
            setSearchRightIcon(resId);

        // The children are not looked up yet, so hideSearchView and the other setters here only
        // record values.
        mHideEdit = a.getBoolean(6, false);
        hideSearchView(mHideEdit);

        boolean enabled = a.getBoolean(5, false);
        setSearchEnabled(enabled);

        enabled = a.getBoolean(7, false);
        setClearEnable(enabled);

        mAutoShowKeypad = a.getBoolean(9, true);

        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLeftView = (TextView) findViewById(R.id.left_view);
        mRightView = (TextView) findViewById(R.id.right_view);
        mSearchView = (EditText) findViewById(R.id.search);
        mClearView = (ImageView) findViewById(R.id.clear);

        // Applies the values recorded by init, or by calls made before inflation finished, now
        // that the children exist.
        setLeftText(mLeftText);
        setLeftIcon(mLeftIcon);
        setRightText(mRightText);
        setRightIcon(mRightIcon);
        setTips(mTips);
        // This runs before the TextWatcher is added below, so this first setText does not reach
        // afterTextChanged or the text-changed listener.
        setSearchKeyword(mSearchKeyword);
        hideSearchView(mHideEdit);
        setClearEnable(mClearEnable);
        setSearchRightIcon(mSearchRightIcon);
        // A disabled field cannot take focus or show a cursor, but taps on it still arrive at
        // onClick.
        if (!mSearchEnabled) {
            mSearchView.setCursorVisible(false);
            mSearchView.setFocusable(false);
        } else if (mAutoShowKeypad) {
            mSearchView.requestFocus();
            showSystemKeypad(true);
        }

        mSearchView.setOnClickListener(this);
        mSearchView.setOnKeyListener(this);
        mSearchView.addTextChangedListener(this);

        mLeftView.setOnClickListener(this);
        mRightView.setOnClickListener(this);
        mClearView.setOnClickListener(this);
    }

    /**
     * Sets the text, then shows the clear icon only when the text is non-empty and clearing is
     * enabled; for example, "abc" with clearing off leaves the icon GONE. It also reapplies the
     * search-enabled flag to the cursor and focus. After inflation, setText also fires
     * afterTextChanged.
     */
    public HeaderSearchView setSearchKeyword(String searchKeyword) {
        mSearchKeyword = searchKeyword;
        if (mSearchView != null) {
            mSearchView.setText(searchKeyword);
            if (!TextUtils.isEmpty(searchKeyword) && mClearEnable)
                mClearView.setVisibility(View.VISIBLE);
            else
                mClearView.setVisibility(View.GONE);
            mSearchView.setCursorVisible(mSearchEnabled);
            mSearchView.setFocusable(mSearchEnabled);
        }
        return this;
    }

    /**
     * Once the field exists, this returns its live text and caches it. Before that, it returns
     * whatever setSearchKeyword last stored, which may be null.
     */
    public String getSearchKeyword() {
        if (mSearchView != null)
            mSearchKeyword = mSearchView.getText().toString();
        return mSearchKeyword;
    }

    /**
     * Only records the flag. It reaches the EditText at onFinishInflate or at the next
     * setSearchKeyword, while onClick reads it on every click.
     */
    public HeaderSearchView setSearchEnabled(boolean searchEnabled) {
        mSearchEnabled = searchEnabled;
        return this;
    }

    public HeaderSearchView setClearEnable(boolean clearEnable) {
        mClearEnable = clearEnable;
        return this;
    }

    /**
     * A resource id of 0 or less gives an empty string instead of a resource lookup.
     */
    public HeaderSearchView setLeftText(int leftText) {
        String text = leftText > 0 ? getResources().getString(leftText) : "";
        return setLeftText(text);
    }

    public HeaderSearchView setLeftText(String leftText) {
        mLeftText = leftText;
        if (mLeftView != null)
            mLeftView.setText(leftText);
        return this;
    }

    public HeaderSearchView setRightText(int rightText) {
        String text = rightText > 0 ? getResources().getString(rightText) : "";
        return setRightText(text);
    }

    public HeaderSearchView setRightText(String rightText) {
        mRightText = rightText;
        if (mRightView != null)
            mRightView.setText(rightText);
        return this;
    }

    /**
     * Puts the drawable at the left of the left button, and 0 removes any drawable. setRightIcon
     * does the same on the right side.
     */
    public HeaderSearchView setLeftIcon(int icon) {
        mLeftIcon = icon;
        if (mLeftView != null)
            mLeftView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        return this;
    }

    public HeaderSearchView setRightIcon(int icon) {
        mRightIcon = icon;
        if (mRightView != null)
            mRightView.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
        return this;
    }

    public HeaderSearchView setTips(int tips) {
        String text = tips > 0 ? getResources().getString(tips) : "";
        return setTips(text);
    }

    public HeaderSearchView setTips(String tips) {
        mTips = tips;
        if (mSearchView != null)
            mSearchView.setHint(tips);
        return this;
    }

    /**
     * Besides toggling the field, this resizes the whole header: top_header_height when hidden and
     * top_header_search_height when shown. If there are no layout params yet, new ones are built
     * from the current size, which is 0 by 0 before the first layout, and only the height is
     * replaced.
     */
    public HeaderSearchView hideSearchView(boolean hideSearchView) {
        mHideEdit = hideSearchView;
        if (mSearchView != null) {
            mSearchView.setVisibility(hideSearchView ? View.GONE : View.VISIBLE);
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params == null)
                params = new ViewGroup.LayoutParams(getWidth(), getHeight());
            params.height = getResources().getDimensionPixelSize(
                    hideSearchView ? R.dimen.top_header_height : R.dimen.top_header_search_height);
            setLayoutParams(params);
        }
        return this;
    }

    public HeaderSearchView setListener(HeadViewListener listener) {
        mListener = listener;
        return this;
    }

    public HeaderSearchView setTextChangedListener(TextChangedListener listener) {
        mTextChangedListener = listener;
        return this;
    }

    /**
     * Uses the field's right compound drawable, the same slot that afterTextChanged checks before
     * it manages the clear icon.
     */
    public HeaderSearchView setSearchRightIcon(int icon) {
        mSearchRightIcon = icon;
        if (mSearchView != null)
            mSearchView.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
        return this;
    }

    /**
     * Acts on whichever child was clicked. The keypad changes only while search is enabled: the
     * search field opens it, and the left and right buttons close it.
     */
    @Override
    public void onClick(View view) {
        if (view == mClearView) {
            if (mSearchEnabled) {
                // Going through setSearchKeyword hides the clear icon and, through the
                // TextWatcher, reports the empty text to the text listener.
                setSearchKeyword("");
            } else if (mListener != null) {
                // With search disabled, a tap on the clear icon is replayed as a click on the
                // search field, so it reaches onSearchViewClick with searchEnabled false.
                mSearchView.performClick();
            }
        } else if (view == mSearchView) {
            if (mSearchEnabled) {
                showSystemKeypad(true);
            }
            if (mListener != null) {
                mListener.onSearchViewClick(mSearchView, mSearchEnabled);
            }
        } else if (view == mLeftView) {
            if (mSearchEnabled) {
                showSystemKeypad(false);
            }
            if (mListener != null) {
                mListener.onLeftViewClick(mLeftView, mSearchEnabled);
            }
        } else if (view == mRightView) {
            if (mSearchEnabled) {
                showSystemKeypad(false);
            }
            if (mListener != null) {
                mListener.onRightViewClick(mRightView, mSearchEnabled);
                // The right button also acts as the search button: with search enabled, the
                // current field text is passed to doSearch right after onRightViewClick. The Enter
                // key reaches this path through onKey.
                if (mSearchEnabled) {
                    mListener.doSearch(this, getSearchKeyword());
                }
            }
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // The Enter key reports the keyboard search and then replays a right button click, which
        // hides the keypad and runs doSearch; that is done on the key's down event only. It returns
        // true for both events so the EditText does not also handle the key.
        if (mListener != null && keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                MobclickAgent.onEvent(getContext(), "search_keyboard");
                mListener.onKeyboardSearchClick(mSearchEnabled);
                mRightView.performClick();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * With need true, toggleSoftInput forces the keypad open when the input method is not yet
     * serving the field; otherwise showSoftInput is used, and focus is requested either way. With
     * need false, the keypad is closed for the field's window. Returns without action when the
     * service is unavailable.
     */
    public void showSystemKeypad(boolean need) {
        InputMethodManager inputManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager == null)
            return;

        if (need) {
            if (!inputManager.isActive(mSearchView)) {
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else {
                inputManager.showSoftInput(mSearchView,
                        InputMethodManager.SHOW_FORCED);
            }
            mSearchView.requestFocus();
        } else {
            inputManager.hideSoftInputFromWindow(mSearchView.getWindowToken(),
                    0);
        }
    }

    /**
     * Called from onClick and onKey, and each callback gets the search-enabled flag as it stands
     * at the event.
     */
    public interface HeadViewListener {
        public void onSearchViewClick(EditText searchView, boolean searchEnabled);

        public void onRightViewClick(TextView rightView, boolean searchEnabled);

        public void onLeftViewClick(TextView leftView, boolean searchEnabled);

        public void onKeyboardSearchClick(boolean searchEnabled);

        /**
         * Called only from the right-button path in onClick with search enabled, a path that the
         * Enter key also reaches.
         */
        public void doSearch(HeaderSearchView searchView, String keyword);
    }

    /**
     * Gets the full field text after every edit made once inflation has finished.
     */
    public interface TextChangedListener {
        public void onSearchTextChanged(String s);
    }

    /**
     * An implementation whose methods do nothing, so callers override only the callbacks they
     * need.
     */
    public static class SimpleHeadViewListener implements HeadViewListener {
        public void onSearchViewClick(EditText searchView, boolean searchEnabled) {
        }

        public void onRightViewClick(TextView rightView, boolean searchEnabled) {
        }

        public void onLeftViewClick(TextView leftView, boolean searchEnabled) {
        }

        public void onKeyboardSearchClick(boolean searchEnabled) {
        }

        public void doSearch(HeaderSearchView searchView, String keyword) {
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Slot 2 is the right compound drawable. While a search right icon is set, this method
        // leaves the clear icon's visibility unchanged; with clearing disabled it never shows it.
        if (mSearchView.getCompoundDrawables()[2] == null) {
            if (TextUtils.isEmpty(s.toString())) {
                if (mClearView.getVisibility() == View.VISIBLE)
                    mClearView.setVisibility(View.GONE);
            } else {
                if (mClearView.getVisibility() == View.GONE && mClearEnable)
                    mClearView.setVisibility(View.VISIBLE);
            }
        }
        if (mTextChangedListener != null) {
            mTextChangedListener.onSearchTextChanged(s.toString());
        }
    }

}
