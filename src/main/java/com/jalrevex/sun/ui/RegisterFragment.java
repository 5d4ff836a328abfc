/*
 * Drives a phone-number sign-in screen that either logs in or registers, or, when built with the
 * change flag, resets the password. Tapping the code button checks the number, starts a one-second
 * countdown that disables the button, and sends an SMS request through JYVolley. Tapping the
 * register button sends the number, the code and an MD5.compile hash of the password. Both
 * requests report back to onResponse, which uses mRequestType to tell them apart. A successful
 * login hands the returned user to SaveUserInfoTask, which writes it to the content provider and
 * then asks the host activity to open the main screen.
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
import android.widget.CheckedTextView;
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
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.BaseFragment;
import com.zyt.common.content.TrackAsyncTask;

import org.json.JSONObject;

/**
 * The fragment is its own click, key and Volley listener, so every view event and server reply
 * comes back into the methods below and shares the fields of this one instance.
 */
public class RegisterFragment extends BaseFragment implements View.OnClickListener,View.OnKeyListener
        , Response.ResponseListener<JSONObject> {

    public static final String ARGS_CHANGE_FLAG = "args-change-flag";

    public static final String TAG = "RegisterFragment";
    /**
     * COUNT_DOWN_STEP is the delay in milliseconds between ticks, and COUNT_DOWN_TIME is how many
     * seconds the code button stays disabled.
     */
    public static final int COUNT_DOWN_STEP = 1000;
    public static final int COUNT_DOWN_TIME = 60;
    public static final int REQUEST_SEND_SMS = 1;
    public static final int REQUEST_CHECK_VER = 2;

    /**
     * Holds at most one pending request. It is cancelled before it is replaced and again in
     * onDestroy. Volley does not deliver replies for cancelled requests, so onResponse only sees
     * the latest request.
     */
    private Request mRequest;
    private SaveUserInfoTask mSaveTask;
    private int mCountDowns = COUNT_DOWN_TIME;
    /**
     * Set just before each request is queued, so onResponse can tell whether the reply is for
     * sending the SMS or for checking the code.
     */
    private int mRequestType;

    private EditText mEtTelView;
    private EditText mEtVCodeView;
    private CheckedTextView mVTimerView;
    private Button mBtnRegister;
    private HeaderSearchView mHeaderView;
    private Callback mCallback;
    private TextView mTvPwdLabel;
    private EditText mEtPassword;

    /**
     * Each run shows the current count and then decrements it. For example, the first run sees 60,
     * checks and disables the view, shows "(60")" and reposts itself; the next runs show 59 down
     * to 1; after about 60 seconds a run sees 0 and re-enables the button. If the activity context
     * is gone, nothing is reposted and the chain stops.
     */
    private final Runnable mVTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if(getActivityContext() != null) {
                if(mCountDowns == COUNT_DOWN_TIME) {
                    mVTimerView.setChecked(true);
                    mVTimerView.setEnabled(false);
                    mVTimerView.setText(
                            getActivityContext().getResources().getString(R.string.get_auth_code)
                                    + "("+ mCountDowns + "\")");
                    mCountDowns --;
                    mVTimerView.postDelayed(this, COUNT_DOWN_STEP);
                } else if(mCountDowns == 0) {
                    mVTimerView.setChecked(false);
                    mVTimerView.setEnabled(true);
                    mVTimerView.setText(
                            getActivityContext().getResources().getString(R.string.reget_auth_code)
                    );
                    mCountDowns = COUNT_DOWN_TIME;
                } else {
                    mVTimerView.setText(
                            getActivityContext().getResources().getString(R.string.get_auth_code)
                                    + "("+ mCountDowns + "\")");
                    mCountDowns --;
                    mVTimerView.postDelayed(this, COUNT_DOWN_STEP);
                }
            }
        }
    };

    public static RegisterFragment newInstance(boolean change) {
        RegisterFragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGS_CHANGE_FLAG, change);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True means password-change mode. It is read from the arguments set in newInstance each time
     * it is needed, instead of being cached.
     */
    public boolean changeFlag() {
        return getArguments().getBoolean(ARGS_CHANGE_FLAG);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast at attach time, because later code calls mCallback without null checks.
        if(activity instanceof Callback) {
            mCallback = (Callback)activity;
        } else {
            throw new IllegalArgumentException(
                    "The activity that contains RegisterFragment should implements "
                            + "RegisterFragment#Callback.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register, container ,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //********************
        //监听返回事件
        //********************
        mHeaderView = (HeaderSearchView) findView(R.id.header);
        mHeaderView.setListener(new HeaderSearchView.SimpleHeadViewListener() {
            @Override
            public void onLeftViewClick(TextView view, boolean searchEnabled) {
                onFragmentBackPressed();
            }
        });

        //********************
        //自动返地理位置信息
        //********************
        AnalyticsConfig.getLocation();

        mEtTelView = (EditText)findView(R.id.tel_view);
        mEtVCodeView = (EditText)findView(R.id.vcode_view);
        mEtPassword = (EditText) findView(R.id.password_view);
        mEtTelView.setOnKeyListener(this);
        mEtVCodeView.setOnKeyListener(this);
        mEtPassword.setOnKeyListener(this);

        mTvPwdLabel = (TextView)findView(R.id.tv_password_label);

        mVTimerView = (CheckedTextView) findView(R.id.btn_getvcode);
        mBtnRegister = (Button) findView(R.id.register);
        mVTimerView.setOnClickListener(this);
        mBtnRegister.setOnClickListener(this);

        //set user mobile
        mEtTelView.setText(mCallback.getMobile());

        // Change mode reuses the same layout, swapping the header, hint, label and button texts
        // instead of inflating a second layout.
        if(changeFlag()) {
            mHeaderView.setLeftText(getResources().getString(R.string.retrieval_password));
            mEtTelView.setText("");
            mEtPassword.setHint(getResources().getString(R.string.login_new_password_hint));
            mTvPwdLabel.setText(getResources().getString(R.string.register_new_pwassword));
            mBtnRegister.setText(getResources().getString(R.string.sure_change));
        }
    }

    @Override
    public void onClick(View v) {
        if(v == mVTimerView) {
            // Clicks within 1500 ms of the previous one are dropped, so one tap cannot send two
            // SMS requests.
            if(ClickTimeSpanUtil.isFastDoubleClick(1500)) return ;

            DailyReporter.getInstance().getUserReport().onVerifyCodeGetClick();

            MobclickAgent.onEvent(getActivityContext(),"account_captcha");
            String phone = mEtTelView.getText().toString().trim();
            if(!validatedPhone(phone)) {
                JYToast.makeText(getActivityContext(), R.string.mobile_check_tips,Toast.LENGTH_SHORT).show();
            }else if(changeFlag() && phone.equals(mCallback.getMobile())) {
                JYToast.makeText(getActivityContext(), R.string.mobile_change_check_tips,Toast.LENGTH_SHORT).show();
            }
            else {
                // Any pending tick is removed before the counter is reset. Otherwise a second
                // click would leave two chains decrementing the same counter, each once a second.
                mVTimerView.removeCallbacks(mVTimerRunnable);
                mCountDowns = COUNT_DOWN_TIME;
                mVTimerRunnable.run();

                if(mRequest != null) {
                    mRequest.cancel();
                }
                mRequestType = REQUEST_SEND_SMS;
                // The same SMS call serves both modes. Only this type string differs between them.
                String type = changeFlag() ? "pas" : "regist";
                mRequest = JYVolley.getInstance().sendVerificationCode(phone, type, this);
                JYVolley.getInstance().getRequestQueue().add(mRequest);
            }

        } else if(v == mBtnRegister) {
            if(ClickTimeSpanUtil.isFastDoubleClick(1500)) return ;

            DailyReporter.getInstance().getUserReport().onVerifyCodeCheckClick();
            MobclickAgent.onEvent(getActivityContext(),"account_login");

            // These inputs are trimmed, as the phone is on the SMS path.
            String phone = mEtTelView.getText().toString().trim();
            String vcode = mEtVCodeView.getText().toString().trim();
            String password = mEtPassword.getText().toString().trim();

            // Inputs are checked in order: phone, code, password. The first one that fails shows
            // its toast, and no request is sent.
            if(!validatedPhone(phone)) {
                JYToast.makeText(getActivityContext(), R.string.mobile_check_tips,Toast.LENGTH_SHORT).show();
            }else if(!validatedCode(vcode)) {
                JYToast.makeText(getActivityContext(), R.string.please_input_auth_code,Toast.LENGTH_SHORT).show();
            }else if(!validatedCode(password)) {
                JYToast.makeText(getActivityContext(), R.string.please_input_password,Toast.LENGTH_SHORT).show();
            }else {
                if(mRequest != null) {
                    mRequest.cancel();
                }
                if(!changeFlag()) {
                    //************************************
                    //********登录，如果第一次进行注册*********
                    //************************************
                    mRequestType = REQUEST_CHECK_VER;
                    // Only the MD5.compile hash of the trimmed password goes into the request.
                    // Both modes set REQUEST_CHECK_VER, so onResponse handles their replies the
                    // same way.
                    mRequest = JYVolley.getInstance().checkAndRegistAction(phone, vcode,
                            MD5.compile(password), this);
                    JYVolley.getInstance().getRequestQueue().add(mRequest);
                } else {
                    //************************************
                    //*************咪咕修改密码*********
                    //************************************
                    mRequestType = REQUEST_CHECK_VER;
                    mRequest = JYVolley.getInstance().checkMiguModifyPasAction(phone, vcode,
                            MD5.compile(password), this);
                    JYVolley.getInstance().getRequestQueue().add(mRequest);
                }
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter in any of the three fields acts as a tap on the register button, including its
        // validation and double-click guard.
        if(keyCode == KeyEvent.KEYCODE_ENTER)
             return mBtnRegister.performClick();
        else
            return false;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Every network failure shows the same toast, whether the failed request was the SMS send
        // or the code check.
        JYToast.makeText(getActivityContext(), R.string.send_auth_code_error,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(JSONObject response) {
        int code = response.optInt("code");

        // Codes 1 and 2 both count as success, and 2 also shows the server's msg first. Code -1
        // shows only the server's msg, and any other code, including a missing one (optInt gives
        // 0), shows the generic error.
        if(code == 1 || code == 2) {
            if(code == 2) {
                String msg = response.optString("msg");
                JYToast.makeText(getActivityContext(), msg,Toast.LENGTH_SHORT).show();
            }
            if (mRequestType == REQUEST_SEND_SMS) {
                JYToast.makeText(getActivityContext(), R.string.codev_send_pls_check,Toast.LENGTH_SHORT).show();
            } else if (mRequestType == REQUEST_CHECK_VER) {
                // 登陆或注册成功
                JSONObject userObj = response.optJSONObject("user");
                // A success reply without a "user" object is treated as a failed login, and
                // nothing is saved.
                if (userObj == null) {
                    JYToast.makeText(getActivityContext(), R.string.login_error,Toast.LENGTH_SHORT).show();
                } else {
                    User user = new User(userObj);
                    // Any earlier save still running is cancelled, so two rapid successes do not
                    // both save the user and open the main screen.
                    if(mSaveTask != null) {
                        mSaveTask.cancel(true);
                    }
                    mSaveTask = new SaveUserInfoTask();
                    mSaveTask.executeParallel(user);
                    // The session id is stored in preferences only when the reply carries one. Any
                    // earlier value is left untouched otherwise.
                    if(response.has("sid")) {
                        String sid = response.optString("sid");
                        getPreferences().edit().putString("sid", sid).apply();
                    }
                }
            }
        } else if(code == -1){
            String msg = response.optString("msg");
            JYToast.makeText(getActivityContext(), msg,Toast.LENGTH_SHORT).show();
        }else {
            JYToast.makeText(getActivityContext(), R.string.send_auth_code_error,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The phone pattern comes from resources, and an empty string is rejected before matching.
     */
    private boolean validatedPhone(String phone) {
        String phoneNumberPattern = getString(R.string.phone_number_pattern);
        return !TextUtils.isEmpty(phone) && phone.matches(phoneNumberPattern);
    }

    private boolean validatedCode(String vcode) {
        return !TextUtils.isEmpty(vcode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps a late reply or a finished save from touching a fragment that has
        // been destroyed.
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
    public void onDetach() {
        super.onDetach();
        // Stops the countdown chain, because it would otherwise keep reposting on the view after
        // the fragment leaves its activity.
        mVTimerView.removeCallbacks(mVTimerRunnable);
    }

    //************************************
    //*********注册完回跳到主界面*********
    //************************************
    class SaveUserInfoTask extends TrackAsyncTask<User,Void,User> {
        /**
         * The user row lives at the fixed path "0" under Users.CONTENT_URI. An existing row is
         * updated in place; otherwise a new row is inserted. The result is non-null only when
         * exactly one row was updated or the insert returned a URI.
         */
        @Override
        protected User doInBackground(User... params) {
            User user = params[0];

            Cursor cursor = getActivity().getContentResolver().query(
                    Uri.withAppendedPath(JYContract.Users.CONTENT_URI,"0"),null,null,null,null);
            // The cursor is closed on both branches before any write, whether or not a row was
            // found.
            if(cursor != null && cursor.getCount() > 0) {
                cursor.close();
                int result = getActivity().getContentResolver().update(
                        Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0"),
                        user.contentValues(),null,null);
                if(result == 1) {
                    return user;
                }
            } else {
                if(cursor != null) {
                    cursor.close();
                }
                Uri uri = getActivity().getContentResolver().insert(
                        JYContract.Users.CONTENT_URI, user.contentValues());
                if(uri != null) {
                    return user;
                }
            }
            return null;
        }

        /**
         * A null result, meaning the write failed, leaves the user on this screen with no message.
         */
        @Override
        protected void onSuccess(User user) {
            // 结果成功
            if(user != null) {
                hideKeypad();
                mCallback.setUser(user);
                 mCallback.showMainActivity();
            }
        }
    }

    @Override
    public boolean onFragmentBackPressed() {
        hideKeypad();
        onActivityBackPressed();
        return true;
    }

    /**
     * Of these methods, this fragment calls only getMobile, setUser and showMainActivity.
     */
    public static interface Callback {
        void showSchoolFragment(boolean animate, boolean change);
        void showProfileFragment(boolean animate);
        void showMainActivity();
        void setUser(User user);
        String getID();
        String getMobile();
    }
}
