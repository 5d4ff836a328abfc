/*
 * Shows and edits the signed-in user's profile (nickname, school, grade, gender, avatar, bound
 * mobile) and handles logout. Every value is read from and written through the host activity,
 * which must implement Callback; onAttach enforces this and keeps the reference. reloadContent
 * copies the callback's values into the PreferenceItem rows when the view is created and again on
 * each fragment resume, and onClick opens a dialog, a popup or another screen for the tapped row.
 * Avatar changes start a camera or gallery activity; onActivityResult stores the resulting image
 * path and asks the host to show the avatar screen.
 */
package com.jalrevex.sun.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.sun.R;
import com.jalrevex.sun.analysis.DailyReporter;
import com.jalrevex.sun.content.JYContract;
import com.jalrevex.sun.module.User;
import com.jalrevex.sun.util.FileUtils;
import com.jalrevex.sun.widget.EditableMessageBox;
import com.jalrevex.sun.widget.HeaderSearchView;
import com.jalrevex.sun.widget.JYToast;
import com.jalrevex.sun.widget.MessageBox;
import com.jalrevex.sun.widget.PreferenceItem;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.BaseFragment;
import com.zyt.common.content.TrackAsyncTask;
import com.zyt.common.util.Strings;

import java.io.File;

public class ProfileFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = ProfileFragment.class.getSimpleName();

    /**
     * Request code for the camera capture. The gallery pick uses the literal 1, so the two results
     * can be told apart in onActivityResult.
     */
    public static final int OPEN_CAMERA_REQUEST_CODE = 0x02;

    private HeaderSearchView mHeaderView;
    private PreferenceItem mAvatarView, mNickNameView, mSchoolView, mGradeView, mTextbookView,
            mGenderView, mBirthdayView, mMobileView;
    private View mLoginOffView;

    /**
     * Recreated on each avatar tap and read by the popup's own listeners to dismiss it.
     */
    private PopupWindow mPopupWindow;
    /**
     * The host activity, set in onAttach before any view exists. All reads and writes of profile
     * data go through it.
     */
    private Callback mCallback;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast at attach time, so later calls through mCallback never meet a host that lacks
        // the interface.
        if (!(activity instanceof Callback))
            throw new IllegalArgumentException(
                    "Activity use ProfileFragmentshould implements ProfileFragment#Callback");
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view , Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        mHeaderView = (HeaderSearchView) findView(R.id.profile_header);
        // The left header button acts as back and goes through the activity's normal back
        // handling.
        mHeaderView.setListener(new HeaderSearchView.SimpleHeadViewListener() {
            @Override
            public void onLeftViewClick(TextView view, boolean searchEnabled) {
                getActivity().onBackPressed();
            }
        });

        mAvatarView = (PreferenceItem) findView(R.id.avatar);// 头像
        mNickNameView = (PreferenceItem) findView(R.id.nick_name);// 昵称
        mSchoolView = (PreferenceItem) findView(R.id.school);// 学校
        mGradeView = (PreferenceItem) findView(R.id.grade);// 年级
        mTextbookView = (PreferenceItem) findView(R.id.teaching_material);// 教材
        mGenderView = (PreferenceItem) findView(R.id.sex);// 性别
        mBirthdayView = (PreferenceItem) findView(R.id.birth);// 生日
        mMobileView = (PreferenceItem) findView(R.id.change_binding_number);// 手机
        mLoginOffView = findView(R.id.logout);// 退出

        mAvatarView.setOnClickListener(this);
        mNickNameView.setOnClickListener(this);
        mSchoolView.setOnClickListener(this);
        mGradeView.setOnClickListener(this);
        mGenderView.setOnClickListener(this);
        mMobileView.setOnClickListener(this);
        mLoginOffView.setOnClickListener(this);
        mTextbookView.setOnClickListener(this);
        mBirthdayView.setOnClickListener(this);
        
        findView(R.id.temp).setVisibility(View.GONE);
        
        MobclickAgent.onEvent(getActivityContext(), "account_center");

        // Fills the rows immediately. onFragmentResume repeats this so values changed on other
        // screens show on return.
        reloadContent();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        reloadContent();
    }

    /**
     * Pulls each field from the callback and writes it into its row. Nickname and mobile rows are
     * only set when a value exists, so an empty value leaves their previous text. Grade and school
     * fall back to a "not chosen" or "not filled in" string. Any exception thrown here ends the
     * refresh, and rows not yet reached keep their old content.
     */
    public void reloadContent() {
        try {
            if (!Strings.isEmpty(mCallback.getNickName())) {
                mNickNameView.setRightText(mCallback.getNickName());
            }

            if (!Strings.isEmpty(mCallback.getGrade())) {
                mGradeView.setRightText(mCallback.getGrade());
            } else {
                mGradeView.setRightText(getString(R.string.no_choose));
            }

            boolean hasAvatar = false;
            // An avatar path of "" means no custom picture. The gender branches below draw a
            // default picture only when hasAvatar is still false.
            if (!Strings.isEmpty(mCallback.getAvatar())) {
                hasAvatar = true;
                mAvatarView.setRightIcon(mCallback.getAvatar());
            }

            // Gender is stored as a string code: "1" for female, "2" for male. Any other non-empty
            // code shows "not chosen" and the plain default avatar. An empty gender sets only the
            // text and draws no default avatar.
            if (!Strings.isEmpty(mCallback.getGender())) {
                String gender = mCallback.getGender();
                if (gender.equals("1")) {  //女生
                    mGenderView.setRightText(getString(R.string.female));
                    if (!hasAvatar) {
                        mAvatarView.setRightIcon(R.drawable.female_avatar);
                    }
                } else if (gender.equals("2")) {   //男生
                    mGenderView.setRightText(getString(R.string.male));
                    if (!hasAvatar) {
                        mAvatarView.setRightIcon(R.drawable.male_avatar);
                    }
                } else {
                    mGenderView.setRightText(getString(R.string.no_choose));
                    if (!hasAvatar) {
                        mAvatarView.setRightIcon(R.drawable.avatar);
                    }
                }
            } else {
                mGenderView.setRightText(getString(R.string.no_choose));
            }

            // Masks the characters at indices 3 through 6 and keeps the rest. For example,
            // "13812345678" becomes "138****5678", and a five-character "12345" becomes "123**".
            if (!Strings.isEmpty(mCallback.getMobile())) {
                String mobile = mCallback.getMobile();
                StringBuilder result = new StringBuilder();
                for (int i = 0; i < mobile.length(); i++) {
                    if (i > 2 && i < 7) {
                        result.append('*');
                    } else {
                        result.append(mobile.charAt(i));
                    }
                }
                mMobileView.setRightText(result.toString());
            }

            if (!Strings.isEmpty(mCallback.getSchool())) {
                mSchoolView.setRightText(mCallback.getSchool());
            } else {
                mSchoolView.setRightText(getString(R.string.no_fill_in));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Nickname and school boxes are created on first use and then reused. Each later tap re-seeds
     * their text from the row.
     */
    private EditableMessageBox mEMBox;
    private EditableMessageBox mEbSchool;

    @Override
    public void onClick(View v) {
        // Row taps are dispatched by comparing the clicked view's identity with each stored row.
        if (v == mAvatarView) {
            // 更换头像
            View popupView = LayoutInflater.from(getActivityContext()).inflate(
                    R.layout.avatar_popup_window, null);
            // The popup fills the whole screen and takes focus. Its other_area view covers the
            // space outside the buttons, so a tap there can dismiss it.
            mPopupWindow = new PopupWindow(popupView,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            View takePhoto = popupView.findViewById(R.id.take_photo);
            View fromGalary = popupView.findViewById(R.id.from_galary);
            View cancel = popupView.findViewById(R.id.btn_cancel);
            View otherArea = popupView.findViewById(R.id.other_area);

            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.showAtLocation((View) findView(R.id.root), Gravity.BOTTOM, 0, 0);

            // The content view is made focusable so that it receives key events, which lets the
            // listener below close the popup on back.
            mPopupWindow.getContentView().setFocusableInTouchMode(true);
            mPopupWindow.getContentView().setFocusable(true);
            mPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Reacts only to the back key's down event and consumes it, so the popup
                    // closes without a second back action reaching the activity.
                    if ((keyCode == KeyEvent.KEYCODE_BACK)
                            && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        if (null != mPopupWindow && mPopupWindow.isShowing()) {
                            mPopupWindow.dismiss();
                        }

                        return true;
                    }
                    return false;
                }
            });

            takePhoto.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // 指定开启系统相机的Action
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The camera writes its picture to this fixed cache path. onActivityResult
                    // later rebuilds the same path rather than reading it from the result intent.
                    File file = new File(FileUtils.getCacheDir() + "/avatar.jpg");
                    if (file.exists()) {
                        // Removes an earlier capture so that it is not left at the path the result
                        // handler reads.
                        file.delete();
                    }
                    Uri uri = Uri.fromFile(file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intent, OPEN_CAMERA_REQUEST_CODE);
                    mPopupWindow.dismiss();
                }
            });

            fromGalary.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Request code 1 must match the literal case in onActivityResult.
                    startActivityForResult(intent, 1);
                    mPopupWindow.dismiss();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                }
            });
            otherArea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                }
            });
        } else if (v == mNickNameView) {
            // 修改昵称
            DailyReporter.getInstance().getUserReport().onNickNameClick();
            MobclickAgent.onEvent(getActivityContext(), "account_center_button_all", "昵称");
            
            // The constructor's initial text is captured only once, at creation. The setEditText
            // call after this block keeps the box current with the row on every tap.
            if (mEMBox == null) {
                mEMBox = new EditableMessageBox(getActivityContext(),
                        MessageBox.ButtonStyle.CANCEL_OK,
                        getResources().getString(R.string.modify) + mNickNameView.getLeftText(),
                        mNickNameView.getRightText(), new EditableMessageBox.OnEditableMessageBoxListener() {

                            @Override
                            public boolean positiveClicked() {
                                String nickName = mEMBox.getEditText();
                                // Returning false reports the input as rejected, and nothing is
                                // saved. Empty names and names longer than 8 characters are
                                // refused, so a 9-character name only shows the toast.
                                if (Strings.isEmpty(nickName)) {
                                    JYToast.makeText(getActivityContext(), "昵称不能为空",
                                            Toast.LENGTH_SHORT).show();
                                    return false;
                                } else if (nickName.length() > 8) {
                                    JYToast.makeText(getActivityContext(), "字数过多",
                                            Toast.LENGTH_SHORT).show();
                                    return false;
                                }

                                // Saves through the host first, then updates the row directly so
                                // the change shows without a reload.
                                mCallback.setNickName(nickName);
                                mNickNameView.setRightText(nickName);

                                return true;
                            }

                            @Override
                            public void negativeClicked() {

                            }

                            @Override
                            public void editorClicked() {

                            }
                        });
            }
            mEMBox.setEditText(mNickNameView.getRightText());
            mEMBox.setNegative(R.string.btn_cancel);
            mEMBox.setPositive(R.string.btn_ok);
            mEMBox.show();
        } else if (v == mSchoolView) {
            // 修改学校
            DailyReporter.getInstance().getUserReport().onSchoolClick();
            MobclickAgent.onEvent(getActivityContext(), "account_center_button_all", "学校");
            
            if (mEbSchool == null) {
                mEbSchool = new EditableMessageBox(getActivityContext(),
                        MessageBox.ButtonStyle.CANCEL_OK, getResources().getString(R.string.modify)
                                + mSchoolView.getLeftText(), mSchoolView.getRightText(),
                        new EditableMessageBox.OnEditableMessageBoxListener() {

                            @Override
                            public boolean positiveClicked() {
                                String schoolName = mEbSchool.getEditText();
                                // Same checks as the nickname, but with a limit of 16 characters.
                                if (Strings.isEmpty(schoolName)) {
                                    JYToast.makeText(getActivityContext(), "学校不能为空",
                                            Toast.LENGTH_SHORT).show();
                                    return false;
                                } else if (schoolName.length() > 16) {
                                    JYToast.makeText(getActivityContext(), "字数过多", Toast.LENGTH_SHORT)
                                            .show();
                                    return false;
                                }

                                mCallback.setSchool(schoolName);
                                mSchoolView.setRightText(schoolName);

                                return true;
                            }

                            @Override
                            public void negativeClicked() {

                            }

                            @Override
                            public void editorClicked() {

                            }
                        });
            }
            mEbSchool.setEditText(mSchoolView.getRightText());
            mEbSchool.setTitleName(getActivity().getResources().getString(
                    R.string.input_school_name));
            mEbSchool.setNegative(R.string.btn_cancel);
            mEbSchool.setPositive(R.string.btn_ok);
            mEbSchool.show();
        } else if (v == mGradeView) {
            // 修改年级
            DailyReporter.getInstance().getUserReport().onGradeClick();
            MobclickAgent.onEvent(getActivityContext(), "account_center_button_all", "年级");
            // Grade is picked on a separate screen. The row is refreshed by reloadContent when
            // this fragment resumes.
            mCallback.showGradeFragment(true, true);
        } else if (v == mGenderView) {
            // 修改性别
            DailyReporter.getInstance().getUserReport().onGenderClick();
            MobclickAgent.onEvent(getActivityContext(), "account_center_button_all", "性别");
            final Dialog dialog = new Dialog(getActivityContext(), R.style.Theme_MessageBox);
            dialog.setContentView(R.layout.choose_message_box);
            final View firstView = dialog.findViewById(R.id.rl_first);
            final View secondView = dialog.findViewById(R.id.rl_second);
            final RadioButton firstRb = (RadioButton) dialog.findViewById(R.id.rb_first);
            final RadioButton secondRb = (RadioButton) dialog.findViewById(R.id.rb_second);

            // Pre-checks the radio button for the stored code. The first row is male ("2") and the
            // second is female ("1"). Unknown codes leave both unchecked.
            if (!Strings.isEmpty(mCallback.getGender())) {
                int gender = Integer.parseInt(mCallback.getGender());
                switch (gender) {
                    case 1:    // 女
                        secondRb.setChecked(true);
                        break;

                    case 2:    // 男
                        firstRb.setChecked(true);
                        break;
                    default:
                        break;
                }
            }

            firstView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    firstRb.setChecked(true);
                    secondRb.setChecked(false);
                    // Stores the male code "2". The female row below stores "1", matching the
                    // codes reloadContent reads.
                    mCallback.setGender("2");
                    mGenderView.setRightText(getString(R.string.male));
                    // The gender default picture is used only while no custom avatar is set. The
                    // path is then set to "", which still means no custom picture.
                    if (Strings.isEmpty(mCallback.getAvatar())) {
                        mAvatarView.setRightIcon(R.drawable.male_avatar);
                        mCallback.setAvatar("");
                    }
                    dialog.dismiss();
                }
            });

            secondView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    secondRb.setChecked(true);
                    firstRb.setChecked(false);
                    mCallback.setGender("1");
                    if (Strings.isEmpty(mCallback.getAvatar())) {
                        mAvatarView.setRightIcon(R.drawable.female_avatar);
                        mCallback.setAvatar("");
                    }
                    // The order of the avatar and text updates differs from the male row, but the
                    // result is the same.
                    mGenderView.setRightText(getString(R.string.female));
                    dialog.dismiss();
                }
            });

            dialog.show();
        } else if (v == mTextbookView) {
            // 修改教材
            mCallback.showTextBookFragment(true, true);
        } else if (v == mMobileView) {
            // 修改绑定手机 采用直接登录
            DailyReporter.getInstance().getUserReport().onMobileChangeClick();
            MobclickAgent.onEvent(getActivityContext(), "account_center_button_all", "更改手机绑定");
            // Changing the bound mobile goes through the login screen rather than an in-place
            // edit.
            mCallback.showLoginFragment(true, true);
        } else if (v == mLoginOffView) {
            // 退出登录
            DailyReporter.getInstance().getUserReport().onLogoutClick();
            MobclickAgent.onEvent(getActivityContext(), "account_center_button_all", "退出登录");
            // The buttons are swapped: the positive slot is labelled cancel and the negative slot
            // is labelled OK. Logout therefore runs in negativeClicked, which is the OK button,
            // and positiveClicked does nothing.
            MessageBox myExitBox = new MessageBox(getActivityContext(),
                    MessageBox.ButtonStyle.CANCEL_OK, getResources().getString(R.string.tips),
                    getResources().getString(R.string.sure_log_off_current_accout),
                    new MessageBox.OnButtonClickListener() {

                        @Override
                        public void positiveClicked() {

                        }

                        @Override
                        public void negativeClicked() {
                            new ExitTask().executeParallel(new Void[0]);
                            // Preferences are cleared as soon as the task starts and do not wait
                            // for it. They are cleared even if the delete later fails.
                            getPreferences().edit().clear().apply();
                        }
                    });

            myExitBox.setPositive(R.string.btn_cancel);
            myExitBox.setNegative(R.string.btn_ok);
            myExitBox.show();
        }
    }

    /**
     * Deletes the stored user row in the background. onSuccess switches to login only when the
     * delete removed a row.
     */
    class ExitTask extends TrackAsyncTask<Void, Void, Boolean> {
        @Override
        protected void onSuccess(Boolean result) {
            super.onSuccess(result);
            if (result) {
                // The user is cleared before login is shown, so the login screen does not see the
                // old user.
                mCallback.setUser(null);
                mCallback.showLoginFragment(true, false);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ret = false;
            try {
                // Targets the row with _id 0, both in the URI path and in the selection. The call
                // counts as success when at least one row is removed, and an exception leaves the
                // result false.
                ret = getActivityContext().getContentResolver().delete(
                        Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0"),
                        "_id =? ",
                        new String[] {
                            "0"
                        }) > 0;
            } catch (Exception e) {
            }
            return Boolean.valueOf(ret);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the gallery and camera codes are handled. Results for other request codes are
        // ignored.
        switch (requestCode) {

            // Request code 1 is the gallery pick started from the popup. A null result intent
            // means nothing was chosen, and the avatar is left unchanged, as it is for a pick
            // that gives no file path.
            case 1:
                if (data != null) {
                    Uri uri = data.getData();// 用户在相册选中的图片
                    // The content URI is turned into a file path. When no path can be resolved,
                    // nothing is stored and the avatar screen is not opened.
                    String path = FileUtils.getFilePathFromUri(uri, getActivityContext());
                    if (path != null) {
                        mCallback.setAvatar(path);
                        mCallback.showAvatarFragment(true, true);
                    }
                }
                break;

            case OPEN_CAMERA_REQUEST_CODE: {
                // Any result other than cancelled is treated as a capture, and the fixed cache
                // path from the camera intent is stored as the avatar.
                if (resultCode != Activity.RESULT_CANCELED) {
                    mCallback.setAvatar(FileUtils.getCacheDir() + "/avatar.jpg");
                    mCallback.showAvatarFragment(true, true);
                }
            }
                break;
        }
    }

    /**
     * Contract the host activity must implement. It holds the user's profile fields as strings and
     * switches between screens. Getters may return empty strings, which this fragment treats as
     * "not set". The show methods take two flags, which are passed straight through here.
     */
    public interface Callback {

        String getMobile();
        
        String getBirthday();
        
        String getAvatar();

        String getGender();

        String getGrade();

        String getNickName();

        String getSchool();

        void setAvatar(String avatar);

        void setGender(String gender);

        void setBirthday(String birthday);

        void setSchool(String school);

        void setNickName(String nickName);

        void setUser(User user);

        void showLoginFragment(boolean animate, boolean change);

        void showGradeFragment(boolean animate, boolean change);

        void showSchoolFragment(boolean animate, boolean change);

        void showTextBookFragment(boolean animate, boolean change);

        void showAvatarFragment(boolean animate, boolean change);
    }

}
