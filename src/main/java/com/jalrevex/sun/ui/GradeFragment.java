/*
 * Lets the user pick one of twelve grades: three senior text items, three junior rows and six
 * primary text items. The choice goes to the host activity through Callback, and onAttach requires
 * the activity to implement it. onViewCreated puts the views in a fixed list and highlights any
 * whose label ends the grade from getGrade(). A click restyles the previous pick and the new one,
 * then, after half a second, calls setGrade and either showProfileFragment or showMainActivity,
 * depending on the flag given to newInstance. Back press asks for confirmation while no grade is
 * stored.
 */
package com.jalrevex.sun.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrevex.sun.R;
import com.jalrevex.sun.widget.HeaderSearchView;
import com.jalrevex.sun.widget.MessageBox;
import com.zyt.common.BaseFragment;
import com.zyt.common.util.Lists;
import com.zyt.common.util.Strings;

import java.util.List;

public class GradeFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = "GradeFragment";

	/**
	 * Argument key for the change flag; true sends the finished choice to showProfileFragment, and
	 * false sends it to showMainActivity.
	 */
	public static final String ARGS_CHANGE_FLAG = "args-change-flag";

	public static final boolean CHECKED = true;

	private Callback mCallback;

	/**
	 * Index into mGradeViews of the highlighted view, or -1 before any view is highlighted.
	 */
	private int mCheckedItem = -1;
	/**
	 * The order of views added here fixes the indexes kept in mCheckedItem.
	 */
	private List<View> mGradeViews;

	/**
	 * @param change 是否更改
	 */
	public static GradeFragment newInstance(boolean change) {
		GradeFragment f = new GradeFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARGS_CHANGE_FLAG, change);
		f.setArguments(args);
		return f;
	}

	/**
	 * Reads the flag set by newInstance; an instance created without arguments has a null
	 * getArguments(), and this call then throws NullPointerException.
	 */
	public boolean changeFlag() {
		return getArguments().getBoolean(ARGS_CHANGE_FLAG);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time, so later mCallback calls never reach a host that lacks the
		// interface.
		if (!(activity instanceof Callback)) {
			throw new IllegalArgumentException("The activity that contains GradeChooseFragment should implements " +
					"GradeChooseFragment#Callback.");
		}
		mCallback = (Callback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_choose_grade, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		HeaderSearchView graderHeader = (HeaderSearchView) findView(R.id.grade_header);
		graderHeader.setListener(new HeaderSearchView.SimpleHeadViewListener() {

			@Override
			public void onLeftViewClick(TextView view, boolean searchEnabled) {
				onFragmentBackPressed();
			}
		});
		CheckedTextView senior1 = (CheckedTextView) findView(R.id.senior1);
		CheckedTextView senior2 = (CheckedTextView) findView(R.id.senior2);
		CheckedTextView senior3 = (CheckedTextView) findView(R.id.senior3);
		LinearLayout junior1 = (LinearLayout) findView(R.id.ll_junior_1);
		LinearLayout junior2 = (LinearLayout) findView(R.id.ll_junior_2);
		LinearLayout junior3 = (LinearLayout) findView(R.id.ll_junior_3);

		CheckedTextView primary1 = (CheckedTextView) findView(R.id.primary1);
		CheckedTextView primary2 = (CheckedTextView) findView(R.id.primary2);
		CheckedTextView primary3 = (CheckedTextView) findView(R.id.primary3);
		CheckedTextView primary4 = (CheckedTextView) findView(R.id.primary4);
		CheckedTextView primary5 = (CheckedTextView) findView(R.id.primary5);
		CheckedTextView primary6 = (CheckedTextView) findView(R.id.primary6);
		senior1.setOnClickListener(this);
		senior2.setOnClickListener(this);
		senior3.setOnClickListener(this);
		junior1.setOnClickListener(this);
		junior2.setOnClickListener(this);
		junior3.setOnClickListener(this);
		primary1.setOnClickListener(this);
		primary2.setOnClickListener(this);
		primary3.setOnClickListener(this);
		primary4.setOnClickListener(this);
		primary5.setOnClickListener(this);
		primary6.setOnClickListener(this);
		mGradeViews = Lists.newArrayList();
		mGradeViews.add(senior1);
		mGradeViews.add(senior2);
		mGradeViews.add(senior3);
		mGradeViews.add(junior1);
		mGradeViews.add(junior2);
		mGradeViews.add(junior3);
		mGradeViews.add(primary1);
		mGradeViews.add(primary2);
		mGradeViews.add(primary3);
		mGradeViews.add(primary4);
		mGradeViews.add(primary5);
		mGradeViews.add(primary6);
		// check local grade info
		String grade = mCallback.getGrade();
		// Junior rows are matched by content description and the others by visible text; a view is
		// highlighted when the stored grade ends with its label. If several labels match, each is
		// styled and mCheckedItem keeps the last one.
		if (!Strings.isEmpty(grade)) {
			// 年级已有缓存内容
			for (int i = 0; i < mGradeViews.size(); i++) {
				View v = mGradeViews.get(i);
				if (v instanceof LinearLayout) {
					if (grade.endsWith(v.getContentDescription().toString())) {
						setChecked(v, true, R.color.app_color, android.R.color.white);
					}
				} else {
					CheckedTextView tv = (CheckedTextView) v;
					if (grade.endsWith(tv.getText().toString())) {
						setChecked(tv, true, R.color.app_color, android.R.color.white);
					}
				}
			}
		}
	}

	@Override
	public void onClick(final View v) {
		boolean checked = false;
		// The tag holds the Boolean set by setChecked; a view that was never styled has no tag and
		// counts as unchecked.
		if (v.getTag() != null) {
			checked = (boolean) v.getTag();
		}
		// Clicking the view that is already checked does nothing, so the callback does not fire a
		// second time.
		if (!checked) {
			// Only the previously highlighted view is reset; with -1 there is nothing to reset.
			if (mCheckedItem != -1) {
				View last = mGradeViews.get(mCheckedItem);
				// clear last checked style
				setChecked(last, false, android.R.color.white, android.R.color.black);
			}
			mCheckedItem = mGradeViews.indexOf(v);
			setChecked(v, true, R.color.app_color, android.R.color.white);
			// The half-second delay lets the highlighted choice be seen before the callback
			// navigates away; onDestroyView drops the runnable if the user leaves in that time.
			mUiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Junior rows pass their content description as the grade, and the others pass
					// their text.
					mCallback.setGrade((String) (v instanceof LinearLayout ? v.getContentDescription() :
							((CheckedTextView) v).getText()));
					if (changeFlag()) {
						mCallback.showProfileFragment(CHECKED);
					} else {
						mCallback.showMainActivity();
					}
				}
			}, 500);
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mUiHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * For a junior row the second child uses the hint color as its text color when unchecked.
	 * This also records v as the checked index, even when unchecking.
	 */
	private void setChecked(View v, boolean checked, int backgroundColor, int textColor) {
		v.setTag(checked);
		if (v instanceof LinearLayout) {
			LinearLayout ll = (LinearLayout) v;
			CheckedTextView grade = (CheckedTextView) ll.getChildAt(0);
			grade.setTextColor(getResources().getColor(textColor));
			// A junior row's colors are set on its two children, not on the LinearLayout itself.
			ll.getChildAt(0).setBackgroundColor(getResources().getColor(backgroundColor));
			CheckedTextView status = (CheckedTextView) ll.getChildAt(1);
			status.setTextColor(getResources().getColor(!checked ? R.color.choose_grade_hint : textColor));
			ll.getChildAt(1).setBackgroundColor(getResources().getColor(backgroundColor));
		} else {
			v.setBackgroundColor(getResources().getColor(backgroundColor));
			CheckedTextView grade = (CheckedTextView) v;
			grade.setTextColor(getResources().getColor(textColor));
		}
		mCheckedItem = mGradeViews.indexOf(v);
	}

	@Override
	public boolean onFragmentBackPressed() {
		// With no grade saved, a dialog asks first; its positive button leaves the same way a
		// normal back press would, and the negative button does nothing more, so the picker stays.
		if (Strings.isEmpty(mCallback.getGrade())) {
			MessageBox messageBox = new MessageBox(getActivityContext(), MessageBox.ButtonStyle.CANCEL_OK,
					getString(R.string.tips), getString(R.string.please_choose_grade), new MessageBox
					.OnButtonClickListener() {
				@Override
				public void positiveClicked() {
					if (!changeFlag()) {
						mCallback.showMainActivity();
					} else {
						onActivityBackPressed();
					}
				}

				@Override
				public void negativeClicked() {

				}
			});
			messageBox.setPositive(R.string.choose_next_time);
			messageBox.setNegative(R.string.sure);
			messageBox.show();
		} else {
			if (!changeFlag()) {
				mCallback.showMainActivity();
			} else {
				onActivityBackPressed();
			}
		}

		// Always returns true, so the back press counts as handled by this fragment.
		return true;
	}

	/**
	 * The activity hosting this fragment must implement this; getGrade supplies the stored grade
	 * and setGrade receives the chosen label.
	 */
	public interface Callback {
		void showMainActivity();

		void showProfileFragment(boolean animate);

		void setGrade(String grade);

		String getGrade();
	}
}
