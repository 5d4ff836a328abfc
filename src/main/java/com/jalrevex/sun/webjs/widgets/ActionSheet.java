/*
 * Builder gathers the options, packs them into the fragment's arguments bundle, and adds the sheet
 * over the activity content under TAG. onCreateView builds every view in code from those
 * arguments. Each button carries its index in its tag, and the shared onClick reports list buttons
 * before calling dismiss. dismiss pops the back stack to TAG, and the removal of the view then
 * triggers onDestroyView, which is the single place onDismiss is sent. mIsCancel and mDismissed
 * are the state shared between these steps.
 */
package com.jalrevex.sun.webjs.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list of buttons that slides over the bottom of the screen on a dimmed background, with an
 * optional cancel button below them. Make one with {@link #createBuilder}.
 * <p>
 * It is added over the activity's content and put on the back stack, so Back closes it. Whatever
 * closes it, the listener's onDismiss follows: with isCancel false after a button of the list was
 * pressed (onOtherButtonClick comes first), true otherwise (cancel button, a touch outside, Back).
 */
public class ActionSheet extends Fragment implements View.OnClickListener {
    /**
     * Serves as both the fragment tag and the back stack entry name that dismiss pops to.
     */
    private static final String TAG = "ActionSheet";
    private static final String ARG_CANCEL_TITLE = "cancel_title";
    private static final String ARG_OTHER_TITLES = "other_titles";
    private static final String ARG_SHOW_CANCEL = "show_cancel";
    private static final String ARG_TEXT_COLOR = "text_color";
    private static final String ARG_CANCELABLE_OUTSIDE = "cancelable_outside";
    /**
     * Tag of the cancel button; list buttons use indexes from 0 up, so -1 cannot clash with them.
     */
    private static final int CANCEL_INDEX = -1;

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);
        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    /**
     * Set directly by Builder.show, not kept in the arguments.
     */
    private ActionSheetListener mListener;
    /**
     * Set once dismiss starts or the view is gone, so later dismiss calls do nothing.
     */
    private boolean mDismissed;
    /**
     * Starts true, so any close not caused by a list button reports a cancel; only onClick clears
     * it.
     */
    private boolean mIsCancel = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle args = getArguments();
        int textColor = args.getInt(ARG_TEXT_COLOR, Color.BLACK);
        float density = getResources().getDisplayMetrics().density;
        // 8 dp in pixels, e.g. 16 px at density 2; used as the gap above the cancel button.
        int gap = (int) (8 * density);

        FrameLayout root = new FrameLayout(context);
        // Semi-transparent black (alpha 0x88) dims the screen behind the panel.
        root.setBackgroundColor(0x88000000);
        // Clickable in any case, so that touches do not reach the screen below.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time from the arguments, so an outside touch closes the sheet only
                // when the builder allowed it.
                if (getArguments().getBoolean(ARG_CANCELABLE_OUTSIDE)) {
                    dismiss();
                }
            }
        });

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xffe5e5e5);
        // Clickable so that taps on the panel's gaps are consumed and do not reach root's
        // outside-touch listener.
        panel.setClickable(true);
        String[] titles = args.getStringArray(ARG_OTHER_TITLES);
        if (titles != null) {
            for (int i = 0; i < titles.length; i++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The 1 px top margin lets the grey panel show between buttons as a divider line;
                // the first button has none.
                lp.topMargin = i == 0 ? 0 : 1;
                panel.addView(createButton(context, titles[i], i, textColor, density), lp);
            }
        }
        if (args.getBoolean(ARG_SHOW_CANCEL)) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The larger gap sets the cancel button apart from the list.
            lp.topMargin = gap;
            panel.addView(createButton(context, args.getString(ARG_CANCEL_TITLE), CANCEL_INDEX,
                    textColor, density), lp);
        }
        // Full width, wrapped height and bottom gravity place the panel at the bottom of the
        // full-screen root.
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    private TextView createButton(Context context, String title, int index, int textColor,
                                  float density) {
        TextView button = new TextView(context);
        button.setText(title);
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(Color.WHITE);
        // 14 dp of padding on every side, e.g. 42 px at density 3.
        int padding = (int) (14 * density);
        button.setPadding(padding, padding, padding, padding);
        // The tag holds the index that onClick reports, or CANCEL_INDEX.
        button.setTag(index);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        if (index != CANCEL_INDEX) {
            // Cleared before dismiss so that onDestroyView later reports isCancel false.
            mIsCancel = false;
            if (mListener != null) {
                mListener.onOtherButtonClick(this, index);
            }
        }
        dismiss();
    }

    public void dismiss() {
        // Without a fragment manager the sheet is not attached, so there is nothing to pop.
        if (mDismissed || getFragmentManager() == null) {
            return;
        }
        mDismissed = true;
        // Pops the sheet's entry and any entries added after it; removing the view then leads to
        // onDestroyView.
        getFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Marks the sheet dismissed also when Back or another pop closed it.
        mDismissed = true;
        if (mListener != null) {
            // Fires for every way of closing; mIsCancel tells which way it was.
            mListener.onDismiss(this, mIsCancel);
        }
    }

    public static class Builder {
        private final FragmentManager mFragmentManager;
        private String mCancelButtonTitle;
        private String[] mOtherButtonTitles;
        private boolean mShowCancel;
        private boolean mCancelableOnTouchOutside;
        private int mTextColor = Color.BLACK;
        private ActionSheetListener mListener;

        /**
         * The sheet's views are made with its activity's context; context is not needed.
         */
        public Builder(Context context, FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        /** Whether the cancel button is shown. */
        public Builder setCancelBtn(boolean show) {
            mShowCancel = show;
            return this;
        }

        public Builder setCancelButtonTitle(String title) {
            mCancelButtonTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            mOtherButtonTitles = titles;
            return this;
        }

        public Builder setTextColor(int color) {
            mTextColor = color;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            mCancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Copies the options into the arguments, which onCreateView reads.
         */
        public ActionSheet show() {
            Bundle args = new Bundle();
            args.putString(ARG_CANCEL_TITLE, mCancelButtonTitle);
            args.putStringArray(ARG_OTHER_TITLES, mOtherButtonTitles);
            args.putBoolean(ARG_SHOW_CANCEL, mShowCancel);
            args.putInt(ARG_TEXT_COLOR, mTextColor);
            args.putBoolean(ARG_CANCELABLE_OUTSIDE, mCancelableOnTouchOutside);
            ActionSheet sheet = new ActionSheet();
            sheet.setArguments(args);
            sheet.mListener = mListener;
            // Adds the sheet on top of the activity's views and records the change under TAG,
            // which dismiss pops to.
            mFragmentManager.beginTransaction()
                    .add(android.R.id.content, sheet, TAG)
                    .addToBackStack(TAG)
                    .commit();
            // commit is carried out later, so the sheet's view does not exist yet when show
            // returns.
            return sheet;
        }
    }
}
