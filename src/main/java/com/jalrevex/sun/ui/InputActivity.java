/*
 * Screen where the user types a search, either as plain text (article mode) or through a custom
 * math keypad, and sends it to ResultActivity. mIsArtical is shared state: the tabs, the keypad
 * and the launch extras set it, and it picks both the keypad layout and the subject id sent with
 * the search. Every search path goes through textSearch, which checks the network, and then
 * showResult, which saves a history row on a background task, starts the result screen and
 * finishes this one. onCreate must find the views and measure the screen before initMoveLine or
 * any tab switch, since those read mScreenWidth and the tab views.
 */
package com.jalrevex.sun.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrevex.sun.JalrevexApplication;
import com.jalrevex.sun.R;
import com.jalrevex.sun.content.JYContract;
import com.jalrevex.sun.module.History;
import com.jalrevex.sun.module.Language;
import com.jalrevex.sun.push.MessageReceiver;
import com.jalrevex.sun.push.XGNotification;
import com.jalrevex.sun.ui.listeners.DrawableOnTouchListener;
import com.jalrevex.sun.ui.listeners.MessageReceiverListener;
import com.jalrevex.sun.util.DensityUtil;
import com.jalrevex.sun.util.SharedConstants;
import com.jalrevex.sun.widget.MathKeypad;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.content.TrackAsyncTask;

import java.util.HashMap;

