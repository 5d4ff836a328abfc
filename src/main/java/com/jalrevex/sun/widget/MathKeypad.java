/*
 * A keypad view with two panels in the same place: a grid of math symbol buttons and a board of
 * article keywords. After inflation, callers set the screen width and density and then call
 * loadKeypad, which finds both panels, builds one button per SYMBOLS entry into the matching
 * column and fills the keyword board. selectKeypad then swaps which panel is visible. Every button
 * or keyword tap goes through handleKeyClick, which turns image keys into text and passes the
 * result to the key listener. The change link replaces the default keywords with random picks from
 * a longer list.
 */
package com.jalrevex.sun.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrevex.sun.R;
import com.jalrevex.sun.util.DensityUtil;

import java.util.Random;

public class MathKeypad extends RelativeLayout {
    /**
     * Each inner array is one column of the math panel, matched by index to a child of
     * button_container. An entry containing "IMG" is drawn from the drawable chosen by getImgResId
     * and sent as the text from getSymbol; any other entry is shown and sent as it is.
     */
    private static final String[][] SYMBOLS = {
            { "+", "-", "×", "÷", "=", "²", "³", "IMG-sqrtroot" },
            { "IMG-onehalf", "IMG-onethird", "IMG-fraction", "°", "'",
                    "·", "π", "%", "[]" },
            { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" },
            { "<", ">", "≤", "≥", "≠", "≈", "//", "⊥", "|" },
            { "±", "≌", "～", "△", "∠", "⊙", "α", "β", "γ", "λ" },
            { "∫", "θ", "φ", "μ", "∵", "∴", "IMG-limit", "∞", "Ø" },
            { "∪", "∩", "⊆", "⊇", "⊄", "⊅", "⊂", "⊃", "∈", "∉" },
            { "IMG-arrowLeft", "IMG-arrowRight", "IMG-arrowUp",
                    "IMG-arrowDown", "IMG-equalLeft", "IMG-equalRight",
                    "IMG-equal-L&R", "IMG-equal-U&D", "ρ" },
            { "ω", "η", "ζ", "Ω", "Σ", "①", "②", "③" }
    };
    /**
     * Two rows of four, one row per child of ll_artical_container, shown until the change link is
     * first tapped.
     */
    private static final String[][] HOT_TEXT_DEFAULT = {
            { "梦想", "寒假", "童年趣事", "中国梦" },
            { "感恩", "环保", "春天", "雾霾" } };
    /**
     * changeHotText splits this on "、" into single entries and then picks from them at random.
     */
    private static final String HOT_TEXT_MORE = new String(
            "祖国、母亲、友情、申请书、老师、检讨书、春节、爱国、寒假生活、童年、自我介绍、 "
                    + "理想、家乡、诗歌、散文、小说、议论文、说明文、记述文、书信、周记、日记、观后感、读后感、"
                    + "演讲稿、父亲节、父爱、母爱、妈妈、亲情、暑假、春游、友谊、幸福、运动会、难忘、看图写话、"
                    + "冬天、中考、满分、作文、运动会、高考、素材、感动、名人、故事、诚信、爱、水、青春、哲理、"
                    + "动物、田园、成长、大海、夏天、秋天 ");
    /**
     * Public, and also settable through setOnArtivalClickListener; handleKeyClick calls it only
     * for taps on the keyword board.
     */
    public OnArticalClickListener articalClickListener;

    public void setOnArtivalClickListener(OnArticalClickListener articalClickListener) {
        this.articalClickListener = articalClickListener;
    }

    private LinearLayout mContainer;
    private RelativeLayout mCopisitionContainer;
    private LinearLayout mLlArticalContainer;
    /**
     * Starts true and turns false for good after the first change tap, so every later board
     * rebuild reads mHotTextTemp.
     */
    private boolean mIsDefault = true;
    private String[][] mHotTextTemp;
    /**
     * Pixel width that loadKeypad splits into ten key columns; if it is still 0, the key width
     * works out to (0 - 12) / 10 - 2 = -3.
     */
    private int mScreenWidth;
    /**
     * Compared against DENSITY_XHIGH to choose smaller text, padding and margins; if left at 0, it
     * counts as low density.
     */
    private int mDensityDpi;
    protected OnJalrevexKeyListener mJalrevexKeyListener;
    private Context mContext;

    public MathKeypad(Context context, AttributeSet attrs) throws Exception {
        super(context, attrs);
        mContext = context;
    }

    public void setScreenWidth(int width) {
        mScreenWidth = width;
    }

    public void setDensityDpi(int densityDpi) {
        mDensityDpi = densityDpi;
    }

    public void setOnJalrevexKeyListener(OnJalrevexKeyListener l) {
        mJalrevexKeyListener = l;
    }

    /**
     * Image keys are turned into text first, so the listener gets a character rather than the tag;
     * for example, "IMG-sqrtroot" arrives as "√". When no key listener is set, nothing happens,
     * not even the keyword callback.
     */
    public void handleKeyClick(String tagStr, boolean isArtical) {
        if (mJalrevexKeyListener != null) {
            if (tagStr.contains("IMG")) {
                tagStr = getSymbol(tagStr);
            }
            mJalrevexKeyListener.onMathSymbol(tagStr, isArtical);
            if (isArtical) {
                // For keyword taps, this second listener is called after the word has been
                // delivered.
                articalClickListener.onArticalClick(isArtical);
            }
        }
    }

    /**
     * Does nothing until loadKeypad has found both panels. INVISIBLE rather than GONE keeps the
     * hidden panel's space in the layout.
     */
    public void selectKeypad(boolean showMathKeypad) {
        if (mContainer == null || mCopisitionContainer == null) {
            return;
        }
        if (showMathKeypad) {
            mCopisitionContainer.setVisibility(View.INVISIBLE);
            mContainer.setVisibility(View.VISIBLE);
        } else {
            mContainer.setVisibility(View.INVISIBLE);
            mCopisitionContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the panels by id, so it needs the layout's children to exist already. The columns are
     * not cleared here, so a second call adds a second set of buttons.
     */
    public void loadKeypad(boolean showMathKeypad) throws Exception {
        mContainer = (LinearLayout) findViewById(R.id.button_container);
        mCopisitionContainer = (RelativeLayout) findViewById(R.id.composition_container);
        mLlArticalContainer = (LinearLayout) findViewById(R.id.ll_artical_container);
        if (showMathKeypad) {
            mContainer.setVisibility(View.VISIBLE);
            mCopisitionContainer.setVisibility(View.INVISIBLE);
        } else {
            mContainer.setVisibility(View.INVISIBLE);
            mCopisitionContainer.setVisibility(View.VISIBLE);
        }
        // Checks that SYMBOLS rows pair with layout columns; a different child count throws before
        // any button is added.
        if (mContainer.getChildCount() != SYMBOLS.length) {
            throw new Exception("Column defined in math_keypad.xml does not match that in MathKeypad.java!");
        }

        // Ten keys share the width minus 12 pixels; for example, a 720-pixel screen gives (720 -
        // 12) / 10 = 70, and the height starts at 70 * 4 / 3 = 93.
        int width = (mScreenWidth - 12) / 10;
        int height = (width * 4) / 3;
        // When the key background drawable loads, its intrinsic height replaces the 4:3 estimate,
        // so every key takes the drawable's height.
        Drawable d = getResources().getDrawable(R.drawable.num_background);
        if (d != null) {
            height = d.getIntrinsicHeight();
        }
        int margin = 2;
        // With a width of 70, this leaves 68 pixels for each button, not counting margins.
        width = width - margin;
        for (int i = 0; i < SYMBOLS.length; i++) {//初始化键盘
            LinearLayout column = (LinearLayout) mContainer.getChildAt(i);
            for (int j = 0; j < SYMBOLS[i].length; j++) {
                SymbolButton btn = new SymbolButton(mContext);
                // Image keys get their own drawable and no text; text keys share num_background
                // and show the symbol itself.
                if (SYMBOLS[i][j].contains("IMG")) {
                    btn.setImageResId(getImgResId(SYMBOLS[i][j]));
                } else {
                    btn.setImageResId(R.drawable.num_background);
                    btn.setText(SYMBOLS[i][j]);
                }
                // The tag keeps the raw entry, which the click handler reads, so an image key's
                // "IMG-" name reaches handleKeyClick to be mapped there.
                btn.setTag(SYMBOLS[i][j]);
                btn.setHeight(height);
                btn.setWidth(width);
                btn.setGravity(Gravity.CENTER);
                btn.setBackgroundColor(Color.argb(0, 0, 0, 0));
                btn.setTextColor(Color.argb(255, 105, 105, 105));
                // Added before its layout params are changed, because the params the column
                // creates exist only after addView.
                column.addView(btn);

                // Below XHIGH density the text is fixed at 14sp; otherwise the button keeps its
                // own default size.
                if (mDensityDpi < DisplayMetrics.DENSITY_XHIGH) {
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
                ViewGroup.LayoutParams lps = btn.getLayoutParams();
                lps.width = width;
                btn.setLayoutParams(lps);
                // The cast holds because the parent is a LinearLayout, whose child params extend
                // MarginLayoutParams.
                ViewGroup.MarginLayoutParams mlps = (ViewGroup.MarginLayoutParams) btn
                        .getLayoutParams();
                mlps.setMargins(margin, margin, margin, margin);
                btn.setLayoutParams(mlps);

                btn.setPadding(0, 0, 0, 0);
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Key taps pass isArtical false, so only the key listener hears about
                        // them.
                        handleKeyClick(v.getTag().toString(), false);
                    }
                });
            }
        }
        //初始化文章关键词板面
        TextView tvArticalChange = (TextView) findViewById(R.id.tv_artical_change);
        // The first tap moves the board off the defaults for good, and each tap draws a fresh
        // random set.
        tvArticalChange.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsDefault = false;
                changeHotText();
            }
        });
        initArticalPad(mIsDefault);
    }

    /**
     * Rebuilds both keyword rows from scratch, from the defaults or from mHotTextTemp.
     * removeAllViews clears the old words first, so rebuilds do not stack. With isDefault false,
     * mHotTextTemp must already be filled, which changeHotText does before calling here.
     */
    private void initArticalPad(boolean isDefault) {
        int margin = 2;
        int padding = DensityUtil.dip2px(mContext, 2);
        for (int i = 0; i < 2; i++) {
            LinearLayout column = (LinearLayout) mLlArticalContainer.getChildAt(i);
            column.removeAllViews();
            String[][] hotTxt;
            if (isDefault) {
                hotTxt = HOT_TEXT_DEFAULT;
            } else {
                hotTxt = mHotTextTemp;
            }
            for (int j = 0; j < hotTxt[i].length; j++) {
                TextView tv = new TextView(mContext);
                tv.setText(hotTxt[i][j]);
                tv.setTag(hotTxt[i][j]);
                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(getResources().getColor(R.color.input_btn_artical));
                tv.setBackgroundResource(R.drawable.bg_textview);
                column.addView(tv);

                // Casts the context to Activity, so this view must be created with an Activity
                // context.
                DisplayMetrics dm = DensityUtil.getDisplayMatrics((Activity) mContext);
                // There are three size bands: below XHIGH on screens wider than 540 pixels gets
                // 14sp text and the tightest padding, below XHIGH otherwise gets medium padding,
                // and XHIGH and above gets the widest. If padding comes to 3 pixels, the
                // horizontal padding is 6, 12 or 18.
                if (mDensityDpi < DisplayMetrics.DENSITY_XHIGH) {
                    if (dm.widthPixels > 540) {
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        tv.setPadding(padding * 2, padding, padding * 2, padding);
                    } else {
                        tv.setPadding(padding * 4, padding * 2, padding * 4, padding * 2);
                    }
                } else {
                    tv.setPadding(padding * 6, padding * 3, padding * 6, padding * 3);
                }
                LinearLayout.LayoutParams llps = (LinearLayout.LayoutParams) tv.getLayoutParams();
                // Each word takes its natural width instead of a width set by the row.
                llps.width = LayoutParams.WRAP_CONTENT;
                tv.setLayoutParams(llps);
                ViewGroup.MarginLayoutParams mlps = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
                // Horizontal margins follow the same three bands, at 8, 12 and 20 pixels, with 2
                // above and below.
                if (mDensityDpi < DisplayMetrics.DENSITY_XHIGH) {
                    if (dm.widthPixels > 540) {
                        mlps.setMargins(8, margin, 8, margin);
                    } else {
                        mlps.setMargins(12, margin, 12, margin);
                    }
                } else {
                    mlps.setMargins(20, margin, 20, margin);
                }
                tv.setLayoutParams(mlps);
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Keyword taps pass isArtical true, so handleKeyClick also notifies the
                        // keyword listener.
                        handleKeyClick(v.getTag().toString(), true);
                    }
                });
            }
        }
    }

    /**
     * Maps an image key's tag to the text it inserts. Any tag not listed here, including ordinary
     * symbols, gives the empty string, as do "IMG-super" and "IMG-sub".
     */
    private String getSymbol(String text) {
        String str = "";
        if ("IMG-onehalf".equals(text)) {
            str = "1/2";
        } else if ("IMG-onethird".equals(text)) {
            str = "1/3";
        } else if ("IMG-super".equals(text)) {
            str = "";
        } else if ("IMG-sub".equals(text)) {
            str = "";
        } else if ("IMG-fraction".equals(text)) {
            str = "/";
        } else if ("IMG-sqrtroot".equals(text)) {
            str = "√";
        } else if ("IMG-limit".equals(text)) {
            str = "lim";
        } else if ("IMG-not".equals(text)) {
            str = "┐";
        } else if ("IMG-x".equals(text)) {
            str = "x";
        } else if ("IMG-arrowLeft".equals(text)) {
            str = "←";
        } else if ("IMG-arrowRight".equals(text)) {
            str = "→";
        } else if ("IMG-arrowUp".equals(text)) {
            str = "↑";
        } else if ("IMG-arrowDown".equals(text)) {
            str = "↓";
        } else if ("IMG-equalLeft".equals(text)) {
            str = "⇐";
        } else if ("IMG-equalRight".equals(text)) {
            str = "⇒";
        } else if ("IMG-equal-L&R".equals(text)) {
            str = "⇔";
        } else if ("IMG-equal-U&D".equals(text)) {
            str = "⇌";
        }
        return str;
    }


    /**
     * Picks the drawable for an image key; an unmatched tag falls back to num_onehalf, the same
     * image used for "IMG-onehalf".
     */
    private int getImgResId(String text) {
        int resId = R.drawable.num_onehalf;
        if ("IMG-onehalf".equals(text)) {
            resId = R.drawable.num_onehalf;
        } else if ("IMG-onethird".equals(text)) {
            resId = R.drawable.num_onethird;
        } else if ("IMG-super".equals(text)) {
            resId = R.drawable.num_separ1;
        } else if ("IMG-sub".equals(text)) {
            resId = R.drawable.num_separ2;
        } else if ("IMG-fraction".equals(text)) {
            resId = R.drawable.num_separ;
        } else if ("IMG-sqrtroot".equals(text)) {
            resId = R.drawable.num_square_root;
        } else if ("IMG-limit".equals(text)) {
            resId = R.drawable.num_lim;
        } else if ("IMG-not".equals(text)) {
            resId = R.drawable.num_none;
        } else if ("IMG-x".equals(text)) {
            resId = R.drawable.num_x;
        } else if ("IMG-arrowLeft".equals(text)) {
            resId = R.drawable.num_arrow_left;
        } else if ("IMG-arrowRight".equals(text)) {
            resId = R.drawable.num_arrow_right;
        } else if ("IMG-arrowUp".equals(text)) {
            resId = R.drawable.num_arrow_up;
        } else if ("IMG-arrowDown".equals(text)) {
            resId = R.drawable.num_arrow_down;
        } else if ("IMG-equalLeft".equals(text)) {
            resId = R.drawable.num_equal_left;
        } else if ("IMG-equalRight".equals(text)) {
            resId = R.drawable.num_equal_right;
        } else if ("IMG-equal-L&R".equals(text)) {
            resId = R.drawable.num_equal_lr;
        } else if ("IMG-equal-U&D".equals(text)) {
            resId = R.drawable.num_equal_ud;
        }
        return resId;
    }

    /**
     * Fills a new 2x4 grid with words drawn independently at random, so one word can appear more
     * than once, then rebuilds the board from it. When called from the change link, mIsDefault is
     * already false here.
     */
    private void changeHotText() {
        String[] hotText = HOT_TEXT_MORE.split("、");
        mHotTextTemp = new String[2][4];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                Random ran = new Random();
                int index = ran.nextInt(hotText.length);
                mHotTextTemp[i][j] = hotText[index];
            }
        }
        initArticalPad(mIsDefault);
    }

    public interface OnArticalClickListener {
        void onArticalClick(boolean isArtical);
    }

    /**
     * Receives each tapped key's text, with isArtical telling a keyword apart from a math symbol.
     */
    public interface OnJalrevexKeyListener {
        void onMathSymbol(String symbol, boolean isArtical);
    }
}
