/*
 * Logs a user in with a phone number and password. The form is checked locally, the password is
 * hashed with MD5 and sent through JYVolley. On a successful reply, the user object is written to
 * the users content provider on a background task. Only then does the host activity get the User
 * and open the main screen. The reply's session id, when present, is kept in preferences. Register
 * and forgot-password both open the register screen, told apart by the second flag of
 * showRegisterFragment.
 */
package com.jalrevex.sun.ui;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.sun.R;
import com.jalrevex.sun.analysis.DailyReporter;
import com.jalrevex.sun.content.JYContract;
import com.jalrevex.sun.module.User;
import com.jalrevex.sun.request.JYVolley;
import com.jalrevex.sun.util.ClickTimeSpanUtil;
import com.jalrevex.sun.util.MD5;
import com.jalrevex.sun.widget.HeaderSearchView;
import com.jalrevex.sun.widget.JYToast;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.BaseFragment;
import com.zyt.common.content.TrackAsyncTask;

import org.json.JSONObject;

public class LoginFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener, Response.ResponseListener<JSONObject>{

    public static final String TAG = "LoginFragment";
    public static final String ARGS_CHANGE_FLAG = "args-change-flag";
    private Callback mCallback;
    private HeaderSearchView mHeaderView;
    private EditText mTelView;
    private EditText mPwdView;
    private SaveUserInfoTask mSaveTask;
    private Button mBtnLogin;
    private Button mBtnRegister;
    private TextView mTvForgetPwd;
    /**
     * The login request in flight. It is cancelled when a new attempt starts or the fragment is
     * destroyed.
     */
    private Request mRequest;

    public static final int REQUEST_CHECK_VER = 2;
    /**
     * Set before a login request is sent, so onResponse only treats a reply as a login result when
     * this matches REQUEST_CHECK_VER.
     */
    private int mRequestType;

    public static LoginFragment newInstance(boolean change) {
        LoginFragment f = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGS_CHANGE_FLAG, change);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback. It supplies the stored mobile number and
        // performs all navigation.
        if(!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The activity that contains LoginFragment should implements LoginFragment#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeaderView = (HeaderSearchView) findView(R.id.header);
        mHeaderView.setListener(new HeaderSearchView.SimpleHeadViewListener(){
            @Override
            public void onLeftViewClick(TextView view, boolean searchEnabled) {
                onFragmentBackPressed();
            }
        });

        mTelView = (EditText) findView(R.id.tel_view);
        mPwdView = (EditText) findView(R.id.password_view);

        mBtnLogin = (Button) findView(R.id.login);
        mBtnRegister = (Button) findView(R.id.register);
        mBtnLogin.setOnClickListener(this);
        mBtnRegister.setOnClickListener(this);
        mTelView.setOnKeyListener(this);
        mPwdView.setOnKeyListener(this);

        mTvForgetPwd = (TextView) findView(R.id.tv_forget_pwd);
        mTvForgetPwd.setOnClickListener(this);

        // The phone field is pre-filled with the number the host keeps, so a returning user only
        // types the password.
        mTelView.setText(mCallback.getMobile());
    }

