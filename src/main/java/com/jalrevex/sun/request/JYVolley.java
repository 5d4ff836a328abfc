/*
 * Builds a Volley request for each server endpoint, from a lazily created singleton that owns one
 * RequestQueue and the base server URL. Most methods append a path to mServer, then build one of
 * three kinds of request. A JsonObjectRequest is a GET when its body is null and a POST when it is
 * a JSONObject; a StringRequest is used for HTML; an anonymous JYRequest is given a getParams
 * override for form-encoded POSTs. Methods only build and configure a request (cache flag,
 * in-memory flag, retry policy) and return it. None enqueues it, so callers must add the result to
 * getRequestQueue() for it to run. Every JsonObjectRequest and StringRequest here takes the same
 * listener as both success and error listener.
 */
package com.jalrevex.sun.request;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalrevex.sun.JalrevexApplication;
import com.jalrevex.sun.R;
import com.jalrevex.sun.module.User;
import com.jalrevex.sun.util.SharedConstants;
import com.jalrevex.sun.util.Utils;
import com.zyt.common.util.Maps;
import com.zyt.common.util.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求管理类
 */
public class JYVolley {

    public static final boolean DEBUG_ENABLED = false;

    /**
     * Created once with the application context and shared by every caller that runs the requests
     * built here.
     */
    private final RequestQueue mRequestQueue;

    /**
     * Endpoint paths are concatenated onto this value with no separator added.
     */
    private final String mServer;

    /**
     * Sent as the id query parameter of the OCR token request.
     */
    public static final String APP_ID = "YOUR_APP_ID";

    /**
     * Starts with "&", so it can only follow an existing query string; it is used as the last
     * parameter of the search URL.
     */
    public static final String API_VERSION = "&v=2";

    /**
     * Holder idiom: the JVM initialises JYVolleyHolder, and so builds the instance, on the first
     * call only, and class initialisation is thread-safe.
     */
    public static JYVolley getInstance() {
        return JYVolleyHolder.INSTANCE;
    }

    private static class JYVolleyHolder {
        private static final JYVolley INSTANCE = new JYVolley();
    }

