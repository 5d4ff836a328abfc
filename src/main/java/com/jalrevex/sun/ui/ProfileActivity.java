/*
 * Hosts the sign-in, registration and profile-editing screens in one content area and keeps an
 * editable copy of the user's profile fields. Most setters change one field and call syncUserInfo,
 * which builds a User snapshot from those fields and sends it to the server, cancelling any
 * request still pending. When the server answers with code 1, UserInfoTask writes that snapshot
 * into the local users content provider off the main thread; on success setUser reloads every
 * field from it and the ProfileFragment redraws. The located fields hold a picked but uncommitted
 * location, which the getters prefer and which setSchool(String, String) moves into the saved
 * fields. Each show method finds its fragment by tag and either adds or replaces it, or pops the
 * back stack and resumes the one already there.
 */
package com.jalrevex.sun.ui;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.sun.R;
import com.jalrevex.sun.content.JYContract;
import com.jalrevex.sun.module.User;
import com.jalrevex.sun.request.JYVolley;
import com.jalrevex.sun.widget.JYToast;
import com.zyt.common.BaseActivity;
import com.zyt.common.BaseFragment;
import com.zyt.common.content.TrackAsyncTask;
import com.zyt.common.util.Strings;

import org.json.JSONObject;

public class ProfileActivity extends BaseActivity implements LoginFragment.Callback,
        RegisterFragment.Callback,
        ProfileFragment.Callback, LocationFragment.Callback, SchoolFragment.Callback,
        GradeFragment.Callback, AvatarFragment.Callback, TextBookFragment.Callback,
        Response.ResponseListener<JSONObject> {
    public static final String TAG = "ProfileActivity";

    public static final String ARGS_USER_INFO = "args-user-info";

    /**
     * The user as last loaded; syncUserInfo reads country, name, mobile and email from it, so it
     * must be set before any setter that syncs is called.
     */
    private User mUser;

    /**
     * Working copies of the profile fields; setters change these and syncUserInfo reads them,
     * while mUser is only replaced after a write succeeds.
     */
    private String mAvatar;
    private String mCode;
    private String mProvince;
    private String mCity;
    private String mDistrict;
    private String mGrade;
    private String mSchool;
    private String mBirthday;

    private String mGender;
    private String mNickName;

    /**
     * A location the user picked but has not committed; null or empty means the getLocated methods
     * fall back to the saved province, city, district and code.
     */
    private String mLocatedCode;
    private String mLocatedProvince;
    private String mLocatedCity;
    private String mLocatedDistrict;

    /**
     * Writes the last snapshot sent to the server into the local provider and, once it is saved,
     * makes that snapshot the activity's user.
     */
    class UserInfoTask extends TrackAsyncTask<Void, Void, User> {

        // This task's own copy, taken on the main thread when the task is made, so an edit sent
        // meanwhile cannot change what it writes.
        private final User mSyncUser = ProfileActivity.this.mSyncUser;

        @Override
        protected User doInBackground(Void... params) {
            // Stays null when there is no snapshot or no row changed, which onSuccess reports as
            // an update failure.
            User user = null;
            if (mSyncUser != null) {
                ContentResolver resolver = getContentResolver();
                String where = null;
                String[] whereArgs = null;
                // The update targets the users URI with "0" appended and passes no selection, so
                // the URI alone picks the row.
                Uri uri = Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0");
                int result = resolver.update(uri, mSyncUser.contentValues(), where, whereArgs);
                if (result > 0) {
                    user = mSyncUser;
                }
            }
            return user;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clears the reference only if it still points at this task, so cancelling an older
            // task does not drop a newer one that onResponse has already stored.
            if (mTask == this) mTask = null;
        }

        @Override
        protected void onSuccess(User user) {
            if (user != null) {
                // setUser also clears the pending located fields, so a location choice not yet
                // committed through setSchool is dropped here.
                setUser(user);
                // The fragment is looked up by tag because it may not be attached; if it is
                // absent, only the activity's fields change.
                ProfileFragment fragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag("ProfileFragment");
                if (fragment != null) {
                    fragment.reloadContent();
                }

            } else {
                JYToast.makeText(getActivityContext(), R.string.update_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The snapshot last built by syncUserInfo; each new UserInfoTask copies it when the task is
     * made.
     */
    private User mSyncUser;

    /**
     * The newest write task, replaced by onResponse and cleared by the task's onCancelled.
     */
    private UserInfoTask mTask;

    /**
     * The update request in flight, cancelled by the next syncUserInfo so only the latest edit is
     * sent.
     */
    private Request mRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        // With no user in the intent the login screen is shown; otherwise the fields are filled
        // from the user and the profile screen opens.
        mUser = getIntent().getParcelableExtra(ARGS_USER_INFO);
        if (mUser == null) {
            showLoginFragment(false, false);
        } else {
            setUser(mUser);
            showProfileFragment(false);
        }
    }

    @Override
    public void showRegisterFragment(boolean animate, boolean change) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag("RegisterFragment");
        if (fragment == null) {
            fragment = RegisterFragment.newInstance(change);
            FragmentTransaction transaction = manager.beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
            }
            // With change true the fragment is added over the current one with a back stack entry,
            // so back returns to it; with false it replaces the content with no way back.
            if (change) {
                transaction.add(R.id.content, fragment, "RegisterFragment").addToBackStack(TAG);
            } else {
                transaction.replace(R.id.content, fragment, "RegisterFragment");

            }
            transaction.commit();
        } else {
            ((BaseFragment) fragment).onFragmentResume();
        }
    }

    @Override
    public void showLoginFragment(boolean animate, boolean change) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag("LoginFragment");
        if (fragment == null) {
            fragment = LoginFragment.newInstance(change);
            FragmentTransaction transaction = manager.beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
            }
            if (change) {
                transaction.add(R.id.content, fragment, "LoginFragment").addToBackStack(TAG);
            } else {
                transaction.replace(R.id.content, fragment, "LoginFragment");
            }
            transaction.commit();
        } else {
            ((BaseFragment) fragment).onFragmentResume();
        }
    }

    @Override
    public void showAvatarFragment(boolean animate, boolean change) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag("AvatarFragment");
        if (fragment == null) {
            fragment = AvatarFragment.newInstance();
            FragmentTransaction transaction = manager.beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
            }
            if (change) {
                // Unlike the other screens this entry is named after the fragment, not TAG.
                transaction.add(R.id.content, fragment, "AvatarFragment").addToBackStack("AvatarFragment");
            } else {
                transaction.replace(R.id.content, fragment, "AvatarFragment");
            }
            transaction.commit();
        } else {
            // When the avatar screen already exists, the top back stack entry is popped and the
            // fragment is told it is showing again.
            manager.popBackStack();
            ((BaseFragment) fragment).onFragmentResume();
        }
    }

    @Override
    public void showProfileFragment(boolean animate) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag("ProfileFragment");
        if (fragment == null) {
            fragment = ProfileFragment.newInstance();
            FragmentTransaction transaction = manager.beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
            }
            // The profile screen always replaces the content with no back stack entry, so it
            // becomes the base screen.
            transaction.replace(R.id.content, fragment, "ProfileFragment").commit();
        } else {
            manager.popBackStack();
            ((BaseFragment) fragment).onFragmentResume();
        }
    }


    @Override
    public void showMainActivity() {
        // RESULT_OK tells the caller the flow finished before this activity closes.
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public SchoolFragment getSchoolFragment() {
        return (SchoolFragment) getSupportFragmentManager().findFragmentByTag("SchoolFragment");
    }

    @Override
    public void showSchoolFragment(boolean animate, boolean change) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag("SchoolFragment");
        if (fragment == null) {
            fragment = SchoolFragment.newInstance(change);
            FragmentTransaction transaction = manager.beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
            }
            if (change) {
                transaction.add(R.id.content, fragment, "SchoolFragment").addToBackStack(TAG);
            } else {
                transaction.replace(R.id.content, fragment, "SchoolFragment");
            }
            transaction.commit();
        } else {
            manager.popBackStack();
            ((BaseFragment) fragment).onFragmentResume();
        }
    }

    @Override
    public void showLocationFragment(boolean animate) {
        FragmentManager manager = getSupportFragmentManager();
        // The tag here is "LocationManager", and the same string must be used when adding so the
        // lookup finds it again.
        Fragment fragment = manager.findFragmentByTag("LocationManager");
        if (fragment == null) {
            fragment = LocationFragment.newInstance();
            FragmentTransaction transaction = manager.beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_right, R.anim.slide_out_right);
            }
            // Always added with a back stack entry, so back returns to the screen that opened it.
            transaction.add(R.id.content, fragment, "LocationManager").addToBackStack(TAG)
                    .commit();
        } else {
            manager.popBackStack();
            ((BaseFragment) fragment).onFragmentResume();
        }
    }

    @Override
    public void showGradeFragment(boolean animate, boolean change) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag("GradeFragment");
        if (fragment == null) {
            fragment = GradeFragment.newInstance(change);
            FragmentTransaction transaction = manager.beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_right, R.anim.slide_out_right);
            }
            transaction.add(R.id.content, fragment, "GradeFragment").addToBackStack(TAG)
                    .commit();
        } else {
            manager.popBackStack();
            ((BaseFragment) fragment).onFragmentResume();
        }
    }

    @Override
    public void showTextBookFragment(boolean animate, boolean change) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag("TextBookFragment");
        if (fragment == null) {
            fragment = TextBookFragment.newInstance();
            FragmentTransaction transaction = manager.beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_right, R.anim.slide_out_right);
            }
            transaction.add(R.id.content, fragment, "TextBookFragment").addToBackStack(TAG)
                    .commit();
        } else {
            manager.popBackStack();
            ((BaseFragment) fragment).onFragmentResume();
        }
    }

    @Override
    public void setUser(User user) {
        mUser = user;
        // Each field becomes null when user is null, so callers see no profile.
        mAvatar = (user != null) ? user.mAvatar : null;
        mCode = (user != null) ? user.mCode : null;
        mProvince = (user != null) ? user.mProvince : null;
        mCity = (user != null) ? user.mCity : null;
        mDistrict = (user != null) ? user.mDistrict : null;
        mSchool = (user != null) ? user.mSchool : null;
        mGrade = (user != null) ? user.mGrade : null;
        mGender = (user != null) ? user.mGender : null;
        mNickName = (user != null) ? user.mNickName : null;
        mBirthday = (user != null) ? user.mBirthday : null;

        // Any pending location is discarded whenever a new user is set.
        mLocatedCode = null;
        mLocatedProvince = null;
        mLocatedCity = null;
        mLocatedDistrict = null;
    }

    @Override
    public String getID() {
        return "";
    }

    @Override
    public String getAvatar() {
        return mAvatar;
    }

    @Override
    public String getMobile() {
        // Returns an empty string rather than null when no user is loaded.
        return (mUser != null) ? mUser.mMobile : "";
    }

    @Override
    public String getNickName() {
        return mNickName;
    }

    @Override
    public String getGender() {
        return mGender;
    }

    @Override
    public String getGrade() {
        return mGrade;
    }

    @Override
    public String getBirthday() {
        return mBirthday;
    }

    @Override
    public String getSchool() {
        return mSchool;
    }

    @Override
    public void setSchool(String schoolName) {
        mSchool = schoolName;
        syncUserInfo();
    }

    @Override
    public String getLocatedProvince() {
        // A pending value wins only when non-empty; for example with mLocatedProvince empty and
        // mProvince set, the saved province is returned.
        return Strings.isEmpty(mLocatedProvince) ? mProvince : mLocatedProvince;
    }

    @Override
    public String getLocatedCity() {
        return Strings.isEmpty(mLocatedCity) ? mCity : mLocatedCity;
    }

    @Override
    public String getLocatedDistrict() {
        return Strings.isEmpty(mLocatedDistrict) ? mDistrict : mLocatedDistrict;
    }

    @Override
    public String getLocatedCode() {
        return Strings.isEmpty(mLocatedCode) ? mCode : mLocatedCode;
    }

    @Override
    public void setNickName(String nickName) {
        mNickName = nickName;
        syncUserInfo();
    }

    @Override
    public void setAvatar(String path) {
        mAvatar = path;
        syncUserInfo();
    }

    @Override
    public void setBirthday(String birthday) {
        mBirthday = birthday;
        syncUserInfo();
    }

    @Override
    public void setGender(String gender) {
        mGender = gender;
        syncUserInfo();
    }


    @Override
    public void setGrade(String grade) {
        mGrade = grade;
        syncUserInfo();
    }

    @Override
    public String getCategory() {
        String category;
        // The grade's prefix picks the school level: a grade that starts with the senior string
        // maps to senior high school, one that starts with the junior string maps to junior high
        // school, and anything else falls to primary school.
        if (Strings.hasPrefix(mGrade, getString(R.string.senior))) {
            category = getString(R.string.senior_high_school);

        } else if (Strings.hasPrefix(mGrade, getString(R.string.junior))) {
            category = getString(R.string.junior_high_school);
        } else {
            category = getString(R.string.primary_school);
        }
        return category;
    }

    /**
     * Only stores the choice; nothing is sent until setSchool(String, String) commits it.
     */
    @Override
    public void setLocated(String province, String city, String district, String code) {
        mLocatedProvince = province;
        mLocatedCity = city;
        mLocatedDistrict = district;
        mLocatedCode = code;
    }

    /**
     * Commits a pending location along with the school: each non-empty located value replaces the
     * saved one, and the located province, city and district are cleared. For example, with
     * mLocatedCity "A" and mCity "B", mCity becomes "A" and mLocatedCity null.
     */
    @Override
    public void setSchool(String school, String category) {
        mSchool = school;
        if (!Strings.isEmpty(mLocatedDistrict)) {
            mDistrict = mLocatedDistrict;
            mLocatedDistrict = null;
        }

        if (!Strings.isEmpty(mLocatedCity)) {
            mCity = mLocatedCity;
            mLocatedCity = null;
        }

        if (!Strings.isEmpty(mLocatedProvince)) {
            mProvince = mLocatedProvince;
            mLocatedProvince = null;
        }

        // The located code is copied but not cleared, so getLocatedCode keeps returning it, which
        // now equals mCode.
        if (!Strings.isEmpty(mLocatedCode)) {
            mCode = mLocatedCode;
        }
        syncUserInfo();
    }


    /**
     * Builds a fresh snapshot from the working fields each time, so the request always carries
     * every field, not just the one that changed.
     */
    void syncUserInfo() {
        if (mRequest != null) {
            // Cancelling the earlier request keeps an older snapshot's response from arriving
            // after this one and starting a write with stale data.
            mRequest.cancel();
        }

        mSyncUser = new User(mAvatar, mUser.mCountry, mProvince, mCity, mDistrict,
                mSchool, mGrade, mUser.mName, mNickName, mGender, mUser.mMobile, mUser.mEmail,
                mBirthday, mCode);
        mRequest = JYVolley.getInstance().updateUserInfo(mSyncUser, this);
        JYVolley.getInstance().getRequestQueue().add(mRequest);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Clears the pending request so the next sync has nothing to cancel.
        mRequest = null;
        JYToast.makeText(getActivityContext(), R.string.update_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(JSONObject response) {
        // Code 1 means the server accepted the update and it is then saved locally; code -1 shows
        // the server's own message; any other code, including a missing one that optInt reads as
        // 0, shows the generic failure text.
        int code = response.optInt("code");
        if (code == 1) {
            if (mTask != null) {
                // Cancels any earlier write task before starting one for the newest snapshot.
                mTask.cancel(true);
            }
            mTask = new UserInfoTask();
            mTask.executeParallel();
            mRequest = null;
        } else if (code == -1) {
            String msg = response.optString("msg");
            JYToast.makeText(getActivityContext(), msg, Toast.LENGTH_SHORT).show();
        } else {
            JYToast.makeText(getActivityContext(), R.string.update_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment now in the content area gets the first chance to handle back; it is cast to
        // BaseFragment, so every fragment placed there must extend it.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        boolean back = ((BaseFragment) fragment).onFragmentBackPressed();
        if (!back) {
            // If the fragment does not handle back, the default runs, popping the back stack or
            // closing the activity, with a slide-out animation.
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    public boolean onActivityBackPressed() {
        // Lets a fragment skip its own handling and run the activity's default back action; it
        // always reports the press as handled.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        return true;
    }

}