@Deprecated
@SuppressLint("NewApi")
public class InputActivity extends SwipableActivity implements
        MessageReceiverListener {

    /**
     * Intent extra key; when true, the box opens with both the search icon and the clear icon
     * shown.
     */
    public static final String ARGS_FROM_RESULT = "isFromResult";

    private View mBackBtn, mSearchBtn;

    private EditText mSearchBox;

    private MathKeypad mMathKeypadView;

    /**
     * When true, tapping the header closes this screen; set by the "floating" extra or forced on
     * by a "search_key" extra.
     */
    private boolean mIsFloating = false;

    private RelativeLayout mRlTabArtical;

    private TextView mTvTabArtical, mTvTabMath;

    private View mMoveLine;

    private FrameLayout mFlLine;

    /**
     * Screen width in pixels, used to size and slide the tab underline and passed to the keypad.
     */
    private int mScreenWidth;

    /**
     * True for article (text) mode, false for math mode; showResult turns it into a subject id.
     */
    private boolean mIsArtical = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);
        super.initGestures();
        mBackBtn = findViewById(R.id.back);
        mSearchBtn = findViewById(R.id.btn_search);
        mSearchBox = (EditText) findViewById(R.id.search);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        int densityDpi = dm.densityDpi;

        mFlLine = (FrameLayout) findViewById(R.id.fl_line_container);
  
        // Runs after mScreenWidth and mFlLine are set, because it sizes the line from the width
        // and adds it to that container.
        initMoveLine();
        mRlTabArtical = (RelativeLayout) findViewById(R.id.rl_tab_search_artical);
        mTvTabArtical = (TextView) findViewById(R.id.tv_tab_search_artical);
        mTvTabMath = (TextView) findViewById(R.id.tv_tab_search_math);
        mMathKeypadView = (MathKeypad) findViewById(R.id.mathkeyboardview);
        // The keypad gets width and density before loadKeypad so it can lay out its keys.
        mMathKeypadView.setScreenWidth(mScreenWidth);
        mMathKeypadView.setDensityDpi(densityDpi);

        Intent intent = getIntent();
        boolean isShowMathKeypad = intent.getBooleanExtra(
                "isShowMathKeypad", false);
        // change2Math also recolours the tabs and slides the underline, so it runs after the tab
        // views are found above.
        if (isShowMathKeypad) {
            change2Math();
        }
        mIsArtical = !isShowMathKeypad;
        try {
            mMathKeypadView.loadKeypad(isShowMathKeypad);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

         // A search_key extra of any type is read through toString and also marks the screen as
         // floating.
         mIsFloating = intent.getBooleanExtra("floating", false);
         String searchStr = "";
         if (intent.getExtras() != null) {
         if (intent.getExtras().containsKey("search_key")) {
         searchStr = intent.getExtras().get("search_key")
         .toString();
         mIsFloating = true;
         }
            if (intent.getExtras().containsKey(ARGS_FROM_RESULT)) {
                boolean isFromResult = intent.getBooleanExtra(ARGS_FROM_RESULT, false);
                if (isFromResult) {
                    // 修改样式, 同时显示搜索图标(左)和清空按钮(右)

                    Drawable searchDrawable=getResources().getDrawable(R.drawable.search_icon);
                    // setCompoundDrawables draws each drawable within its own bounds, so bounds
                    // are set first; with empty bounds the icons would not show.
                    searchDrawable.setBounds(0, 0, searchDrawable.getMinimumWidth(), searchDrawable.getMinimumHeight());
                    Drawable drawable = getResources().getDrawable(R.drawable.normal_cleaninput);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    mSearchBox.setCompoundDrawables(searchDrawable,null,drawable, null);

                }
            }
         }
         // The text is set before initListeners adds the TextWatcher, so the watcher does not fire
         // here and the icons set above stay as they are.
         mSearchBox.setText(searchStr);
         // Places the caret after the last character of the text that was passed in.
         mSearchBox.setSelection(searchStr.length());
        initListeners();
    }

    /**
     * Adds the tab underline: a 2dp bar a quarter of the screen wide, placed in the middle of the
     * left half. With a 1080px screen it is 270px wide, has a 135px left margin, and so spans 135
     * to 405, centred on 270.
     */
    private void initMoveLine() {
        mMoveLine = new View(this);
        mMoveLine.setBackgroundColor(getResources().getColor(
                R.color.app_color));
        mFlLine.addView(mMoveLine);
        // The cast holds because addView into a FrameLayout gives the child
        // FrameLayout.LayoutParams.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMoveLine.getLayoutParams();
        lp.height = DensityUtil.dip2px(this, 2);
        lp.width = (int) (mScreenWidth * 0.25f);
        mMoveLine.setLayoutParams(lp);
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) mMoveLine
                .getLayoutParams();
        mp.setMargins((int) (mScreenWidth * 0.125f), 0, 0, 0);
        mMoveLine.setLayoutParams(mp);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Hides the soft keyboard so it does not stay open over whatever screen comes next.
        showSystemKeypad(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus goes to the box first so the soft keyboard shown below attaches to it.
        mSearchBox.requestFocus();

        MobclickAgent.onResume(this);
        showSystemKeypad(true);
    }

    @Override
    protected void onDestroy() {
        MessageReceiver.removeMessageListener(this);
        super.onDestroy();
        showSystemKeypad(false);
    }

    /**
     * Gives other code direct access to the search box.
     */
    public EditText getSearchBox() {
        return mSearchBox;
    }

    private void initListeners() {
        mBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mSearchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                textSearch(mIsArtical);
            }
        });

        mSearchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            // Empty text shows only the left search icon; any text also shows the clear icon on
            // the right.
            @Override
            public void afterTextChanged(Editable s) {
                Drawable searchDrawable=getResources().getDrawable(R.drawable.search_icon);
                searchDrawable.setBounds(0, 0, searchDrawable.getMinimumWidth(), searchDrawable.getMinimumHeight());
                if ("".equals(s.toString())) {
                    mSearchBox.setCompoundDrawables(searchDrawable,
                            null,
                            null, null);
                } else {
                    Drawable drawable = getResources().getDrawable(R.drawable.normal_cleaninput);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    mSearchBox.setCompoundDrawables(searchDrawable,null,drawable, null);
                }
            }
        });

        mSearchBox.setOnTouchListener(new DrawableOnTouchListener(mSearchBox) {
            @Override
            public boolean onDrawableTopTouch(MotionEvent event) {
                return false;
            }

            // Touches on the right (clear) icon: press shows the pushed icon and records an
            // analytics event; release empties the text and then falls through to the cancel case,
            // which leaves only the search icon. Returning true consumes every touch on this icon.
            @Override
            public boolean onDrawableRightTouch(MotionEvent event) {
                Drawable searchDrawable=getResources().getDrawable(R.drawable.search_icon);
                searchDrawable.setBounds(0, 0, searchDrawable.getMinimumWidth(), searchDrawable.getMinimumHeight());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Drawable drawable = getResources().getDrawable(R.drawable.push_cleaninput);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        mSearchBox.setCompoundDrawables(searchDrawable, null,drawable, null);
                        MobclickAgent.onEvent(InputActivity.this,
                                "common_click", "清空按钮");
                        break;
                    case MotionEvent.ACTION_UP:
                            // Clearing fires afterTextChanged with empty text; the cancel case
                            // below then sets the same search-only icons.
                            mSearchBox.getEditableText().clear();
                    case MotionEvent.ACTION_CANCEL:
                        mSearchBox.setCompoundDrawables(searchDrawable,
                                null,
                                null, null);
                        break;
                    default:
                        break;
                }

                return true;
            }

            @Override
            public boolean onDrawableLeftTouch(MotionEvent event) {
                // The listener hands on the down and the up of a touch: the search runs once, on up.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                MobclickAgent.onEvent(InputActivity.this, "input_click",
                        "键盘页搜索按钮");
                textSearch(mIsArtical);
                return true;
            }

            @Override
            public boolean onDrawableBottomTouch(MotionEvent event) {
                return false;
            }
        });

        mSearchBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(InputActivity.this, "input_click",
                        "输入界面输入框");
                showSystemKeypad(true);
            }
        });
        mSearchBox
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {

                        // Any editor action, including the keyboard's search or enter key, starts
                        // a search in the current mode.
                        textSearch(mIsArtical);
                        return false;
                    }
                });

        MathKeypad.OnJalrevexKeyListener jalrevexKeyListener = new MathKeypad.OnJalrevexKeyListener() {

            // Records the key in analytics, logging a space under a word label instead of a blank,
            // and then edits the box. In article mode the symbol replaces the whole text. In math
            // mode any selection is deleted and the symbol goes in at the caret. For example, with
            // "x+1" and the "+" selected (start 1, end 2), the text becomes "x1" and the symbol is
            // inserted at index 1. When the caret is at the end, or start is -1, the symbol is
            // appended.
            @Override
            public void onMathSymbol(String symbol, boolean isArtical) {
                HashMap<String, String> map = new HashMap<String, String>();
                if (" ".equals(symbol)) {
                    map.put("symbol", "空白");
                } else {
                    map.put("symbol", symbol);
                }
                MobclickAgent.onEvent(InputActivity.this, "keyboard_click",
                        map);
                int start = mSearchBox.getSelectionStart();
                int end = mSearchBox.getSelectionEnd();
                if (isArtical) {
                    mSearchBox.setText(symbol);
                } else {
                    Editable textEditor = mSearchBox.getEditableText();
                    if (end > start) {
                        textEditor.replace(start, end, "");
                    }
                    if (start >= 0 && start < textEditor.length()) {
                        textEditor.insert(start, symbol);
                    } else {
                        textEditor.append(symbol);
                    }
                }
            }
        };
        mMathKeypadView.setOnJalrevexKeyListener(jalrevexKeyListener);
        mMathKeypadView
                .setOnArtivalClickListener(new MathKeypad.OnArticalClickListener() {

                    @Override
                    public void onArticalClick(boolean isArtical) {
                        // A keypad press here sets the mode and searches straight away, without a
                        // tab switch.
                        mIsArtical = isArtical;
                        textSearch(isArtical);
                    }
                });

        // The article tab listens on its whole layout; the math tab listens on its text view only.
        mRlTabArtical.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                change2Artical();
            }
        });

        mTvTabMath.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                change2Math();
            }
        });
    }

    /**
     * Switches to math mode: math hint and keypad, math tab coloured as active, underline moved
     * under the right tab.
     */
    private void change2Math() {
        mIsArtical = false;
        mSearchBox.setHint(getResources().getString(R.string.search_math_hint));
        mMathKeypadView.selectKeypad(true);
        mTvTabArtical.setTextColor(getResources().getColor(
                R.color.input_text_color));
        mTvTabMath.setTextColor(getResources().getColor(R.color.app_color));

        moveLine(true);
    }

    /**
     * Mirror of change2Math: article hint and keypad, article tab active, underline back under the
     * left tab.
     */
    private void change2Artical() {
        mIsArtical = true;
        mSearchBox.setHint(getResources().getString(
                R.string.search_artical_hint));
        mMathKeypadView.selectKeypad(false);
        mTvTabArtical.setTextColor(getResources().getColor(R.color.app_color));
        mTvTabMath.setTextColor(getResources().getColor(
                R.color.input_text_color));

        moveLine(false);
    }

    /**
     * Animates translationX, which adds to the fixed left margin. Shifting by half the screen puts
     * the line under the right tab: on a 1080px screen it moves from 135–405 to 675–945 over
     * 200ms; zero returns it to the left.
     */
    private void moveLine(boolean isMath) {
        ObjectAnimator oa;
        if (isMath) {
            oa = ObjectAnimator.ofFloat(mMoveLine, "translationX",
                    0.5f * mScreenWidth);
        } else {
            oa = ObjectAnimator.ofFloat(mMoveLine, "translationX", 0);
        }
        oa.setDuration(200);
        oa.start();
    }

    /**
     * Stores the mode for showResult and hides the keyboard. With no network it opens the error
     * screen. Otherwise it searches only when the text has a non-space character, and it passes
     * the untrimmed text.
     */
    private void textSearch(boolean isArtical) {
        mIsArtical = isArtical;
        MobclickAgent.onEvent(InputActivity.this, "input_click", "文字搜索按钮");
        showSystemKeypad(false);
        if (!JalrevexApplication.getInstance().hasNetwork()) {
            Intent intent = new Intent(InputActivity.this, ErrorActivity.class);
            intent.putExtra("error_code", "no_network");
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            String keyStr = mSearchBox.getText().toString();
            if (keyStr.trim().length() > 0) {
                showResult(keyStr);
            }
        }
    }

    /**
     * 跳转到结果页面
     */
    protected void showResult(String keyword) {
        // With the "flag-new-result" extra the result screen starts in an extra task; without it,
        // CLEAR_TOP reuses an existing result screen in the task and clears the screens above it.
        Intent intent = new Intent(getActivityContext(), ResultActivity.class);
        boolean newResult = getIntent().getBooleanExtra("flag-new-result",
                false);
        int subjectId;
        if (mIsArtical) {
            // Article mode searches the composition subject; math mode searches any subject.
            subjectId = SharedConstants.COMPOSITION_SUBJECT;
        } else {
            subjectId = SharedConstants.ANY_SUBJECT;
        }
        if (newResult) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra("search_key", keyword);
        intent.putExtra("subjectID", subjectId);

        History history = new History(History.HISTORY_TEXT_TYPE, keyword, "", "", 0,
                System.currentTimeMillis(), subjectId, Language.NONE);

        // The history row is written on a background thread, so the screen can start the result
        // view and finish without waiting for the insert.
        new SaveHistoryTask().executeParallel(history);

        intent.setAction(Intent.ACTION_SEND);
        startActivity(intent);
        // This screen closes after launching, so going back from the results skips it.
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Writes one History row through the content provider, off the main thread; only the first
     * argument is used.
     */
    class SaveHistoryTask extends TrackAsyncTask<History, Void, Void> {

        @Override
        protected Void doInBackground(History... params) {
            History history = params[0];
            getContentResolver().insert(JYContract.Histories.CONTENT_URI,
                    history.contentValues());
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onMessageReceiver(XGNotification notif) {
    }

    @Override
    protected void onHeaderClick() {
        // Only a floating screen closes on a header tap, sliding out to the right.
        if (mIsFloating) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    protected void onSwipeLeft() {
    }

    @Override
    protected void onSwipeRight() {
    }

    /**
     * Shows or hides the soft keyboard for the search box. When showing, it forces the keyboard
     * onto the box if the input method is already bound to it, and toggles it on otherwise. When
     * hiding, focus first moves to the math keypad so the box no longer holds it, and the keyboard
     * is then closed through the box's window token.
     */
    private void showSystemKeypad(boolean show) {
        if (show) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive(mSearchBox)) {
                imm.showSoftInput(mSearchBox, InputMethodManager.SHOW_FORCED);
            } else {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        } else {
            mMathKeypadView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
        }
    }
}