    private JYVolley() {
        // Needs the application instance to exist already, so the first getInstance() call must
        // come after the application object is set up.
        Context context = JalrevexApplication.getInstance();
        mRequestQueue = Volley.newRequestQueue(context);
        mServer = SharedConstants.server("https://api.example/");
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * 请求检测版本是否更新
     *
     * @param listener
     * @return
     */
    public Request checkUpdateRequest(Response.ResponseListener listener){
        String url = mServer + "client/forceupdate";
        // A null body makes JsonObjectRequest use GET; JYRetryPolicy(0) allows a single attempt
        // with no retry.
        return new JsonObjectRequest(url, null, listener, listener)
                .setShouldCache(false)
                .setRetryPolicy(new JYRetryPolicy(0));
    }

    /**
     * 请求WebView页面
     *
     * @param url
     * @param listener
     * @return
     */
    public Request newHtmlRequest(String url, Response.ResponseListener listener) {
        // Plain GET returning the body as a String, with the TimeoutUtil-based timeout and one
        // retry.
        return new StringRequest(url, listener, listener)
                .setShouldCache(false)
                .setRetryPolicy(new JYRetryPolicy());
    }
    /**
     * 请求身份证识别token
     *
     * @param sn
     * @param listener
     * @return
     * @throws JSONException
     */
    public Request newTokenRquest(String sn, Response.ResponseListener listener) throws JSONException {
        String url = mServer + "security/ocrtoken?id=" + APP_ID + "&sn=" + sn;

        // No setShouldCache(false) here, so Volley's default caching applies to this GET.
        return new JsonObjectRequest(url, null, listener, listener);
    }

    /**
     * 请求精友token(JYToken)
     *
     * @param sn
     * @param listener
     * @return
     * @throws JSONException
     */
    public Request newJYTokenRequest(String sn, Response.ResponseListener listener) throws JSONException {
        String url = mServer + "security/jytoken";
        // A non-null body turns this into a POST, with the body {"sn": sn}.
        JSONObject json = new JSONObject().put("sn", sn);

        return new JsonObjectRequest(url, json, listener, listener);
    }

    /**
     * 上报数据
     *
     * @param json
     * @param listener
     * @return
     */
    public Request newJYReportRequest(JSONObject json, Response.ResponseListener listener) {
        String url = mServer + "app/report";

        return new JsonObjectRequest(url, json, listener, listener)
                .setShouldCache(false)
                .setInMemory(true);
    }

    /**
     * 请求检测是否有新的开屏页
     *
     * @param sn
     * @param listener
     * @return
     */
    public Request checkNewSplashRequest(String sn, Response.ResponseListener listener) {
        String url = mServer + "app/splash/" + sn;

        return new JsonObjectRequest(url, null, listener, listener)
                .setShouldCache(false)
                .setRetryPolicy(new JYRetryPolicy());
    }

    /**
     * 请求抽奖活动
     *
     * @param sn
     * @param listener
     * @return
     */
    public Request lotteryRequest(String sn, Response.ResponseListener listener) {
        // The whole argument becomes the query string after "?", so it must already be formatted
        // as key=value pairs.
        String url = mServer + "activity/lottery?" + sn;

        return new JsonObjectRequest(url, null, listener, listener);
    }

    /**
     * 请求活动资料
     *
     * @param sn
     * @param listener
     * @return
     */
    public Request profileRequest(String sn, Response.ResponseListener listener) {
        // Same shape as lotteryRequest: the argument is used verbatim as the query string.
        String url = mServer + "activity/profile?" + sn;

        return new JsonObjectRequest(url, null, listener, listener);
    }


    /**
     * 请求是否显示引导页
     *
     * @param listener
     * @return
     */
    public Request checkShowGuiderRequest(Response.ResponseListener listener) {
        String url = mServer + "api/showguide";

        return new JsonObjectRequest(url, null, listener, listener);
    }

    /**
     * 请求搜索作文列表
     *
     * @param keyword  关键字
     * @param grade    年级(null 代表全部)
     * @param subject  科目(null 代表全部)
     * @param words    字数区间(0, 100)
     * @param pageNo   当前页(0开始)
     * @param pageSize 页码大小(一页有几条)
     * @param listener
     * @return
     */
    public Request searchCompositionRequest(String keyword, String grade, String subject,
            String words, int pageNo, int pageSize, Response.ResponseListener listener) {
        //注意：关键字必须转义（URLEncoder.encode()）
        try {
            // URLEncoder throws NullPointerException on a null keyword, so callers must pass a
            // non-null value. UTF-8 is always supported, so in practice the catch never runs.
            keyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        //服务器页码是从1开始
        //客户端统一默认0开始
        String gd = "";
        // gd collects both optional filters: subject first as &gr=, then grade as &gd=.
        String wcl = "";
        String wch = "";
        if (!TextUtils.isEmpty(subject)) {
            gd = "&gr=" + subject;
        }
        if (!TextUtils.isEmpty(grade)) {
            gd += "&gd=" + grade;
        }
        if (!TextUtils.isEmpty(words)) {
            // "0,100" yields &wcl=0&wch=100. A value with any other number of comma-separated
            // parts, such as "100" or "0,100,200", adds no word-count filter.
            String wc[] = words.split(",");
            if (wc.length == 2) {
                wcl = "&wcl=" + wc[0];
                wch = "&wch=" + wc[1];
            }

        }
        // Client pages start at 0 and server pages at 1, so pageNo 0 sends pi=1 and 2 sends pi=3;
        // a negative pageNo sends 1, and a pageSize of 0 or less becomes 10.
        String url = mServer + "api/search/filter?"
                + "q=" + keyword
                + "&pi=" + ((pageNo >= 0) ? pageNo + 1 : 1)
                + "&ps=" + ((pageSize <= 0) ? 10 : pageSize)
                + "&sid=99"
                + "&dt=1"
                + gd
                + wcl
                + wch
                + "&clear=true"
                +API_VERSION;

        return new JsonObjectRequest(url, null, listener, listener)
                .setShouldCache(false)
                .setInMemory(true)
                .setRetryPolicy(new DefaultRetryPolicy());
    }

    /**
     * 发送手机验证码
     *
     * @param telNumber 手机号码
     * @param type      短信类型
     */

    public Request sendVerificationCode(final String telNumber, final String type,
            Response.ResponseListener listener) {
        String url = mServer + "account/sms/send";

        // Volley calls getParams when it builds the body and form-encodes the map as the POST
        // body; the captured final arguments are read at that moment.
        Request<JSONObject> request = new JYRequest(Request.Method.POST, url, listener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> maps = new Maps.Builder<>(Maps.<String, String>newHashMap())
                        .put("op", String.valueOf(true))
                        .put("number", telNumber)
                        .put("type", type)
                        .put("change", String.valueOf(false))
                        .put("key", "android")
                        .build();
                // Utils.sign is handed the map holding only the five entries above; "sign" is
                // added afterwards, so it is not among the values passed in.
                String sign = Utils.sign(maps);
                maps.put("sign", sign);
                return maps;
            }
        };
        request.setShouldCache(false).setInMemory(true);
        return request;
    }

    /**
     * 校验验证码并注册
     *
     * @param telNumber 手机号码
     * @param vCode     验证码
     * @param pwd       密码
     */
    public Request checkAndRegistAction(final String telNumber, final String vCode,
            final String pwd, Response.ResponseListener listener) {
        String url = mServer + "account/sms/checkAndRegist";

        Request<JSONObject> request = new JYRequest(Request.Method.POST, url, listener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posts number, code and pwd as form fields, with no sign field, unlike
                // sendVerificationCode.
                return new Maps.Builder<>(new HashMap<String, String>())
                        .put("number", telNumber)
                        .put("code", vCode)
                        .put("pwd", pwd).build();
            }
        };
        request.setShouldCache(false).setInMemory(true);
        return request;
    }