    @Override
    public void onClick(View v) {
        // Clicks that ClickTimeSpanUtil reports as a fast double click within 2000 ms are ignored.
        // This keeps one tap from sending two logins.
        if (!ClickTimeSpanUtil.isFastDoubleClick(2000)) {
            switch (v.getId()) {
                case R.id.login: // 准备登录
                    DailyReporter.getInstance().getUserReport().onVerifyCodeCheckClick();
                    MobclickAgent.onEvent(getActivityContext(), "account_login");
                    String phone = mTelView.getText().toString().trim();
                    String password = mPwdView.getText().toString().trim();

                    // The phone must be non-empty and match the pattern from resources, and the
                    // password must be non-empty. The first failing check shows its own message
                    // and nothing is sent.
                    if (!validatedPhone(phone)) {
                        JYToast.makeText(getActivityContext(), R.string.mobile_check_tips, Toast.LENGTH_SHORT).show();
                    } else if (!validatedCode(password)) {
                        JYToast.makeText(getActivityContext(), R.string.please_input_password, Toast.LENGTH_SHORT).show();
                    } else {

                        // Any earlier attempt is cancelled so only the newest reply is handled.
                        if (mRequest != null) {
                            mRequest.cancel();
                        }

                        mRequestType = REQUEST_CHECK_VER;

                        mRequest = JYVolley.getInstance().miguLoginAction(phone, MD5.compile(password), this);

                        JYVolley.getInstance().getRequestQueue().add(mRequest);
                    }

                    break;
                case R.id.register: // register a new account
                    mCallback.showRegisterFragment(true, false);
                    break;
                case R.id.tv_forget_pwd: // forgot password
                    mCallback.showRegisterFragment(true, true);
                    break;
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter in either field acts as tapping the login button. The key counts as handled only
        // when performClick reports that a click listener ran.
        return keyCode == KeyEvent.KEYCODE_ENTER && mBtnLogin.performClick();

    }
    @Override
    public void onErrorResponse(VolleyError error) {
        // Any network failure shows the same generic login error.
        JYToast.makeText(getActivityContext(), R.string.login_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(JSONObject response) {
        int code = response.optInt("code");
        // Codes 1 and 2 are successes, and 2 also shows the server's message. Codes -1 and 0 show
        // the server's message as the failure text. Any other code, including a missing one read
        // as 0 by optInt, takes one of these branches. For example, a reply with code 5 shows the
        // generic error.
        if (code != 1 && code != 2) {
            if(code == -1 || code == 0){
                String msg = response.optString("msg");
                JYToast.makeText(getActivityContext(), msg, Toast.LENGTH_SHORT).show();
            }else{
                JYToast.makeText(getActivityContext(), R.string.login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (code == 2) {
                String msg = response.optString("msg");
                JYToast.makeText(getActivityContext(), msg, Toast.LENGTH_SHORT).show();
            }
            if (mRequestType == REQUEST_CHECK_VER) {
                JSONObject res = response.optJSONObject("user");
                // A success reply without a "user" object is still shown as a login error.
                if (res == null) {
                    JYToast.makeText(getActivityContext(), R.string.login_error, Toast.LENGTH_SHORT).show();
                } else {
                    User user = new User(res);
                    // An earlier save still running is cancelled so only the latest user is
                    // written.
                    if (mSaveTask != null) {
                        mSaveTask.cancel(true);
                    }

                    mSaveTask = new SaveUserInfoTask();
                    mSaveTask.executeParallel(user);

                    // save session id
                    if (response.has("sid")) {
                        String sessionId = response.optString("sid");
                        getPreferences().edit().putString("sid", sessionId).apply();
                    }
                }
            }
        }
    }

    class SaveUserInfoTask extends TrackAsyncTask<User, Void, User> {

        @Override
        protected User doInBackground(User... params) {
            User user = params[0];
            // The user lives in a single row addressed as users/0. The task inserts it when that
            // row is absent, and otherwise updates it in place.
            Cursor c = getActivity().getContentResolver().query(Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0"), null, null, null, null);
            // The cursor is closed on both branches before the write, since it is only used to
            // test whether the row exists.
            if (c == null || c.getCount() <= 0) {

                if (c != null) {
                    c.close();
                }
                Uri uri = getActivity().getContentResolver().insert(JYContract.Users.CONTENT_URI, user.contentValues());
                if(uri != null) {
                    return user;
                }

            } else {
                c.close();
                int count = getActivity().getContentResolver().update(Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0"), user.contentValues(), null, null);
                // Success needs exactly one updated row. Anything else yields null and the login
                // does not proceed.
                if (count == 1) {
                    return user;
                }

            }
            return null;
        }

        @Override
        protected void onSuccess(User user) {
            // A null result means the write failed. The user stays on this screen with no message.
            if(user != null) {
                hideKeypad();
                mCallback.setUser(user);
                mCallback.showMainActivity();
            }
        }
    }

    private boolean validatedPhone(String phone) {
        String phoneNumberPattern = getString(R.string.phone_number_pattern);
        return !TextUtils.isEmpty(phone) && phone.matches(phoneNumberPattern);
    }

    private boolean validatedCode(String code) {
        return !TextUtils.isEmpty(code);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending request and save task are cancelled here so neither reports back into this
        // fragment after it is destroyed.
        if(mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
        if(mSaveTask != null) {
            mSaveTask.cancel(true);
            mSaveTask = null;
        }
    }

    @Override
    public boolean onFragmentBackPressed() {
        hideKeypad();
        onActivityBackPressed();
        return true;
    }

    public interface Callback{
        void showProfileFragment(boolean animate);
        void showMainActivity();
        void showSchoolFragment(boolean animate, boolean change);
        void setUser(User user);
        void showRegisterFragment(boolean animate, boolean change);
        String getMobile();
    }
}