    /**
     * 咪咕 修改密码
     *
     * @param telNumber
     * @param vCode
     * @param pwd
     * @param listener
     * @return
     */
    public Request checkMiguModifyPasAction(final String telNumber, final String vCode,
            final String pwd, Response.ResponseListener listener) {
        String url = mServer + "account/sms/miguModifyPas";

        Request<JSONObject> request = new JYRequest(Request.Method.POST, url, listener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return new Maps.Builder<>(new HashMap<String, String>())
                        .put("number", telNumber)
                        .put("code", vCode)
                        .put("newPwd", pwd).build();
            }
        };
        request.setShouldCache(false).setInMemory(true);
        return request;
    }

    /**
     * 咪咕登录
     *
     * @param telNumber
     * @param pwd
     * @param listener
     * @return
     */
    public Request miguLoginAction(final String telNumber,
            final String pwd, Response.ResponseListener listener) {

        String url = mServer + "ajax/user/miguLogin";

        Request<JSONObject> request = new JYRequest(Request.Method.POST, url, listener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Form POST of only the number and password.
                return new Maps.Builder<>(new HashMap<String, String>())
                        .put("number", telNumber)
                        .put("pwd", pwd).build();
            }
        };
        request.setShouldCache(false).setInMemory(true);
        return request;
    }

    /**
     * 提交用户登录信息
     *
     * @param telNumber
     * @param vCode
     * @param listener
     * @return
     */
    public Request checkVerificationCode(final String telNumber, final String vCode,
            final double latitude, final double longitude, final String oldMobile, Response.ResponseListener listener) {
        String url = mServer + "account/sms/check";

        Request<JSONObject> request = new JYRequest(Request.Method.POST, url, listener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The doubles are sent in String.valueOf form, so 39.9 is sent as "39.9".
                return new Maps.Builder<>(new HashMap<String, String>())
                        .put("number", telNumber)
                        .put("code", vCode)
                        .put("latitude", String.valueOf(latitude))
                        .put("longitude", String.valueOf(longitude))
                        .put("old", oldMobile)
                        .build();
            }
        };
        request.setShouldCache(false).setInMemory(true);
        return request;
    }

    /**
     * 获取省份信息
     *
     * @return 省份列表的Result
     */
    public Request getProvincesInfo(Response.ResponseListener listener) {
        String url = mServer + "loc/pro";

        // The two-argument JYRequest constructor makes this a GET, and the reply is parsed by
        // JYRequest into a JSONObject.
        return new JYRequest(url, listener)
                .setShouldCache(false)
                .setInMemory(true);
    }

    /**
     * 获取城市信息
     *
     * @param province
     * @return 城市列表的Result
     */
    public Request getCitiesInfo(final String province, Response.ResponseListener listener) {
        // The province is appended as a raw path segment without encoding.
        String url = mServer + "loc/city/" + province;

        return new JYRequest(url, listener)
                .setShouldCache(false)
                .setInMemory(true);
    }

    /**
     * 获取区域信息
     *
     * @param cityCode
     * @return 区县列表的Result
     */
    public Request getDistrictsInfo(final String cityCode, Response.ResponseListener listener) {
        String url = mServer + "loc/area/" + cityCode;

        return new JYRequest(url, listener)
                .setShouldCache(false)
                .setInMemory(true);
    }

    /**
     * 获取学校信息
     *
     * @param area
     * @param category
     * @return 学校列表的Result
     */
    public Request getSchoolsInfo(final String area, final int category, Response.ResponseListener listener) {
        // For example, area "110101" with category 2 gives mServer +
        // "loc/school/110101?category=2".
        String url = mServer + "loc/school/" + area + "?category=" + category;

        return new JYRequest(url, listener)
                .setShouldCache(false)
                .setInMemory(true);
    }

    /**
     * 获取教材信息
     *
     * @return 教材列表的Result
     */
    public Request getTextbookInfo(Response.ResponseListener listener) {
        // No path is appended: the request goes to mServer itself, and the "" + only forces string
        // concatenation.
        String url = "" + mServer;

        return new JYRequest(url, listener)
                .setShouldCache(false)
                .setInMemory(true);
    }


    /**
     * 更新用户信息
     *
     * @param user
     * @param listener
     * @return
     */
    public Request updateUserInfo(User user, Response.ResponseListener listener) {
        // Resource text passed as the fallback argument to Strings.isNull for every field except
        // avatar, which gets "" instead.
        String na = JalrevexApplication.getInstance().getResources().getString(R.string.no_choose);
        JSONObject json = new JSONObject();
        try {
            json.put("phoneNumber", Strings.isNull(user.mMobile, na))
                    .put("userNickName", Strings.isNull(user.mNickName, na))
                    .put("province", Strings.isNull(user.mProvince, na))
                    .put("city", Strings.isNull(user.mCity, na))
                    .put("district", Strings.isNull(user.mDistrict, na))
                    .put("school", Strings.isNull(user.mSchool, na))
                    .put("gender", Strings.isNull(user.mGender, na))
                    .put("email", Strings.isNull(user.mEmail, na))
                    .put("grade", Strings.isNull(user.mGrade, na))
                    .put("avatar", Strings.isNull(user.mAvatar, ""))
                    .put("areaCode", Strings.isNull(user.mCode, na))
                    .put("birthday", Strings.isNull(user.mBirthday, na));

        } catch (JSONException e) {
            // If a put fails, the entries added before it remain, and the request is still built
            // and returned with that partial body.
            e.printStackTrace();
        }

        String url = mServer + "account/update";
        // The non-null JSON body makes this a POST.
        return new JsonObjectRequest(url, json, listener, listener)
                .setShouldCache(false).setInMemory(true);
    }

    /**
     * 获取banner图的信息
     *
     * @param extraParams 追加的请求参数
     * @return banner信息的Result
     */
    public Request getBannerInfo(String extraParams, Response.ResponseListener listener) {
        // extraParams is appended raw after v=1, so it must begin with "&", for example "&x=1", or
        // be empty.
        String url = mServer + "app/banners?platform=android&dpi=xh&v=1" + extraParams;

        return new JYRequest(url, listener)
                .setShouldCache(false)
                .setInMemory(true);
    }

    /**
     * 请求APP升级最新版本
     * @param listener
     * @return
     */
    public Request appUpdateVersion(Response.ResponseListener<JSONObject> listener) {
        // Targets a separate host resolved through SharedConstants.server, not mServer.
        final String url = SharedConstants.server("https://update.example/") + "download/app/version?channel=zyt";
        return new JYRequest(url, listener)
                .setShouldCache(false)
                .setInMemory(true);
    }

}
